package com.renvovia.plugins.location;

import android.location.Location;

/**
 * The outcome GoBizMoLocationListener hands to getLocation: status true with the fix, or status
 * false with latitude and longitude of -1.0.
 */
public class GBZLocationListenerCallback {
	private boolean status;
	private double latitude;
	private double longitude;
	private Location location;

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
}
