package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Google Maps Android API: one camera move, made by CameraUpdateFactory and
 * applied by GoogleMap.moveCamera/animateCamera to the current camera position.
 */
public final class CameraUpdate {

	static final int TARGET = 0;
	static final int TARGET_ZOOM = 1;
	static final int ZOOM_BY = 2;
	static final int ZOOM_TO = 3;
	static final int POSITION = 4;

	private final int mKind;
	private final LatLng mTarget;
	private final float mZoom;
	private final CameraPosition mPosition;

	CameraUpdate(int kind, LatLng target, float zoom, CameraPosition position) {
		mKind = kind;
		mTarget = target;
		mZoom = zoom;
		mPosition = position;
	}

	/** The camera position after this move from current (zoom not yet clamped). */
	CameraPosition applyTo(CameraPosition current) {
		switch (mKind) {
		case TARGET:
			return new CameraPosition(mTarget, current.zoom, current.tilt, current.bearing);
		case TARGET_ZOOM:
			return new CameraPosition(mTarget, mZoom, current.tilt, current.bearing);
		case ZOOM_BY:
			return new CameraPosition(current.target, current.zoom + mZoom, current.tilt, current.bearing);
		case ZOOM_TO:
			return new CameraPosition(current.target, mZoom, current.tilt, current.bearing);
		default:
			return mPosition;
		}
	}
}
