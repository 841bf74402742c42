package jp.solnono.jpeglib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for the native JPEG decoder: decodes with Android's BitmapFactory.
 */
public class JpegLib {

	private JpegLib() {
	}

	/**
	 * Decodes jpeg into ARGB_8888 pixels written row by row (stride = image width) from the start
	 * of pixels; entries after width*height are left alone. Returns false, writing nothing, when
	 * the data does not decode or pixels is shorter than width*height.
	 */
	public static boolean Jpeg2Pixels(byte[] jpeg, int[] pixels) {
		if (jpeg == null || pixels == null) return false;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		if (bitmap == null) return false;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		boolean fits = pixels.length >= w * h;
		if (fits) bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		bitmap.recycle();
		return fits;
	}
}
