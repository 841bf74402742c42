package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Google Maps Android API: makes the camera moves given to GoogleMap.
 */
public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		if (latLng == null) throw new NullPointerException("latLng");
		return new CameraUpdate(CameraUpdate.TARGET_ZOOM, latLng, zoom);
	}

	/** One zoom level closer. */
	public static CameraUpdate zoomIn() {
		return new CameraUpdate(CameraUpdate.ZOOM_BY, null, 1f);
	}

	/** One zoom level further. */
	public static CameraUpdate zoomOut() {
		return new CameraUpdate(CameraUpdate.ZOOM_BY, null, -1f);
	}
}
