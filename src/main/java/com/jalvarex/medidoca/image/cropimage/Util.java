package com.jalvarex.medidoca.image.cropimage;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class Util {

	/**
	 * Returns a new bitmap turned by degrees, clockwise for positive values. Width and height swap
	 * at 90 and -90.
	 */
	public static Bitmap rotateImage(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
