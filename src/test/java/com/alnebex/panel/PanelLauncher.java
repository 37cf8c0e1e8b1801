/*
 * Runs the app the way a launcher would and prints what opens instead of asserting. It points the
 * saved baseUrl at a PanelServer or at the given URL and starts the activity named by the
 * package's launch intent. Then it signs in with the given or default credentials and lists each
 * channel row. Each row is printed with the drawable names of its three state icons and its
 * background. art is shared with LoginTest to turn a drawable back into its resource name.
 */
package com.alnebex.panel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.PanelServer;

/**
 * Starts the app as its host would: LoginActivity from the manifest's launcher intent, against the
 * stand-in panel server (or -DbaseUrl=...), types -Dlogin and -Dpassword, taps sign in and prints
 * the screen that opens. Run by name: mvn -q test -Dtest=PanelLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class PanelLauncher {

	@Test
	public void launch() throws Exception {
		String baseUrl = System.getProperty("baseUrl");
		if (baseUrl == null || baseUrl.isEmpty()) {
			baseUrl = new PanelServer(0, Paths.get("stubs/panel-data.txt")).url();
		}
		PanelTestBase.settings().edit().putString("baseUrl", baseUrl).commit();
		// Background work runs on the calling thread, so the idle() after sign in is enough to
		// finish the login and queue the next screen.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.alnebex.panel");
		// The class comes from the launch intent rather than a fixed name, so the manifest decides
		// which screen starts.
		Activity login = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println("Started " + login.getLocalClassName() + " against " + baseUrl);
		((EditText) login.findViewById(R.id.email)).setText(System.getProperty("login", "admin"));
		((EditText) login.findViewById(R.id.password)).setText(System.getProperty("password", "secret"));
		login.findViewById(R.id.sign_in_button).performClick();
		PanelTestBase.idle();

		// If the login screen is not finishing, the login failed, and the password field's error
		// says why.
		if (!login.isFinishing()) {
			System.out.println("Still on " + login.getLocalClassName() + ": "
					+ ((EditText) login.findViewById(R.id.password)).getError());
			return;
		}
		Activity tabs = PanelTestBase.follow(login, TabsFragmentActivity.class);
		System.out.println("Opened " + tabs.getLocalClassName() + ", tab " + tabs.getActionBar().getSelectedTab().getText());
		ListView list = (ListView) tabs.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(R.id.channel_name)).getText()
					+ "  " + art(row, ((ImageView) row.findViewById(R.id.serverstate)).getDrawable())
					+ " " + art(row, ((ImageView) row.findViewById(R.id.autodjstate)).getDrawable())
					+ " " + art(row, ((ImageView) row.findViewById(R.id.sourcestate)).getDrawable())
					+ "  row " + art(row, row.getBackground()));
		}
	}

	static String art(View view, Drawable drawable) {
		// getCreatedFromResId gives the resource id the drawable was loaded from. A value that is
		// not positive means no resource and prints as "plain".
		int id = shadowOf(drawable).getCreatedFromResId();
		return id > 0 ? view.getResources().getResourceEntryName(id) : "plain";
	}
}
