/*
 * Exercises the messages screen opened from the first DJ panel option. Its pager holds inbox, sent
 * and compose pages, alongside the message view, replying, sending, selecting and deleting.
 * Helpers reach pages through DjPanel_Messages' static listfrag and compose fields and build rows
 * with no recycled view. They also find stored messages on the PanelServer by subject, so checks
 * read both the screen and the server's read, deleted and recipient sets. Some tests hold
 * background loads or drop the network to show the screen still works across a turn, a refresh or
 * an offline open.
 */
package com.alnebex.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.PanelServer;

@SuppressWarnings("unchecked")
public class MessagesTest extends PanelTestBase {

	/**
	 * Option 0 of the DJ panel list is the messages screen.
	 */
	static DjPanel_Messages openMessages(String login, String pass) {
		return openOption(login, pass, 0, DjPanel_Messages.class);
	}

	static ListView page(int position) {
		// listfrag is static, so it is read through the class: position 0 is the inbox and 1 the
		// sent page.
		return DjPanel_Messages.listfrag.get(position).getListView();
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String subject(View row) {
		return ((TextView) row.findViewById(R.id.subject)).getText().toString();
	}

	static Messages_View_Activity open(DjPanel_Messages messages, int page, int position) {
		ListView list = page(page);
		list.performItemClick(row(list, position), position, position);
		return follow(messages, Messages_View_Activity.class);
	}

	static boolean bold(View row) {
		// An unread row is told apart only by its bold subject typeface.
		return Typeface.DEFAULT_BOLD.equals(((TextView) row.findViewById(R.id.subject)).getTypeface());
	}

	static PanelServer.Message stored(String subject) {
		// Returns the first stored message with that subject, or null when there is none.
		for (PanelServer.Message m : server.messages) if (m.subject.equals(subject)) return m;
		return null;
	}

	@Test
	public void inboxListsTheStandInMessagesUnreadInBold() {
		openMessages("admin", "secret");
		ListView inbox = page(0);
		assertEquals(2, inbox.getAdapter().getCount());
		assertEquals("Monday show", subject(row(inbox, 0)));
		assertEquals("Anna", ((TextView) row(inbox, 0).findViewById(R.id.from)).getText().toString());
		assertTrue(bold(row(inbox, 0)));
		assertFalse(bold(row(inbox, 1)));
		assertEquals(1, page(1).getAdapter().getCount());
	}

	@Test
	public void openedMessageShowsItsBodyAndIsReadOnTheStandIn() {
		Messages_View_Activity view = open(openMessages("admin", "secret"), 0, 0);
		assertEquals("Anna", text(view, R.id.message_from));
		assertEquals("Monday show", text(view, R.id.det_message_subject));
		assertEquals("Can I take the Monday slot?", text(view, R.id.message_body));
		assertEquals("From", text(view, R.id.FromTo));
		// Opening a message marks it read on the server under the viewer's nickname.
		assertTrue(stored("Monday show").readBy.contains("Admin"));
		assertTrue(shadowOf(view).getOptionsMenu().findItem(R.id.replay_action).isVisible());

		shadowOf(view).clickMenuItem(R.id.deleteAction);
		answer(DialogInterface.BUTTON_POSITIVE);
		// A confirmed delete records the nickname in deletedBy, finishes the view and reloads the
		// inbox from two rows to one.
		assertTrue(stored("Monday show").deletedBy.contains("Admin"));
		assertTrue(view.isFinishing());
		assertEquals(1, page(0).getAdapter().getCount());
	}

	@Test
	public void messageOpenedOfflineCanStillBeDeleted() {
		DjPanel_Messages messages = openMessages("admin", "secret");
		// The network is dropped only while the message opens, so its body stays empty, and
		// restoring it lets the delete still go through.
		NetworkInfo wifi = network(null);
		Messages_View_Activity view = open(messages, 0, 0);
		assertEquals("", text(view, R.id.message_body));
		network(wifi);
		shadowOf(view).clickMenuItem(R.id.deleteAction);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(stored("Monday show").deletedBy.contains("Admin"));
		assertEquals(1, page(0).getAdapter().getCount());
	}

	@Test
	public void sentMessageIsLabelledToAndOffersNoReply() {
		Messages_View_Activity view = open(openMessages("admin", "secret"), 1, 0);
		assertEquals("To", text(view, R.id.FromTo));
		assertEquals("Anna", text(view, R.id.message_from));
		assertFalse(shadowOf(view).getOptionsMenu().findItem(R.id.replay_action).isVisible());
	}

	static Messages_Post_Fragment compose() {
		// Page 2 of the pager is the compose page, and idle lets its fragment attach before the
		// static compose field is read.
		DjPanel_Messages.mPager.setCurrentItem(2);
		idle();
		return DjPanel_Messages.compose;
	}

	@Test
	public void composedMessageReachesTheUserAndTheSentPage() {
		DjPanel_Messages messages = openMessages("admin", "secret");
		Messages_Post_Fragment compose = compose();
		// The recipient spinner starts with an ALL entry ahead of the user names.
		assertEquals("ALL", compose.spinner.getAdapter().getItem(0));
		compose.spinner.setSelection(((ArrayAdapter<String>) compose.spinner.getAdapter()).getPosition("Anna"));
		compose.subject.setText("Friday");
		compose.message.setText("Take Friday too?");
		shadowOf(messages).clickMenuItem(R.id.send);
		idle();
		assertEquals("[Anna]", stored("Friday").recipients.toString());
		assertEquals("Take Friday too?", stored("Friday").body);
		// Sending moves the pager to the sent page at index 1, where the new message is the second
		// of two rows.
		assertEquals(1, DjPanel_Messages.mPager.getCurrentItem());
		assertEquals(2, page(1).getAdapter().getCount());
		assertEquals("Friday", subject(row(page(1), 1)));
	}

	@Test
	public void emptySubjectIsRefusedAndNothingIsSent() {
		DjPanel_Messages messages = openMessages("admin", "secret");
		Messages_Post_Fragment compose = compose();
		compose.message.setText("No subject");
		shadowOf(messages).clickMenuItem(R.id.send);
		idle();
		assertEquals("This field is required", compose.subject.getError().toString());
		// Three messages are seeded, so a count of three proves nothing was stored.
		assertEquals(3, server.messages.size());
	}

	@Test
	public void replyFillsTheComposePage() {
		DjPanel_Messages messages = openMessages("admin", "secret");
		Messages_View_Activity view = open(messages, 0, 0);
		shadowOf(view).clickMenuItem(R.id.replay_action);
		idle();
		assertTrue(view.isFinishing());
		assertEquals(2, DjPanel_Messages.mPager.getCurrentItem());
		assertEquals("Anna", DjPanel_Messages.compose.spinner.getSelectedItem());
		// Reply selects the sender, prefixes the subject with "Re: " and ends the body with the
		// quoted text.
		assertEquals("Re: Monday show", DjPanel_Messages.compose.subject.getText().toString());
		assertTrue(DjPanel_Messages.compose.message.getText().toString().endsWith("Can I take the Monday slot?"));
		// Drawing ten frames while advancing the looper 100 ms each lets the page change run out.
		// After that the compose page must sit at the pager's scroll offset, fully opaque.
		Canvas screen = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		for (int frame = 0; frame < 10; frame++) {
			messages.getWindow().getDecorView().draw(screen);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		View page = DjPanel_Messages.compose.getView();
		assertEquals(DjPanel_Messages.mPager.getScrollX(), page.getLeft());
		assertEquals(1f, page.getAlpha(), 0f);
	}

	@Test
	public void selectAllThenDeleteRemovesThemAndReloads() {
		DjPanel_Messages messages = openMessages("admin", "secret");
		Menu menu = shadowOf(messages).getOptionsMenu();
		// Delete stays hidden until at least one row is ticked.
		assertFalse(menu.findItem(R.id.deleteAction).isVisible());
		shadowOf(messages).clickMenuItem(R.id.selectAll);
		idle();
		assertTrue(((CheckBox) row(page(0), 1).findViewById(R.id.toDelete)).isChecked());
		assertTrue(shadowOf(messages).getOptionsMenu().findItem(R.id.deleteAction).isVisible());
		shadowOf(messages).clickMenuItem(R.id.deleteAction);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(stored("Monday show").deletedBy.contains("Admin"));
		assertTrue(stored("Playlist").deletedBy.contains("Admin"));
		assertEquals(0, page(0).getAdapter().getCount());
		assertFalse(shadowOf(messages).getOptionsMenu().findItem(R.id.deleteAction).isVisible());
	}

	@Test
	public void screenTurnedWhileThePagesLoadStillDeletesAndReplies() {
		TabsFragmentActivity tabs = login("admin", "secret");
		// Loads are held so the screen is turned before its pages fill. Restoring the direct
		// executor before running them lets the work they start afterwards run at once.
		List<Runnable> loads = holdLoads();
		tapOption(tabs, 0, DjPanel_Messages.class);
		compose();
		DjPanel_Messages.mPager.setCurrentItem(0);
		DjPanel_Messages messages = turn();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		for (Runnable load : loads) load.run();
		idle();
		Messages_View_Activity view = open(messages, 0, 1);
		shadowOf(view).clickMenuItem(R.id.deleteAction);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(stored("Playlist").deletedBy.contains("Admin"));
		assertEquals(1, page(0).getAdapter().getCount());

		shadowOf(open(messages, 0, 0)).clickMenuItem(R.id.replay_action);
		idle();
		// After the turn, reply must still fill the spinner on the recreated activity, found here
		// through its view rather than a static field.
		assertEquals("Anna", ((Spinner) messages.findViewById(R.id.contactsSpinner)).getSelectedItem());
		shadowOf(messages).clickMenuItem(R.id.send);
		idle();
		assertEquals("[Anna]", stored("Re: Monday show").recipients.toString());
	}

	@Test
	public void tickedMessageCannotBeDeletedWhileTheRefreshLoads() {
		DjPanel_Messages messages = openMessages("admin", "secret");
		((CheckBox) row(page(0), 0).findViewById(R.id.toDelete)).performClick();
		idle();
		assertTrue(shadowOf(messages).getOptionsMenu().findItem(R.id.deleteAction).isVisible());
		List<Runnable> loads = holdLoads();
		// A refresh with held loads must hide Delete while the ticked rows are being replaced, and
		// running the first held load brings the inbox back to two rows.
		shadowOf(messages).clickMenuItem(R.id.refresh_action);
		idle();
		assertFalse(shadowOf(messages).getOptionsMenu().findItem(R.id.deleteAction).isVisible());
		loads.get(0).run();
		idle();
		assertEquals(2, page(0).getAdapter().getCount());
	}

	@Test
	public void selectAllTwiceUnticksAllAndHidesDelete() {
		DjPanel_Messages messages = openMessages("admin", "secret");
		shadowOf(messages).clickMenuItem(R.id.selectAll);
		// A second Select all unticks every row and hides Delete again, and ticking one row
		// afterwards shows it.
		shadowOf(messages).clickMenuItem(R.id.selectAll);
		idle();
		assertFalse(((CheckBox) row(page(0), 0).findViewById(R.id.toDelete)).isChecked());
		assertFalse(shadowOf(messages).getOptionsMenu().findItem(R.id.deleteAction).isVisible());
		((CheckBox) row(page(0), 1).findViewById(R.id.toDelete)).performClick();
		idle();
		assertTrue(shadowOf(messages).getOptionsMenu().findItem(R.id.deleteAction).isVisible());
	}
}
