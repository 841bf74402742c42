package rims.swocwl.utils;

import android.util.Log;

import rims.swocwl.BuildConfig;

/**
 * Debug log that is silent in release builds.
 */
public class BSLog {

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, msg == null ? "null" : msg);
		}
	}
}
