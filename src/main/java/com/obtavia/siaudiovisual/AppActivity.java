package com.obtavia.siaudiovisual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.WebView;

import com.plugin.gcm.GetDevicetokenAsync;
import com.renvovia.plugins.storage.Database;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class AppActivity extends CordovaActivity {
	public BroadcastReceiver receiver;
	Database db = Database.getInstance(this);
	WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Registered before the page loads so unread-count broadcasts are not missed. A
			// failure is only logged, and the page still loads.
			registerReceiver();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Registers for push off the UI thread and stores the token for StoragePlugin's getApptoken.
		new GetDevicetokenAsync(this).execute();
		String url = launchUrl;
		Bundle extras = getIntent().getExtras();
		String schname_status = "true";
		String schemaname = "siaudiovisual";

		// A start from a notification while in the background keeps the task hidden. The
		// navigation extra decides whether ntrID is added to the query.
		if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
			moveTaskToBack(true);
			boolean navigation = extras.getBoolean("navigation");
			if (navigation) {
				final String type = extras.getString("type");
				final String ntrID = extras.getString("ntrID");
				Database.getInstance(this);
				url += "?schemaname=" + schemaname + "&status="
						+ schname_status + "&notification=true" + "&type="
						+ type + "&ntrID=" + ntrID + "&";
			} else {
				final String type = extras.getString("type");
				url += "?schemaname=" + schemaname + "&status="
						+ schname_status + "&notification=true" + "&type="
						+ type + "&";
			}
		} else if (schname_status.equalsIgnoreCase("true")) {
			// schname_status is fixed to "true", so every start other than the notification start
			// above, which builds its own query, gets the query here.
			url += "?schemaname=" + schemaname + "&status=" + schname_status
					+ "&";
		}
		
		loadUrl(url);
	}

	public void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("notificationReceived");

		// Each call replaces this activity's receiver. On a "notificationReceived" broadcast it reads
		// the unread count for the stored user and schema and pushes it to the page.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				try {

					String user_id = db.getUserId();
					String schemaname = db.getschemaname();
					String count = db.getcount_readstatus(user_id, schemaname);
					intent.getExtras().getString("type");
					webView = (WebView) appView.getView();

					// count goes into the script unquoted, so it must be a numeric literal for the
					// call to parse.
					webView.loadUrl("javascript:increaseCount(" + count + ");");

				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		};
		registerReceiver(receiver, filter);
	}

	/* The receiver registered in onCreate goes with this activity, so a new one does not leak it. */
	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/* Method for trigger event to landing activity on javascript when update activity from notification. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		WebView webView = (WebView) appView.getView();
		if (intent != null) {
			Bundle extras = intent.getExtras();

			if (extras != null) {
				boolean navigation = extras.getBoolean("navigation");
				if (navigation) {
					// String.valueOf turns a missing ntrID into the text "null", which the page
					// receives as a string.
					final String ntrID = extras.getString("ntrID");
					Database.getInstance(this);
					// ntrID is passed as a quoted JavaScript string literal
					webView.loadUrl("javascript:notificationRedirect("
							+ JSONObject.quote(String.valueOf(ntrID)) + ");");
				} else {
					webView.loadUrl("javascript:notificationRedirect();");
				}

			}
		}
	}
}
