package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for the Google Maps Android API: the stand-in map needs no setup, so initialize only
 * checks its argument.
 */
public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static void initialize(Context context) {
		if (context == null) throw new NullPointerException("context");
	}
}
