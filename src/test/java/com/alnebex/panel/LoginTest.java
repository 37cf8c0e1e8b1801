package com.alnebex.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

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
}
