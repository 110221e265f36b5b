/*
 * Places a phone call to the first number passed in, but only when the SIM reports ready.
 * initiateCall asks checkTelyphony for the SIM state. For each not-ready state that the check
 * lists, it posts a notification through notifySimUnavailable and returns false, so no call is
 * made.
 */
package com.renvovia.plugins.call;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.obtavia.R;
import com.utils.Util;

import org.json.JSONArray;

public class SosPlugin {
	private Context context;

	public SosPlugin(Context context) {
		this.context = context;
	}

	private boolean checkTelyphony() {
		boolean status = false;
		TelephonyManager telMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Only SIM_STATE_READY gives true. A state not listed in this switch leaves status false
		// and posts no notification.
		int simState = telMgr.getSimState();
		switch (simState) {
		case TelephonyManager.SIM_STATE_ABSENT:
			status = false;
			notifySimUnavailable(context.getString(R.string.sim_state_absent));
			break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			status = false;
			notifySimUnavailable(context
					.getString(R.string.sim_state_network_locked));
			break;

		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			status = false;
			notifySimUnavailable(context
					.getString(R.string.sim_state_pin_required));
			break;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			status = false;

			notifySimUnavailable(context
					.getString(R.string.sim_state_puk_required));
			break;
		case TelephonyManager.SIM_STATE_READY:
			status = true;
			break;
		case TelephonyManager.SIM_STATE_UNKNOWN:
			status = false;

			notifySimUnavailable(context.getString(R.string.sim_state_unknown));
			break;
		}

		return status;
	}

	private void notifySimUnavailable(final String msg) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Uri notification = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// The pattern waits 0 ms, vibrates for 100 ms, pauses for 200 ms, then vibrates for 300
		// ms.
		long[] vibrate = { 0, 100, 200, 300 };
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getResources().getString(R.string.app_name))
				.setAutoCancel(true).setSound(notification)
				.setVibrate(vibrate).setLights(Color.WHITE, 500, 500);
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
		mBuilder.setTicker(msg);
		mBuilder.setContentText(msg);
		try {
			// Every message uses id 100, so cancelling and then notifying replaces any earlier SIM
			// notice instead of stacking a second one.
			mNotificationManager.cancel(100);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mNotificationManager.notify(100, mBuilder.build());

	}

	public void initiateCall(JSONArray contactArray) {
		if (checkTelyphony()) {
			String number;
			try {
				number = contactArray.getString(0);
				// Numbers shorter than 10 characters after trimming are skipped without any
				// message. If the first element is missing, the call throws and the exception is
				// only printed, so the caller gets no error back.
				if (number.trim().length() >= 10) {
					Util.goCall(context, number);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
