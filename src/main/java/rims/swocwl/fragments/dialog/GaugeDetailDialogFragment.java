/*
 * Shows one gauge's recent observations in a dialog, with a header panel for a single reading and
 * a list of readings below it. The gauge arrives as JSON in the fragment arguments and is parsed
 * in onCreate. onCreateDialog builds the views and a list adapter backed by mGaugeObservations,
 * and onActivityCreated starts a background load. When the load finishes, the list is refilled,
 * updateObsInfoView fills the header, and a simulated click on row 0 goes through onItemClick so
 * the header shows that row. Header and rows share the same depth-change, level-name and
 * level-color steps, with setLevelColor picking the background from the gauge's band thresholds.
 */
package rims.swocwl.fragments.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.solnono.rimsdao.DTO.DataGauge;
import jp.solnono.rimsdao.DTO.Gauge;
import jp.solnono.rimsdao.DTO.Rainfall;
import jp.solnono.rimsdao.DTO.WaterLevel;
import jp.solnono.rimsdao.model.RBaseRequest;
import jp.solnono.rimsdao.model.dg.RLoadDGRequest;
import jp.solnono.rimsdao.model.dg.RLoadDGResponse;
import jp.solnono.rimsdao.util.JsonUtil;

import rims.swocwl.R;
import rims.swocwl.models.BS;
import rims.swocwl.utils.BSLog;
import rims.swocwl.utils.BSUtils;
import rims.swocwl.views.BSObsDetailView;

/**
 * Also acts as the list's click listener, so tapping a row and the programmatic click after
 * loading both refresh the header.
 */
public class GaugeDetailDialogFragment extends DialogFragment implements
		AdapterView.OnItemClickListener {

	public static final String TAG = "GAUGE_DETAIL_DIALOG";

	private View mRootView;
	private BSObsDetailView mObsInfo;
	private ListView mObsInfoList;
	private ArrayAdapter<DataGauge> mObsAdapter;
	/**
	 * List rows show month, day and time; the header uses OBS_INFO_DATE_FORMAT, which adds the
	 * year.
	 */
	private final String ITEM_INFO_DATE_FORMAT = "MM/dd HH:mm";
	/**
	 * Handed to mObsAdapter by reference. onPostExecute clears and refills this same instance and
	 * then calls notifyDataSetChanged, so assigning a new list here would disconnect the adapter
	 * from the data.
	 */
	private List<DataGauge> mGaugeObservations = new ArrayList<DataGauge>();
	private final String OBS_INFO_DATE_FORMAT = "yyyy/MM/dd HH:mm";

	/**
	 * Parsed from the arguments in onCreate; stays null if the JSON fails to parse, and
	 * onActivityCreated then starts no load.
	 */
	private Gauge mMarkerGauge;
	private SimpleDateFormat sdf_obs;
	private SimpleDateFormat sdf_list;
	/**
	 * Full-size and thumbnail image URLs of the reading currently in the header. They are null
	 * until a reading is shown and after an empty result, which makes the photo tap do nothing.
	 */
	private String mPhotoUrl;
	private String mSmallPhotoUrl;
	/**
	 * Set in onAttach and used from onCreate onward for resources, locale and the BS instance.
	 */
	private Context mContext;
	private Locale mTimeLocale;

	/**
	 * Wraps the caller's bundle as the fragment arguments; onCreate expects the gauge JSON in it
	 * under the extra_marker_data string key.
	 */
	public static GaugeDetailDialogFragment newInstance(Bundle bundle) {
		GaugeDetailDialogFragment fragment = new GaugeDetailDialogFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Sizes the list to show at most four rows without its own scrolling. Example: 6 rows of 40 px
	 * each with 2 px dividers give itemCount 4 and a height of 4*40 + 3*2 = 166. The caller in
	 * this file passes a count of at least one, because empty results return earlier.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView,
			int itemCount) {
		Adapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		// The list's current width is passed with UNSPECIFIED mode, so rows are measured without a
		// width bound.
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
				View.MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		View view = null;

		Log.d("item count", listView.getCount() + " | "
				+ listAdapter.getCount());
		// measure at most four rows
		if (itemCount > 4) {
			itemCount = 4;
		}
		for (int i = 0; i < itemCount; i++) {
			// The adapter reuses the view passed in, so one row view is measured repeatedly; its
			// layout params only need setting on the first pass.
			view = listAdapter.getView(i, view, listView);
			if (i == 0)
				view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
						ViewGroup.LayoutParams.WRAP_CONTENT));

			view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += view.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (itemCount - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * Loads the gauge's observations off the main thread and hands them to the views in
	 * onPostExecute. The progress bar in mRootView is shown before the load and hidden after it,
	 * so the dialog's views must already exist when this runs.
	 */
	private void getGaugeDetail(final String id) {
		AsyncTask<String, Void, RLoadDGResponse> getObsTask = new AsyncTask<String, Void, RLoadDGResponse>() {
			@Override
			protected RLoadDGResponse doInBackground(String... params) {
				RLoadDGRequest request = new RLoadDGRequest();
				RLoadDGResponse response = null;
				request.gaugeid = params[0];
				try {
					response = request.post(RLoadDGResponse.class);
				} catch (Exception er) {
					er.printStackTrace();
					// fall back to the cached observations
					response = BS.getIns(mContext)
							.getObservationCacheByGauge(id);
				}
				// Whatever was obtained, fresh or cached, is written back to the observation
				// cache; a null from both leaves the cache untouched.
				if (response != null) {
					BS.getIns(mContext).updateObservationCache(
							response.dataGauges);
				}
				return response;
			}

			@Override
			protected void onPostExecute(RLoadDGResponse result) {
				mRootView.findViewById(R.id.progressBar).setVisibility(
						View.GONE);
				// A failed load, a null array or an empty array all put the header into its
				// no-observation state and leave the list as it was.
				if (result == null || result.dataGauges == null
						|| result.dataGauges.length == 0) {
					updateObsInfoView(null, null);
					return;
				}
				mGaugeObservations.clear();
				for (int i = 0; i < result.dataGauges.length; i++) {
					mGaugeObservations.add(result.dataGauges[i]);
				}
				// The header gets the last element, compared against the one before it; with a
				// single element next_obs stays null.
				DataGauge obs = mGaugeObservations.get(mGaugeObservations
						.size() - 1);
				DataGauge next_obs = null;
				if (mGaugeObservations.size() > 1) {
					next_obs = mGaugeObservations.get(mGaugeObservations
							.size() - 2);
				}
				// updateObsInfoView is the only place that sets the gauge name and unit labels, so
				// it runs even though the click below replaces the rest of the header with row 0's
				// values.
				updateObsInfoView(obs, next_obs);
				mObsAdapter.notifyDataSetChanged();
				setListViewHeightBasedOnChildren(mObsInfoList,
						mObsAdapter.getCount());
				// The simulated click on row 0 reaches onItemClick because this fragment is the
				// list's click listener.
				mObsInfoList.performItemClick(mObsInfoList, 0, 0);
			}

			@Override
			protected void onPreExecute() {
				mRootView.findViewById(R.id.progressBar).setVisibility(
						View.VISIBLE);
			}
		};
		// Runs on the thread pool executor so it does not queue behind other AsyncTasks on the
		// serial default executor.
		getObsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
	}

	/**
	 * Dismisses the dialog if it still exists; wired to the header's close button in
	 * onCreateDialog.
	 */
	private View.OnClickListener onCloseBtnClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Dialog dialog = getDialog();
			if (dialog != null)
				dialog.dismiss();
		}
	};

	/**
	 * By this point onCreate has parsed the gauge and onCreateDialog has built mRootView, which
	 * the task's onPreExecute needs.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final String id;
		if (mMarkerGauge != null) {
			synchronized (this) {
				id = mMarkerGauge.getId();
				getGaugeDetail(id);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The device locale drives both date formats.
		mTimeLocale = mContext.getResources().getConfiguration().locale;
		sdf_obs = new SimpleDateFormat(OBS_INFO_DATE_FORMAT, mTimeLocale);
		sdf_list = new SimpleDateFormat(ITEM_INFO_DATE_FORMAT, mTimeLocale);
		// A parse failure is only printed; mMarkerGauge then stays null and no load starts.
		try {
			mMarkerGauge = JsonUtil.fromJson(getArguments().getString(
					mContext.getString(R.string.extra_marker_data)),
					Gauge.class);
		} catch (Exception er) {
			er.printStackTrace();
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Built by hand with no title and closes on an outside touch. mRootView is the window's
		// decor view, so each findViewById here and in the task searches the whole dialog.
		Dialog dialog = new Dialog(mContext);
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_fragment_dialog_observations);
		mRootView = dialog.getWindow().getDecorView();
		mObsInfo = (BSObsDetailView) mRootView
				.findViewById(R.id.observation_detail);
		mObsInfo.mImageView.setOnClickListener(onPhotoBtnClicked);
		mObsInfoList = (ListView) mRootView
				.findViewById(R.id.latest_informs_list);
		mObsInfo.mCloseButton.setOnClickListener(onCloseBtnClicked);
		// Rows come from bosai_obs_list_item, not from the simple layout passed to the
		// constructor, because getView inflates its own layout.
		mObsAdapter = new ArrayAdapter<DataGauge>(mContext,
				R.layout.bosai_simple_text_1, mGaugeObservations) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				ObsViewHolder holder;
				if (view == null) {
					view = LayoutInflater.from(mContext).inflate(
							R.layout.bosai_obs_list_item, parent, false);
					holder = new ObsViewHolder();
					holder.mObsTime = (TextView) view
							.findViewById(R.id.obs_time);
					holder.mObsDepth = (TextView) view
							.findViewById(R.id.obs_depth);
					holder.mObsDepthChange = (TextView) view
							.findViewById(R.id.obs_depth_change);
					holder.mObsLevel = (TextView) view
							.findViewById(R.id.obs_level);
					view.setTag(holder);
				} else {
					holder = (ObsViewHolder) view.getTag();
				}
				DataGauge item = mGaugeObservations.get(position);
				DataGauge next_item = null;
				if (position + 1 < mGaugeObservations.size()) {
					next_item = mGaugeObservations.get(position + 1);
				}
				if (item != null) {
					// The change is this row minus the next row in the list, so the last row has
					// no next and shows a blank arrow with 0. Example: 12.4 against 15.0 gives
					// -2.6, which shows a down arrow and the text 3 after negation and rounding.
					double depth_change = 0;
					if (next_item != null) {
						depth_change = item.getRepval()
								- next_item.getRepval();
					}
					if (depth_change == 0) {
						holder.mObsDepthChange
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										R.drawable.ic_arrow_blank, 0);
					} else if (depth_change > 0) {
						holder.mObsDepthChange
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										R.drawable.ic_arrow_up, 0);
					} else {
						depth_change = -depth_change;
						holder.mObsDepthChange
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										R.drawable.ic_arrow_down, 0);
					}
					String text_depth = String.format(mContext.getResources()
							.getConfiguration().locale, "%d",
							(int) Math.round(item.getRepval()));
					String text_depth_change = String.format(mContext
							.getResources().getConfiguration().locale, "%d",
							(int) Math.round(depth_change));
					// The unit follows the gauge's type: 0 means mm, and any other value means cm.
					holder.mObsDepthChange.setText(text_depth_change + " "
							+ (mMarkerGauge.getType() == 0 ? "mm" : "cm"));
					holder.mObsTime.setText(sdf_list.format(item
							.getCreatedate()));
					holder.mObsDepth.setText(text_depth + " "
							+ (mMarkerGauge.getType() == 0 ? "mm" : "cm"));
					// Observation type 0 takes its level name from the rainfall masters and any
					// other type from the water-level masters; a level in neither shows none.
					holder.mObsLevel.setText("");
					if (item.getType()==0) {
						Rainfall rainfall = BS.getIns(mContext).mMasterRainfalls.get(item.getLevel());
						if (rainfall!=null) {
							holder.mObsLevel.setText(BSUtils.callFunc(
									mContext, rainfall, "getName"));
						}
					}else{
						WaterLevel water = BS.getIns(mContext).mMasterWaters.get(item.getLevel());
						if (water!=null) {
							holder.mObsLevel.setText(BSUtils.callFunc(
									mContext, water, "getName"));
						}
					}
					// intValue truncates, so a reading of 12.9 is compared against the bands as
					// 12.
					String gaugeBanval = mMarkerGauge.getBandval();
					int valueLvel = item.getRepval().intValue();
					setLevelColor(gaugeBanval, valueLvel,holder.mObsLevel);					
				}
				return view;
			}
		};
		mObsInfoList.setAdapter(mObsAdapter);
		mObsInfoList.setOnItemClickListener(this);
		return dialog;
	}

	/**
	 * Colors the level view with one of mMasterWaters entries 0 to 5 by testing the reading
	 * against the gauge's thresholds from highest to lowest, so the first threshold met wins.
	 * Example: bandval 10,20,30,40,50 with value 35 fails danger and warning and meets caution,
	 * giving entry 3; value 5 gives entry 0.
	 */
	private void setLevelColor(String gaugeBanval, int valueLvel,
			TextView mObsLevel) {
		String[] levelValue = gaugeBanval.split(",");
		int notice = 0, attention = 0, caution = 0, warning = 0, danger = 0;
		// Thresholds are read only when bandval has exactly five parts, in order notice,
		// attention, caution, warning, danger. Otherwise there is no level, so the color is entry
		// 0's. Integer.parseInt throws on any part that is not a plain integer.
		if (levelValue.length == 5) {
			notice = Integer.parseInt(levelValue[0]);
			attention = Integer.parseInt(levelValue[1]);
			caution = Integer.parseInt(levelValue[2]);
			warning = Integer.parseInt(levelValue[3]);
			danger = Integer.parseInt(levelValue[4]);
		}
		if (levelValue.length != 5) {
			mObsLevel.setBackgroundColor(Color.parseColor(BS.getIns(mContext).mMasterWaters.get(0).getColor()));
		}
		else if (valueLvel >= danger) {
			mObsLevel.setBackgroundColor(Color.parseColor(BS.getIns(mContext).mMasterWaters.get(5).getColor()));
		}
		else if (valueLvel >= warning) {
			mObsLevel.setBackgroundColor(Color.parseColor(BS.getIns(mContext).mMasterWaters.get(4).getColor()));
		}
		else if (valueLvel >= caution) {
			mObsLevel.setBackgroundColor(Color.parseColor(BS.getIns(mContext).mMasterWaters.get(3).getColor()));
        } 
		else if (valueLvel >= attention) {
			mObsLevel.setBackgroundColor(Color.parseColor(BS.getIns(mContext).mMasterWaters.get(2).getColor()));
        } 
		else if (valueLvel >= notice && notice!=0) {
			mObsLevel.setBackgroundColor(Color.parseColor(BS.getIns(mContext).mMasterWaters.get(1).getColor()));
        }
		else{
			mObsLevel.setBackgroundColor(Color.parseColor(BS.getIns(mContext).mMasterWaters.get(0).getColor()));
		}
	}

	/**
	 * Copies the clicked row into the header. The depth change is measured against the row after
	 * it, as in the list, and a zero change hides the arrow but keeps its space.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DataGauge observation = (DataGauge) parent
				.getItemAtPosition(position);
		if (observation == null) {
			mObsInfo.mLastObsTime.setText("");
			mObsInfo.mDepthChangeFlag.setVisibility(View.GONE);
		} else {
			String time_stamp = sdf_obs.format(observation.getCreatedate());
			mObsInfo.mLastObsTime.setText(time_stamp);
			mObsInfo.mMessageView.setText(observation.getComment());
			DataGauge next_obs = null;
			if (position + 1 < parent.getCount()) {
				next_obs = (DataGauge) parent.getItemAtPosition(position + 1);
			}
			double depth_change = 0;
			if (next_obs != null) {
				depth_change = observation.getRepval()
						- next_obs.getRepval();
			}
			// Visibility is reset to VISIBLE first because a previous reading may have left the
			// arrow INVISIBLE or GONE.
			mObsInfo.mDepthChangeFlag.setVisibility(View.VISIBLE);
			if (depth_change == 0) {
				mObsInfo.mDepthChangeFlag.setVisibility(View.INVISIBLE);
			} else if (depth_change > 0) {
				mObsInfo.mDepthChangeFlag.setImageResource(R.drawable.ic_arrow_up);
			} else {
				depth_change = -depth_change;
				mObsInfo.mDepthChangeFlag.setImageResource(R.drawable.ic_arrow_down);
			}
			// The full-size URL is kept for the photo tap, while only the thumbnail is loaded into
			// the header image.
			mPhotoUrl = RBaseRequest.sBaseUrl
					+ "api/image?image="
					+ observation.getPicfname();
			mSmallPhotoUrl = RBaseRequest.sBaseUrl
					+ "api/thumb?image="
					+ observation.getPicfname();
			BSLog.d("mPhotoUrl",mPhotoUrl+"");
			BS.getIns(mContext).sImageLoader.showImage(mSmallPhotoUrl,
					mObsInfo.mImageView, null);
			String text_depth = String.format(
					mContext.getResources().getConfiguration().locale,
					"%d", (int) Math.round(observation.getRepval()));
			String text_depth_change = String
					.format(mContext.getResources().getConfiguration().locale,
							"%d", (int) Math.round(depth_change));
			mObsInfo.mWaterDepth.setText(text_depth);
			mObsInfo.mDepthChange.setText(text_depth_change);
			if (observation.getType()==0) {
				Rainfall rainfall = BS.getIns(mContext).mMasterRainfalls.get(observation.getLevel());
				if (rainfall!=null) {
					mObsInfo.mObsLevel.setText(BSUtils.callFunc(
							mContext, rainfall, "getName"));
				}else{
					mObsInfo.mObsLevel.setText("");
				}				
			}else{
				WaterLevel water = BS.getIns(mContext).mMasterWaters.get(observation.getLevel());
				if (water!=null) {
					mObsInfo.mObsLevel.setText(BSUtils.callFunc(
							mContext, water, "getName"));
				}else{
					mObsInfo.mObsLevel.setText("");
				}
			}
			String gaugeBanval = mMarkerGauge.getBandval();
			int valueLvel = observation.getRepval().intValue();
			setLevelColor(gaugeBanval, valueLvel, mObsInfo.mObsLevel);				
		}
	}

	/**
	 * Widens the dialog to the screen width with content height on each resume, before the
	 * superclass call.
	 */
	@Override
	public void onResume() {
		WindowManager.LayoutParams params = getDialog().getWindow()
				.getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getDialog().getWindow().setAttributes(params);
		super.onResume();
	}

	/**
	 * Opens the full-size image of the header's reading in a PhotoDialogFragment, and does nothing
	 * while no URL is set.
	 */
	private View.OnClickListener onPhotoBtnClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mPhotoUrl == null || "".equals(mPhotoUrl)) {
				return;
			}

			Bundle bundle = new Bundle();
			bundle.putString("image_source_type", "Url");
			bundle.putString(mContext.getString(R.string.extra_image_uri),
					mPhotoUrl.toString());
			PhotoDialogFragment photoFragment = PhotoDialogFragment
					.newInstance(bundle);
			photoFragment.setCancelable(true);
			photoFragment.show(getFragmentManager(), PhotoDialogFragment.TAG);
		}
	};

	/**
	 * Fills the header from obs. For a null obs it shows placeholder text, clears both photo URLs
	 * and returns false; the caller ignores the result.
	 */
	private boolean updateObsInfoView(DataGauge obs, DataGauge nextObs) {
		boolean success = true;
		mObsInfo.mGaugeName.setText(BSUtils.callFunc(mContext, mMarkerGauge,
				"getName"));
		String unit = (mMarkerGauge.getType() == 0 ? "mm" : "cm");
		mObsInfo.mGaugeUnit.setText(unit);
		mObsInfo.mGaugeUnit2.setText(unit);
		if (obs == null) {
			mPhotoUrl = null;
			mSmallPhotoUrl = null;
			mObsInfo.mLastObsTime.setText(mContext
					.getString(R.string.no_observation_time));
			mObsInfo.mDepthChangeFlag.setVisibility(View.INVISIBLE);
			mObsInfo.mMessageView.setText(mContext
					.getString(R.string.no_observation));
			mObsInfo.mWaterDepth.setText("--");
			mObsInfo.mDepthChange.setText("--");
			success = false;
		} else {
			// Unlike the list and onItemClick, a missing nextObs counts as a previous depth of 0,
			// so the change equals the reading itself: a single reading of 42.0 shows an up arrow
			// with 42.
			double depth_change = 0;
			double lastDepth = 0;
			if (nextObs != null) {
				lastDepth = nextObs.getRepval();
			}
			mObsInfo.mMessageView.setText(obs.getComment());
			depth_change = obs.getRepval()
					- lastDepth;
			Date obsTime = obs.getCreatedate();
			String obsTimeText = sdf_obs
					.format(obsTime);
			mObsInfo.mLastObsTime.setText(obsTimeText);
			mObsInfo.mDepthChangeFlag.setVisibility(View.VISIBLE);
			if (depth_change == 0) {
				mObsInfo.mDepthChangeFlag.setVisibility(View.INVISIBLE);
			} else if (depth_change > 0) {
				mObsInfo.mDepthChangeFlag.setImageResource(R.drawable.ic_arrow_up);
			} else {
				depth_change = -depth_change;
				mObsInfo.mDepthChangeFlag.setImageResource(R.drawable.ic_arrow_down);
			}
			String text_depth = String.format(
					mContext.getResources().getConfiguration().locale,
					"%d",
					(int) Math.round(obs
							.getRepval()));
			String text_depth_change = String
					.format(mContext.getResources().getConfiguration().locale,
							"%d", (int) Math.round(depth_change));
			mObsInfo.mWaterDepth.setText(text_depth);
			mObsInfo.mDepthChange.setText(text_depth_change);
			if (obs.getType()==0) {
				Rainfall rainfall = BS.getIns(mContext).mMasterRainfalls.get(obs.getLevel());
				if (rainfall!=null) {
					mObsInfo.mObsLevel.setText(BSUtils.callFunc(
							mContext, rainfall, "getName"));
				}	else{
					mObsInfo.mObsLevel.setText("");
				}				
			}else{
				WaterLevel water = BS.getIns(mContext).mMasterWaters.get(obs.getLevel());
				if (water!=null) {
					mObsInfo.mObsLevel.setText(BSUtils.callFunc(
							mContext, water, "getName"));
				}else{
					mObsInfo.mObsLevel.setText("");
				}
			}
			mPhotoUrl = RBaseRequest.sBaseUrl
					+ "api/image?image="
					+ obs.getPicfname();
			mSmallPhotoUrl = RBaseRequest.sBaseUrl
					+ "api/thumb?image="
					+ obs.getPicfname();
			BS.getIns(mContext).sImageLoader.showImage(mSmallPhotoUrl,
					mObsInfo.mImageView, null);
		}
		return success;
	}

	/**
	 * Caches a row's four text views in the row's tag so recycled rows skip the lookups.
	 */
	public class ObsViewHolder {
		public TextView mObsTime;
		public TextView mObsDepth;
		public TextView mObsDepthChange;
		public TextView mObsLevel;
	}
}
