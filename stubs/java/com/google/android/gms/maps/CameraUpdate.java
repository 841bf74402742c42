package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Google Maps Android API: one camera move, made by CameraUpdateFactory and
 * applied by GoogleMap.animateCamera to the current camera position.
 */
public final class CameraUpdate {

	static final int TARGET_ZOOM = 0;
	static final int ZOOM_BY = 1;

	private final int mKind;
	private final LatLng mTarget;
	private final float mZoom;

	CameraUpdate(int kind, LatLng target, float zoom) {
		mKind = kind;
		mTarget = target;
		mZoom = zoom;
	}

	/** The camera position after this move from current (zoom not yet clamped). */
	CameraPosition applyTo(CameraPosition current) {
		switch (mKind) {
		case TARGET_ZOOM:
			return new CameraPosition(mTarget, mZoom);
		default:
			return new CameraPosition(current.target, current.zoom + mZoom);
		}
	}
}
