package com.alnebex.panel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Paths;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.PanelServer;

/**
 * Runs the app against one in-process stand-in panel server, reseeded before each test. The app
 * copies baseUrl and its HTTP client into static fields, so every test shares the one server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PanelTestBase {

	static PanelServer server;
	static List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void startServer() throws Exception {
		if (server == null) server = new PanelServer(0, Paths.get("stubs/panel-data.txt"));
		server.load();
		settings().edit().putString("baseUrl", server.url()).commit();
		// Background work runs on the calling thread; its result still waits for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static android.content.SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(LoginActivity.SETTINGS, Context.MODE_PRIVATE);
	}

	/** Ends the activities a test opened, as leaving them would; the app keeps pages in statics. */
	@After
	public void endActivities() {
		for (int i = started.size() - 1; i >= 0; i--) started.get(i).pause().stop().destroy();
		started.clear();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets the network the app sees, null for none, and returns the one it had. */
	static NetworkInfo network(NetworkInfo info) {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo before = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(info);
		return before;
	}

	/** Keeps background work from running until the test runs it from the returned list. */
	static List<Runnable> holdLoads() {
		List<Runnable> loads = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		return loads;
	}

	/** Turns the screen: the activity opened last is built again from its saved state, work in flight left pending. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T turn() {
		return (T) started.get(started.size() - 1).recreate().get();
	}

	static LoginActivity typeLogin(String login, String pass) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.email)).setText(login);
		((EditText) activity.findViewById(R.id.password)).setText(pass);
		activity.findViewById(R.id.sign_in_button).performClick();
		idle();
		return activity;
	}

	/** Starts the activity that the given one asked for last, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		ActivityController<T> next = Robolectric.buildActivity(expected, intent).setup();
		started.add(next);
		idle();
		return next.get();
	}

	static TabsFragmentActivity login(String login, String pass) {
		return follow(typeLogin(login, pass), TabsFragmentActivity.class);
	}

	/** Logs in and taps a row of the DJ panel tab. */
	static <T extends Activity> T openOption(String login, String pass, int option, Class<T> expected) {
		return tapOption(login(login, pass), option, expected);
	}

	static <T extends Activity> T tapOption(TabsFragmentActivity tabs, int option, Class<T> expected) {
		ListView options = (ListView) tabs.findViewById(R.id.listOptions);
		options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
		return follow(tabs, expected);
	}

	/** Taps a button of the dialog on screen and lets its work finish. */
	static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
