/*
 * Bitmap decoding and photo grid sizing for image views.
 */
package com.zendavel.common.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

public class PhotoUtil {
	// Columns of the photo grid in portrait; landscape keeps about the same cell size.
	private static final int PORTRAIT_GRID_NUMBER = 3;

	/**
	 * Decodes the image at path, halving its size while it stays at least width x height, so a
	 * 4000x3000 photo asked at 500x500 is decoded at 1/4 (1000x750). Null if it cannot be read.
	 */
	public static Bitmap decodeImageBitmap(String path, int width, int height) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// Only the size is read here, no pixels. An unreadable file leaves outWidth and outHeight
		// at -1, so the loop never runs.
		BitmapFactory.decodeFile(path, bounds);
		int sampleSize = 1;
		if (width > 0 && height > 0) {
			// The sample size stays a power of two; a zero or negative width or height decodes the
			// image at full size.
			while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height)
				sampleSize *= 2;
		}
		BitmapFactory.Options options = getDefaultOptions();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	// Options for thumbnails: 2 bytes per pixel (RGB_565), memory that can be reclaimed.
	public static BitmapFactory.Options getDefaultOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		return options;
	}

	/**
	 * 3 columns in portrait; in landscape 3 times the ratio of the long to the short screen side,
	 * e.g. 5 on a 1920x1200 screen.
	 */
	public static int getGridNumber(Activity activity, boolean isLandscape) {
		if (!isLandscape)
			return PORTRAIT_GRID_NUMBER;
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int longSide = Math.max(dm.widthPixels, dm.heightPixels);
		int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
		// Guards the division when the display reports no size.
		if (shortSide <= 0)
			return PORTRAIT_GRID_NUMBER;
		// Multiplying before dividing keeps the ratio: 3*1920/1200 is 5760/1200, which integer
		// division truncates to 4, while dividing first would give 3.
		return PORTRAIT_GRID_NUMBER * longSide / shortSide;
	}
}
