package rims.swocwl.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import rims.swocwl.BuildConfig;
import rims.swocwl.models.BS;

public class BSUtils {

	/**
	 * Longest side, in pixels, of a photo saved by scaleAndSavePhoto.
	 */
	private final static int PHOTO_MAX_SIZE = 1280;

	/**
	 * Copies every byte of is into os. Neither stream is closed.
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = is.read(buffer)) != -1) {
			os.write(buffer, 0, count);
		}
		os.flush();
	}

	/**
	 * Fills outSize with the full display size, including system decorations.
	 */
	public static void getRealDisplaySize(WindowManager wm, Point outSize) {
		wm.getDefaultDisplay().getRealSize(outSize);
	}

	/**
	 * Calls the getter baseName + "_jp", "_na" or "_en" on target by the app language ("ja", "th",
	 * anything else). A missing getter or a null or empty result falls back to the "_en" getter.
	 * Returns null when nothing gives a value.
	 */
	public static String callFunc(Context ctx, Object target, String baseName) {
		if (target == null || baseName == null) {
			return null;
		}
		String suffix = "_en";
		try {
			String lang = BS.getIns(ctx).getLang();
			if ("ja".equals(lang)) {
				suffix = "_jp";
			} else if ("th".equals(lang)) {
				suffix = "_na";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String result = invokeGetter(target, baseName + suffix);
		if (isEmpty(result) && !"_en".equals(suffix)) {
			result = invokeGetter(target, baseName + "_en");
		}
		return result;
	}

	private static String invokeGetter(Object target, String methodName) {
		try {
			Method method = target.getClass().getMethod(methodName);
			Object value = method.invoke(target);
			return value == null ? null : value.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Reads assets/name as UTF-8 text, or returns null when it cannot be read.
	 */
	public static String assetToString(Context ctx, String name) {
		InputStream is = null;
		try {
			is = ctx.getAssets().open(name);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			copyStream(is, os);
			return new String(os.toByteArray(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Saves a copy of photo, scaled so its longest side is at most 1280 px, as a JPEG under
	 * <external storage>/<package>/ with a new file name, and returns its file Uri. photo itself
	 * is left untouched.
	 */
	public static Uri scaleAndSavePhoto(Bitmap photo) throws IOException {
		if (photo == null) {
			throw new IOException("no photo");
		}
		int width = photo.getWidth();
		int height = photo.getHeight();
		int longest = Math.max(width, height);
		Bitmap scaled = photo;
		if (longest > PHOTO_MAX_SIZE) {
			float ratio = (float) PHOTO_MAX_SIZE / longest;
			scaled = Bitmap.createScaledBitmap(photo, Math.max(1, Math.round(width * ratio)),
					Math.max(1, Math.round(height * ratio)), true);
		}

		File dir = new File(Environment.getExternalStorageDirectory(), getPackageName());
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		long time = System.currentTimeMillis();
		File file = new File(dir, "photo_" + time + ".jpg");
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, "photo_" + time + "_" + i + ".jpg");
		}

		FileOutputStream fos = new FileOutputStream(file);
		try {
			if (!scaled.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
				throw new IOException("cannot write " + file);
			}
			fos.flush();
		} finally {
			fos.close();
			if (scaled != photo) {
				scaled.recycle();
			}
		}
		return Uri.fromFile(file);
	}

	/**
	 * The app package, which names its folder on external storage.
	 */
	private static String getPackageName() {
		Package pkg = BuildConfig.class.getPackage();
		if (pkg != null) {
			return pkg.getName();
		}
		String name = BuildConfig.class.getName();
		return name.substring(0, name.lastIndexOf('.'));
	}
}
