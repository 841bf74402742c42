package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the Google Maps Android API: makes marker images from a bitmap or a hue.
 */
public final class BitmapDescriptorFactory {

	/** Hue in degrees on the colour wheel. */
	public static final float HUE_CYAN = 180.0f;

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		if (image == null) throw new NullPointerException("image");
		return new BitmapDescriptor(image);
	}

	/** A plain marker of the given hue (0 to 360 degrees). */
	public static BitmapDescriptor defaultMarker(float hue) {
		if (hue < 0f || hue >= 360f) throw new IllegalArgumentException("hue must be in [0, 360)");
		return new BitmapDescriptor(hue);
	}
}
