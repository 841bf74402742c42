package rims.swocwl.utils.bitmap;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import jp.solnono.rimsdao.model.RUploadBaseRequest;

import rims.swocwl.utils.BSUtils;

/**
 * Loads images into ImageViews. Server URLs load on the thread pool with the server's Basic auth;
 * local Uris (file, content) and images already in the memory cache are set at once. Only the
 * last request made for a view is applied to it. A failed load leaves the view as it is.
 */
public class ImageLoader {

	private final static int sConnectTimeout = 10000;// 10 Second
	private final static int sSokectTimeout = 30000;// 30 Second
	/**
	 * Decoded images are downsampled by powers of two until both sides are at most this size.
	 */
	private final static int MAX_IMAGE_SIZE = 1280;

	/**
	 * Shared by all loaders; sized in KB to an eighth of the heap.
	 */
	private final static LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(
			(int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return Math.max(1, bitmap.getByteCount() / 1024);
		}
	};

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Last requested key per view; touched on the UI thread only.
	 */
	private final Map<ImageView, String> mRequests = new WeakHashMap<ImageView, String>();

	public ImageLoader(Context context) {
		mContext = context == null ? null : context.getApplicationContext();
	}

	public void showImage(String url, ImageView view) {
		showImage(url, view, null);
	}

	/**
	 * @param onLoaded run on the UI thread once the image is set; may be null
	 */
	public void showImage(final String url, final ImageView view, final Runnable onLoaded) {
		if (view == null) {
			return;
		}
		// Recorded even for a URL that is skipped, so an older load still running is dropped.
		mRequests.put(view, url);
		if (BSUtils.isEmpty(url) || url.endsWith("image=null") || url.endsWith("image=")) {
			return;
		}
		Bitmap cached = sCache.get(url);
		if (cached != null && !cached.isRecycled()) {
			setLoaded(view, cached, onLoaded);
			return;
		}

		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return download(url);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null) {
					return;
				}
				sCache.put(url, bitmap);
				if (url.equals(mRequests.get(view))) {
					setLoaded(view, bitmap, onLoaded);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Loads a local file:// or content:// Uri synchronously; other schemes go through the URL
	 * loader. A null Uri does nothing.
	 */
	public void showImage(Uri uri, ImageView view) {
		if (uri == null || view == null) {
			return;
		}
		String scheme = uri.getScheme();
		if (scheme != null && !ContentResolver.SCHEME_FILE.equals(scheme)
				&& !ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			showImage(uri.toString(), view, null);
			return;
		}
		String key = uri.toString();
		mRequests.put(view, key);
		Bitmap bitmap = sCache.get(key);
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = decodeLocal(uri);
			if (bitmap == null) {
				return;
			}
			sCache.put(key, bitmap);
		}
		view.setImageBitmap(bitmap);
	}

	private void setLoaded(ImageView view, Bitmap bitmap, Runnable onLoaded) {
		view.setImageBitmap(bitmap);
		if (onLoaded != null) {
			// Posted, so the callback never runs inside the caller's own showImage call.
			mHandler.post(onLoaded);
		}
	}

	private Bitmap decodeLocal(Uri uri) {
		try {
			if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
				String path = uri.getPath();
				if (path == null) {
					return null;
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
				options.inJustDecodeBounds = false;
				return BitmapFactory.decodeFile(path, options);
			}
			if (mContext == null) {
				return null;
			}
			ContentResolver resolver = mContext.getContentResolver();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream is = resolver.openInputStream(uri);
			try {
				BitmapFactory.decodeStream(is, null, options);
			} finally {
				is.close();
			}
			options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
			options.inJustDecodeBounds = false;
			is = resolver.openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(is, null, options);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Runs on a pool thread. Returns null for any HTTP status other than 200, an undecodable body
	 * or an IO error.
	 */
	private Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn instanceof HttpsURLConnection) {
				// Same TLS as the requests in jp.solnono.rimsdao.model: the platform's trusted
				// certificates and host name check.
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, null, new SecureRandom());
				((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
			}
			if (RUploadBaseRequest.bsUsernamePassword != null && RUploadBaseRequest.bsUsernamePassword.length() > 0) {
				conn.setRequestProperty("Authorization", "Basic " + RUploadBaseRequest.bsUsernamePassword);
			}
			conn.setConnectTimeout(sConnectTimeout);
			conn.setReadTimeout(sSokectTimeout);
			conn.setInstanceFollowRedirects(true);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			try {
				BSUtils.copyStream(is, os);
			} finally {
				is.close();
			}
			byte[] data = os.toByteArray();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Smallest power of two that brings both sides down to MAX_IMAGE_SIZE; 1 for unknown sizes.
	 */
	private static int sampleSize(int width, int height) {
		int sample = 1;
		if (width <= 0 || height <= 0) {
			return sample;
		}
		while (width / sample > MAX_IMAGE_SIZE || height / sample > MAX_IMAGE_SIZE) {
			sample *= 2;
		}
		return sample;
	}
}
