/*
 * Registers the device with GCM on the AsyncTask background thread and saves the token through
 * Storage.setAppToken, or an empty string when register throws IOException. The task result is
 * null, so callers read the token from storage.
 */
package com.plugin.gcm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.utils.Storage;

import java.io.IOException;

public class GetDevicetokenAsync extends AsyncTask<String, String, String>
{

	private GoogleCloudMessaging gcm;
	private Context context;
	public GetDevicetokenAsync(Activity act)
	{
		context = act;
		if (gcm == null)
		{
			gcm = GoogleCloudMessaging.getInstance(context);
		}
	}

	@Override
	protected String doInBackground(String... params)
	{

		if (gcm == null)
		{
			gcm = GoogleCloudMessaging.getInstance(context);
		}

		String appToken;
		try
		{
			
			appToken = gcm.register(Constants.GOOGLE_PROJECT_ID);

		} catch (IOException e)
		{
			e.printStackTrace();
			appToken = "";
		}
		Storage str = new Storage(context);
		str.setAppToken(appToken);
		return null;
	}

}
