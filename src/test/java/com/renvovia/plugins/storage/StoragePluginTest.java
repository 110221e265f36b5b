/*
 * Tests a Cordova storage plugin under Robolectric. Each test starts from the @Before method,
 * which launches the app and looks the plugin up by name, then calls plugin actions through a
 * helper that returns one reply string. Some tests write notification rows straight through the
 * Database singleton and then check counts, read status and stored data through the plugin's
 * actions. Telephony, permission and notification behaviour is set on Robolectric shadows before a
 * call and inspected afterwards.
 */
package com.renvovia.plugins.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.obtavia.R;
import com.obtavia.TestApp;
import com.obtavia.siaudiovisual.AppActivity;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoragePluginTest {

	private AppActivity activity;
	private CordovaPlugin storage;

	@Before
	public void startApp() {
		activity = TestApp.start();
		storage = TestApp.plugin(activity, "StoragePlugin");
	}

	/**
	 * Passes the action name and its arguments to TestApp.exec and takes only the first result it
	 * yields, so each assertion compares against a single string.
	 */
	private String exec(String action, Object... args) throws Exception {
		return TestApp.exec(storage, action, args).next();
	}

	/**
	 * Builds a row whose time is the id followed by "000" and whose data embeds the id. For
	 * example, "7" gives time "7000" and data {"n":7}. The user id and schemaname match those the
	 * tests pass to getcount. Returns whatever storeNotification returns, which a test later uses
	 * as the key for getNotificationData.
	 */
	private String store(String notificationId) {
		NotificationModel model = new NotificationModel();
		model.setTime(notificationId + "000");
		model.setNotificationData("{\"n\":" + notificationId + "}");
		model.setNotification_id(notificationId);
		model.setRead_status("unread");
		model.setUserId("u1");
		model.setSchemaname("s1");
		return Database.getInstance(activity).storeNotification(model);
	}

	@Test
	public void userIdAndSchemanameAreSavedAndRead() throws Exception {
		assertEquals("userid saved", exec("saveUserId", "u1"));
		assertEquals("schemaname saved", exec("saveSchemaname", "u1", "s1"));
		assertEquals("u1", exec("getUserId"));
		assertEquals("s1", exec("getSchemaname"));
	}

	@Test
	public void schemanameSavedFirstOnAFreshInstallIsKept() throws Exception {
		// Only saveSchemaname is called, yet getUserId must answer u1, because saveSchemaname also
		// receives the user id as its first argument.
		exec("saveSchemaname", "u1", "s1");
		assertEquals("u1", exec("getUserId"));
		assertEquals("s1", exec("getSchemaname"));
	}

	@Test
	public void countDropsWhenANotificationIsRead() throws Exception {
		String row = store("7");
		store("8");
		assertEquals("2", exec("getcount", "u1", "s1"));
		// changeStatus picks the row by notification id "7", while getNotificationData below picks
		// it by the value store returned. The two keys must reach the row holding {"n":7}.
		assertEquals("Read Status SuccessFully Changed", exec("changeStatus", "u1", "s1", "7"));
		assertEquals("1", exec("getcount", "u1", "s1"));
		assertEquals("{\"n\":7}", exec("getNotificationData", row));
	}

	@Test
	public void tokenKeysAndDeviceValues() throws Exception {
		assertEquals("apptoken saved", exec("saveApptoken", "tok-1"));
		assertEquals("tok-1", exec("getApptoken"));
		// getSenderIDkey answers a JSON object as a string, so it is parsed here to check both
		// fields.
		JSONObject keys = new JSONObject(exec("getSenderIDkey"));
		assertEquals("YOUR_SENDER_ID", keys.getString("CustomSenderId"));
		assertEquals("YOUR_API_KEY", keys.getString("CustomFixedApiKey"));
		assertEquals("1.1.0.3001", exec("getApiModifyNumber"));

		// READ_PHONE_STATE is granted before getImei is called, so the device id can be read.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId(null);
		// A device without an id answers null, which the bridge hands the page as "".
		assertEquals("\"\"", exec("getImei"));
		shadowOf(phone).setDeviceId("356938035643809");
		assertEquals("356938035643809", exec("getImei"));
	}

	/**
	 * Sets the shadowed SIM state before callnumber runs.
	 */
	private void simState(int state) {
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(state);
	}

	@Test
	public void callnumberCallsWhenSimIsReadyAndPermitted() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		simState(TelephonyManager.SIM_STATE_READY);
		assertEquals("OK", exec("callnumber", "0123456789"));
		Intent call = shadowOf(activity).getNextStartedActivity();
		// With the permission granted and the SIM ready, the call intent carries a tel: URI built
		// from the given number.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0123456789", call.getDataString());
	}

	@Test
	public void callnumberWithoutPermissionRequestsIt() throws Exception {
		simState(TelephonyManager.SIM_STATE_READY);
		assertEquals("ERROR call permission required", exec("callnumber", "0123456789"));
		// Without CALL_PHONE, the only started activity is the permission request. The assertNull
		// below shows no call intent follows it.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void callnumberWithoutSimNotifiesInstead() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		simState(TelephonyManager.SIM_STATE_ABSENT);
		exec("callnumber", "0123456789");
		assertNull(shadowOf(activity).getNextStartedActivity());
		// With an absent SIM no activity starts. Instead, a notification with id 100 shows the
		// sim_state_absent text.
		Notification shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
		assertEquals(activity.getString(R.string.sim_state_absent), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void callnumberRefusesShortNumbers() throws Exception {
		// A five-digit number is rejected with a format error, even though this test grants no
		// permission and sets no SIM state.
		assertEquals("ERROR number format exception", exec("callnumber", "12345"));
	}
}
