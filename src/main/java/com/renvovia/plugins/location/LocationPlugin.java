/*
 * Cordova plugin that answers a request with the device location: it reads a preferred mode, sets
 * the wait times, checks which providers are enabled and starts a GoBizMoLocationListener. Success
 * sends a JSON object with LAT and LNG; failure sends "failed" and posts a notification that opens
 * the location settings. Each request first clears any failure notification from an earlier one.
 */
package com.renvovia.plugins.location;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.obtavia.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocationPlugin extends CordovaPlugin {

	private CallbackContext callbackContext;
	private LocationManager locationManager;
	private Context context;
	private Location location;

	private double latitude;
	private double longitude;

	private boolean isGPSEnabled = false;
	private boolean isNetworkEnabled = false;
	/**
	 * Waits in milliseconds, reset on every execute call according to the mode.
	 */
	private long GPS_LOCATION_WAIT_TIME = 15000;
	private long NETWORK_LOCATION_WAIT_TIME = 15000;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

		System.out.println("Location Plugin invoked..");

		// Clears notification 6996 left by an earlier failed request.
		removeGpsNotification();
		cordova.getActivity().getApplicationContext().getPackageName();
		context = cordova.getActivity().getApplicationContext();
		this.callbackContext = callbackContext;

		try {
			isGPSEnabled = false;
			isNetworkEnabled = false;
			locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

			isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			latitude = 0;
			longitude = 0;

			// A missing, non-string, null or blank first argument gives BOTH, so execute with an
			// empty array uses BOTH with 15 s waits.
			String preferredMode = "BOTH";
			try {
				preferredMode = args.getString(0);
			} catch (Exception e) {
			}

			if (preferredMode == null || preferredMode.trim().length() == 0) {
				preferredMode = "BOTH";
			}

			System.out.println("preferredMode: " + preferredMode);

			// INSTANT shortens both waits to 10000 ms; every other mode uses 15000 ms.
			if (preferredMode.equals("INSTANT")) {
				GPS_LOCATION_WAIT_TIME = 10000;
				NETWORK_LOCATION_WAIT_TIME = 10000;
			} else {
				GPS_LOCATION_WAIT_TIME = 15000;
				NETWORK_LOCATION_WAIT_TIME = 15000;
			}

			fetchNewLocation(preferredMode);

		} catch (Exception e) {
			// Any exception while reading the providers or starting the listener rejects the call
			// with this message.
			callbackContext.error("currently location not available.");
		}

		// The action name is not examined, so any action is handled as a location request.
		return true;
	}

	private void fetchNewLocation(String preferredMode) {

		// Each request answers its own caller, even when a later request replaces the field.
		final CallbackContext callbackContext = this.callbackContext;
		// On success the fix is stored in the plugin's fields and sent as JSON; on failure the
		// notification is shown and the call is rejected.
		GoBizMoLocationListener listener = new GoBizMoLocationListener() {
			@Override
			public void getLocation(GBZLocationListenerCallback callback) {

				System.out.println("Location available..!! (in plugin)");

				if (callback.getStatus()) {
					location = callback.getLocation();

					latitude = location.getLatitude();
					longitude = location.getLongitude();

					// The qualifier is needed because, inside this anonymous class, the name
					// getLocation resolves to the listener's own method, which takes a callback.
					callbackContext.success(LocationPlugin.this.getLocation());

				} else {

					showGpsNotification();

					callbackContext.error("failed");
				}

			}
		};

		listener.setLocationManager(locationManager);

		// BOTH and INSTANT try GPS with a network fallback when both providers are on; otherwise
		// they use whichever one is enabled.
		if (preferredMode.equals("BOTH") || preferredMode.equals("INSTANT")) {

			if (isGPSEnabled && isNetworkEnabled) {
				listener.init(GPS_LOCATION_WAIT_TIME, NETWORK_LOCATION_WAIT_TIME);

			} else if (isGPSEnabled) {
				listener.init(GPS_LOCATION_WAIT_TIME, GoBizMoLocationListener.IGNORE_UPDATES);

			} else if (isNetworkEnabled) {
				listener.init(GoBizMoLocationListener.IGNORE_UPDATES, NETWORK_LOCATION_WAIT_TIME);

			} else {
				showGpsNotification();
				callbackContext.error("failed");
			}
		} else if (preferredMode.equals("GPS")) {

			// GPS mode uses GPS alone when it is enabled, so there is no network fallback, and
			// uses the network only when GPS is off.
			if (isGPSEnabled) {
				listener.init(GPS_LOCATION_WAIT_TIME, GoBizMoLocationListener.IGNORE_UPDATES);

			} else if (isNetworkEnabled) {
				listener.init(GoBizMoLocationListener.IGNORE_UPDATES, NETWORK_LOCATION_WAIT_TIME);

			} else {
				showGpsNotification();
				callbackContext.error("failed");
			}
		} else if (preferredMode.equals("NETWORK")) {

			// NETWORK mode mirrors GPS mode: network alone when it is enabled, GPS only when the
			// network provider is off.
			if (isNetworkEnabled) {
				listener.init(GoBizMoLocationListener.IGNORE_UPDATES, NETWORK_LOCATION_WAIT_TIME);

			} else if (isGPSEnabled) {
				listener.init(GPS_LOCATION_WAIT_TIME, GoBizMoLocationListener.IGNORE_UPDATES);

			} else {
				showGpsNotification();
				callbackContext.error("failed");
			}
		} else {
			// The mode match is case-sensitive, so a value such as "gps" ends up here and is
			// rejected without a notification.
			callbackContext.error("failed");
		}

	}

	/**
	 * Builds the reply from the stored coordinates, which execute resets to 0 before each request.
	 */
	public JSONObject getLocation() {

		JSONObject dataObj = new JSONObject();
		try {
			dataObj.put("LAT", latitude);
			dataObj.put("LNG", longitude);
		} catch (Exception e) {
		}
		return dataObj;
	}

	private void showGpsNotification() {
		NotificationManager mNotificationManager = (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// The pattern alternates off and on durations in milliseconds, starting with no delay.
		long[] vibrate = new long[] {0, 100, 200, 300};

		// connect notification on location fail
		Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// FLAG_UPDATE_CURRENT with the fixed request code reuses one PendingIntent across
		// failures, and tapping it opens the location source settings.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0x01, gpsOptionsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setContentTitle(context.getResources().getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getResources().getString(R.string.unable_tofetch_location)))
				.setAutoCancel(true).setTicker(context.getResources().getString(R.string.unable_tofetch_location))
				.setContentText(context.getResources().getString(R.string.unable_tofetch_location)).setSound(notification).setVibrate(vibrate)
				.setLights(Color.WHITE, 500, 500);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBuilder.setSmallIcon(R.drawable.icon);
		} else {
			mBuilder.setSmallIcon(R.drawable.icon);
		}

		mBuilder.setContentIntent(contentIntent);

		// The fixed id 6996 makes each failure replace the same notification, and
		// removeGpsNotification cancels it by that id.
		mNotificationManager.notify(6996, mBuilder.build());
	}

	private void removeGpsNotification() {
		try {
			NotificationManager nMgr = (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			nMgr.cancel(6996);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
