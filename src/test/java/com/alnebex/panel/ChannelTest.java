/*
 * Drives the channel detail screen and the tabs screen through Robolectric against the shared
 * PanelServer that PanelTestBase reseeds before each test. Tests log in, tap a channel row to open
 * ChannelDetailActivity, and check the fields it shows, its control buttons and their confirm
 * dialogs. Results are read back from the server's channel and session maps. Further tests cover
 * the logout tab, including a screen turn while logout is running, and the double back press that
 * leaves the tabs screen.
 */
package com.alnebex.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ChannelTest extends PanelTestBase {

	static ChannelDetailActivity openChannel(TabsFragmentActivity tabs, int position) {
		ListView list = (ListView) tabs.findViewById(android.R.id.list);
		// performItemClick needs a row view, so a fresh one is built from the adapter with no
		// recycled view, and the position doubles as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return follow(tabs, ChannelDetailActivity.class);
	}

	@Test
	public void tappedRowShowsTheChannelDetails() {
		ChannelDetailActivity detail = openChannel(login("admin", "secret"), 1);
		assertEquals("Channel jazz", text(detail, R.id.channels));
		assertEquals("Smooth Hours", text(detail, R.id.detail_info));
		assertEquals("Jazz", text(detail, R.id.detail_genre));
		assertEquals("7", text(detail, R.id.detail_listeners));
		assertEquals("Late Jazz", text(detail, R.id.detail_next));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.channel_controls).getVisibility());
	}

	@Test
	public void confirmedControlChangesTheServerStateAndToastsTheReply() {
		ChannelDetailActivity detail = openChannel(login("admin", "secret"), 2);
		// The button's tag names the action a click asks for: this channel's server is off, so it
		// offers "start", and the confirmed click turns it on.
		assertEquals("start", detail.findViewById(R.id.serverStart).getTag());
		detail.findViewById(R.id.serverStart).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(server.channels.get("talk").server);
		assertEquals("Server of talk started", ShadowToast.getTextOfLatestToast());

		// A confirmed click on the AutoDJ switch must leave AutoDJ off for this channel on the
		// server.
		detail.findViewById(R.id.autodjSwitch).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(server.channels.get("talk").autodj);
	}

	@Test
	public void runningServerOffersStopAndCancelSendsNothing() {
		ChannelDetailActivity detail = openChannel(login("admin", "secret"), 0);
		assertEquals("stop", detail.findViewById(R.id.serverStart).getTag());
		detail.findViewById(R.id.serverStart).performClick();
		// Cancelling must leave the running server alone and raise no toast at all.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(server.channels.get("rock").server);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rankTwoSeesNoControls() {
		ChannelDetailActivity detail = openChannel(login("anna", "melody"), 0);
		assertEquals("Rock All Night", text(detail, R.id.detail_info));
		assertEquals(View.GONE, detail.findViewById(R.id.channel_controls).getVisibility());
	}

	@Test
	public void logoutTabClearsTheFlagEndsTheSessionAndOpensLogin() {
		TabsFragmentActivity tabs = login("admin", "secret");
		assertEquals(1, server.sessions.size());
		// The third navigation item is the logout tab, and idle lets the logout request and its
		// result run before the checks.
		tabs.getActionBar().setSelectedNavigationItem(2);
		idle();
		assertFalse(settings().getBoolean("isLoggedIn", true));
		assertTrue(server.sessions.isEmpty());
		assertEquals(LoginActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void logoutStillRunningWhenTheScreenTurnsEndsOnTheLoginScreen() {
		TabsFragmentActivity tabs = login("admin", "secret");
		tabs.getActionBar().setSelectedNavigationItem(2);
		// Running the pending transactions starts the logout before turn() rebuilds the activity,
		// so the recreated screen must still end on the login screen.
		tabs.getSupportFragmentManager().executePendingTransactions();
		tabs = turn();
		idle();
		assertTrue(server.sessions.isEmpty());
		assertEquals(LoginActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backPressedTwiceWithinTheDelayLeaves() {
		TabsFragmentActivity tabs = login("admin", "secret");
		tabs.onBackPressed();
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(tabs.isFinishing());
		// Idling the main looper 2001 ms lets the first press lapse, so the next press counts as a
		// first press again and only the third press finishes.
		ShadowLooper.idleMainLooper(2001, java.util.concurrent.TimeUnit.MILLISECONDS);
		tabs.onBackPressed();
		assertFalse(tabs.isFinishing());
		tabs.onBackPressed();
		assertTrue(tabs.isFinishing());
	}
}
