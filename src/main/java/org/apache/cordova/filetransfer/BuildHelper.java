/*
 * Reads a public static field from the app's BuildConfig class by reflection, finding the class
 * under the context's package name. Returns null if the class or field is missing or access fails.
 */
package org.apache.cordova.filetransfer;

import android.content.Context;

import java.lang.reflect.Field;

public class BuildHelper {
	private static String TAG = "BuildHelper";
	public static Object getBuildConfigValue(Context context, String fieldName) {
		Object value = null;
		try {
			Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
			Field field = clazz.getField(fieldName);
			// The null receiver reads the field as a static member.
			value = field.get(null); 
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			// missing field: null is returned
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return value;
	}
}
