package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Google Maps Android API: makes the camera moves given to GoogleMap.
 */
public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLng(LatLng latLng) {
		if (latLng == null) throw new NullPointerException("latLng");
		return new CameraUpdate(CameraUpdate.TARGET, latLng, 0f, null);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		if (latLng == null) throw new NullPointerException("latLng");
		return new CameraUpdate(CameraUpdate.TARGET_ZOOM, latLng, zoom, null);
	}

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		if (position == null) throw new NullPointerException("position");
		return new CameraUpdate(CameraUpdate.POSITION, null, 0f, position);
	}

	/** One zoom level closer. */
	public static CameraUpdate zoomIn() {
		return new CameraUpdate(CameraUpdate.ZOOM_BY, null, 1f, null);
	}

	/** One zoom level further. */
	public static CameraUpdate zoomOut() {
		return new CameraUpdate(CameraUpdate.ZOOM_BY, null, -1f, null);
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(CameraUpdate.ZOOM_TO, null, zoom, null);
	}
}
