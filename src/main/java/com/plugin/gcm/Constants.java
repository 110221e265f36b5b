/*
 * Shared constants: the sender id passed to GCM registration, and a push message key.
 */
package com.plugin.gcm;

public class Constants
{

	public static final String GOOGLE_PROJECT_ID = "YOUR_GCM_SENDER_ID";
	public static final String PUSH_MESSAGE_KEY="message";

}
