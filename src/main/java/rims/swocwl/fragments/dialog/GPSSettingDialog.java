/*
 * Shows a list of GPS entries taken from BS's mGPSListHolder, with an extra automatic row at
 * position 0, so list position n maps to holder index n-1. Clicking a row stores the choice in
 * isAutoGPS and mSelectedLocation. onActivityCreated preselects the cached location by simulating
 * clicks. OK passes the choice to BS.setGPSLocation, then starts the GPS manager for automatic
 * mode or stops GPS for a fixed location. mContext is set in onAttach, which Android calls before
 * onCreateDialog and onActivityCreated, where it is used.
 */
package rims.swocwl.fragments.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import jp.solnono.rimsdao.DTO.GpsMock;

import rims.swocwl.R;
import rims.swocwl.asynctask.LocationTask;
import rims.swocwl.models.BS;
import rims.swocwl.utils.BSLog;
import rims.swocwl.utils.BSUtils;

/**
 * GPS UI<br>
 * dialog setting the GPS is displayed information.<BR>
 * <BR>
 * GPSの設定をするダイアログの情報を表示する。<BR>
 * 
 */
public class GPSSettingDialog extends DialogFragment implements AdapterView.OnItemClickListener {
	/**
	 * TAG for GPS UI.<BR>
	 * <BR>
	 * GPSダイアログのTAG
	 * 
	 */
	public static final String TAG = "GPS_SETTING_FRAGMENT";

	/**
	 * {@link Context}
	 * 
	 */
	private Context mContext;

	/**
	 * Root view containing the GPS INFO UI.<BR>
	 * <BR>
	 * GPSのUIを含むRoot view.
	 * 
	 */
	private View mRootView;

	/**
	 * Adapter for GPS list.<BR>
	 * <BR>
	 * GPSリスト のアダプター
	 * 
	 */
	private ArrayAdapter<GpsMock> mGPSAdapter;

	/**
	 * {@link ListView} to display GPS list;
	 * 
	 */
	private ListView mGPSList;
    /**
     * True only while the automatic row (position 0) is the current selection.
     */
    private boolean isAutoGPS = false;
    
    /**
     * Holds a new GpsMock with pid 0 for the automatic row, otherwise the chosen holder element;
     * it stays null until an item click.
     */
    private GpsMock mSelectedLocation = null; 
 

	/**
	 * Selects the cached GPS location in the list, or the automatic entry
	 * when no cached location matches.
	 * 
	 * @param savedInstanceState
	 *            {@link Bundle}
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Stays 0 when no GpsMock is cached, and a cached pid is compared against every holder
		// entry below.
		int checkedPid = 0;
		GpsMock location = BS.getIns(mContext).loadCache(GpsMock.class);
		if(location != null){
			checkedPid = location.getPid();
		}
		BSLog.d("checked_gsp", ""+checkedPid);
        // Selects the automatic row first, so a choice exists even when no pid matches; a later
        // match overrides it. For example, a cached pid of 7 found at holder index 2 clicks
        // position 3.
        mGPSList.performItemClick(mGPSList, 0, 0);
		if(BS.getIns(mContext).mGPSListHolder!=null){
			for( int i = 0; i < BS.getIns(mContext).mGPSListHolder.length; i++ )
	        { 
	            if( checkedPid ==BS.getIns(mContext).mGPSListHolder[i].getPid() )
	            {
	                // list position 0 is the automatic entry
	                mGPSList.performItemClick(mGPSList, i+1, 0);
	                return;
	            }
	        }
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	/**
	 * Called to create the dialog.<BR>
	 * <BR>
	 * ダイアログ作成
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mRootView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_fragment_dialog_gps_setting, null);

		mGPSList = (ListView) mRootView.findViewById(R.id.gps_list);
        
		// The adapter receives the holder array, but getCount and getView shift positions by one
		// to make room for the automatic row.
		mGPSAdapter = new ArrayAdapter<GpsMock>(mContext, R.layout.bosai_simple_text_1, BS.getIns(mContext).mGPSListHolder) {

			@Override
			public int getCount() {
				// With 3 holder entries the list shows 4 rows.
				return BS.getIns(mContext).mGPSListHolder.length + 1;

			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView txtView = (TextView) convertView;
				if (txtView == null) {
					txtView = (TextView) LayoutInflater.from(mContext).inflate(R.layout.gps_list_item, parent, false);
				}
				if (position == 0) {
					txtView.setText(mContext.getString(R.string.gps_auto));
				} else {
					GpsMock gps = BS.getIns(mContext).mGPSListHolder[position - 1];
					// Cleared first because convertView can be recycled, so a null entry or a null
					// name does not keep an earlier row's text.
					txtView.setText("");
					if (gps != null) {
                        String name = BSUtils.callFunc(mContext, gps, "getName");
                        BSLog.d("name", ""+name);
                        if(name != null){
                            txtView.setText(BSUtils.callFunc(mContext, gps, "getName"));
						}

					}
				}
				return txtView;
			}

		};

		mGPSList.setAdapter(mGPSAdapter);
		mGPSList.setOnItemClickListener(this);


		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mContext.getString(R.string.button_setting_gps));
		builder.setPositiveButton(mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The choice is saved before either branch runs; if neither automatic mode nor a
				// location is set, only this save and the dismiss happen.
				BS.getIns(mContext).setGPSLocation(mContext,mSelectedLocation, isAutoGPS);
				if (isAutoGPS) {
					LocationTask.setUpGPSManager(mContext, null);
					Toast.makeText(mContext, R.string.gps_auto, Toast.LENGTH_SHORT).show();

				} else if (mSelectedLocation != null) {
						Toast.makeText(mContext, BSUtils.callFunc(mContext, mSelectedLocation, "getName"),
								Toast.LENGTH_SHORT).show();
						LocationTask.stopGPS();
				}

				dismiss();
			}

		});
		builder.setNegativeButton(mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();	
			}
		});
		builder.setView(mRootView);

		return builder.create();
	}
	
	/**
	 * Callback called when click item list of GPS.<BR>
	 * <BR>
	 * GPS リストのアイテムを押したら、呼ばる。
	 * 
	 * {@link AdapterView.OnItemClickListener#onItemClick(AdapterView, View, int, long)}
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0) {
			isAutoGPS = true;
			mSelectedLocation = new GpsMock();
			mSelectedLocation.setPid(0);
		} else {
			isAutoGPS = false;
			// The index is position-1 because the automatic row occupies position 0.
			mSelectedLocation = BS.getIns(mContext).mGPSListHolder[position - 1];
		}

	}
}
