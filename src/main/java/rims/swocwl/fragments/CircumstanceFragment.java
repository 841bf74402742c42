/*
 * Shows water gauges as colored markers on a Google map and keeps a custom zoom and map-type
 * control in step with the camera. On each resume it wires the map listeners, centers on the
 * stored GPS setting or on a location read from an asset, and rebuilds the markers. For each gauge
 * a background request fetches recent observations, falling back to a cache when the request
 * throws. The first reading is then graded against the gauge's five band thresholds, and a marker
 * in that level's color is added with the gauge JSON as its snippet. An observation passed in the
 * arguments as "obs_data" makes its gauge's marker open and take focus. The root view is held in a
 * static field, so every instance reuses one view tree.
 */
package rims.swocwl.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import jp.solnono.rimsdao.DTO.DataGauge;
import jp.solnono.rimsdao.DTO.Gauge;
import jp.solnono.rimsdao.model.dg.RLoadDGRequest;
import jp.solnono.rimsdao.model.dg.RLoadDGResponse;
import jp.solnono.rimsdao.util.JsonUtil;

import org.json.JSONObject;

import rims.swocwl.R;
import rims.swocwl.adapter.BosaiInfoWindowAdapter;
import rims.swocwl.fragments.dialog.GaugeDetailDialogFragment;
import rims.swocwl.models.BS;
import rims.swocwl.utils.BSLog;
import rims.swocwl.utils.BSUtils;
import rims.swocwl.views.MapControlView;

/**
 * Acts as the listener for map clicks, camera moves, marker and info-window clicks, the zoom
 * control and the back key; the map listeners are attached in onResume.
 */
public class CircumstanceFragment extends Fragment implements GoogleMap.OnMapClickListener,
		GoogleMap.OnCameraChangeListener, MapControlView.ZoomControlListener, GoogleMap.OnMarkerClickListener,
		GoogleMap.OnInfoWindowClickListener, View.OnClickListener, View.OnKeyListener {

	/**
	 * onCreate reads the arguments without a null check, so the bundle must not be null.
	 */
	public static CircumstanceFragment newInstance(Bundle bundle) {
		CircumstanceFragment fragment = new CircumstanceFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	private List<Gauge> mGauges = new ArrayList<Gauge>();
	private GoogleMap mMap;
	private MapControlView mZoomControl;
	private ImageButton mLegendController;
	private BosaiInfoWindowAdapter mInfoAdapter;
	private Context mContext;

	private SupportMapFragment mMapFragment;
	private Handler mHandler = new Handler();
	/**
	 * Stays null until onActivityCreated first sets it to 11.25.
	 */
	private Float mLastZoomLevel = null;
	/**
	 * Filled asynchronously by setLevelStatus in the order the gauge requests finish, and emptied
	 * at the start of each getGaugeState.
	 */
	private List<Marker> mMarkers = new ArrayList<Marker>();
	/**
	 * Shared with the delayed runnable in onMoveToCurrentLocation, which reads it when it runs, so
	 * a newer call overwrites what an earlier pending runnable will use.
	 */
	private CameraUpdate mCameraUpdate = null;
	/**
	 * Static, so it outlives any single instance and is reattached by onCreateView.
	 */
	public static View sRootView;
	private Bundle mBundle;

	/**
	 * Null when "obs_data" is absent or empty.
	 */
	private DataGauge mObservation;

	/**
	 * Returns false and shows an OK-only dialog when no map is available; onResume then skips all
	 * map setup.
	 */
	private boolean checkMap() {
		boolean valid = true;
		if (mMap == null) {
			AlertDialog alert = new AlertDialog.Builder(mContext)
					.setTitle(R.string.map_unregistered)
					.setMessage(R.string.map_unregistered_message)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			alert.show();
			valid = false;
		}

		return valid;
	}

	private void getGaugeState() {
		// Each resume fetches the latest observations afresh, so the markers made before go.
		for (Marker marker : mMarkers) {
			marker.remove();
		}
		mMarkers.clear();
		mGauges.clear();
		mGauges.addAll(BS.getIns(mContext).mWaterGauges);
		// With no gauges loaded, the map is left without markers.
		if (mGauges == null || mGauges.size() <= 0) {
			return;
		}

		// Markers do not exist when this loop ends; each one is added later, when its gauge's
		// request completes.
		for (Gauge g : mGauges) {
			setupMarkerForGauge(g);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		getActivity().setTitle(R.string.circumtance_title);

		if (mMapFragment == null) {
			mMapFragment = SupportMapFragment.newInstance();
		}

		getChildFragmentManager().beginTransaction()
				.replace(R.id.status_map, mMapFragment).commit();

		// getMap can return null here; onResume tries again before using the map.
		mMap = mMapFragment.getMap();

		if (sRootView == null) {
			sRootView = getView();
		}

		if (mLastZoomLevel == null) {
			mLastZoomLevel = 11.25F;
		}

		mZoomControl = (MapControlView) sRootView.findViewById(R.id.zoom_control);

		sRootView.setFocusableInTouchMode(true);
		sRootView.requestFocus();
		sRootView.setOnKeyListener(this);

		mInfoAdapter = new BosaiInfoWindowAdapter(mContext);
		
		// In both branches the zoom shown afterwards is mLastZoomLevel (11.25 on first creation),
		// because it is set again after the branch.
		if(mBundle != null) {
			mZoomControl.setZoomLevel(mBundle
					.getFloat(mContext.getString(R.string.extra_last_zoom_level)));
			// set Map type
			mZoomControl.setMapType(mBundle.getInt(mContext
					.getString(R.string.extra_last_map_type)));
		} else {
			mZoomControl
			.setZoomLevel(mLastZoomLevel);
			mZoomControl.setMapType(MapControlView.MAP_TYPE_NORMAL);
		}
		mZoomControl.setZoomLevel(mLastZoomLevel);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		// Runs before onCreate and onActivityCreated use mContext, and initializes the Maps
		// factories before any CameraUpdateFactory or BitmapDescriptorFactory call.
		MapsInitializer.initialize(activity);
	}

	@Override
	public void onCameraChange(CameraPosition cam_position) {
		if (mMap != null) {
			// Keeps the zoom control in step after gestures and animations, not just after the
			// control's own buttons.
			mZoomControl.setZoomLevel((float) mMap.getCameraPosition().zoom);
			BSLog.d("map_zoom_level", "zoom level: "
					+ mMap.getCameraPosition().zoom);
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBundle = getArguments();
		// JSON of an observation whose gauge marker should be focused.
		String observation_data = mBundle.getString("obs_data");
		BSLog.d("observation_data", "" + observation_data);
		if (observation_data != null && !BSUtils.isEmpty(observation_data)) {
			mObservation = JsonUtil.fromJson(observation_data, DataGauge.class);
		} else
			mObservation = null;
		BSLog.d("autoflag", ""+BS.getIns(mContext).isAutoGPS);
		BSLog.d("local", ""+BS.getIns(mContext).sLocation);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// the root view is kept static and reused across instances
		if (sRootView != null) {
			// A view can have only one parent, so the reused root view is detached from its old
			// container before it is returned again.
			ViewGroup parent = (ViewGroup) sRootView.getParent();
			if (parent != null)
				parent.removeView(sRootView);
		} else {
			try {
				sRootView = inflater.inflate(
						R.layout.layout_fragment_circumstance, container, false);
			} catch (InflateException e) {
				// When inflation fails, the view stays null and so does the returned view.
				e.printStackTrace();
			}
		}

		return sRootView;
	}

	@Override
	public void onCurrentLocation() {
		onMoveToCurrentLocation(12);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// The snippet carries the gauge JSON set in setLevelStatus.
		FragmentManager fm = getFragmentManager();
		Bundle bundle = new Bundle();
		bundle.putString(mContext.getString(R.string.extra_marker_type),
				marker.getTitle());
		bundle.putString(mContext.getString(R.string.extra_marker_data),
				marker.getSnippet());
		GaugeDetailDialogFragment
				.newInstance(bundle)
				.show(fm, GaugeDetailDialogFragment.TAG);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// A back press first closes an open info window and consumes the key; otherwise it returns
		// false so normal back handling continues.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (mInfoAdapter.getActiveMarker() != null
						&& mInfoAdapter.getActiveMarker().isInfoWindowShown()) {
					mInfoAdapter.getActiveMarker().hideInfoWindow();
					return true;
				}

			}
		}

		return false;
	}

	@Override
	public void onMapClick(LatLng point) {
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true stops the map's default click handling; when the adapter or the camera
		// throws, false lets that default run.
		boolean handled = false;
		try {
			mInfoAdapter.updateInfoWindow(marker);
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					marker.getPosition().latitude, marker.getPosition().longitude),
					mMap.getCameraPosition().zoom),
					200,
					null);
			handled = true;
		} catch (Exception er) {
			er.printStackTrace();
		}
		return handled;
	}
	
	private boolean isValidLocation(Double lat, Double lon) {
		// The bounds are exclusive, so a latitude of exactly 90 or a longitude of exactly 180 is
		// rejected.
		if(lat > -90 && lat < 90 && lon > -180 && lon < 180) {
			return true;
		}
		return false;
	}
	
	private void onMoveToCurrentLocation(float zoom) {
		LatLng loc = null;
		// Reloads the stored setting so a location saved since the last resume is used.
		BS.getIns(mContext).loadGPSSetting();
		double lat = BS.getIns(mContext).gpsSetting.latitude;
		double lon = BS.getIns(mContext).gpsSetting.longitude;
		if(isValidLocation(lat, lon)) {
			loc = new LatLng(lat,lon);
		} 
		
		// fall back to the location bundled in the assets
		if(loc == null) {
			String locationJson = BSUtils.assetToString(mContext, "location.json");
			try {
				JSONObject jsonObject = new JSONObject(locationJson);
				lat = jsonObject.getDouble("latitude");
				lon = jsonObject.getDouble("longitude");
				if(isValidLocation(lat, lon)) {
					loc = new LatLng(lat, lon);
				} else {
					// Bad asset coordinates only show a toast, and the camera does not move.
					Toast.makeText(mContext, "Please set up location!", Toast.LENGTH_LONG).show();
					return;
				}
					
			} catch (Exception e) {
				// A missing or unparsable asset leaves the camera where it is.
				e.printStackTrace();
				return;
			}
			
		}
		// A zoom of 0 means keep the current zoom; the callers here always pass 12.
		if(zoom == 0) {
			zoom = mMap.getCameraPosition().zoom;
		}
		if(loc != null) {
			mCameraUpdate = CameraUpdateFactory.newLatLngZoom(loc, zoom);
			// The animation is posted 100 ms later and uses whatever mCameraUpdate holds at that
			// moment.
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mMap.animateCamera(mCameraUpdate, 200, null);
				}
			}, 100);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Covers the case where getMap returned null in onActivityCreated.
		if (mMap == null) {
			mMap = mMapFragment.getMap();
		}

		if (checkMap()) {
			// Turning on the my-location layer needs location permission to be granted.
			mMap.setMyLocationEnabled(true);
			mMap.getUiSettings().setMyLocationButtonEnabled(false);
			mMap.setOnMapClickListener(this);
			mMap.getUiSettings().setZoomControlsEnabled(false);
			// disable rotate
			mMap.getUiSettings().setRotateGesturesEnabled(false);
			
			mMap.setOnCameraChangeListener(this);
			mMap.setOnMarkerClickListener(this);
			mMap.setOnInfoWindowClickListener(this);
			// The listeners and the adapter are set before getGaugeState, so markers added later
			// already use them.
			mMap.setInfoWindowAdapter(mInfoAdapter);
			mZoomControl.setOnZoomListener(this);
			
			onMoveToCurrentLocation(12);
			getGaugeState();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onZoomIn(View btn) {
		// onCameraChange also refreshes the control once the camera actually moves.
		mMap.animateCamera(CameraUpdateFactory.zoomIn());
		mZoomControl.setZoomLevel(mMap.getCameraPosition().zoom);
	}

	@Override
	public void onZoomMapType(View btn, int type) {
		// Other codes leave the map type unchanged.
		switch (type) {
		case MapControlView.MAP_TYPE_SATELLITE:
			mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			break;
		case MapControlView.MAP_TYPE_NORMAL:
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			break;
		case MapControlView.MAP_TYPE_TERRAIN:
			mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			break;
		default:
			break;
		}
	}

	@Override
	public void onZoomOut(View btn) {
		mMap.animateCamera(CameraUpdateFactory.zoomOut());
		mZoomControl.setZoomLevel(mMap.getCameraPosition().zoom);
	}

	private Drawable setTint(Drawable d, String color) {
		return null;
	}

	private void getGaugeDetail(final String id, final Gauge gauge) {

		AsyncTask<String, Void, RLoadDGResponse> getObsTask = new AsyncTask<String, Void, RLoadDGResponse>() {

			@Override
			protected RLoadDGResponse doInBackground(String... params) {
				RLoadDGRequest request = new RLoadDGRequest();
				RLoadDGResponse response = null;
				request.gaugeid = params[0];
				boolean useCache = false;
				try {
					response = request.post(RLoadDGResponse.class);
				} catch (Exception er) {
					er.printStackTrace();
					useCache = true;
				} finally {
					if (useCache) {
						response = BS.getIns(mContext)
								.getObservationCacheByGauge(id);
					}

					if (response != null) {
						BS.getIns(mContext)
								.updateObservationCache(response.dataGauges);
					}
				}

				return response;
			}

			@SuppressWarnings("deprecation")
			@Override
			protected void onPostExecute(RLoadDGResponse result) {
				// When both the request and the cache give nothing, no marker is added for this
				// gauge.
				if (result != null && result.dataGauges != null
						&& result.dataGauges.length != 0) {
					DataGauge lastObs = result.dataGauges[0];
					
					// bandval holds five comma-separated integers: notice, attention, caution,
					// warning and danger. A non-integer entry makes parseInt throw.
					String[] levelValue = gauge.getBandval().split(",");
					// The reading is truncated: with bandval "10,20,30,40,50", a repval of 35.7
					// becomes 35, which is at least 30 but below 40, so the level is 3.
					int valueLvel = lastObs.getRepval().intValue();
					int notice = 0;
					int attention = 0;
					int caution = 0;
					int warning = 0;
					int danger = 0;
					
					if(levelValue.length == 5) {
						notice = Integer.parseInt(levelValue[0]);
						attention = Integer.parseInt(levelValue[1]);
						caution = Integer.parseInt(levelValue[2]);
						warning = Integer.parseInt(levelValue[3]);
						danger = Integer.parseInt(levelValue[4]);
					}
					
					// Thresholds are tested from highest to lowest, so the first match wins. A
					// bandval without five entries gives no level.
					if(levelValue.length != 5) {
						setLevelStatus(0, gauge);
					} else if(valueLvel >= danger) {
						setLevelStatus(5, gauge);
					} else if(valueLvel >= warning) {
						setLevelStatus(4, gauge);
					} else if(valueLvel >= caution) {
						setLevelStatus(3, gauge);
					} else if(valueLvel >= attention) {
						setLevelStatus(2, gauge);
					} else if(valueLvel >= notice && notice != 0) {
						setLevelStatus(1, gauge);
					} else {
						setLevelStatus(0, gauge);
					}
				}
			}

		};

		// The thread-pool executor lets the requests for all gauges run in parallel, so their
		// markers can appear in any order.
		getObsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { id });
	}
	
	@SuppressWarnings("deprecation")
	private BitmapDescriptor getMarkerIconFromDrawable(LayerDrawable layerDrawable, String color) {
        // Draws the icon at its intrinsic size after recoloring the itemCon layer, which must be a
        // RotateDrawable wrapping a GradientDrawable, or the casts throw. The color is a
        // Color.parseColor string such as "#ff0000".
        Bitmap bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        layerDrawable.setBounds(0, 0, layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight());
        RotateDrawable rotateDrawable = (RotateDrawable)layerDrawable.findDrawableByLayerId(R.id.itemCon);
        GradientDrawable gradientDrawable = (GradientDrawable) rotateDrawable.getDrawable();
        gradientDrawable.setColor(Color.parseColor(color));
        layerDrawable.draw(new Canvas(bitmap));
        return  BitmapDescriptorFactory.fromBitmap(bitmap);
    }

	private void setLevelStatus(int level, final Gauge gauge) {
		final MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(
				gauge.getLat(), gauge.getLon()));
		LayerDrawable drawable = (LayerDrawable) mContext.getResources().getDrawable(R.drawable.icon_location);
		// The level, 0 to 5, indexes mMasterWaters, so that list needs at least six entries.
		BitmapDescriptor bitmapDescriptor = getMarkerIconFromDrawable(drawable, BS.getIns(mContext).mMasterWaters.get(level).getColor());
		markerOptions.icon(bitmapDescriptor);
		final Marker marker = mMap.addMarker(markerOptions);
		try {
			// Convert the gauge object into JSON string.
			marker.setSnippet(JsonUtil.toJson(gauge));
		} catch (Exception er) {
			er.printStackTrace();
		}
		mMarkers.add(marker);

		// The marker is focused at zoom 12 only when the passed observation has a nonzero type and
		// was made at this gauge.
		if (mObservation != null
				&& mObservation.getType() != 0
				&& gauge.getId().equals(mObservation.getGaugeid())) {

			try {
				// Opens the info window through the adapter, then pans after 100 ms.
				mInfoAdapter.updateInfoWindow(marker);
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mMap.animateCamera(CameraUpdateFactory
								.newLatLngZoom(
										new LatLng(marker.getPosition().latitude,
												marker.getPosition().longitude),
										12.0F),
								200, null);
					}
				}, 100);

			} catch (Exception er) {
				er.printStackTrace();
			}
		}
	}
	
	private BitmapDescriptor getMarkerIcon(String color) {
		BitmapDescriptor bitmap;
		// White has no hue, so it is shown as the default cyan marker; any other color uses only
		// its hue, so "#ff0000" gives hue 0.
		if(color.equalsIgnoreCase("#ffffff")) {
			bitmap = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN);
		} else {
			float[] hsv = new float[3];
			Color.colorToHSV(Color.parseColor(color), hsv);
			bitmap = BitmapDescriptorFactory.defaultMarker(hsv[0]);
		}
		return bitmap;
	}

	/**
	 * No marker is made here; it is added when getGaugeDetail's result is graded.
	 */
	private void setupMarkerForGauge(final Gauge gauge) {
		// this is water gauge marker
		// now we check the last obs for checking caution level
		getGaugeDetail(gauge.getId(), gauge);
	}
	
	/**
	 * Does nothing when the observation's gauge is not loaded or no marker exists yet; because
	 * markers arrive asynchronously, a call soon after resume can find none.
	 */
	public void showMarker(DataGauge obs) {
		if(obs == null) return;
		Gauge gauge = null;
		for (int i = 0; i < mGauges.size(); i++) {
			if(obs.getGaugeid().equals(mGauges.get(i).getId())) {
				gauge = mGauges.get(i);
				break;
			}
		}
		if(gauge == null || mMarkers.size() <= 0) return;
		
		for (int i = 0; i < mMarkers.size(); i++) {
			Marker marker = mMarkers.get(i);
			// Each marker is matched to its gauge by parsing back the gauge JSON stored in the
			// snippet.
			Gauge snippet_gauge = JsonUtil.fromJson(marker.getSnippet(), Gauge.class);
			if(snippet_gauge != null && snippet_gauge.getId().equals(gauge.getId())) {
				showMarkerOnMap(marker);
				break;
			}
		}
	}

	/**
	 * Keeps the current zoom, unlike the focus in setLevelStatus, which always zooms to 12.
	 */
	private void showMarkerOnMap(final Marker marker) {
		if (marker != null) {

			try {
				mInfoAdapter.updateInfoWindow(marker);
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						float zoom = mMap.getCameraPosition().zoom;
						mMap.animateCamera(CameraUpdateFactory
								.newLatLngZoom(
										new LatLng(marker.getPosition().latitude,
												marker.getPosition().longitude),
										zoom),
								200, null);
					}
				}, 100);
			} catch (Exception er) {
				er.printStackTrace();
			}
		}
	}
}
