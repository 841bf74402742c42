package com.fujitsu.interstage.ar.mobileclient.android.detect;

import android.graphics.Point;

/**
 * Stand-in for the native AR marker engine, doing plain detection in Java.
 *
 * Rule: a marker is a dark region of one luma value, and that luma is its id (0 to 100). The
 * luma read is the Y byte of the frame, i.e. the first w*h bytes of a YUV420sp (NV21) frame,
 * one unsigned byte per pixel in rows. Pixels brighter than 100 are background and never a
 * marker. For each luma 0..100 the pixels holding exactly that value are counted and their
 * bounding box taken; the id is found when the box is at least 16x16 pixels, holds at least 256
 * such pixels, and at least half of the box has that value (so a solid rectangle is found and
 * scattered dark pixels are not).
 *
 * callFindMarkers returns the ids found in ascending order (an empty array when none), and keeps
 * them for callGetRectCorners, which gives the box of one id in frame pixels (inclusive) as
 * top-left, top-right, bottom-right, bottom-left, or null when the last frame did not have it.
 *
 * A test can paint a rectangle of Y = id straight into a byte frame; from ARGB pixels through
 * JNI.pixels2yuv420sp a grey of level g gives Y = g, so a grey of level id makes marker id.
 *
 * The intrinsic matrix calls only keep the camera model (focal lengths in pixels from the view
 * angles, principal point at the centre); detection does not use it.
 */
public class ArEngine {

	/** Highest id, and so highest luma, a marker can have. */
	private static final int MAX_MARKER_ID = 100;

	private static final int MIN_SIDE = 16;
	private static final int MIN_PIXELS = 256;

	private static ArEngine sInstance;

	private int mFunctionMode;
	private int mMatWidth;
	private int mMatHeight;
	private float mFx;
	private float mFy;
	private float mCx;
	private float mCy;

	/** Corners per id from the last frame; null where the id was not found. */
	private final Point[][] mCorners = new Point[MAX_MARKER_ID + 1][];

	private ArEngine() {
	}

	public static synchronized ArEngine getInstance() {
		if (sInstance == null) sInstance = new ArEngine();
		return sInstance;
	}

	/** Kept only; the stand-in has one detection mode. */
	public synchronized void setFunctionMode(int mode) {
		mFunctionMode = mode;
	}

	/** Camera model for a w x h image seen with the given horizontal/vertical view angles (degrees). */
	public synchronized void callSetIntrinsicMat(int w, int h, float hAngle, float vAngle) {
		if (w <= 0 || h <= 0) return;
		mMatWidth = w;
		mMatHeight = h;
		mFx = (float) (w / 2.0 / Math.tan(Math.toRadians(hAngle / 2.0)));
		mFy = (float) (h / 2.0 / Math.tan(Math.toRadians(vAngle / 2.0)));
		mCx = w / 2f;
		mCy = h / 2f;
	}

	/** Scales the camera model to frames of w x h pixels. */
	public synchronized void adjustIntrinsicMat(int w, int h) {
		if (w <= 0 || h <= 0 || mMatWidth <= 0 || mMatHeight <= 0) return;
		mFx = mFx * w / mMatWidth;
		mFy = mFy * h / mMatHeight;
		mCx = w / 2f;
		mCy = h / 2f;
		mMatWidth = w;
		mMatHeight = h;
	}

	/** Scans the Y plane of one w x h frame; see the rule above. */
	public synchronized long[] callFindMarkers(int w, int h, byte[] yuv420sp) {
		for (int i = 0; i < mCorners.length; i++) {
			mCorners[i] = null;
		}
		if (yuv420sp == null || w <= 0 || h <= 0 || yuv420sp.length < w * h) {
			return new long[0];
		}

		int n = MAX_MARKER_ID + 1;
		int[] count = new int[n];
		int[] minX = new int[n];
		int[] minY = new int[n];
		int[] maxX = new int[n];
		int[] maxY = new int[n];
		for (int y = 0; y < h; y++) {
			int row = y * w;
			for (int x = 0; x < w; x++) {
				int luma = yuv420sp[row + x] & 0xff;
				if (luma > MAX_MARKER_ID) continue;
				if (count[luma] == 0) {
					minX[luma] = x;
					maxX[luma] = x;
					minY[luma] = y;
					maxY[luma] = y;
				} else {
					if (x < minX[luma]) minX[luma] = x;
					if (x > maxX[luma]) maxX[luma] = x;
					maxY[luma] = y;
				}
				count[luma]++;
			}
		}

		long[] found = new long[n];
		int nFound = 0;
		for (int id = 0; id < n; id++) {
			if (count[id] < MIN_PIXELS) continue;
			int bw = maxX[id] - minX[id] + 1;
			int bh = maxY[id] - minY[id] + 1;
			if (bw < MIN_SIDE || bh < MIN_SIDE) continue;
			if ((long) count[id] * 2 < (long) bw * bh) continue;
			mCorners[id] = new Point[] {
					new Point(minX[id], minY[id]),
					new Point(maxX[id], minY[id]),
					new Point(maxX[id], maxY[id]),
					new Point(minX[id], maxY[id]) };
			found[nFound++] = id;
		}
		long[] ids = new long[nFound];
		System.arraycopy(found, 0, ids, 0, nFound);
		return ids;
	}

	/** Corners of marker id in the last frame (a new array each call), or null. */
	public synchronized Point[] callGetRectCorners(long id) {
		if (id < 0 || id > MAX_MARKER_ID || mCorners[(int) id] == null) return null;
		Point[] src = mCorners[(int) id];
		Point[] out = new Point[src.length];
		for (int i = 0; i < src.length; i++) {
			out[i] = new Point(src[i]);
		}
		return out;
	}
}
