/*
 * Reads the screen's pixel width and height into static fields on first use, so later calls skip
 * the display metrics.
 */
package rims.swocwl.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels from the display metrics, read once and cached.
 */
public class DisplaySize {

	private static int sWidth = 0;
	private static int sHeight = 0;

	public static int getDisplayWidth(Context ctx) {
		// A stored 0 means not yet loaded, so a size of 0 is read again on every call.
		if (sWidth == 0) {
			load(ctx);
		}
		return sWidth;
	}

	public static int getDisplayHeight(Context ctx) {
		if (sHeight == 0) {
			load(ctx);
		}
		return sHeight;
	}

	private static void load(Context ctx) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		sWidth = metrics.widthPixels;
		sHeight = metrics.heightPixels;
	}
}
