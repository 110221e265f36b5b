/*
 * A plain data holder for one push notification. Every field is a String that stays null until its
 * setter runs, and each getter returns exactly what was set. Nothing is checked, trimmed or given
 * a default, so a caller that skips a setter gets null back.
 */
package com.renvovia.plugins.storage;

/**
 * One received push notification as GCMNotificationIntentService builds it and Database stores it.
 * The JSON text given to setNotificationData is what getNotificationData returns.
 */
public class NotificationModel {
	private String time;
	private String notificationData;
	private String notification_id;
	/**
	 * read_status is kept as text rather than a boolean, so whatever string is stored is returned
	 * unchanged.
	 */
	private String read_status;
	private String userId;
	private String schemaname;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getNotificationData() {
		return notificationData;
	}

	public void setNotificationData(String notificationData) {
		this.notificationData = notificationData;
	}

	public String getNotification_id() {
		return notification_id;
	}

	public void setNotification_id(String notification_id) {
		this.notification_id = notification_id;
	}

	public String getRead_status() {
		return read_status;
	}

	public void setRead_status(String read_status) {
		this.read_status = read_status;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSchemaname() {
		return schemaname;
	}

	public void setSchemaname(String schemaname) {
		this.schemaname = schemaname;
	}
}
