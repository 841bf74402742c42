package rims.swocwl.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import rims.swocwl.R;

/**
 * Map overlay with zoom in/out, map type and current location buttons. The buttons only report to
 * the listener; the map itself is moved by the listener.
 */
public class MapControlView extends LinearLayout implements View.OnClickListener {

	public final static int MAP_TYPE_SATELLITE = 1;
	public final static int MAP_TYPE_NORMAL = 2;
	public final static int MAP_TYPE_TERRAIN = 3;

	private final static float MAX_ZOOM_LEVEL = 21f;
	private final static float MIN_ZOOM_LEVEL = 2f;

	public interface ZoomControlListener {
		void onCurrentLocation();

		void onZoomIn(View btn);

		void onZoomOut(View btn);

		/**
		 * @param type 1 satellite, 2 normal, 3 terrain
		 */
		void onZoomMapType(View btn, int type);
	}

	private View mBtnZoomIn, mBtnZoomOut, mBtnMapType, mBtnCurrentLocation;
	private ZoomControlListener mListener = null;
	private float mZoomLevel = 0f;
	private int mMapType = MAP_TYPE_NORMAL;

	public MapControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.view_map_control, this);

		mBtnZoomIn = findViewById(R.id.map_btn_zoom_in);
		mBtnZoomOut = findViewById(R.id.map_btn_zoom_out);
		mBtnMapType = findViewById(R.id.map_btn_map_type);
		mBtnCurrentLocation = findViewById(R.id.map_btn_current_location);

		mBtnZoomIn.setOnClickListener(this);
		mBtnZoomOut.setOnClickListener(this);
		mBtnMapType.setOnClickListener(this);
		mBtnCurrentLocation.setOnClickListener(this);
	}

	public void setOnZoomListener(ZoomControlListener l) {
		mListener = l;
	}

	/**
	 * Records the level and disables zoom in at the maximum and zoom out at the minimum.
	 */
	public void setZoomLevel(float level) {
		mZoomLevel = level;
		mBtnZoomIn.setEnabled(level < MAX_ZOOM_LEVEL);
		mBtnZoomOut.setEnabled(level > MIN_ZOOM_LEVEL);
	}

	/**
	 * Records the current type only; the listener is not called. 0 or an unknown code counts as
	 * normal.
	 */
	public void setMapType(int type) {
		if (type == MAP_TYPE_SATELLITE || type == MAP_TYPE_TERRAIN) {
			mMapType = type;
		} else {
			mMapType = MAP_TYPE_NORMAL;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnZoomIn) {
			if (mListener != null) {
				mListener.onZoomIn(v);
			}
		} else if (v == mBtnZoomOut) {
			if (mListener != null) {
				mListener.onZoomOut(v);
			}
		} else if (v == mBtnMapType) {
			// Cycles normal -> satellite -> terrain -> normal.
			if (mMapType == MAP_TYPE_NORMAL) {
				mMapType = MAP_TYPE_SATELLITE;
			} else if (mMapType == MAP_TYPE_SATELLITE) {
				mMapType = MAP_TYPE_TERRAIN;
			} else {
				mMapType = MAP_TYPE_NORMAL;
			}
			if (mListener != null) {
				mListener.onZoomMapType(v, mMapType);
			}
		} else if (v == mBtnCurrentLocation) {
			if (mListener != null) {
				mListener.onCurrentLocation();
			}
		}
	}
}
