package rims.swocwl.arlib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class GraphicsUtil {

	/**
	 * Writes bmp to <external storage>/<package>/fileName, as JPEG for a .jpg or .jpeg name and
	 * as PNG otherwise. A null bitmap and any write error are ignored.
	 */
	public static void saveBitmap(Context ctx, Bitmap bmp, String fileName) {
		if (ctx == null || bmp == null || fileName == null) {
			return;
		}
		FileOutputStream fos = null;
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), ctx.getPackageName());
			if (!dir.isDirectory() && !dir.mkdirs()) {
				return;
			}
			String lower = fileName.toLowerCase(Locale.US);
			Bitmap.CompressFormat format = lower.endsWith(".jpg") || lower.endsWith(".jpeg")
					? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
			fos = new FileOutputStream(new File(dir, fileName));
			bmp.compress(format, 100, fos);
			fos.flush();
		} catch (Exception e) {
			// A recycled bitmap throws IllegalStateException here; it is ignored like IO errors.
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
