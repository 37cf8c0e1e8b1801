/*
 * Checks the login screen and what it opens. This covers field validation before any request, a
 * refused login, signing in from saved settings, and the channel list and DJ panel options on the
 * tabs screen. LazyAdapter's row backgrounds are checked both from hand-built maps and from a
 * scrolled list whose rows get reused. Another test checks that a screen turn during the stats
 * load still fills the new list. Results come from LoginActivity's static session, the saved
 * settings and the server's sessions.
 */
package com.alnebex.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.PanelServer;

public class LoginTest extends PanelTestBase {

	@Test
	public void goodLoginOpensTabsWithTheStandInChannels() {
		TabsFragmentActivity tabs = login("admin", "secret");
		assertEquals("Admin", LoginActivity.session.Nickname);
		assertEquals(Integer.valueOf(1), LoginActivity.session.Rank);
		assertEquals(Integer.valueOf(15), LoginActivity.session.ScheduleInterval);
		assertTrue(settings().getBoolean("isLoggedIn", false));
		ListView list = (ListView) tabs.findViewById(android.R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		TextView first = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.channel_name);
		assertEquals("rock", first.getText().toString());
	}

	@Test
	public void fieldErrorsStopTheLoginBeforeAnyCall() {
		LoginActivity empty = typeLogin("", "");
		assertEquals("This field is required", ((EditText) empty.findViewById(R.id.email)).getError().toString());
		assertEquals("This field is required", ((EditText) empty.findViewById(R.id.password)).getError().toString());
		LoginActivity shortPass = typeLogin("admin", "abc");
		assertEquals("This password is too short", ((EditText) shortPass.findViewById(R.id.password)).getError().toString());
		// Only the password fails here, so the login field must carry no error, and the empty
		// session list shows validation stopped before any request.
		assertNull(((EditText) shortPass.findViewById(R.id.email)).getError());
		assertNull(shadowOf(shortPass).getNextStartedActivity());
		assertTrue(server.sessions.isEmpty());
	}

	@Test
	public void refusedLoginShowsTheReplyOnThePassword() {
		LoginActivity activity = typeLogin("admin", "wrong-password");
		assertTrue(((EditText) activity.findViewById(R.id.password)).getError().toString().contains("Wrong login or password"));
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(settings().getBoolean("isLoggedIn", false));
	}

	@Test
	public void storedLoginLogsInByItself() {
		// A saved flag with a login and password makes LoginActivity sign in with no typing, and
		// commit writes them before the activity is built.
		settings().edit().putBoolean("isLoggedIn", true).putString("login", "anna").putString("pass", "melody").commit();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		idle();
		follow(activity, TabsFragmentActivity.class);
		assertEquals("Anna", LoginActivity.session.Nickname);
		assertEquals(1, server.sessions.size());
	}

	@Test
	public void rowsTurnWarningOrDangerAsTheStatesSay() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Each case is server, DJ and source state plus the expected background. All true gives
		// the normal row, and one of DJ or source false gives warning. Both false, or the server
		// down, gives danger.
		String[][] cases = {
				{"true", "true", "true", "gradient_channel_row"},
				{"true", "false", "true", "gradient_channel_row_warning"},
				{"true", "true", "false", "gradient_channel_row_warning"},
				{"true", "false", "false", "gradient_channel_row_danger"},
				{"false", "true", "true", "gradient_channel_row_danger"}};
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		for (String[] c : cases) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("channel_name", "ch");
			row.put("server_state", c[0]);
			row.put("dj_state", c[1]);
			row.put("source_state", c[2]);
			rows.add(row);
		}
		LazyAdapter adapter = new LazyAdapter(activity, rows);
		for (int i = 0; i < cases.length; i++) {
			// A null convertView forces a fresh inflate for each case, so each background reflects
			// only that row's states.
			View row = adapter.getView(i, null, null);
			assertEquals(cases[i][3], PanelLauncher.art(row, row.getBackground()));
		}
	}

	@Test
	public void rowsScrolledIntoViewShowTheirOwnStates() {
		PanelServer.User admin = server.users.get("admin");
		admin.channels = new ArrayList<String>();
		// There are fourteen channels and only the first seven have the server off. A scrolled
		// list must therefore rebind rows that had a danger background as normal rows, or the
		// reverse.
		for (int i = 0; i < 14; i++) {
			PanelServer.Channel c = new PanelServer.Channel();
			c.name = "ch" + i;
			c.server = i >= 7;
			c.autodj = c.source = true;
			server.channels.put(c.name, c);
			admin.channels.add(c.name);
		}
		ListView list = (ListView) login("admin", "secret").findViewById(android.R.id.list);
		// Ten scrolls of 100 pixels reach the last row, and idle lets the rebound rows finish
		// binding.
		for (int i = 0; i < 10; i++) list.scrollListBy(100);
		idle();
		assertEquals(13, list.getLastVisiblePosition());
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Rows from position 7 up have every state true and expect the normal background,
			// while earlier rows expect danger.
			assertEquals(list.getFirstVisiblePosition() + i >= 7 ? "gradient_channel_row" : "gradient_channel_row_danger",
					PanelLauncher.art(row, row.getBackground()));
		}
	}

	@Test
	public void screenTurnedWhileTheStatsLoadListsThemOnTheNewScreen() {
		Intent intent = shadowOf(typeLogin("admin", "secret")).getNextStartedActivity();
		// holdLoads queues the tabs screen's background loads so the screen can be turned before
		// they run, and running them afterwards must fill the recreated list.
		List<Runnable> loads = holdLoads();
		// Adding the controller to started lets turn() find it as the activity opened last.
		started.add(Robolectric.buildActivity(TabsFragmentActivity.class, intent).setup());
		TabsFragmentActivity tabs = turn();
		for (Runnable load : loads) load.run();
		idle();
		assertEquals(3, ((ListView) tabs.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void djPanelListsOptionsByRankAndOpensTheTaggedActivity() {
		TabsFragmentActivity tabs = login("anna", "melody");
		// The second user's rank gets three options and admin gets four, the fourth being Users,
		// tagged with its activity class name.
		assertEquals(3, ((ListView) tabs.findViewById(R.id.listOptions)).getAdapter().getCount());

		tabs = login("admin", "secret");
		ListView options = (ListView) tabs.findViewById(R.id.listOptions);
		assertEquals(4, options.getAdapter().getCount());
		View row = options.getAdapter().getView(3, null, options);
		assertEquals("Users", ((TextView) row.findViewById(R.id.djpanel_option)).getText().toString());
		assertEquals("DjPanel_Users", row.findViewById(R.id.djpanel_option).getTag());
		// Tapping the first option opens the messages screen.
		options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
		assertEquals(DjPanel_Messages.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
	}
}
