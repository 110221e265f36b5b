/*
 * Drives push handling under Robolectric, starting with the register action of PushPluginGCM and
 * the token that StoragePlugin later returns from getApptoken. A received push then travels from
 * the RECEIVE broadcast through GcmBroadcastReceiver into GCMNotificationIntentService. Each test
 * checks the posted notification, its tap intent, the stored database row, the
 * notificationReceived broadcast or the page's unread count. message builds the JSON payload, and
 * receive delivers one push and returns the notification it posts.
 */
package com.plugin.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obtavia.R;
import com.obtavia.TestApp;
import com.obtavia.siaudiovisual.AppActivity;
import com.renvovia.plugins.storage.Database;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.apache.cordova.CordovaPlugin;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Application app;
	private AppActivity activity;

	@Before
	public void startApp() {
		app = RuntimeEnvironment.getApplication();
		activity = TestApp.start();
	}

	static String message(String notificationId, String media) {
		return "{\"notification\":[{\"Msg\":\"Hello\",\"Userid\":\"u1\",\"Schemaname\":\"siaudiovisual\",\"Media\":\""
				+ media + "\",\"notificationID\":\"" + notificationId + "\",\"Type\":\"news\"}]}";
	}

	/** A push arrives as Android delivers it: broadcast to the receiver, which starts the service. */
	private Notification receive(String key, String message) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling first ensures that get(0) is the notification from this push, not one left by
		// an earlier receive in the same test.
		manager.cancelAll();
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra(key, message), null);
		// Idling the main looper delivers the ordered broadcast to the receiver. Robolectric
		// records the service start but does not run it.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMNotificationIntentService.class.getName(), started.getComponent().getClassName());
		// The recorded service is built by hand and onHandleIntent is called with the same intent.
		// The second idle then runs whatever the service posted to the main thread.
		Robolectric.buildIntentService(GCMNotificationIntentService.class, started).create().get().onHandleIntent(started);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(manager).getAllNotifications().get(0);
	}

	private static Intent tap(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void pluginAnswersTheRegistrationTokenOrError() throws Exception {
		CordovaPlugin push = TestApp.plugin(activity, "PushPluginGCM");
		String token = TestApp.exec(push, "register").next(5);
		// The expected token is whatever register returns for the project ID in this environment,
		// so no fixed token is needed.
		assertEquals(GoogleCloudMessaging.getInstance(app).register(Constants.GOOGLE_PROJECT_ID), token);

		Field gcm = PushPluginGCM.class.getDeclaredField("gcm");
		gcm.setAccessible(true);
		// Swapping the private gcm field for a subclass that registers with no sender IDs should
		// make registration fail. The plugin is then expected to answer with an error whose text
		// is "error".
		gcm.set(push, new GoogleCloudMessaging(app) {
			@Override
			public String register(String... senderIds) throws IOException {
				return super.register();
			}
		});
		assertEquals("ERROR error", TestApp.exec(push, "register").next(5));
	}

	@Test
	public void startStoresTheTokenForGetApptoken() throws Exception {
		CordovaPlugin storage = TestApp.plugin(activity, "StoragePlugin");
		String token = "";
		// The token may be stored some time after startup, so getApptoken is polled every 100 ms,
		// up to 50 times, until it is non-empty.
		for (int i = 0; i < 50 && token.isEmpty(); i++) {
			Thread.sleep(100);
			token = TestApp.exec(storage, "getApptoken").next();
		}
		assertEquals(GoogleCloudMessaging.getInstance(app).register(Constants.GOOGLE_PROJECT_ID), token);
	}

	@Test
	public void messageIsStoredBroadcastAndNotified() {
		Notification notification = receive("message", message("7", ""));

		assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = tap(notification);
		assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("navigation", false));
		assertEquals("news", tap.getStringExtra("type"));
		String ntrID = tap.getStringExtra("ntrID");
		// ntrID from the tap intent is a database key that returns the raw JSON payload stored for
		// this push.
		assertEquals(message("7", ""), Database.getInstance(app).getNotificationData(ntrID));

		Intent broadcast = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "notificationReceived".equals(i.getAction())).findFirst().get();
		assertEquals("news", broadcast.getStringExtra("type"));
	}

	@Test
	public void receiptRaisesTheUnreadCountOnThePage() {
		Database.getInstance(app).storeUserId("u1");
		Database.getInstance(app).storeSchemaname("u1", "siaudiovisual");
		receive("message", message("7", ""));
		assertEquals("javascript:increaseCount(1);", shadowOf(TestApp.webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void sameNotificationIsUpdatedNotStoredTwice() {
		String first = tap(receive("message", message("7", ""))).getStringExtra("ntrID");
		// The key is "MESSAGE" here, not "message". The same notificationID must map to the same
		// ntrID and leave a single unread row, so the count is "1".
		String again = tap(receive("MESSAGE", message("7", ""))).getStringExtra("ntrID");
		assertEquals(first, again);
		assertEquals("1", Database.getInstance(app).getcount_readstatus("u1", "siaudiovisual"));
	}

	@Test
	public void dataKeyAndPlainTextAreNotified() {
		assertTrue(tap(receive("data", message("8", ""))).getBooleanExtra("navigation", false));

		// Text that is not JSON is still shown, but its tap has navigation false and type
		// "notification".
		Notification plain = receive("message", "Server maintenance tonight");
		assertFalse(tap(plain).getBooleanExtra("navigation", true));
		assertEquals("notification", tap(plain).getStringExtra("type"));
		assertEquals("Server maintenance tonight", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void eachNotificationOpensItsOwnNtrID() {
		Notification first = receive("message", message("7", ""));
		Notification second = receive("message", message("8", ""));
		String firstId = tap(first).getStringExtra("ntrID");
		assertNotEquals(firstId, tap(second).getStringExtra("ntrID"));
		assertEquals(message("7", ""), Database.getInstance(app).getNotificationData(firstId));
	}

	@Test
	public void mediaGivesABigPicture() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 lets the system pick a free loopback port, which is read back from getAddress.
		// The server always returns the 40x30 PNG, so the picture can be checked by its width.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/pic.png", exchange -> {
			// The JVM, unlike Android, turns image/* content into AWT images; with a type it has no
			// handler for, URL.getContent gives the stream, as Android does.
			exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, png.size());
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(png.toByteArray());
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png";
			Notification notification = receive("message", message("9", url));
			Bitmap picture = (Bitmap) notification.extras.get(Notification.EXTRA_PICTURE);
			assertNotNull(picture);
			assertEquals(40, picture.getWidth());
		} finally {
			server.stop(0);
		}
	}
}
