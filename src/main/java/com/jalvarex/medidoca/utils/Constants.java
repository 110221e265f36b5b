/*
 * Holds app-wide constant values and builds the fixed path of the temporary JPEG in a folder on
 * external storage, creating that folder first when it does not exist.
 */
package com.jalvarex.medidoca.utils;

import android.os.Environment;

import java.io.File;

public class Constants {

	public static Integer[] weekly_calender_value = null;

	public static final String STORAGE_SHARED_PREFERENCE_NAME = "GOBIZMO_CONSTANTS";

	public static final String MEDIDOCA_IMAGE_DIR = "MediDocaProfImage";
	public static final String TEMP_CAMERA_IMAGE = "tempCameraImage";
	
	public static String getTempFileName() {
		File file = new File(Environment.getExternalStorageDirectory() + File.separator + MEDIDOCA_IMAGE_DIR);
		if (!file.exists()) { file.mkdirs(); }
		String mRootPath = Environment.getExternalStorageDirectory() + File.separator + MEDIDOCA_IMAGE_DIR + File.separator;
		// Every call returns the same path, so each write to it replaces the previous temporary
		// image.
		return mRootPath + TEMP_CAMERA_IMAGE + ".jpeg";
	}
}
