package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for the Google Maps Android API: a marker image, either a given bitmap or a plain
 * square of one hue (made when first needed).
 */
public final class BitmapDescriptor {

	/** Side in pixels of the square drawn for a hue-only descriptor. */
	private static final int DEFAULT_SIZE = 32;

	private Bitmap mBitmap;
	private final float mHue;

	BitmapDescriptor(Bitmap bitmap) {
		mBitmap = bitmap;
		mHue = -1f;
	}

	BitmapDescriptor(float hue) {
		mBitmap = null;
		mHue = hue;
	}

	/** The image to show; a hue-only descriptor paints a fully saturated square. */
	public synchronized Bitmap getBitmap() {
		if (mBitmap == null) {
			mBitmap = Bitmap.createBitmap(DEFAULT_SIZE, DEFAULT_SIZE, Bitmap.Config.ARGB_8888);
			mBitmap.eraseColor(Color.HSVToColor(new float[] { mHue, 1f, 1f }));
		}
		return mBitmap;
	}
}
