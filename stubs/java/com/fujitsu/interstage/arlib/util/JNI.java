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
	 * full range, as a JPEG's own YCbCr: Y = (77R + 150G + 29B + 128) >> 8, so a grey of level g
	 * gives Y = g; U = ((-43R - 85G + 128B + 128) >> 8) + 128; V = ((128R - 107G - 21B + 128) >> 8) + 128.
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
				out[y * w + x] = (byte) clamp((77 * r + 150 * g + 29 * b + 128) >> 8);
				if ((y & 1) == 0 && (x & 1) == 0) {
					int u = ((-43 * r - 85 * g + 128 * b + 128) >> 8) + 128;
					int v = ((128 * r - 107 * g - 21 * b + 128) >> 8) + 128;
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
