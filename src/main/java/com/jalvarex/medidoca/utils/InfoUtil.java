/*
 * Reads settings from a properties file in the app's assets, loading it on the first getter call
 * and keeping it in one static Properties shared by all callers. Each getter checks the loaded
 * flag, calls init when needed, and then looks up its key.
 */
package com.jalvarex.medidoca.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class InfoUtil {

	private static boolean loaded = false;

	/**
	 * Lives for the whole process, so once a load succeeds the values are never re-read from the
	 * file.
	 */
	private static final Properties properties = new Properties();

	private static final String PROPERTY_FILE_PATH = "data.properties";

	/**
	 * Key names inside the properties file, passed to getProperty by the getters.
	 */
	private static final String BASE_URL = "BASE_URL";
	private static final String SERVICE_BASE_URL = "SERVICE_BASE_URL";

	private static final String LOCAL_SCHEMA = "LOCAL_SCHEMA";

	private static final String APPLICATION_ID = "APPLICATION_ID";
	private static final String BUILD_VERSION_NO = "BUILD_VERSION_NO";
	private static final String SVN_REVISION_NO = "SVN_REVISION_NO";

	private static final String REMEMBER_ME = "REMEMBER_ME";
	private static final String SHOW_USERNAME = "SHOW_USERNAME";
	private static final String USERNAME_LABEL = "USERNAME_LABEL";
	private static final String USERNAME_PLACEHOLDER = "USERNAME_PLACEHOLDER";
	private static final String SHOW_PASSWORD = "SHOW_PASSWORD";
	private static final String PASSWORD_LABEL = "PASSWORD_LABEL";
	private static final String PASSWORD_PLACEHOLDER = "PASSWORD_PLACEHOLDER";
	private static final String LOGIN_LAYOUT = "LOGIN_LAYOUT";
	private static final String ENABLE_ENCRIPTION = "ENABLE_ENCRIPTION";
	
	private static final String DISCLAMER = "DISCLAMER";

	/**
	 * Reads data.properties from the app's assets and sets loaded, so it is read once. A file that
	 * cannot be read leaves loaded false, and the next getter tries again.
	 */
	private static void init(Context context) {
		// The stream is closed by try-with-resources whether or not the load succeeds.
		try (InputStream in = context.getAssets().open(PROPERTY_FILE_PATH)) {
			properties.load(in);
			loaded = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getBaseUrl(Context context) {
		if (!loaded) {
			init(context);
		}
		// Gives null when the key is absent or the file could not be read.
		return properties.getProperty(BASE_URL);
	}
	
	public static String getServiceBaseUrl(Context context) {
		if (!loaded) {
			init(context);
		}
		return properties.getProperty(SERVICE_BASE_URL);
	}
}
