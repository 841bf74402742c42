package com.fujitsu.interstage.arlib.util;

/**
 * Stand-in for the AR library's native helpers: ARGB pixels to a YUV420sp (NV21) frame in Java.
 */
public class JNI {

	private JNI() {
	}

	/**
	 * Writes the w x h ARGB pixels (alpha ignored) to out as NV21: the Y plane (w*h bytes, one per
	 * pixel), then V and U interleaved for each 2x2 block, taken from its top-left pixel. BT.601
	 * studio range: Y = ((66R + 129G + 25B + 128) >> 8) + 16, so black gives 16 and white 235;
	 * U = ((-38R - 74G + 112B + 128) >> 8) + 128; V = ((112R - 94G - 18B + 128) >> 8) + 128.
	 * For an odd width the chroma rows are padded to an even width. out must hold
	 * w*h + 2*ceil(w/2)*ceil(h/2) bytes (w*h*3/2 for even sizes); bytes after that are left alone.
	 */
	public static void pixels2yuv420sp(int[] argb, int w, int h, byte[] out) {
		int cw = (w + 1) / 2;
		int ch = (h + 1) / 2;
		if (argb.length < w * h) throw new IllegalArgumentException("argb holds fewer than w*h pixels");
		if (out.length < w * h + 2 * cw * ch) throw new IllegalArgumentException("out is too small for NV21");

		int uv = w * h;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = argb[y * w + x];
				int r = (c >> 16) & 0xff;
				int g = (c >> 8) & 0xff;
				int b = c & 0xff;
				out[y * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if ((y & 1) == 0 && (x & 1) == 0) {
					int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
					int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
					int i = uv + (y / 2) * cw * 2 + (x / 2) * 2;
					out[i] = (byte) clamp(v);
					out[i + 1] = (byte) clamp(u);
				}
			}
		}
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
