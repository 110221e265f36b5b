/*
 * Holds app-wide constants: a fixed schema name and its flag, sync state codes, preference and
 * intent tag keys, a location interval, a sync limit and transaction timeouts.
 */
package com.utils;

public class Constants {
	
	public static final String Fixed_Schemaname_Status="true";
	
	public static final String Fixed_Schemaname="siaudiovisual";
	
	public static final long DEFAULT_LOCATION_INTERVAL = 1000 * 60; // 1 minutes
	
	/**
	 * The three sync codes are 0, 1 and 2, so each record's sync state fits in an int.
	 */
	public static final int SYNC_In_Progress =2;
	public static final int SYNCed =1;
	public static final int NOT_SYNCed =0;
	
	public static final String LOCATION_CONSENT_TAG = "locationConsent";
	public static final String ACTION_TAG = "action";

	public static final String CONTACT_LIST_TAG = "contacts";

	public static final int LOCATION_SYNC_LIMITATION = 10;
	
	/**
	 * Equals 300000 milliseconds.
	 */
	public static final int Transaction_Connection_TimeOut=5*60*1000; //5Min 
	public static final int Transaction_Socket_TimeOut=5*60*1000; //5Min 
}
