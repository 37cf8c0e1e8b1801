/*
 * Covers the schedule screen opened from the second DJ panel option: its pager of day pages, the
 * add and edit form with its time pickers, the long-press menu and the limits for rank two.
 * Helpers choose a day by moving the pager and reading DjPanel_Shedule's static listfrag. They set
 * times through the form's TimePickerDialog and look entries up on the PanelServer by show name.
 * Checks compare list rows and form fields with the entries stored on the server.
 */
package com.alnebex.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.PanelServer;

@SuppressWarnings("unchecked")
public class SheduleTest extends PanelTestBase {

	static DjPanel_Shedule openShedule(String login, String pass) {
		return openOption(login, pass, 1, DjPanel_Shedule.class);
	}

	static ListView day(DjPanel_Shedule shedule, int day) {
		// Passing false skips the page animation, and idle lets the day's fragment and list exist
		// before listfrag is read.
		shedule.mPager.setCurrentItem(day, false);
		idle();
		return DjPanel_Shedule.listfrag.get(day).getListView();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void sheduleShowsTheEntriesOfTheChannelAndDay() {
		DjPanel_Shedule shedule = openShedule("admin", "secret");
		assertEquals("rock", DjPanel_Shedule.channel);
		ListView monday = day(shedule, 0);
		assertEquals(2, monday.getAdapter().getCount());
		View row = monday.getAdapter().getView(1, null, monday);
		assertEquals("20:00", text(row, R.id.start_h));
		assertEquals("22:00", text(row, R.id.stop_h));
		assertEquals("Max", text(row, R.id.djname));
		assertEquals("Guest Night", text(row, R.id.showname));
		assertEquals(View.VISIBLE, row.findViewById(R.id.schedule_show_guest).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.schedule_show_perm).getVisibility());
		assertEquals("MON", shedule.mAdapter.getPageTitle(0));
	}

	@Test
	public void scrolledDayShowsOnlyTheFlagsOfEachEntry() {
		for (int i = 0; i < 14; i++) {
			PanelServer.Entry e = new PanelServer.Entry();
			e.id = 100 + i; e.channel = "rock"; e.day = 1; e.dj = "Anna"; e.show = "Hour " + i;
			e.start = String.format("%02d:00", i); e.stop = String.format("%02d:00", i + 1);
			// Fourteen Tuesday entries: the first seven are permanent and alternate autodj and
			// guest, the rest carry no flag. Scrolling therefore rebinds rows whose flags must be
			// reset.
			e.perm = i < 7; e.autodj = i < 7 && i % 2 == 0; e.guest = i < 7 && i % 2 == 1;
			server.shedule.add(e);
		}
		ListView tuesday = day(openShedule("admin", "secret"), 1);
		for (int i = 0; i < 10; i++) tuesday.scrollListBy(100);
		idle();
		// Each visible row is matched back to its entry by show name, so the check holds whichever
		// rows end up on screen.
		assertEquals(13, tuesday.getLastVisiblePosition());
		for (int i = 0; i < tuesday.getChildCount(); i++) {
			View row = tuesday.getChildAt(i);
			PanelServer.Entry e = stored(text(row, R.id.showname));
			assertEquals(e.perm ? View.VISIBLE : View.GONE, row.findViewById(R.id.schedule_show_perm).getVisibility());
			assertEquals(e.autodj ? View.VISIBLE : View.GONE, row.findViewById(R.id.schedule_show_autodj).getVisibility());
			assertEquals(e.guest ? View.VISIBLE : View.GONE, row.findViewById(R.id.schedule_show_guest).getVisibility());
		}
	}

	static SheduleFormActivity addForm(DjPanel_Shedule shedule, int day) {
		day(shedule, day);
		shadowOf(shedule).clickMenuItem(R.id.add_action);
		return follow(shedule, SheduleFormActivity.class);
	}

	static void pickTime(SheduleFormActivity form, int button, int hour, int minute) {
		form.findViewById(button).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// updateTime sets the picker before its OK button is pressed, so the form receives exactly
		// the time the dialog reports.
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static SheduleFormActivity save(SheduleFormActivity form, int startHour, int stopHour, String show) {
		pickTime(form, R.id.showStart, startHour, 0);
		pickTime(form, R.id.showStop, stopHour, 0);
		form.showName.setText(show);
		shadowOf(form).clickMenuItem(R.id.add_update_action);
		idle();
		return form;
	}

	static PanelServer.Entry stored(String show) {
		for (PanelServer.Entry e : server.shedule) if (e.show.equals(show)) return e;
		return null;
	}

	/** Long-presses a row of the day's page and picks an item of its context menu. */
	static void longPress(ListView list, int position, int item) {
		// getChildAt counts visible children, so position matches the list position only while the
		// list is unscrolled.
		list.getChildAt(position).performLongClick();
		// The tests use context menu item 0 as edit and 1 as delete.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		idle();
	}

	@Test
	public void addedEntryIsSavedWithSnappedTimesAndRefreshesItsDay() {
		DjPanel_Shedule shedule = openShedule("admin", "secret");
		SheduleFormActivity form = addForm(shedule, 3);
		// Picking 10:07 shows 10:00 and picking 11:16 shows 11:30, the same snapping
		// roundedMinuteSnapsToTheInterval checks on its own.
		pickTime(form, R.id.showStart, 10, 7);
		pickTime(form, R.id.showStop, 11, 16);
		assertEquals("10:00", form.StartTime.getText().toString());
		assertEquals("11:30", form.StopTime.getText().toString());
		form.showName.setText("Quiz");
		form.permShow.setChecked(true);
		shadowOf(form).clickMenuItem(R.id.add_update_action);
		idle();
		PanelServer.Entry quiz = stored("Quiz");
		assertEquals(3, quiz.day);
		assertEquals("rock", quiz.channel);
		assertEquals("Admin", quiz.dj);
		assertTrue(quiz.perm);
		assertTrue(form.isFinishing());
		// Day 3 starts empty here, so one row proves the page was reloaded after the save.
		assertEquals(1, DjPanel_Shedule.listfrag.get(3).getListView().getAdapter().getCount());
	}

	@Test
	public void entryAddedAfterTheScreenTurnsRefreshesItsDay() {
		openShedule("admin", "secret");
		// The screen turns before the add, so saving must still refresh the current day on the
		// recreated activity, and the entry is stored on whatever page is current.
		DjPanel_Shedule shedule = turn();
		idle();
		int today = shedule.mPager.getCurrentItem();
		shadowOf(shedule).clickMenuItem(R.id.add_action);
		assertTrue(save(follow(shedule, SheduleFormActivity.class), 6, 7, "Dawn").isFinishing());
		assertEquals(today, stored("Dawn").day);
		// The expected count is taken from the server for this day and channel, since seeded
		// entries may already fall on the current day.
		long rows = server.shedule.stream().filter(e -> e.day == today && e.channel.equals("rock")).count();
		assertEquals(rows, DjPanel_Shedule.listfrag.get(today).getListView().getAdapter().getCount());
		// With no network, a refresh gives a toast instead of a request.
		network(null);
		shadowOf(shedule).clickMenuItem(R.id.refresh_action);
		assertEquals("No network connection available.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void roundedMinuteSnapsToTheInterval() {
		login("admin", "secret");
		assertEquals(15, SheduleFormActivity.CustomTimePickerDialog.TIME_PICKER_INTERVAL);
		assertEquals(30, SheduleFormActivity.CustomTimePickerDialog.getRoundedMinute(30));
		assertEquals(30, SheduleFormActivity.CustomTimePickerDialog.getRoundedMinute(16));
		assertEquals(15, SheduleFormActivity.CustomTimePickerDialog.getRoundedMinute(29));
		assertEquals(0, SheduleFormActivity.CustomTimePickerDialog.getRoundedMinute(46));
	}

	@Test
	public void refusedEntryShowsTheMessageAndKeepsTheForm() {
		// A stop at 11:00 before a start at 12:00 is refused: the form stays open and nothing is
		// stored.
		SheduleFormActivity form = save(addForm(openShedule("admin", "secret"), 3), 12, 11, "Backwards");
		assertEquals("The stop time must be after the start time", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		assertNull(stored("Backwards"));
	}

	@Test
	public void rankOneSendsThePickedDjOrTheGuestName() {
		DjPanel_Shedule shedule = openShedule("admin", "secret");
		SheduleFormActivity form = addForm(shedule, 4);
		// Rank one picks the DJ from a spinner. Position 0 names no DJ and shows the guest name
		// field instead, and saving then stores the typed name with guest set.
		form.spinner.setSelection(((ArrayAdapter<String>) form.spinner.getAdapter()).getPosition("Bob"));
		save(form, 9, 10, "Bob Show");
		assertEquals("Bob", stored("Bob Show").dj);
		assertFalse(stored("Bob Show").guest);

		form = addForm(shedule, 4);
		form.spinner.setSelection(0);
		idle();
		assertEquals(View.VISIBLE, form.guestName.getVisibility());
		form.guestName.setText("Zed");
		save(form, 11, 12, "Zed Show");
		assertEquals("Zed", stored("Zed Show").dj);
		assertTrue(stored("Zed Show").guest);
	}

	@Test
	public void longPressEditChangesTheEntry() {
		DjPanel_Shedule shedule = openShedule("admin", "secret");
		longPress(day(shedule, 0), 0, 0);
		SheduleFormActivity form = follow(shedule, SheduleFormActivity.class);
		assertEquals("Morning Drive", form.showName.getText().toString());
		assertEquals("08:00", form.StartTime.getText().toString());
		assertEquals("Anna", form.spinner.getSelectedItem());
		assertTrue(form.permShow.isChecked());
		save(form, 7, 9, "Early Drive");
		assertNull(stored("Morning Drive"));
		assertEquals("07:00", stored("Early Drive").start);
		assertEquals("Anna", stored("Early Drive").dj);
		// Editing keeps the entry's id, so the save replaces the old entry rather than adding one,
		// and Monday still has two rows.
		assertEquals(4, stored("Early Drive").id);
		ListView monday = DjPanel_Shedule.listfrag.get(0).getListView();
		assertEquals(2, monday.getAdapter().getCount());
		assertEquals("Early Drive", text(monday.getAdapter().getView(0, null, monday), R.id.showname));
	}

	@Test
	public void longPressDeleteRemovesTheEntryOnceConfirmed() {
		DjPanel_Shedule shedule = openShedule("admin", "secret");
		ListView monday = day(shedule, 0);
		longPress(monday, 1, 1);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(stored("Guest Night"));
		assertEquals(1, DjPanel_Shedule.listfrag.get(0).getListView().getAdapter().getCount());
	}

	@Test
	public void longPressAfterAnOfflineRefreshStillEditsTheEntryShown() {
		DjPanel_Shedule shedule = openShedule("admin", "secret");
		ListView monday = day(shedule, 0);
		// The offline refresh fails, but the long press must still act on the entry already on
		// screen.
		network(null);
		shadowOf(shedule).clickMenuItem(R.id.refresh_action);
		assertEquals("No network connection available.", ShadowToast.getTextOfLatestToast());
		longPress(monday, 1, 0);
		assertEquals("Guest Night", follow(shedule, SheduleFormActivity.class).showName.getText().toString());
	}

	@Test
	public void rankTwoGetsNoLongPressMenuAndSeesItsOwnNickname() {
		DjPanel_Shedule shedule = openShedule("anna", "melody");
		ListView monday = day(shedule, 0);
		// For rank two a long press opens no dialog, so the latest dialog stays the one from
		// before.
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		monday.getChildAt(0).performLongClick();
		assertEquals(before, ShadowDialog.getLatestDialog());

		SheduleFormActivity form = save(addForm(shedule, 5), 14, 15, "Anna Live");
		assertEquals("Anna", ((TextView) form.findViewById(R.id.djNameTextView)).getText().toString());
		// Rank two has no DJ spinner: the form shows the user's own nickname and saves the entry
		// under it.
		assertEquals(View.GONE, form.spinner.getVisibility());
		assertEquals("Anna", stored("Anna Live").dj);
	}
}
