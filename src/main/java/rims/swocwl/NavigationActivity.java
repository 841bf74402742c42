/*
 * Main menu reached after setup. Its buttons open MainFragmentActivity with an extra_start_type of
 * 0 to 3, and the water level and workplace message entries first pass checkGPS. The lifecycle
 * starts message polling and the observation queue's report sending on create and resume, stops
 * GPS on pause, and stops, clears and releases everything on destroy. A GOTO=TSUHO extra, or a
 * positive startScreen after a one second delay, sends the user straight to a screen. The static
 * sAct exposes the live instance, and the water level button shows a logo downloaded once per
 * server and cached on external storage.
 */
package rims.swocwl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.solnono.rimsdao.DTO.DataGauge;
import jp.solnono.rimsdao.DTO.Gauge;
import jp.solnono.rimsdao.model.RBaseRequest;
import jp.solnono.rimsdao.model.RUploadBaseRequest;
import jp.solnono.rimsdao.util.JsonUtil;

import rims.swocwl.asynctask.LocationTask;
import rims.swocwl.fragments.dialog.SendHistoryDialog;
import rims.swocwl.models.BS;
import rims.swocwl.utils.BSUtils;

public class NavigationActivity extends FragmentActivity {
    public static final int REQUEST_WRITE_STORAGE = 112;
    /**
     * Set in onCreate and cleared in onDestroy, so it is null before the first creation and after
     * the last destruction. The delayed start-screen Runnable reads it.
     */
    public static NavigationActivity sAct = null;
    private Button mBtnSendHistory;
    private Button mButtonCondition;
    private ImageButton mButtonSetting;
    private Button mButtonWaterLevel;
    private Handler mHandle;
    private TextView mUserDetail;
    /**
     * Set by the startActivity override on each launch. Nothing in this class resets it.
     */
    public boolean mStartActivity = false;
    private final int GPS_REQUEST_CODE = 9999;
    /**
     * Opens the condition screen, start type 2, with no GPS check.
     */
    private View.OnClickListener onConditionButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NavigationActivity.this, MainFragmentActivity.class);
            intent.putExtra(NavigationActivity.this.getString(R.string.extra_start_type), 2);
            NavigationActivity.this.startActivity(intent);
        }
    };
    /**
     * Opens the notify screen, start type 3.
     */
    private View.OnClickListener onNotifyButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NavigationActivity.this, MainFragmentActivity.class);
            intent.putExtra(NavigationActivity.this.getString(R.string.extra_start_type), 3);
            NavigationActivity.this.startActivity(intent);
        }
    };
    /**
     * Reopens setup with a start_source extra and finishes this activity, so the onDestroy
     * teardown follows.
     */
    private View.OnClickListener onSettingButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NavigationActivity.this, MasterLoginActivity.class);
            intent.putExtra("start_source", "start_from_navigation");
            NavigationActivity.this.startActivity(intent);
            NavigationActivity.this.finish();
        }
    };
    /**
     * Opens the water level screen, start type 0, only when checkGPS returns true.
     */
    private View.OnClickListener onWaterLevelInformButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NavigationActivity.this.checkGPS()) {
                Intent intent = new Intent(NavigationActivity.this, MainFragmentActivity.class);
                intent.putExtra(NavigationActivity.this.getString(R.string.extra_start_type), 0);
                NavigationActivity.this.startActivity(intent);
            }
        }
    };
    /**
     * Last SendHistoryDialog created, kept so that a later tap can tell whether it is still
     * showing.
     */
    SendHistoryDialog sendHistory = null;
    private View.OnClickListener onSendHistoryButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A missing or hidden dialog is replaced by a new non-cancelable one, so back and
            // outside touches do not close it. A visible one is dismissed and then shown again on
            // the same instance.
            if (NavigationActivity.this.sendHistory == null || !NavigationActivity.this.sendHistory.isVisible()) {
                NavigationActivity.this.sendHistory = new SendHistoryDialog();
                NavigationActivity.this.sendHistory.setCancelable(false);
            } else {
                NavigationActivity.this.sendHistory.dismiss();
            }
            NavigationActivity.this.sendHistory.show(NavigationActivity.this.getSupportFragmentManager(), "SendHistoryDialog");
        }
    };
    /**
     * Opens the workplace message screen, start type 1, only when checkGPS returns true.
     */
    private View.OnClickListener onWorkPlaceMessageButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NavigationActivity.this.checkGPS()) {
                Intent intent = new Intent(NavigationActivity.this, MainFragmentActivity.class);
                intent.putExtra(NavigationActivity.this.getString(R.string.extra_start_type), 1);
                NavigationActivity.this.startActivity(intent);
            }
        }
    };

    /**
     * Launches from the listeners, processIntent and startCircumstance all pass through here and
     * set the flag. The location settings screen, opened with startActivityForResult, does not.
     */
    @Override
    public void startActivity(Intent intent) {
        this.mStartActivity = true;
        super.startActivity(intent);
    }

    /**
     * Lets other code toggle the water level button. onStart also sets it from the cached gauges,
     * so a value set here is replaced on the next start.
     */
    public void enableReport(boolean canReport) {
        this.mButtonWaterLevel.setEnabled(canReport);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master_navigation);
        setTitle(getString(R.string.app_short_name));
        sAct = this;
        this.mButtonWaterLevel = (Button) findViewById(R.id.button_water_level);
        this.mButtonCondition = (Button) findViewById(R.id.button_surround_condition);
        this.mButtonSetting = (ImageButton) findViewById(R.id.button_navi_setting);
        this.mBtnSendHistory = (Button) findViewById(R.id.btnSendHistory);
        this.mButtonCondition.setOnClickListener(this.onConditionButtonClicked);
        this.mButtonWaterLevel.setOnClickListener(this.onWaterLevelInformButtonClicked);
        this.mBtnSendHistory.setOnClickListener(this.onSendHistoryButtonClicked);
        this.mButtonSetting.setOnClickListener(this.onSettingButtonClickListener);
        // onResume, which always follows onCreate, calls the queue and polling starts again right
        // after.
        BS.getIns(this).initHandler();
        BS.getIns(this).loadObservationQueue(this).startSendReportProcess();
        BS.getIns(this).startPollingMessage();
        this.mUserDetail = (TextView) findViewById(R.id.user_detail);
        // Handles the creating intent; onNewIntent handles later ones.
        processIntent(getIntent());
        // startScreen 1 to 4 maps to start types 0 to 3, one lower, and other values do nothing.
        // processIntent, just above, sets it to 0 for a TSUHO intent, so that intent skips this
        // jump.
        if (BS.getIns(this).startScreen > 0) {
            // Jump straight to the requested screen once the activity has settled
            this.mHandle = new Handler();
            this.mHandle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // startScreen is read when the Runnable runs, a second after posting. The
                    // listeners get a null view, which none of them reads.
                    switch (BS.getIns(NavigationActivity.sAct).startScreen) {
                        case 1:
                            // Screens 1 and 2 still go through checkGPS inside their listeners.
                            NavigationActivity.this.onWaterLevelInformButtonClicked.onClick(null);
                            return;
                        case 2:
                            NavigationActivity.this.onWorkPlaceMessageButtonClicked.onClick(null);
                            return;
                        case 3:
                            NavigationActivity.this.onConditionButtonClicked.onClick(null);
                            return;
                        case 4:
                            NavigationActivity.this.onNotifyButtonClicked.onClick(null);
                            return;
                        default:
                            return;
                    }
                }
            }, 1000L);
        }
    }

    /**
     * Downloads logo.png from the base URL and caches it, then decodes and scales it off the main
     * thread. Every onResume calls this, but the download only happens while the cache file is
     * absent. onPostExecute applies the result on the main thread.
     */
    private void loadIcon() {
        final String url = RBaseRequest.sBaseUrl + "/image/logo.png";
        AsyncTask<Void, Void, BitmapDrawable> task = new AsyncTask<Void, Void, BitmapDrawable>() {
            @Override
            protected BitmapDrawable doInBackground(Void... params) {
                try {
                    // The file name is the URL-encoded base URL followed by logo.png, so each
                    // server keeps its own logo. Encoding turns slashes and colons into percent
                    // escapes, which keeps the name a single path segment.
                    File f = new File(Environment.getExternalStorageDirectory() + "/" + NavigationActivity.this.getPackageName() + "/" + URLEncoder.encode(RBaseRequest.sBaseUrl, "UTF-8") + "logo.png");
                    if (!f.exists()) {
                        URL imageUrl = new URL(url);
                        HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                        // The Authorization header is sent only when bsUsernamePassword is
                        // non-empty, and it is placed after "Basic " unchanged.
                        if (RUploadBaseRequest.bsUsernamePassword != null && RUploadBaseRequest.bsUsernamePassword.length() > 0) {
                            conn.setRequestProperty("charset", "utf-8");
                            conn.setRequestProperty("Authorization", "Basic " + RUploadBaseRequest.bsUsernamePassword);
                        }
                        conn.setConnectTimeout(30000);
                        conn.setReadTimeout(30000);
                        conn.setInstanceFollowRedirects(true);
                        // An HTTP error status throws here, before the file is opened, so nothing
                        // is cached and the next onResume tries again.
                        InputStream is = conn.getInputStream();
                        OutputStream os = new FileOutputStream(f);
                        try {
                            BSUtils.copyStream(is, os);
                        } catch (IOException e) {
                            f.delete(); // a partial logo would never be fetched again
                            throw e;
                        } finally {
                            os.close();
                            is.close();
                            conn.disconnect();
                        }
                    }
                    // A file of 10 bytes or less is treated as unusable and is not decoded.
                    if (f.exists() && f.length() > 10) {
                        Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                        if (bmp != null) {
                            Display display = NavigationActivity.this.getWindowManager().getDefaultDisplay();
                            DisplayMetrics metrics = new DisplayMetrics();
                            display.getMetrics(metrics);
                            Matrix matrix = new Matrix();
                            // Scale factor density / 4: at density 2.0 a 400×200 logo becomes
                            // 200×100 pixels, and at 4.0 it keeps its size.
                            matrix.postScale(metrics.density / 4.0f, metrics.density / 4.0f);
                            // With filter false the scaling does no bilinear smoothing.
                            Bitmap res = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
                            return new BitmapDrawable(NavigationActivity.this.getResources(), res);
                        }
                        return null;
                    }
                    return null;
                } catch (Throwable e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(BitmapDrawable bmp) {
                if (bmp != null) {
                    // Places the logo at the left of the button text, sized to its own bounds.
                    NavigationActivity.this.mButtonWaterLevel.setCompoundDrawablesWithIntrinsicBounds(bmp, null, null, null);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onStop() {
        Log.d("navigation:onDestroy", "destroying...");
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Stops the GPS that onResume sets up when isAutoGPS is on.
        BS.getIns(this).pauseNotify(this);
        LocationTask.stopGPS();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes the starts made in onCreate and onResume, and removes the pending start-screen
        // jump below.
        BS.getIns(this).stopPollingMessage();
        BS.getIns(this).stopSendMessage();
        BS.getIns(this).clear();
        LocationTask.stopGPS();
        if (mHandle != null) {
            mHandle.removeCallbacksAndMessages(null); // the delayed jump to the start screen
        }
        sAct = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent keeps returning the first intent. Only this new
        // one is processed.
        processIntent(intent);
    }

    @Override
    protected void onStart() {
        // The button is enabled when at least one of the cached "water" or "rain" gauge arrays
        // exists. With both null it is disabled.
        boolean hasGauges = true;
        super.onStart();
        if (BS.getIns(this).sTerm.getTermid() != null) {
            this.mUserDetail.setText(getString(R.string.nav_top_info, BS.getIns(this).sTerm.getUsername()));
        }
        if (BS.getIns(this).loadCache(Gauge[].class, "water") == null && BS.getIns(this).loadCache(Gauge[].class, "rain") == null) {
            hasGauges = false;
        }
        this.mButtonWaterLevel.setEnabled(hasGauges);
    }

    /**
     * A GOTO=TSUHO extra opens the condition screen and passes GOTO on. It also sets startScreen
     * to 0, so neither the check in onCreate nor a Runnable already posted makes a second jump.
     */
    private void processIntent(Intent startIntent) {
        Bundle extra = startIntent.getExtras();
        if (extra != null) {
            String mes = extra.getString("GOTO");
            if (mes != null && "TSUHO".equals(mes)) {
                Intent intent = new Intent(this, MainFragmentActivity.class);
                intent.putExtra(getString(R.string.extra_start_type), 2);
                intent.putExtra("GOTO", "TSUHO");
                startActivity(intent);
                BS.getIns(this).startScreen = 0;
            }
        }
    }

    /**
     * Finishes any live MainFragmentActivity first, then opens a fresh condition screen carrying
     * the observation as JSON along with GOTO=TSUHO.
     */
    public void startCircumstance(DataGauge observation) {
        if (MainFragmentActivity.sAct != null) {
            MainFragmentActivity.sAct.finish();
        }
        Intent intent = new Intent(this, MainFragmentActivity.class);
        intent.putExtra(getString(R.string.extra_start_type), 2);
        intent.putExtra("observation_data", JsonUtil.toJson(observation));
        intent.putExtra("GOTO", "TSUHO");
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        // A RuntimeException from any step is logged and skips the remaining steps, such as
        // loadIcon, but super.onResume still runs.
        try {
            BS.getIns(this).startPollingMessage();
            BS.getIns(this).loadObservationQueue(this).startSendReportProcess();
            if (BS.getIns(this).isAutoGPS) {
                LocationTask.setUpGPSManager(this, null);
            }
            loadIcon();
        } catch (RuntimeException e) {
            Log.e("Runtime Exception", "Runtime Exception");
        }
        super.onResume();
    }

    /**
     * Returns true when auto GPS is off or the GPS provider is enabled. With isAutoGPS on and GPS
     * off, it shows a prompt and returns false at once, so the caller opens nothing and the user
     * must tap again after enabling GPS.
     */
    public boolean checkGPS() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!BS.getIns(this).isAutoGPS || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        }
        // Uses the live MainFragmentActivity as the dialog context when there is one, so the
        // prompt appears over that screen.
        Context ctx = MainFragmentActivity.sAct == null ? this : MainFragmentActivity.sAct;
        AlertDialog alert = new AlertDialog.Builder(ctx).setTitle(R.string.turn_on_gps_title).setMessage(R.string.turn_on_gps_msg).setPositiveButton(R.string.turn_on_gps_ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // OK opens the system location settings; Cancel only closes the prompt.
                NavigationActivity.this.startActivityForResult(intent, GPS_REQUEST_CODE);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        alert.show();
        return false;
    }
}
