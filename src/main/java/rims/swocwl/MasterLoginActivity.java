/*
 * Settings screen shown before the main menu. Four buttons open dialog fragments for server, user,
 * measure point and language setup, and the last three start disabled unless a cached BSServer has
 * a non-empty serverID. The save button either loads master data through a LoadMaster task and
 * moves on to NavigationActivity, or, with no term id, closes the screen. A hidden press on the
 * action bar title, or a long click on the user detail text when there is no action bar, opens
 * GpsEditDialog. startPollingMessage runs on each resume and pauseNotify on each pause.
 */
package rims.swocwl;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.solnono.rimsdao.util.ICallback;

import rims.swocwl.fragments.dialog.GpsEditDialog;
import rims.swocwl.fragments.dialog.LangSettingDialog;
import rims.swocwl.fragments.dialog.MeasurePointSettingDialog;
import rims.swocwl.fragments.dialog.ServerRegisterDialog;
import rims.swocwl.fragments.dialog.UserRegisterDialog;
import rims.swocwl.models.BS;
import rims.swocwl.models.BSServer;

public class MasterLoginActivity extends FragmentActivity implements View.OnClickListener, UserRegisterDialog.OnUserRegisteredCallback {
    private Button mButtonLangSetting;
    private Button mButtonOkSetting;
    private Button mButtonSettingMeasurement;
    private Button mButtonSettingServer;
    private Button mButtonUserRegister;
    private TextView mUserDetail;
    /**
     * Bound to the save button. It uses the same non-null term id test as updateUI: with a term id
     * it starts navigation, and without one it finishes the screen after 500 ms through a Handler
     * created on the main thread.
     */
    private View.OnClickListener onSaveSettingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (BS.getIns(MasterLoginActivity.this).sTerm.getTermid() != null) {
                MasterLoginActivity.this.startNavigationActivity();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MasterLoginActivity.this.finish();
                    }
                }, 500L);
            }
        }
    };
    /**
     * Holds the pending long-press Runnable. The touch listener posts and removes it, and
     * onDestroy removes it so a press still pending cannot open the dialog after the activity is
     * gone.
     */
    private Handler handler = new Handler();
    /**
     * Runs 1000 ms after a down on the right half of the title, unless an up or cancel removed it
     * first.
     */
    private Runnable longPressed = new Runnable() {
        @Override
        public void run() {
            GpsEditDialog gpsEditDialog = new GpsEditDialog(MasterLoginActivity.this);
            gpsEditDialog.show();
        }
    };

    /**
     * Shared click handler for the four dialog buttons. It compares the clicked view by reference
     * with each field and shows the matching fragment under its own tag. Any other view does
     * nothing. The save button has its own listener and never reaches here.
     */
    @Override
    public void onClick(View v) {
        FragmentManager fm = getSupportFragmentManager();
        if (v == this.mButtonSettingServer) {
            new ServerRegisterDialog().show(fm, "SERVER_SETTING_FRAGMENT");
        } else if (v == this.mButtonUserRegister) {
            new UserRegisterDialog().show(fm, "USER_REGISTRATION_FRAGMENT");
        } else if (v == this.mButtonSettingMeasurement) {
            new MeasurePointSettingDialog().show(fm, "MEASURE_POINT_SETTING_FRAGMENT");
        } else if (v == this.mButtonLangSetting) {
            new LangSettingDialog().show(fm, "LANGUAGE_SETTING_FRAGMENT");
        }
    }

    /**
     * Looks up the action bar container by id name. Before Honeycomb it searches the app's own
     * resources for the abs__ prefixed id; from Honeycomb on it searches the framework's android
     * package. getIdentifier returns 0 for an unknown name, which gives null instead of a view
     * lookup.
     */
    private View getActionBarView() {
        int actionViewResId;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            actionViewResId = getResources().getIdentifier("abs__action_bar_container", "id", getPackageName());
        } else {
            actionViewResId = Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
        }
        return actionViewResId > 0 ? findViewById(actionViewResId) : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master_login);
        // getActionBar returns null under a theme without an action bar. That branch falls back to
        // a plain title and to a long click on the user detail text for the GPS dialog.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // Final so the touch listener can read its width at the moment of each touch.
            final FrameLayout frameLayout = new FrameLayout(this);
            // The frame fills the whole action bar.
            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            frameLayout.setLayoutParams(lp1);
            TextView tvTitle = new TextView(this);
            tvTitle.setText(getResources().getString(R.string.button_setting));
            // Sized in sp, so the title follows the user's font scale.
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            tvTitle.setTypeface(Typeface.DEFAULT);
            // The title keeps to the left edge.
            FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
            tvTitle.setLayoutParams(lp2);
            frameLayout.addView(tvTitle);
            actionBar.setCustomView(frameLayout);
            // Holding the right half of the title bar for a second opens the GPS edit dialog
            frameLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    double x = event.getX();
                    // Only a down on the right half counts: it posts the dialog after 1000 ms, and
                    // an up or a cancel anywhere ends the press.
                    if (x > frameLayout.getWidth() / 2.0d) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            MasterLoginActivity.this.handler.postDelayed(MasterLoginActivity.this.longPressed, 1000L);
                        }
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        MasterLoginActivity.this.handler.removeCallbacks(MasterLoginActivity.this.longPressed);
                    }
                    // Returning true consumes the down event, and that is what lets the later up
                    // and cancel events reach this listener and remove the pending Runnable.
                    return true;
                }
            });
        } else {
            setTitle(R.string.button_setting);
            this.mUserDetail = (TextView) findViewById(R.id.user_detail);
            this.mUserDetail.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    GpsEditDialog gpsEditDialog = new GpsEditDialog(MasterLoginActivity.this);
                    gpsEditDialog.show();
                    return false;
                }
            });
        }
        this.mButtonSettingServer = (Button) findViewById(R.id.register_server);
        this.mButtonUserRegister = (Button) findViewById(R.id.register_identity);
        // updateUI swaps this label for the re-register text once a term id exists.
        this.mButtonUserRegister.setText(getString(R.string.user_register));
        this.mButtonSettingMeasurement = (Button) findViewById(R.id.register_sokutei_setting);
        this.mButtonLangSetting = (Button) findViewById(R.id.language_setting);
        this.mButtonSettingServer.setOnClickListener(this);
        this.mButtonUserRegister.setOnClickListener(this);
        this.mButtonSettingMeasurement.setOnClickListener(this);
        this.mButtonLangSetting.setOnClickListener(this);
        this.mButtonOkSetting = (Button) findViewById(R.id.save_n_start);
        this.mButtonOkSetting.setOnClickListener(this.onSaveSettingClickListener);
        // Looked up on both branches because updateUI writes to it. On the action bar branch this
        // is its only assignment.
        this.mUserDetail = (TextView) findViewById(R.id.user_detail);
        // The three dialogs other than server settings need a saved server. If the cached BSServer
        // is missing, or its serverID is null or empty, they are disabled and onCreate returns
        // early. Within this class the enabled state is set only here.
        BSServer recent_server = BS.getIns(this).loadCache(BSServer.class);
        if (recent_server == null || recent_server.serverID == null || recent_server.serverID.length() == 0) {
            this.mButtonUserRegister.setEnabled(false);
            this.mButtonLangSetting.setEnabled(false);
            this.mButtonSettingMeasurement.setEnabled(false);
            return;
        }
        this.mButtonUserRegister.setEnabled(true);
        this.mButtonLangSetting.setEnabled(true);
        this.mButtonSettingMeasurement.setEnabled(true);
    }

    @Override
    public void onFinishRegistered() {
        updateUI();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BS.getIns(this).pauseNotify(this);
    }

    /**
     * Runs a LoadMaster task built on BS.getIns(this) on the thread-pool executor, and its
     * callback opens NavigationActivity and finishes this screen. The catch covers exceptions
     * thrown while creating or starting the task and shows cache_not_found. Anything thrown later
     * on the worker thread cannot reach it.
     */
    private void startNavigationActivity() {
        try {
            BS.getIns(this).new LoadMaster(this, new ICallback() {
                @Override
                public Object run(Object... resultObject) {
                    Intent intent = new Intent(MasterLoginActivity.this, NavigationActivity.class);
                    MasterLoginActivity.this.startActivity(intent);
                    MasterLoginActivity.this.finish();
                    return null;
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.cache_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only moves toward the registered state. With a term id it shows the registered text and the
     * re-register label; without one it leaves both texts as they are.
     */
    public void updateUI() {
        if (BS.getIns(this).sTerm.getTermid() != null) {
            this.mUserDetail.setText(getString(R.string.device_registered_true));
            this.mButtonUserRegister.setText(getString(R.string.user_re_register));
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(longPressed);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        BS.getIns(this).startPollingMessage();
        super.onResume();
    }
}
