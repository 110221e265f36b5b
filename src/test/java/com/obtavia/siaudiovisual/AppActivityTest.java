/*
 * Starts AppActivity under Robolectric and checks the URL its web view loaded last. The cases are
 * a launcher start with schemaname and status in the query, a background start from a notification
 * that adds its extras to the query, and new intents while running that call
 * javascript:notificationRedirect.
 */
package com.obtavia.siaudiovisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obtavia.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	private static String loaded(AppActivity activity) {
		return shadowOf(TestApp.webView(activity)).getLastLoadedUrl();
	}

	@Test
	public void launcherStartLoadsThePageWithSchema() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.obtavia");
		String url = loaded(TestApp.start(launch).get());
		System.out.println("Loaded: " + url);
		assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals("file:///android_asset/www/index.html?schemaname=siaudiovisual&status=true&", url);
	}

	@Test
	public void startFromNotificationInBackgroundCarriesIt() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppActivity.class)
				.putExtra("cdvStartInBackground", true).putExtra("navigation", true)
				.putExtra("type", "news").putExtra("ntrID", "3");
		// With cdvStartInBackground and navigation set, notification=true is followed by the type
		// and ntrID extras, each ending in "&".
		assertTrue(loaded(TestApp.start(intent).get()).contains("&notification=true&type=news&ntrID=3&"));
	}

	@Test
	public void notificationTapWhileRunningRedirectsThePage() {
		ActivityController<AppActivity> app = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), AppActivity.class));
		app.newIntent(new Intent().putExtra("navigation", true).putExtra("ntrID", "3"));
		// With navigation true, ntrID is passed as a quoted argument; with navigation false,
		// notificationRedirect is called with no argument.
		assertEquals("javascript:notificationRedirect(\"3\");", loaded(app.get()));
		app.newIntent(new Intent().putExtra("navigation", false));
		assertEquals("javascript:notificationRedirect();", loaded(app.get()));
	}
}
