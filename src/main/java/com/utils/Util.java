/*
 * Places a phone call by launching an ACTION_CALL intent on a tel: URI.
 */
package com.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Util {

	public static void goCall(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));

		// Needed when the context is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		
		context.startActivity(intent);
	}
}
