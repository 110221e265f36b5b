/*
 * Cordova plugin that answers every action by registering with GCM and handing the token to
 * JavaScript. execute ignores the action name and data, starts a thread for registration and
 * returns true at once. The callback later gets the token through success, or "error" when
 * register threw or returned an empty string.
 */
package com.plugin.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class PushPluginGCM extends CordovaPlugin
{

	public static final String TAG = "PushPluginGCM";
	private GoogleCloudMessaging gcm;

	private Context getApplicationContext()
	{
		return this.cordova.getActivity().getApplicationContext();
	}

	@Override
	public boolean execute(String action, JSONArray data, final CallbackContext callbackContext)
	{
		boolean result = true;
		Log.e(TAG, "Push called");
		// The GoogleCloudMessaging instance is kept on the plugin and reused on later calls.
		if (gcm == null)
		{
			gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
		}
		try
		{

			// Registration does network I/O, so it runs off the calling thread
			new Thread(new Runnable()
			{

				@Override
				public void run()
				{

					String appToken;
					try
					{
						appToken = gcm.register(Constants.GOOGLE_PROJECT_ID);

					} catch (IOException e)
					{
						e.printStackTrace();
						appToken = "";
					}
					
					Log.e(TAG, "appToken received: " + !appToken.equalsIgnoreCase(""));
					if (!appToken.equalsIgnoreCase(""))
					{
						callbackContext.success(appToken);
					} else
					{
						callbackContext.error("error");
					}
					
				}
			}).start();

		} catch (Exception e)
		{
			e.printStackTrace();
			// Reached only if the thread cannot be created or started; execute then returns false.
			callbackContext.error("error");
			result = false;
		}
		
		return result;
	}
}
