/*
 * Supplies the Google Maps info window for gauge markers, reusing one inflated view for every
 * marker. updateInfoWindow records the active marker, shows a loading state, parses the marker's
 * snippet as JSON into a Gauge, and starts a background request for that gauge's observations.
 * When a request finishes, its result is applied only if that gauge is still the one being shown.
 * The two first observations fill the depth and change fields through updateInfoView, and the
 * window is hidden and shown again so the map reads getInfoWindow anew. If the request throws,
 * cached observations are used, and any response obtained is written back to the cache.
 */
package rims.swocwl.adapter;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import jp.solnono.rimsdao.DTO.DataGauge;
import jp.solnono.rimsdao.DTO.Gauge;
import jp.solnono.rimsdao.model.RBaseRequest;
import jp.solnono.rimsdao.model.dg.RLoadDGRequest;
import jp.solnono.rimsdao.model.dg.RLoadDGResponse;
import jp.solnono.rimsdao.util.JsonUtil;

import rims.swocwl.R;
import rims.swocwl.models.BS;
import rims.swocwl.utils.BSLog;
import rims.swocwl.utils.BSUtils;
import rims.swocwl.views.SquareImageView;

/**
 * Custom info window adapter for detail view
 * */
public class BosaiInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	private Context mContext;
	private final View mObsDetail;
	/**
	 * Returned by getInfoWindow; while null the map falls back to getInfoContents, which also
	 * returns null, so the map's default window is used until updateInfoWindow assigns the custom
	 * view.
	 */
	private View mInfoView = null;

	/**
	 * Gauge parsed from the active marker's snippet; its id decides whether a finished request
	 * still applies, and its type picks the unit text.
	 */
	private Gauge mMarkerGauge;

	private View mWaterInfoHolder;
	private View mReportHolder;

	public Marker getActiveMarker() {
		return mActiveMarker;
	}
	/**
	 * Marker whose window is open; set by updateInfoWindow and required by refreshInfoWindow and
	 * by each finished request.
	 */
	Marker mActiveMarker;
	/**
	 * Starts as an empty array, then holds the latest response's array, read with index 0 as the
	 * latest reading and index 1 as the previous one.
	 */
	private DataGauge[] mGaugeObservations;

	private DetailViewHolder mViewHolder;

	/**
	 * Constructor that associate with context
	 * */
	public BosaiInfoWindowAdapter(Context context) {
		this.mContext = context;

		// inflate our custom popup layout
		// we will use this inflated view for all markers
		mObsDetail = View.inflate(mContext, R.layout.marker_info_window, null);

		// try to set the max size of popup window is
		// 50% x of screen width.
		ViewGroup.LayoutParams detailParams = mObsDetail.getLayoutParams();
		Point point = new Point();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		BSUtils.getRealDisplaySize(wm, point);
		// Layout params can be absent on the inflated root; then the width stays as the layout
		// defines it. Example: a 1080 px wide display gives 540.
		if(detailParams!=null){
			detailParams.width = point.x/2;
			BSLog.d("mDetailParams", ""+detailParams.width);
		}


		mViewHolder = new DetailViewHolder();

		mViewHolder.mMainContainer = mObsDetail.findViewById(R.id.tvMainContainer);
		mViewHolder.tvLoading = (TextView)mObsDetail.findViewById(R.id.tvLoading);
		mViewHolder.image = (SquareImageView)mObsDetail.findViewById(R.id.added_images);
		mViewHolder.depth = (TextView)mObsDetail.findViewById(R.id.water_level);
		mViewHolder.depth_change = (TextView)mObsDetail.findViewById(R.id.water_change);
		mViewHolder.depth_flag = (ImageView)mObsDetail.findViewById(R.id.change_flag);
		mViewHolder.gauge_unit = (TextView)mObsDetail.findViewById(R.id.map_info_gauge_unit);
		mViewHolder.gauge_unit_2 = (TextView)mObsDetail.findViewById(R.id.map_info_gauge_unit_2);


		mReportHolder = mObsDetail.findViewById(R.id.report_info_holder);
		mWaterInfoHolder = mObsDetail.findViewById(R.id.water_info_holder);

		// Empty rather than null, because updateInfoWindow synchronizes on this field before the
		// first response arrives.
		mGaugeObservations = new DataGauge[0];

		mObsDetail.requestLayout();
	}

	/**
	 * Requests run on the thread pool and can overlap; each keeps its own id, so results for a
	 * gauge no longer shown are dropped in onPostExecute.
	 */
	private void getGaugeDetail(final String id) {
		AsyncTask<String, Void, RLoadDGResponse> getObsTask = new AsyncTask<String, Void, RLoadDGResponse>() {
			@Override
			protected RLoadDGResponse doInBackground(String... params) {
				RLoadDGRequest request = new RLoadDGRequest();
				request.gaugeid = params[0];
				RLoadDGResponse response = null;
				boolean success = false;
				try {
					response = request.post(RLoadDGResponse.class);
					// A null reply from the server is returned without consulting the cache and
					// ends up as the no-data message.
					if (response==null) return response;
					success = true;
				} catch (Exception er) {
					er.printStackTrace();
					// fall back to the cached observations
					response = BS.getIns(mContext).getObservationCacheByGauge(id);
					if (response==null) return response;
					success = true;
				} finally {
					// Runs for fresh data and for data just read from the cache alike.
					if (success && response != null) {
						BS.getIns(mContext).updateObservationCache(response.dataGauges);
					}
				}

				return response;
			}

			@Override
			protected void onPostExecute(RLoadDGResponse result) {
				Log.d("Id - Id ", "mMarkerGauge.getId() = "+mMarkerGauge.getId() + " old Id = "+ id);
				// The user may have opened another marker while this request ran; comparing ids
				// keeps an older result from overwriting the newer gauge.
				if (id.equals(mMarkerGauge.getId())) {
					if (result==null || result.dataGauges==null || result.dataGauges.length==0) {
						mViewHolder.tvLoading.setText(R.string.gauge_no_data);
						mViewHolder.mMainContainer.setVisibility(View.GONE);
						// updateInfoView returns false only when there is no active marker, and
						// then mInfoView is left as it was.
						if (updateInfoView(mActiveMarker, null, null)) {
							mInfoView = mObsDetail;
						}
					} else {
						mViewHolder.tvLoading.setVisibility(View.GONE);
						mViewHolder.mMainContainer.setVisibility(View.VISIBLE);
						mGaugeObservations = result.dataGauges;
						// Example: repval 120 at index 0 and 100 at index 1 shows depth 120,
						// change 20 and the up arrow.
						DataGauge latest = mGaugeObservations[0];
						DataGauge previous = null;
						if (mGaugeObservations.length>1) {
							previous = mGaugeObservations[1];
						}
						if (updateInfoView(mActiveMarker, latest, previous)) {
							mInfoView = mObsDetail;
						}
					}
					// The map draws the info window as a fixed snapshot, so it must be shown again
					// to pick up the changed views.
					mActiveMarker.hideInfoWindow();
					mActiveMarker.showInfoWindow();
				}
			}
		};

		getObsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return mInfoView;
	}

	public void refreshInfoWindow() {
		mActiveMarker.hideInfoWindow();
		mActiveMarker.showInfoWindow();
	}

	/**
	 * Returns false only for a null marker. A null latest observation shows "--" placeholders.
	 * The unit is cm for gauge type 1 and mm otherwise.
	 */
	public boolean updateInfoView(final Marker marker, DataGauge latest, DataGauge previous) {
		if (marker==null) return false;

		// Resetting the image keeps a thumbnail from the previous gauge from lingering.
		mViewHolder.image.setImageResource(R.drawable.no_image_available);
		if(mMarkerGauge != null) {
			mViewHolder.gauge_unit.setText(mMarkerGauge.getType() ==1? "cm" : "mm");
			mViewHolder.gauge_unit_2.setText(mMarkerGauge.getType() ==1? "cm" : "mm");
		}
			if (latest==null) {
				mViewHolder.depth.setText("--");
				mViewHolder.depth_change.setText("--");
				mViewHolder.depth_flag.setVisibility(View.INVISIBLE);
			} else {
				// With no previous observation the change stays 0, so the arrow is hidden.
				double change = 0;

				if (previous!=null) {
					double lastDepth = previous.getRepval();
					change = latest.getRepval() - lastDepth;
				}

				mViewHolder.depth_flag.setVisibility(View.VISIBLE);
				// Example: latest 95.6, previous 100.2 gives change -4.6, a down arrow, and after
				// negation and rounding the texts 96 and 5.
				if (change==0) {
					mViewHolder.depth_flag.setVisibility(View.INVISIBLE);
				} else if (change>0) {
					mViewHolder.depth_flag.setImageResource(R.drawable.ic_arrow_up);
				} else {
					change = -change;
					mViewHolder.depth_flag.setImageResource(R.drawable.ic_arrow_down);
				}

				String text_depth = String.format(mContext.getResources().getConfiguration().locale, "%d", (int)Math.round(latest.getRepval()));
				String text_depth_change = String.format(mContext.getResources().getConfiguration().locale, "%d", (int)Math.round(change));

				mViewHolder.depth.setText(text_depth);
				mViewHolder.depth_change.setText(text_depth_change);

				try {
					// updateInfoWindow hides the image, so the thumbnail is loaded only after
					// something else has made it visible again.
					if (mViewHolder.image.getVisibility() == View.VISIBLE) {
						BS.getIns(mContext).sImageLoader.showImage(RBaseRequest.sBaseUrl+"api/thumb?image="+latest.getPicfname(), mViewHolder.image, new Runnable() {
							@Override
							public void run() {
								// Once the image loads, the window is re-rendered only if it is
								// still open on a visible marker.
								if (marker.isVisible() && marker.isInfoWindowShown()) {
									marker.showInfoWindow();
								}
							}
						});
					}
				} catch (Exception er) {
					er.printStackTrace();
				}
			}


		return true;
	}

	/**
	 * Must be called with a marker whose snippet holds Gauge JSON; mInfoView is set before
	 * showInfoWindow so the first draw already shows the loading text.
	 */
	public void updateInfoWindow(Marker marker) {
		mActiveMarker = marker;
		mInfoView = mObsDetail;
		mViewHolder.mMainContainer.setVisibility(View.GONE);
		mViewHolder.tvLoading.setVisibility(View.VISIBLE);
		mActiveMarker.showInfoWindow();

		mViewHolder.image.setVisibility(View.GONE);

		mReportHolder.setVisibility(View.VISIBLE);
		mWaterInfoHolder.setVisibility(View.VISIBLE);

		mMarkerGauge = JsonUtil.fromJson(marker.getSnippet(), Gauge.class);
		synchronized (mGaugeObservations) {
			getGaugeDetail(mMarkerGauge.getId());
		}
	}

	/**
	 * Holds the view lookups made once in the constructor so updates don't search the layout
	 * again.
	 */
	public class DetailViewHolder {
		public TextView tvLoading;
		public View mMainContainer;
		public SquareImageView image;
		public TextView depth;
		public TextView depth_change;
		public TextView gauge_unit_2;
		public ImageView depth_flag;
		public TextView gauge_unit;
	}
}
