package com.obtavia.siaudiovisual;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	@Test
	public void launcherStartLoadsThePageWithSchema() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.obtavia");
		AppActivity activity = Robolectric.buildActivity(AppActivity.class, launch).setup().get();
		String url = shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
		System.out.println("Loaded: " + url);
		assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals("file:///android_asset/www/index.html?schemaname=siaudiovisual&status=true&", url);
	}
}
