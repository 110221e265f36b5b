/*
 * Keeps the user id, app token and location-consent flag in one private SharedPreferences file,
 * opened once in the constructor. It also reads the device id through TelephonyManager and returns
 * fixed sender and key values as a JSON string, along with a fixed API number. The stored context
 * is used only for the telephony lookup.
 */
package com.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

public class Storage {

	final public String STORAGE_SHARED_PREFERENCE_NAME="TRADEDESK_CONSTANTS";
	private final String userId="USER_ID";
	private final String appToken="appToken";
	private final String shareLocationConsent = "shareLocationConsent";
	
	private final String CustomSenderId="YOUR_SENDER_ID";
	private final String CustomFixedApiKey="YOUR_API_KEY";
	
	private final String ApiModifyNumber="1.1.0.3001";

	private SharedPreferences preferences;
	
	private Context context;

	public Storage(Context context) {
		preferences=context.getSharedPreferences(STORAGE_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		this.context = context;
	}

	/**
	 * Returns an empty string when no id has been stored yet.
	 */
	public String getUserId() {
		return preferences.getString(userId, "");
	}

	public void setUserId(String UserId) {
		Editor e=preferences.edit();
		e.putString(userId, UserId);
		// commit writes synchronously, so the new value is in place when this method returns.
		e.commit();
	}

	public void setAppToken(String AppToken) {
		Editor e=preferences.edit();
		e.putString(appToken, AppToken);
		e.commit();
	}
	
	public String getImei(){
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    // Null where the device has no id, e.g. without telephony; the caller passes it on as is.
	    String imei = telephonyManager.getDeviceId();
	    return imei;
	}
	
	public String getAppToken() {
		return preferences.getString(appToken, "");
	}
	
	public void setLocationConsent(boolean flag) {
		Editor e = preferences.edit();
		e.putBoolean(shareLocationConsent, flag);
		e.commit();
	}
	
	public boolean getLocationConsent() {
		// Defaults to true, so consent counts as given until false is stored.
		return preferences.getBoolean(shareLocationConsent, true);
	}
	
	/**
	 * Builds a two-key JSON object mapping CustomSenderId and CustomFixedApiKey to the fixed
	 * fields and returns its text.
	 */
	public String getFixedSenderIDkey() { 
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("CustomSenderId", CustomSenderId);
			json.put("CustomFixedApiKey", CustomFixedApiKey);
		} catch (Exception e) {

		}
		return json.toString();
	}
	
	public String getApiModifyNumber() { 
		return ApiModifyNumber;
	}
	
}
