/*
 * Exercises Storage under Robolectric against the test application. It covers offline login
 * against a hashed password, including moving a plain-text value to the hash, and the weekly
 * calendar default and its overrides. It also covers appending and clearing GPS data, service URL
 * fallbacks, and BuildHelper reading a BuildConfig field by name. freshSettings builds a new
 * Storage before each test.
 */
package com.jalvarex.medidoca.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.apache.cordova.filetransfer.BuildHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Storage storage;

	@Before
	public void freshSettings() {
		// weekly_calender_value is a static field, so it outlives a single test; resetting it
		// keeps one test's calendar from leaking into the next.
		Constants.weekly_calender_value = null;
		storage = new Storage(app);
	}

	@Test
	public void offlineLoginChecksTheStoredHash() {
		storage.setUserName(" ann ");
		storage.setPassword(" secret ");
		// The password must be stored as a hash prefixed "pbkdf2$", not as text. Spaces around the
		// user name or password are ignored on both sides, but letter case is not.
		assertTrue(storage.getDataForKey("PASSWORD").startsWith("pbkdf2$"));
		assertTrue(storage.authenticateOffline("ann", "secret"));
		assertTrue(storage.authenticateOffline(" ann", "secret "));
		assertFalse(storage.authenticateOffline("ann", "Secret"));
		assertFalse(storage.authenticateOffline("bob", "secret"));
	}

	@Test
	public void plainTextPasswordMovesToTheHashOnFirstLogin() {
		storage.setUserName("ann");
		// setDataForKey writes the raw value and bypasses setPassword. A wrong password leaves
		// that value untouched, while the first correct login swaps it for the hash, and later
		// logins check against the hash.
		storage.setDataForKey("PASSWORD", "old");
		assertFalse(storage.authenticateOffline("ann", "wrong"));
		assertEquals("old", storage.getDataForKey("PASSWORD"));
		assertTrue(storage.authenticateOffline("ann", "old"));
		assertTrue(storage.getDataForKey("PASSWORD").startsWith("pbkdf2$"));
		assertTrue(storage.authenticateOffline("ann", "old"));
	}

	@Test
	public void weeklyCalendarDefaultsToWeekdays() {
		assertArrayEquals(new Integer[] {2, 3, 4, 5, 6}, storage.getWeeklyCalender());
		storage.setWeeklyCalender(new Integer[] {1, 7});
		assertArrayEquals(new Integer[] {1, 7}, storage.getWeeklyCalender());
		storage.setWeeklyCalender(new Integer[] {3, 4, 5});
		assertArrayEquals(new Integer[] {3, 4, 5}, storage.getWeeklyCalender());
		// An empty array is kept as empty; it is not replaced by the weekday default.
		storage.setWeeklyCalender(new Integer[0]);
		assertArrayEquals(new Integer[0], storage.getWeeklyCalender());
	}

	@Test
	public void gpsDataIsAppendedUntilCleared() {
		storage.setGPSData("<p>1</p>");
		storage.setGPSData("<p>2</p>");
		assertEquals("<gps><p>1</p><p>2</p></gps>", storage.getGPSData());
		storage.clearGPSData();
		assertEquals("<gps></gps>", storage.getGPSData());
	}

	@Test
	public void serviceUrlsFallBackToDataProperties() {
		assertEquals("http://www.service.portal.example/GpsInformation.svc/GpsInformation", storage.getLocationPostUrl());
		assertEquals("http://www.portal.example/Handlers/ActivityTracker.ashx", storage.getUserActivityPostUrl());
		storage.setLocationPostUrl("http://gps.example/post");
		assertEquals("http://gps.example/post", storage.getLocationPostUrl());
	}

	@Test
	public void buildConfigValueOfTheRunningApp() {
		assertEquals(Boolean.TRUE, BuildHelper.getBuildConfigValue(app, "DEBUG"));
		assertNull(BuildHelper.getBuildConfigValue(app, "NO_SUCH_FIELD"));
	}
}
