package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API: where the map camera looks (target and zoom level).
 */
public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		if (target == null) throw new NullPointerException("target");
		this.target = target;
		this.zoom = zoom;
	}
}
