package com.alvatec.aces;

import android.graphics.Bitmap;

/**
 * Scales images to a width, keeping their proportions.
 */
class BitmapScale {

	static Bitmap scaleImage(Bitmap bitmap, int newWidth) {
		int newHeight = Math.max(1, bitmap.getHeight() * newWidth / bitmap.getWidth());
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}
}
