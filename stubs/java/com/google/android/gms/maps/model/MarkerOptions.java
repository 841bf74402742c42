package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API: builder for a marker added with
 * GoogleMap.addMarker.
 */
public final class MarkerOptions {

	private LatLng mPosition;
	private BitmapDescriptor mIcon;

	public MarkerOptions() {
	}

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	/** A null icon means a default marker. */
	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	BitmapDescriptor getIcon() {
		return mIcon;
	}
}
