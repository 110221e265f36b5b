/*
 * Requests one location fix from Android's LocationManager, listening to GPS first and, when GPS
 * times out without a fix, to the network provider. It reports the outcome through the abstract
 * getLocation callback. setLocationManager must be called before init, which starts listening and
 * a timer thread per wait. The listener callback and the two cancel runnables share currentMode
 * and currentStatus: the mode picks which wait to end, and the status keeps a failure report from
 * following a delivered fix.
 */
package com.renvovia.plugins.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

public abstract class GoBizMoLocationListener implements LocationListener{

	/**
	 * Receives either a status true callback holding the fix, or a status false callback with -1.0
	 * coordinates once every wait has expired without a fix.
	 */
	public abstract void getLocation(GBZLocationListenerCallback callback);

	/**
	 * Wait in milliseconds for this provider; IGNORE_UPDATES means the provider is skipped.
	 */
	private long gpsProviderTimeout = IGNORE_UPDATES;

	private long networkProviderTimeout = IGNORE_UPDATES;

	private LocationManager locationManager;

	/**
	 * Set to GPS by init when GPS has a timeout, and switched to network when the GPS wait falls
	 * back, so onLocationChanged knows which wait to end.
	 */
	private int currentMode;

	/**
	 * PENDING while waiting and DONE once a result has been delivered; the cancel tasks report
	 * failure only while it is still PENDING.
	 */
	private int currentStatus;

	public static final long IGNORE_UPDATES = -1;

	private final int MODE_GPS = 1;
	private final int MODE_NETWORK = 2;

	private final int STATUS_PENDING = 1;
	private final int STATUS_DONE = 2;

	@Override
	public void onLocationChanged(Location location) {
		Log.e("Listner", "onLocationChanged");
		// Marking DONE before the callback means that any cancel task that runs later only removes
		// updates and does not report failure.
		if (location != null) {
			currentStatus = STATUS_DONE;
			GBZLocationListenerCallback callback = new GBZLocationListenerCallback();
			callback.setStatus(true);
			callback.setLatitude(location.getLatitude());
			callback.setLongitude(location.getLongitude());
			callback.setLocation(location);
			Log.e("Listner", "getLocationCallback1");
			getLocation(callback);

			// Ending the current wait right away removes the updates; because the status is DONE,
			// the GPS task does not start the network fallback.
			if (currentMode == MODE_GPS) {
				cancelGPSLocationUpdateTask.run();
			} else {
				cancelNetworkLocationUpdateTask.run();
			}

		} else {
			// A null fix while on GPS ends the GPS wait early, which moves on to the network
			// fallback or to failure.
			if (currentMode == MODE_GPS) {
				cancelGPSLocationUpdateTask.run();
			}
		}

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	public void setLocationManager(LocationManager locationManager) {
		this.locationManager = locationManager;
	}

	/**
	 * If no LocationManager was set, nothing is requested and no callback ever fires. GPS wins
	 * when both timeouts are given; for example, init(15000, 15000) listens to GPS for 15 s and
	 * then to the network for 15 s, about 30 s before failure.
	 */
	public void init(long gpsProviderTimeout, long networkProviderTimeout) {

		Log.e("Listner", "gpsProviderTimeout " + gpsProviderTimeout);
		Log.e("Listner", "networkProviderTimeout " + networkProviderTimeout);

		this.gpsProviderTimeout = gpsProviderTimeout;
		this.networkProviderTimeout = networkProviderTimeout;

		System.out.println("locationManager : " + locationManager);

		if (locationManager != null) {

			if (this.gpsProviderTimeout != IGNORE_UPDATES) {
				currentMode = MODE_GPS;
				currentStatus = STATUS_PENDING;
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

				// The timer sleeps for the GPS wait and then runs the cancel task; if a fix
				// already ran that task, it returns at once.
				new Thread() {
					@Override
					public void run() {

						try {
							Thread.sleep(GoBizMoLocationListener.this.gpsProviderTimeout);
							cancelGPSLocationUpdateTask.run();
						} catch (Exception e) {
						}

					}
				}.start();

			} else if (this.networkProviderTimeout != IGNORE_UPDATES) {

				currentMode = MODE_NETWORK;
				currentStatus = STATUS_PENDING;
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(GoBizMoLocationListener.this.networkProviderTimeout);
							cancelNetworkLocationUpdateTask.run();
						} catch (Exception e) {
						}
					}
				}.start();

			}

		}

	}

	/**
	 * Stops GPS updates and, if no fix came, either falls back to the network provider with its
	 * own timer or reports failure. A call after one has finished returns at once because executed
	 * is set.
	 */
	private Runnable cancelGPSLocationUpdateTask = new Runnable() {
		boolean executed = false;

		@Override
		public void run() {
			Log.e("Listner", "cancelGPSLocationUpdateTask");
			if (executed) {
				Log.e("Listner", "executed1");
				return;
			} else {
				try {
					Log.e("Listner", "not executed1");
					locationManager.removeUpdates(GoBizMoLocationListener.this);
					if (currentStatus != STATUS_DONE) {
						if (networkProviderTimeout != IGNORE_UPDATES) {
							currentMode = MODE_NETWORK;
							// requestLocationUpdates without a Looper argument delivers on the
							// calling thread's Looper, so this timer thread needs one of its own.
							Looper.prepare();
							final Looper looper = Looper.myLooper();

							locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, GoBizMoLocationListener.this);

							new Thread() {
								@Override
								public void run() {
									try {
										Thread.sleep(networkProviderTimeout);
										cancelNetworkLocationUpdateTask.run();
									} catch (Exception e) {
									}
									// The network wait is over, so this thread's loop ends too.
									looper.quit();

								}
							}.start();

							// Looper.loop() blocks this thread until the network timeout quits it, so
							// the timeout is started before it
							Looper.loop();

						} else {
							// Both waits are used up here, so the pending request fails with -1.0
							// coordinates.
							if (currentStatus == STATUS_PENDING) {
								currentStatus = STATUS_DONE;
								GBZLocationListenerCallback callback = new GBZLocationListenerCallback();
								callback.setStatus(false);
								callback.setLatitude(-1.0);
								callback.setLongitude(-1.0);
								Log.e("Listner", "getLocationCallback2");
								getLocation(callback);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// In the fallback case this runs only after Looper.loop() returns, which is when the
			// network wait has ended.
			executed = true;

		}
	};

	/**
	 * Ends the network wait: removes updates and, if no fix was delivered, reports failure.
	 */
	private Runnable cancelNetworkLocationUpdateTask = new Runnable() {
		boolean executed = false;

		@Override
		public void run() {
			Log.e("Listner", "cancelNetworkLocationUpdateTask");
			if (executed) {
				Log.e("Listner", "executed2");
				return;
			} else {
				try {
					Log.e("Listner", "not executed2");
					locationManager.removeUpdates(GoBizMoLocationListener.this);
					if (currentStatus == STATUS_PENDING) {
						currentStatus = STATUS_DONE;
						GBZLocationListenerCallback callback = new GBZLocationListenerCallback();
						callback.setStatus(false);
						callback.setLatitude(-1.0);
						callback.setLongitude(-1.0);
						Log.e("Listner", "getLocationCallback3");
						getLocation(callback);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			executed = true;

		}
	};
}
