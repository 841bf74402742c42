/*
 * Hosts either the water-level inform fragment or the circumstance fragment, chosen by a
 * start-type extra read in onStart, and drives BS's background work: onCreate sets up the handler,
 * report sending and message polling, onPause pauses notification and onResume restarts polling.
 * submitDataGauge uploads an optional photo off the UI thread, stores the returned file name in
 * the observation and passes it to a callback.
 */
package rims.swocwl;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import jp.solnono.rimsdao.DTO.DataGauge;
import jp.solnono.rimsdao.model.RUploadFileRequest;
import jp.solnono.rimsdao.model.RUploadFileResponse;
import jp.solnono.rimsdao.util.ICallback;
import jp.solnono.rimsdao.util.JsonUtil;

import rims.swocwl.asynctask.LocationTask;
import rims.swocwl.fragments.CircumstanceFragment;
import rims.swocwl.fragments.WaterLevelInformFragment;
import rims.swocwl.models.BS;

public class MainFragmentActivity extends FragmentActivity {

    public static MainFragmentActivity sAct = null;
    private Fragment mCircumstanceFragment;
    private Fragment mWaterInformFragment;

    /**
     * Last start type given to startFragment, set even for types the switch ignores; only 2 lets
     * getCircumstanceFg return the fragment, any other value gives null.
     */
    private int mType = 0;
    public CircumstanceFragment getCircumstanceFg(){
        return mType == 2 ?
                (CircumstanceFragment) mCircumstanceFragment : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master_fragment);
        setTitle(getString(R.string.app_short_name));
        sAct = MainFragmentActivity.this;
        BS.getIns(this).initHandler();
        BS.getIns(this).startSendReportProcess();
        BS.getIns(this).startPollingMessage();

        // GPS is set up only when auto GPS is on and no location is known yet, after stopping any
        // GPS already running.
        if(BS.getIns(this).isAutoGPS && LocationTask.sCurLatLng == null){
            // Start getting GPS when launch app
            LocationTask.stopGPS();
            LocationTask.setUpGPSManager(MainFragmentActivity.this, null);
        }
    }

    @Override
    protected void onDestroy() {
        try{
            CircumstanceFragment.sRootView = null;
            sAct = null;
        }catch(Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs on every return to the foreground, so the same launch extras are read each
        // time; the type defaults to 2, the circumstance view.
        int start_type = getIntent().getIntExtra(getString(R.string.extra_start_type), 2);

        String start_with_data =  getIntent().getStringExtra("observation_data");

        startFragment(start_type, start_with_data);
    }

    public void startFragment(int start_type, String start_with_data) {

        mType = start_type;

        // Each fragment is created and put into the container only the first time its type is
        // requested; a later request for an existing fragment leaves the container as it is.
        switch (start_type){
            case 0:
                if(mWaterInformFragment==null){
                    //Water inform fragment
                    mWaterInformFragment = new WaterLevelInformFragment();
                    FragmentManager fm = getSupportFragmentManager();
                    fm.beginTransaction().replace(R.id.fragment_container, mWaterInformFragment).commit();
                }
                break;
            case 2:
                Bundle bundle =  new Bundle();
                // Observation data reaches the fragment only when it is created; data from later
                // starts is dropped once it exists.
                if(start_with_data!=null)
                    bundle.putString("obs_data", start_with_data);
                if(mCircumstanceFragment==null){
                    //Observation fragment
                    mCircumstanceFragment = CircumstanceFragment.newInstance(bundle);
                    FragmentManager fm = getSupportFragmentManager();
                    fm.beginTransaction().replace(R.id.fragment_container, mCircumstanceFragment).commit();
                }
                break;
        }
    }

    public void submitDataGauge(final DataGauge obsv, final Bitmap photo, final ICallback callback) {
        AsyncTask<Void, Void, Void> addDataGaugeTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Without a photo the observation passes to the callback unchanged.
                if(photo != null) {
                    RUploadFileRequest upImageRequest = new RUploadFileRequest();
                    // The termid comes from BS's current term, reached through the static sAct.
                    upImageRequest.termid = BS.getIns(MainFragmentActivity.sAct).sTerm.getTermid();
                    upImageRequest.uploadTarget = photo;
                    try {
                        RUploadFileResponse response = upImageRequest.postFile(RUploadFileResponse.class);
                        obsv.setPicfname(response.filename);

                        Log.d("Output", JsonUtil.toJson(response));
                    } catch (Exception e) {
                        // A failed upload clears the picture file name, so the observation still
                        // goes to the callback, just without a photo.
                        obsv.setPicfname(null);
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the UI thread, so the callback may touch views; a null
                // callback skips delivery.
                if(callback != null) {
                    callback.run(obsv);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        };
        addDataGaugeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPause() {
        BS.getIns(this).pauseNotify(this);
        super.onPause();
    }
    
    @Override
    protected void onResume() {
    	// Polling restarts on every resume, including the first one right after onCreate started
    	// it.
    	BS.getIns(this).startPollingMessage();
    	super.onResume();
    }
}
