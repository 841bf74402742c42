package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Maps Android API: a map without tiles. It keeps markers, the camera
 * (target and zoom; animateCamera moves it at once and reports to the OnCameraChangeListener)
 * and the listeners it is given.
 *
 * In the view of its SupportMapFragment (a FrameLayout) every marker is a clickable ImageView
 * showing the marker's icon, tagged with its Marker and placed by a Web Mercator projection of
 * 256 px tiles around the camera target. Clicking a marker view asks the OnMarkerClickListener
 * and, unless it returns true, shows the marker's info window. A shown info window is a
 * FrameLayout tagged with INFO_WINDOW_TAG holding the adapter's view; clicking it goes to the
 * OnInfoWindowClickListener. Clicking the map itself hides the info window and goes to the
 * OnMapClickListener with the point touched (the camera target when no touch is known).
 */
public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;

	/** Tag of the view that holds a shown info window in the map view. */
	public static final String INFO_WINDOW_TAG = "info_window";

	private static final float MIN_ZOOM = 2f;
	private static final float MAX_ZOOM = 21f;
	private static final double TILE_SIZE = 256;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	/** Returning true means the click was handled and no info window is shown. */
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	/** getInfoWindow gives the whole window; when it returns null getInfoContents is asked. */
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);
		View getInfoContents(Marker marker);
	}

	/** Told when a camera move ends. */
	public interface CancelableCallback {
		void onFinish();
	}

	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final Map<Marker, ImageView> mMarkerViews = new HashMap<Marker, ImageView>();
	private final Marker.Host mHost = new MarkerHost();

	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mMyLocationEnabled;

	private OnMapClickListener mMapClickListener;
	private OnCameraChangeListener mCameraChangeListener;
	private OnMarkerClickListener mMarkerClickListener;
	private OnInfoWindowClickListener mInfoWindowClickListener;
	private InfoWindowAdapter mInfoWindowAdapter;

	private FrameLayout mView;
	private Marker mInfoMarker;
	private View mInfoContent;
	private FrameLayout mInfoHolder;
	private float mTouchX = -1;
	private float mTouchY = -1;

	GoogleMap() {
	}

	// ---- camera ----

	public final CameraPosition getCameraPosition() {
		return mCamera;
	}

	public final void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/** The duration is ignored: the camera moves at once. */
	public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) callback.onFinish();
	}

	private void moveCamera(CameraUpdate update) {
		CameraPosition p = update.applyTo(mCamera);
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, p.zoom));
		mCamera = new CameraPosition(p.target, zoom);
		placeMarkerViews();
		if (mCameraChangeListener != null) {
			mCameraChangeListener.onCameraChange(mCamera);
		}
	}

	// ---- settings ----

	public final int getMapType() {
		return mMapType;
	}

	public final void setMapType(int type) {
		mMapType = type;
	}

	public final UiSettings getUiSettings() {
		return mUiSettings;
	}

	public final void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	// ---- listeners ----

	public final void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraChangeListener = listener;
	}

	public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowClickListener = listener;
	}

	public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	// ---- markers ----

	public final Marker addMarker(MarkerOptions options) {
		if (options.getPosition() == null) {
			throw new IllegalArgumentException("MarkerOptions needs a position");
		}
		Marker marker = new Marker(mHost, options);
		mMarkers.add(marker);
		if (mView != null) addMarkerView(marker);
		return marker;
	}

	// ---- view (called by SupportMapFragment) ----

	void attach(FrameLayout view) {
		detach();
		mView = view;
		view.setClickable(true);
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mTouchX = event.getX();
					mTouchY = event.getY();
				}
				return false;
			}
		});
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMapViewClick();
			}
		});
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				placeMarkerViews();
			}
		});
		for (Marker marker : mMarkers) {
			addMarkerView(marker);
		}
		if (mInfoContent != null) addInfoHolder();
	}

	void detach() {
		if (mView == null) return;
		mView.removeAllViews();
		mView.setOnClickListener(null);
		mView.setOnTouchListener(null);
		mMarkerViews.clear();
		mInfoHolder = null;
		mView = null;
	}

	private void onMapViewClick() {
		LatLng point = mCamera.target;
		if (mTouchX >= 0 && mView != null && mView.getWidth() > 0) {
			point = fromScreen(mTouchX, mTouchY);
		}
		mTouchX = -1;
		mTouchY = -1;
		if (mInfoMarker != null) mHost.hideInfoWindow(mInfoMarker);
		if (mMapClickListener != null) mMapClickListener.onMapClick(point);
	}

	private void onMarkerViewClick(Marker marker) {
		boolean handled = mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker);
		if (!handled && marker.isVisible()) marker.showInfoWindow();
	}

	private void addMarkerView(final Marker marker) {
		ImageView image = new ImageView(mView.getContext());
		image.setTag(marker);
		image.setImageBitmap(iconOf(marker));
		image.setClickable(true);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMarkerViewClick(marker);
			}
		});
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.LEFT | Gravity.TOP);
		// marker views stay below the info window
		int index = mInfoHolder != null ? mView.indexOfChild(mInfoHolder) : -1;
		mView.addView(image, index, params);
		mMarkerViews.put(marker, image);
		placeMarkerView(marker, image);
	}

	private static BitmapDescriptor sDefaultIcon;

	/** The marker's icon, or a red default one. */
	private static Bitmap iconOf(Marker marker) {
		BitmapDescriptor icon = marker.getIcon();
		if (icon == null) {
			if (sDefaultIcon == null) sDefaultIcon = BitmapDescriptorFactory.defaultMarker(0f);
			icon = sDefaultIcon;
		}
		return icon.getBitmap();
	}

	private void placeMarkerViews() {
		for (Map.Entry<Marker, ImageView> e : mMarkerViews.entrySet()) {
			placeMarkerView(e.getKey(), e.getValue());
		}
	}

	/** The bottom centre of the icon sits on the marker's position. */
	private void placeMarkerView(Marker marker, ImageView image) {
		Bitmap bitmap = iconOf(marker);
		double[] p = toScreen(marker.getPosition());
		image.setTranslationX((float) (p[0] - bitmap.getWidth() / 2.0));
		image.setTranslationY((float) (p[1] - bitmap.getHeight()));
	}

	// ---- projection (Web Mercator, 256 px tiles, no density scaling) ----

	private double worldSize() {
		return TILE_SIZE * Math.pow(2, mCamera.zoom);
	}

	private double[] toWorld(LatLng p) {
		double size = worldSize();
		double lat = Math.max(-85.0, Math.min(85.0, p.latitude));
		double sin = Math.sin(Math.toRadians(lat));
		double x = (p.longitude + 180.0) / 360.0 * size;
		double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
		return new double[] { x, y };
	}

	private double[] toScreen(LatLng p) {
		double[] w = toWorld(p);
		double[] c = toWorld(mCamera.target);
		return new double[] { w[0] - c[0] + mView.getWidth() / 2.0,
				w[1] - c[1] + mView.getHeight() / 2.0 };
	}

	private LatLng fromScreen(float sx, float sy) {
		double size = worldSize();
		double[] c = toWorld(mCamera.target);
		double x = sx - mView.getWidth() / 2.0 + c[0];
		double y = sy - mView.getHeight() / 2.0 + c[1];
		double lon = x / size * 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
		return new LatLng(lat, lon);
	}

	// ---- info window ----

	/** The adapter's view, else a plain text of the snippet, else null (nothing to show). */
	private View infoContentFor(Marker marker, Context context) {
		View content = null;
		if (mInfoWindowAdapter != null) {
			content = mInfoWindowAdapter.getInfoWindow(marker);
			if (content == null) content = mInfoWindowAdapter.getInfoContents(marker);
		}
		if (content == null && context != null && marker.getSnippet() != null) {
			TextView text = new TextView(context);
			text.setText(marker.getSnippet());
			text.setBackgroundColor(0xffffffff);
			text.setTextColor(0xff000000);
			content = text;
		}
		return content;
	}

	private void addInfoHolder() {
		ViewGroup parent = (ViewGroup) mInfoContent.getParent();
		if (parent != null) parent.removeView(mInfoContent);
		mInfoHolder = new FrameLayout(mView.getContext());
		mInfoHolder.setTag(INFO_WINDOW_TAG);
		mInfoHolder.addView(mInfoContent);
		mInfoHolder.setClickable(true);
		mInfoHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInfoMarker != null && mInfoWindowClickListener != null) {
					mInfoWindowClickListener.onInfoWindowClick(mInfoMarker);
				}
			}
		});
		mView.addView(mInfoHolder, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_HORIZONTAL | Gravity.TOP));
	}

	private void removeInfoHolder() {
		if (mInfoHolder != null) {
			mInfoHolder.removeAllViews();
			if (mView != null) mView.removeView(mInfoHolder);
			mInfoHolder = null;
		}
	}

	private class MarkerHost implements Marker.Host {

		/** One info window at a time; showing it again asks the adapter afresh. */
		@Override
		public void showInfoWindow(Marker marker) {
			removeInfoHolder();
			mInfoMarker = null;
			mInfoContent = infoContentFor(marker, mView != null ? mView.getContext() : null);
			if (mInfoContent == null) return;
			mInfoMarker = marker;
			if (mView != null) addInfoHolder();
		}

		@Override
		public void hideInfoWindow(Marker marker) {
			if (marker != mInfoMarker) return;
			removeInfoHolder();
			mInfoMarker = null;
			mInfoContent = null;
		}

		@Override
		public boolean isInfoWindowShown(Marker marker) {
			return marker == mInfoMarker;
		}

		@Override
		public void remove(Marker marker) {
			hideInfoWindow(marker);
			mMarkers.remove(marker);
			ImageView view = mMarkerViews.remove(marker);
			if (view != null && mView != null) mView.removeView(view);
		}
	}
}
