package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps Android API: the map's on-screen controls and gestures. Only the
 * flags are kept; nothing is drawn for them.
 */
public final class UiSettings {

	private boolean mMyLocationButtonEnabled = true;
	private boolean mZoomControlsEnabled = true;
	private boolean mRotateGesturesEnabled = true;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		mRotateGesturesEnabled = enabled;
	}
}
