/*
 * Tests the getLocation action of LocationPlugin with Robolectric's location manager. providers
 * switches GPS and network on or off, and fix feeds a fixed location from one provider until the
 * plugin answers with JSON holding LAT and LNG. The cases cover blank mode, INSTANT falling back
 * from GPS to network, each mode using the other provider when its own is off, and failure with a
 * notification. They also cover two requests at once and the fallback thread of
 * GoBizMoLocationListener ending.
 */
package com.renvovia.plugins.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.obtavia.R;
import com.obtavia.TestApp;
import com.obtavia.TestApp.Answer;
import com.obtavia.siaudiovisual.AppActivity;

import org.apache.cordova.CordovaPlugin;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationPluginTest {

	private AppActivity activity;
	private CordovaPlugin plugin;
	private ShadowLocationManager locations;

	@Before
	public void startApp() {
		activity = TestApp.start();
		plugin = TestApp.plugin(activity, "LocationPlugin");
		locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
	}

	private void providers(boolean gps, boolean network) {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
	}

	/** Sends fixes from provider until the plugin answers, for up to seconds. */
	private String fix(Answer answer, String provider, int seconds) throws Exception {
		Location location = new Location(provider);
		// 12.5 and 77.25 are exact in binary, so the JSON text matches "12.5" and "77.25" with no
		// rounding.
		location.setLatitude(12.5);
		location.setLongitude(77.25);
		String result = null;
		// Each round sends one fix, idles the main looper so listeners run, then waits one second
		// for an answer. So seconds caps both the number of fixes and the wait.
		for (int i = 0; i < seconds && result == null; i++) {
			locations.simulateLocation(location);
			shadowOf(Looper.getMainLooper()).idle();
			result = answer.next(1);
		}
		return result;
	}

	private Notification failureNotification() {
		// Returns the notification posted under id 6996, or null when none is showing.
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6996);
	}

	@Test
	public void blankModeAnswersTheGpsFix() throws Exception {
		providers(true, true);
		Answer answer = TestApp.exec(plugin, "getLocation", " ");
		assertEquals("{\"LAT\":12.5,\"LNG\":77.25}", fix(answer, LocationManager.GPS_PROVIDER, 2));
	}

	@Test
	public void gpsWithoutFixInTimeFallsBackToNetwork() throws Exception {
		providers(true, true);
		Answer answer = TestApp.exec(plugin, "getLocation", "INSTANT");
		// Only network fixes are sent, so GPS never answers. Up to 15 rounds leave time for the
		// wait before the fallback to network.
		assertEquals("{\"LAT\":12.5,\"LNG\":77.25}", fix(answer, LocationManager.NETWORK_PROVIDER, 15));
	}

	@Test
	public void eachModeUsesTheOtherProviderWhenItsOwnIsOff() throws Exception {
		providers(false, true);
		Answer gps = TestApp.exec(plugin, "getLocation", "GPS");
		assertEquals("{\"LAT\":12.5,\"LNG\":77.25}", fix(gps, LocationManager.NETWORK_PROVIDER, 2));

		providers(true, false);
		Answer network = TestApp.exec(plugin, "getLocation", "NETWORK");
		assertEquals("{\"LAT\":12.5,\"LNG\":77.25}", fix(network, LocationManager.GPS_PROVIDER, 2));
	}

	@Test
	public void noProviderFailsWithNotificationThatTheNextCallRemoves() throws Exception {
		providers(false, false);
		assertEquals("ERROR failed", TestApp.exec(plugin, "getLocation").next());
		assertEquals(activity.getString(R.string.unable_tofetch_location),
				failureNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		providers(true, false);
		Answer next = TestApp.exec(plugin, "getLocation", "GPS");
		// Starting a new request is expected to remove the failure notification at once, before
		// any fix arrives.
		assertNull(failureNotification());
		fix(next, LocationManager.GPS_PROVIDER, 2);
	}

	@Test
	public void twoRequestsAtOnceEachGetTheirAnswer() throws Exception {
		providers(true, false);
		Answer first = TestApp.exec(plugin, "getLocation", "GPS");
		Answer second = TestApp.exec(plugin, "getLocation", "GPS");
		// One fix must answer both callbacks. The first is read without waiting, because its
		// answer should already be there once the second has one.
		assertEquals("{\"LAT\":12.5,\"LNG\":77.25}", fix(second, LocationManager.GPS_PROVIDER, 2));
		assertEquals("{\"LAT\":12.5,\"LNG\":77.25}", first.next());
	}

	private static boolean listenerThreadAlive(Set<Thread> before) {
		// Finds a thread that did not exist in before and whose stack has a frame from
		// GoBizMoLocationListener. The prefix match also catches its nested and anonymous classes.
		return Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> !before.contains(thread.getKey())
				&& Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith(GoBizMoLocationListener.class.getName())));
	}

	@Test
	public void networkFallbackThreadEndsWhenItsWaitRunsOut() throws Exception {
		providers(true, true);
		LinkedBlockingQueue<Boolean> outcome = new LinkedBlockingQueue<>();
		GoBizMoLocationListener listener = new GoBizMoLocationListener() {
			@Override
			public void getLocation(GBZLocationListenerCallback callback) {
				outcome.add(callback.getStatus());
			}
		};
		listener.setLocationManager((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// No fix is ever sent, so the listener should report status false within five seconds. The
		// loop then gives its thread up to two seconds to end.
		listener.init(100, 100);
		assertEquals(Boolean.FALSE, outcome.poll(5, TimeUnit.SECONDS));
		for (int i = 0; i < 20 && listenerThreadAlive(before); i++) {
			Thread.sleep(100);
		}
		assertFalse(listenerThreadAlive(before));
	}

	@Test
	public void everyWaitRunningOutFails() throws Exception {
		providers(true, false);
		// With only GPS on and no fix sent, every wait in INSTANT mode runs out, and the error
		// arrives within 15 seconds.
		assertEquals("ERROR failed", TestApp.exec(plugin, "getLocation", "INSTANT").next(15));
	}
}
