/*
 * Pops up a dialog for a pushed message: a report extra holds an observation JSON whose gauge,
 * level and value are shown once master data loads, while a notification extra shows a plain
 * notice. OK on a report hands it to the navigation screen or reopens StartActivity, and Cancel
 * just closes. onDestroy stops BS's polling, sending and GPS work, clearing the BS model when no
 * navigation screen is alive.
 */
package rims.swocwl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.math.BigDecimal;

import jp.solnono.rimsdao.DTO.DataGauge;
import jp.solnono.rimsdao.DTO.Gauge;
import jp.solnono.rimsdao.util.ICallback;
import jp.solnono.rimsdao.util.JsonUtil;

import rims.swocwl.asynctask.LocationTask;
import rims.swocwl.models.BS;
import rims.swocwl.utils.BSUtils;
import rims.swocwl.views.PopupMessageView;

@SuppressLint("NewApi")
public class GCMMessageActivty extends Activity {

    public static GCMMessageActivty sAct = null;
    private PopupMessageView mMessageDialog;
    /**
     * The parsed report; null in the notification branch, which makes onOK only close the popup.
     */
    private DataGauge mReport = null;


    public void onCancel(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        sAct = this;

        mMessageDialog = new PopupMessageView(this);
        setContentView(mMessageDialog);
        setTitle(R.string.notification_title);
        // Touching outside the dialog-styled window does not close it, so the user must answer
        // through a button.
        setFinishOnTouchOutside(false);

        mMessageDialog.mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel(v);
            }
        });
        mMessageDialog.mBtnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOK(v);
            }
        });

        processIntent(getIntent());
    }
    
    private void processIntent(Intent intent){
        Bundle extra = intent.getExtras();
        // With no extras nothing is shown or played; otherwise the sound plays after whichever
        // branch ran, even if neither key is present.
        if(extra != null){
            String mes = extra.getString("report");
            if(mes!=null && mes.length() > 0){
                try {
                    // An exception thrown while parsing or starting the task lands in the outer
                    // catch, which logs the raw message under GCMMSG.
                    mReport = JsonUtil.fromJson(mes, DataGauge.class);
                    // The gauge, rainfall and water lists that the callback and updateDialog read
                    // are BS master lists, so the dialog is filled only from LoadMaster's
                    // callback.
                    BS.getIns(this).new LoadMaster(GCMMessageActivty.this, new ICallback() {

                        @Override
                        public Object run(Object... params) {
                            try {
                                Gauge reportGauge = null;
                                // A null master list leaves reportGauge null, and the place empty.
                                if (BS.getIns(null).mMasterGaugeList != null) {
                                    // Takes the first gauge whose id equals the report's gauge id;
                                    // any exception here, even one from updateDialog, is only
                                    // printed.
                                    for (Gauge gauge : BS.getIns(null).mMasterGaugeList) {
                                        if (gauge.getId().equals(mReport.getGaugeid())) {
                                            reportGauge = gauge;
                                            break;
                                        }
                                    }
                                }
                                updateDialog(reportGauge);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return null;
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    try {
                        // Saves the current term through the BS cache right after starting the
                        // load, without waiting for it; a failure is only printed.
                        BS.getIns(getApplicationContext()).saveCache(BS.getIns(getApplicationContext()).sTerm);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    Log.e("GCMMSG", mes);
                    e.printStackTrace();
                }
            } else {
                mes = extra.getString("notification");
                // A notification hides the level, value and Cancel views and turns OK into a plain
                // close button.
                if(mes != null) {
                    mReport = null;
                    mMessageDialog.mLevelHolder.setVisibility(View.GONE);
                    mMessageDialog.mValueHolder.setVisibility(View.GONE);
                    mMessageDialog.mBtnCancel.setVisibility(View.GONE);
                    mMessageDialog.mBtnOK.setText(getString(android.R.string.ok));
                    try {
                        mMessageDialog.mInfoText.setText(getString(R.string.new_notice_positive));
                    } catch (Exception e) {
                        Log.e("GCMMSG", mes);
                        e.printStackTrace();
                    }
                }
            }
            mMessageDialog.playSound();
        }
    }


    /**
     * Restores the views the notification branch hides, fills them with the report's gauge, level
     * and value, and relabels OK as show.
     */
    public void updateDialog(Gauge reportGauge) {
        mMessageDialog.mPlaceHolder.setVisibility(View.VISIBLE);
        mMessageDialog.mLevelHolder.setVisibility(View.VISIBLE);
        mMessageDialog.mValueHolder.setVisibility(View.VISIBLE);
        mMessageDialog.mPlaceText.setText(BSUtils.callFunc(this, reportGauge, "getName"));
        // Type 0 reads the level name from the rainfall master list, any other type from the water
        // master list, both looked up by the report's level.
        mMessageDialog.mLevelText.setText(BSUtils.callFunc(this, mReport.getType() == 0
                ? BS.getIns(this).mMasterRainfalls.get(mReport.getLevel())
                : BS.getIns(this).mMasterWaters.get(mReport.getLevel()), "getName"));
        // stripTrailingZeros drops a zero fraction, so 3.0 shows as 3, and toPlainString keeps 100
        // from printing as 1E+2; the unit comes from the current term.
        mMessageDialog.mValueText.setText(BigDecimal.valueOf(mReport.getRepval()).stripTrailingZeros()
                .toPlainString() + " " + BS.getIns(this).sTerm.getUnit());
        mMessageDialog.mBtnCancel.setVisibility(View.VISIBLE);
        mMessageDialog.mBtnOK.setText(getString(R.string.show));

        // Type 0 gets the notification text and type 1 the report text; any other type keeps the
        // info text already on screen.
        if(mReport.getType() == 0) {
            mMessageDialog.mInfoText.setText(getString(R.string.new_notification_positive));
        } else if(mReport.getType() == 0 || mReport.getType() == 1) {
            mMessageDialog.mInfoText.setText(getString(R.string.new_report_positive));
        }
    }

    public void onOK(View v) {
        // A report opens the condition map on its gauge when NavigationActivity is running, else
        // StartActivity with GOTO=TSUHO.
        if (mReport != null && NavigationActivity.sAct != null) {
            NavigationActivity.sAct.startCircumstance(mReport);
        } else if (mReport != null) {
            Intent tsuho = new Intent(this, StartActivity.class);
            tsuho.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            tsuho.putExtra("GOTO", "TSUHO");
            startActivity(tsuho);
        }
        // The popup closes in every case, including when no report was parsed.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Re-runs the same parsing for a message delivered to the existing instance, replacing
        // mReport and the dialog contents.
        Log.e("New Intent", "New Intent");
        processIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Empty and without a super call, so no view state is restored from the bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    /**
     * Empty and without a super call, so nothing is written to the bundle for recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void onDestroy() {
        BS.getIns(this).stopPollingMessage();
        BS.getIns(this).stopSendMessage();

        // The BS model is cleared only when no NavigationActivity instance is alive to keep using
        // it.
        if (NavigationActivity.sAct == null) {
            BS.getIns(this).clear();
        }

        LocationTask.stopGPS();
        
        sAct = null;
        super.onDestroy();
    }
}
