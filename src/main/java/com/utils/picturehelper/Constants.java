/*
 * Holds picture-helper key names and a mutable static weekly calendar array that starts null.
 */
package com.utils.picturehelper;

public class Constants {
	public static final String STORAGE_SHARED_PREFERENCE_NAME="GOBIZMO_CONSTANTS";
	public static final String TEMP_CAMERA_IMAGE = "tempCameraImage";
	public static final String GOBIZMO_IMAGE_DIR = "GobizmoImage";
	public static Integer[] weekly_calender_value = null;
}
