package com.jalvarex.medidoca.image.cropimage;

import android.graphics.Bitmap;

/**
 * Holds the bitmap the chooser shows after a turn.
 */
public class RotateBitmap {
	private Bitmap bitmap;

	public RotateBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
