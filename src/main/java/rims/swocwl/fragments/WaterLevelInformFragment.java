/*
 * Builds a water-level observation for one gauge and submits it. onCreateView binds the views, and
 * then onActivityCreated loads the cached gauges into the spinner and restores the last chosen
 * position. For the chosen gauge, changeLayoutForGauge resets the number, the comment and the
 * photo. The input panel, the level-note dialog and the measure activity each set a number, and
 * processValue grades it against the gauge's five comma-separated thresholds to colour and label
 * tvLevel. A photo can come from the camera (request 1), the gallery (request 2) or the measure
 * screenshot (request 3) and is held as mPhotoUri. Send builds a DataGauge and saves a history
 * row, uploads any photo first, then runs sendObs; on failure showConfirmDlg offers a background
 * send or a retry.
 */
package rims.swocwl.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import jp.solnono.rimsdao.DTO.DataGauge;
import jp.solnono.rimsdao.DTO.Gauge;
import jp.solnono.rimsdao.util.ICallback;

import rims.swocwl.DatabaseHelper;
import rims.swocwl.MainFragmentActivity;
import rims.swocwl.MeasureActivity;
import rims.swocwl.NavigationActivity;
import rims.swocwl.R;
import rims.swocwl.arlib.ARStageRenderer;
import rims.swocwl.fragments.dialog.LevelCommentDialog;
import rims.swocwl.fragments.dialog.PhotoDialogFragment;
import rims.swocwl.models.BS;
import rims.swocwl.models.HistoryDao;
import rims.swocwl.numpad.InputPanelView;
import rims.swocwl.utils.BSLog;
import rims.swocwl.utils.BSUtils;

/**
 * Implements OnClickListener only for the message clear button, and InputPanelView.OnOKInterface
 * so that closing the number panel, by OK or cancel, grades the panel's value again.
 */
public class WaterLevelInformFragment extends Fragment implements OnClickListener,
        InputPanelView.OnOKInterface {
    /**
     * Read when the measure activity returns (request code 3); if it then holds a bitmap that has
     * not been recycled, that bitmap is saved and becomes the attached photo.
     */
    public static Bitmap mScreenShot = null;
    private Button mBackBtn;
    private ImageButton mCameraBtn;
    /**
     * Set in onAttach from the host activity, which is later cast to Activity for finish and to
     * FragmentActivity for the level dialog.
     */
    private Context mContext;

    /**
     * The gauge at mWaterPos; it stays null while the spinner is empty, and createNewObservation
     * copies its type, area id and id into the observation.
     */
    private Gauge mCurrentGauge;
    private ImageButton mGalleryBtn;
    private Spinner mGaugeSp;
    private InputPanelView mInputPanel;
    private Button mMeasureBtn;

    private Button mMessageClearBtn;
    private EditText mMessageEditor;

    /**
     * Non-null means a photo is attached; send then takes the bitmap from mPhotoView. Cleared by
     * the photo dialog's delete callback and by every gauge switch.
     */
    private Uri mPhotoUri;
    private ImageView mPhotoView;

    private int mRainPos;
    private View mRootView;
    private Button mSendBtn;
    private Spinner mValueSp;
    /**
     * Shared index into the spinner and into mGauge, saved under the "WaterPos" preference so that
     * the choice survives a restart.
     */
    private int mWaterPos;
    private ProgressDialog progress;

    private TableRow rowInputPanel;
    private TableRow rowListValue;
    private TextView tvLevel;
    private TextView tvLevelValue;
    /**
     * Rotation handed to PhotoDialogFragment as "Angle"; reset to 0 for each new photo and
     * replaced by the dialog's OK callback.
     */
    private float mAngle = 0f;

    /**
     * Threshold string of the chosen gauge from getBandval; it is graded only when split on commas
     * gives five integers. While it is empty, processValue leaves tvLevel as it is.
     */
    private String gaugeBanval = "";
    /**
     * Stores the given bundle as the fragment arguments.
     */
    public static WaterLevelInformFragment newInstance(Bundle bundle) {
        WaterLevelInformFragment fragment = new WaterLevelInformFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Finishes the host activity; mContext is an Activity because onAttach sets it from one.
     */
    private View.OnClickListener onBackClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            ((Activity) mContext).finish();
        }
    };

    /**
     * Creates an empty MediaStore image entry first and passes its URI as EXTRA_OUTPUT, so the
     * camera writes the full picture there; the result arrives as request code 1, which reads that
     * URI.
     */
    private View.OnClickListener onCameraClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "NEW_PHOTO");
            values.put(MediaStore.Images.Media.DESCRIPTION, "FROM_CAMERA");
            // ContentResolver.insert may return null; request code 1 then shows the
            // get-photo-failed toast instead of loading an image.
            mPhotoUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            mAngle = 0.0f;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            startActivityForResult(intent, 1);

        }
    };

    /**
     * Opens an openable image picker; the chosen image comes back under request code 2.
     */
    private View.OnClickListener onGalleryClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, 2);
        }
    };

    /**
     * Acts only while a photo is attached. It opens PhotoDialogFragment with the URI and the
     * current angle, and its two callbacks write the dialog's outcome back into this fragment.
     */
    private View.OnClickListener onPhotoClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            BSLog.d("mPhotoUri", "" + String.valueOf(mPhotoUri));
            if (mPhotoUri != null) {
                Bundle bundle = new Bundle();
                bundle.putString("image_source_type", "Uri");
                bundle.putBoolean("showControl", true);
                bundle.putString(mContext.getString(R.string.extra_image_uri),
                        mPhotoUri.toString());
                bundle.putFloat("Angle", mAngle);
                PhotoDialogFragment photoFragment = PhotoDialogFragment.newInstance(bundle);
                // Delete detaches the photo: the URI is cleared, so a later send goes without an
                // image.
                photoFragment.mDeleteImageCallBack = new ICallback() {
                    @Override
                    public Object run(Object... params) {
                        mPhotoUri = null;
                        mPhotoView.setImageBitmap(null);
                        return null;
                    }
                };
                photoFragment.mOKImageCallBack = new ICallback() {
                    @Override
                    public Object run(Object... params) {
                        // Expects params[0] as the Bitmap to show and params[1] as the Float
                        // angle; other types throw ClassCastException.
                        mPhotoView.setImageBitmap((Bitmap) params[0]);
                        mAngle = (Float) params[1];
                        return null;
                    }
                };
                photoFragment.setCancelable(true);
                photoFragment.show(getFragmentManager(), PhotoDialogFragment.TAG);
            }
        }
    };

    private View.OnClickListener onSendClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
			// Stops when NavigationActivity.sAct exists and its checkGPS returns false; with no
			// sAct the send goes ahead.
			if (NavigationActivity.sAct != null && !NavigationActivity.sAct.checkGPS()) return;

            // Temporary PNG written only in the upload callback below; showConfirmDlg may rename
            // it to obsrv_image.png for the background send.
            final String pathImage = Environment.getExternalStorageDirectory() + "/"
                    + mContext.getPackageName() + "/obsrv_image_tmp.png";
            final String pathObsv = Environment.getExternalStorageDirectory() + "/"
                    + mContext.getPackageName() + "/observations.txt";
            // observations.txt is deleted at the start of every send, before the observation is
            // even built.
            File obsvFile = new File(pathObsv);
            if (obsvFile.exists()) {
                obsvFile.delete();
            }

            // Null when there is no term id or no gauge list; then the click ends after the file
            // delete.
            final DataGauge obsv = createNewObservation();
            if (obsv != null) {

                // A history row with the measure time and depth (0.0 when repval is null) is
                // written first; any failure here is printed and ignored so that sending still
                // proceeds.
                try {
                    HistoryDao history = new HistoryDao();
                    history.measureDate = obsv.getMeasureTime();
                    history.depth = obsv.getRepval() == null ? 0.0
                            : obsv.getRepval().doubleValue();
                    DatabaseHelper.getInst(mContext).getDao().createOrUpdate(
                            history);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The bitmap is read back from the ImageView, not the URI, so it is exactly what
                // the view shows, including an image set by the photo dialog's OK callback.
                Bitmap bmp = null;
                if (mPhotoUri != null) {
                    bmp = ((BitmapDrawable) mPhotoView.getDrawable()).getBitmap();
                }
                // With a photo, submitDataGauge runs first. If the observation still has no
                // picture file name afterwards, the bitmap is saved as a PNG at quality 100 to
                // pathImage and the retry dialog opens; otherwise the observation itself is sent.
                if (bmp != null) {
                    final Bitmap bitmap = bmp;
                    ((MainFragmentActivity) getActivity()).submitDataGauge(obsv, bmp,
                            new ICallback() {
                                @Override
                                public Object run(Object... params) {
                                    if (obsv.getPicfname() == null) {
                                        FileOutputStream fos;
                                        try {
                                            fos = new FileOutputStream(pathImage);
                                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                            fos.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        showConfirmDlg(obsv);
                                    } else {
                                        sendObs(obsv);
                                    }
                                    return null;
                                }
                            });
                } else {
                    // Without a photo, the observation goes straight to sendObs.
                    sendObs(obsv);
                }

            }
        }
    };
    /**
     * Hides the soft keyboard on any touch of the holder views; returning false lets the touch
     * reach the view as usual.
     */
    private View.OnTouchListener onUITouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                InputMethodManager imm = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            } catch (Exception er) {
                er.printStackTrace();
            }

            return false;
        }
    };

    /**
     * Gauges from the "water" cache entry; mGauge refers to the same array, and spinner positions
     * index into it.
     */
    private Gauge[] mWaterGauge = null;
    private Gauge[] mGauge = null;

    /**
     * Wraps the observation in BS.SendDGTask. mBefore shows a progress dialog, and mAfter
     * dismisses it and then either finishes the activity or opens the retry dialog. It runs on
     * THREAD_POOL_EXECUTOR, so it does not wait behind other AsyncTasks on the default serial
     * executor.
     */
    private void sendObs(final DataGauge obs) {

        BS.SendDGTask sendTask = new BS.SendDGTask(null, obs);
        sendTask.mBefore = new ICallback() {
            @Override
            public Object run(Object... params) {

                // Kept in a field so that mAfter can dismiss it.
                progress = ProgressDialog.show(getActivity(), "Submit Observation", "Submitting");
                return null;
            }
        };
        sendTask.mAfter = new ICallback() {
            @Override
            public Object run(Object... params) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Boolean failed;
                // An empty params array or a null first element counts as failure and opens
                // showConfirmDlg; any non-null first element counts as success and closes the
                // activity. The returned Boolean tells the task which case happened.
                if (params == null || params.length == 0 || params[0] == null) {
                    showConfirmDlg(obs);
                    failed = true;
                } else {
                    getActivity().finish();
                    failed = false;
                }

                return failed;
            }
        };

        sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Retry dialog. Auto send hands the observation to BS.getIns(mContext).remainDataGauge and
     * closes the screen; resend calls sendObs again, which can lead back to this same dialog.
     */
    private void showConfirmDlg(final DataGauge obs) {
        AlertDialog alert =
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.send_observation_failed)
                        .setMessage(R.string.send_observation_failed_message)
                        .setPositiveButton(R.string.button_auto_send,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        final String pathImage = Environment
                                                .getExternalStorageDirectory() + "/"
                                                + mContext.getPackageName() + "/obsrv_image.png";
                                        // Deleting an old obsrv_image.png first frees that name
                                        // for the rename below.
                                        File bmpFile = new File(pathImage);
                                        if (bmpFile.exists()) {
                                            bmpFile.delete();
                                        }
                                        final String pathImageTmp = Environment
                                                .getExternalStorageDirectory() + "/"
                                                + mContext.getPackageName()
                                                + "/obsrv_image_tmp.png";
                                        File bmpFileTmp = new File(pathImageTmp);
                                        // When no temporary image exists (no photo, or the upload
                                        // set a picture file name), no image file is left for the
                                        // background send.
                                        if (bmpFileTmp.exists()) {
                                            bmpFileTmp.renameTo(bmpFile);
                                        }
                                        // remainDataGauge must be set before startSendDGProcess is
                                        // called so that the process has the observation to send.
                                        BS.getIns(mContext).remainDataGauge = obs;
                                        BS.getIns(mContext).startSendDGProcess();
                                        getActivity().finish();

                                    }

                                })
                        .setNegativeButton(R.string.button_resend,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        sendObs(obs);
                                    }

                                }).create();
        alert.show();
    }

    /**
     * Returns null when the term has no id (with a toast) or when no gauge list was loaded;
     * otherwise a new DataGauge for mCurrentGauge.
     */
    private DataGauge createNewObservation() {
        DataGauge obsToSend = null;
        if (BS.getIns(mContext).sTerm.getTermid() == null) {
            Toast.makeText(mContext, R.string.user_found_false, Toast.LENGTH_SHORT).show();
        } else {
            if (mGauge != null) {
                obsToSend = new DataGauge();
                obsToSend.setType(mCurrentGauge.getType());
                obsToSend.setTermid(BS.getIns(mContext).sTerm.getTermid());
                obsToSend.setAreaid(mCurrentGauge.getAreaid());
                obsToSend.setComment(mMessageEditor.getText().toString().trim());
                obsToSend.setGaugeid(mCurrentGauge.getId());
                // The measure time is the send moment in epoch milliseconds, not the time the
                // value was entered.
                obsToSend.setMeasureTime(System.currentTimeMillis());
                // An empty value is sent as 0, and a decimal comma becomes a dot, e.g. "1,5" gives
                // 1.5; other non-numeric text makes Double.valueOf throw NumberFormatException.
                String depth = mInputPanel.getValue();
                if (BSUtils.isEmpty(depth)) {
                    depth = "0";
                }
                double val = Double.valueOf(depth.replace(",", "."));
                obsToSend.setRepval(val);
            }
        }
        return obsToSend;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.onsite_title));

        // The cached gauge array is read under the key "water"; null means nothing is cached.
        mWaterGauge = BS.getIns(getActivity()).loadCache(Gauge[].class, "water");
        if (mWaterGauge != null) {
            mGauge = mWaterGauge;

            // Units follow ARStageRenderer.sMeasureUnit; only feet enable the dot key, since feet
            // values carry one decimal place.
            if (ARStageRenderer.sMeasureUnit == ARStageRenderer.MEASURE_UNIT_IN) {
                mInputPanel.setGaugeUnit("in");
            } else if (ARStageRenderer.sMeasureUnit == ARStageRenderer.MEASURE_UNIT_FT) {
                mInputPanel.setGaugeUnit("ft");
                mInputPanel.setDotEnable(true);
            } else {
                mInputPanel.setGaugeUnit("cm");
            }
        }

        mGauge = mWaterGauge;

        // Each spinner label comes from BSUtils.callFunc with the gauge and "getName", in the same
        // order as mGauge.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.item_spinner);

        // Without chosen gauges the list stays empty and there is no gauge to report on.
        for (Gauge g : mGauge != null ? mGauge : new Gauge[0]) {
            adapter.add(BSUtils.callFunc(mContext, g, "getName"));
        }
        mGaugeSp.setAdapter(adapter);

        // Restores the saved position and falls back to 0 when it is past the list, e.g. a saved 4
        // with three gauges gives 0.
        mWaterPos =
                mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE)
                        .getInt("WaterPos", 0);
        if (mWaterPos >= adapter.getCount()) {
            mWaterPos = 0;
        }
        mGaugeSp.setSelection(mWaterPos);
        // With no gauges, mCurrentGauge stays null and the layout is not set up for any gauge.
        if (adapter.getCount() > 0) {
            mCurrentGauge = mGauge[mWaterPos];
            gaugeBanval = mCurrentGauge.getBandval();
            changeLayoutForGauge(mGauge[mWaterPos]);
        }

        // Each selection switches the gauge, reloads its thresholds, saves the position
        // synchronously with commit and resets the layout through changeLayoutForGauge.
        mGaugeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mWaterPos = position;
                mCurrentGauge = mGauge[mWaterPos];
                gaugeBanval = mCurrentGauge.getBandval();
                SharedPreferences.Editor ed =
                        mContext.getSharedPreferences(mContext.getPackageName(),
                                Context.MODE_PRIVATE).edit();
                ed.putInt("WaterPos", mWaterPos);
                ed.commit();
                changeLayoutForGauge(mCurrentGauge);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The unit is set again whether or not the cache had gauges; the dot key is enabled only
        // in the feet branch above.
        if (ARStageRenderer.sMeasureUnit == ARStageRenderer.MEASURE_UNIT_IN) {
            mInputPanel.setGaugeUnit("in");
        } else if (ARStageRenderer.sMeasureUnit == ARStageRenderer.MEASURE_UNIT_FT) {
            mInputPanel.setGaugeUnit("ft");
        } else {
            mInputPanel.setGaugeUnit("cm");
        }
        // The measure button shows only when the term's getUseAR is true.
        if (BS.getIns(mContext).sTerm.getUseAR()) {
            mMeasureBtn.setVisibility(View.VISIBLE);
        } else {
            mMeasureBtn.setVisibility(View.GONE);
        }
    }//end method onActivityCreated

    /**
     * For a gauge with level notes, the number row is hidden, "None" is shown and tvLevel becomes
     * a tap target that opens a list of the notes. A gauge without notes shows the number row
     * instead. Both cases then reset the number to 0, clear the comment and detach the photo.
     */
    private void changeLayoutForGauge(final Gauge gauge) {
        if (gauge.getLevel_note().length > 0) {
            rowInputPanel.setVisibility(View.GONE);
            tvLevelValue.setText("None");
            tvLevel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The listener stays on tvLevel after switching to a gauge without notes; this
                    // visibility check makes it do nothing there.
                    if (rowInputPanel.getVisibility() == View.VISIBLE) {
                        return;
                    } else {
                        // "None" is entry 0, so the note at index k is list position k + 1.
                        final String[] listString = new String[gauge.getLevel_note().length + 1];
                        listString[0] = "None";
                        for (int i = 0; i < gauge.getLevel_note().length; i++) {
                            listString[i + 1] = gauge.getLevel_note()[i];
                        }
                        FragmentManager fm = (((FragmentActivity) mContext).getSupportFragmentManager());
                        LevelCommentDialog levelCommentDialog = new LevelCommentDialog(listString);
                        levelCommentDialog.onSelected = new LevelCommentDialog.OnSelected() {

                            @Override
                            public void onPosSelected(int pos) {
                                tvLevelValue.setText(listString[pos]);
                                // If the band does not split into five parts, every threshold
                                // stays 0, so each note sets the number to 1.
                                String[] levelValue = gaugeBanval.split(",");
                                int notice = 0, attention = 0, caution = 0, warning = 0, danger = 0;
                                if (levelValue.length == 5) {
                                    notice = Integer.parseInt(levelValue[0]);
                                    attention = Integer.parseInt(levelValue[1]);
                                    caution = Integer.parseInt(levelValue[2]);
                                    warning = Integer.parseInt(levelValue[3]);
                                    danger = Integer.parseInt(levelValue[4]);
                                }
                                // A note sets the number one above its threshold. For example,
                                // with the band "10,20,30,40,50", position 2 sets 21, which
                                // processValue grades as level 2 (21 ≥ 20 and below 30). Positions
                                // above 5 change only the displayed text.
                                switch (pos) {
                                    case 0:
                                        mInputPanel.setNum("0");
                                        processValue(mInputPanel.getValue());
                                        break;
                                    case 1:
                                        mInputPanel.setNum(notice + 1 + "");
                                        processValue(mInputPanel.getValue());
                                        break;
                                    case 2:
                                        mInputPanel.setNum(attention + 1 + "");
                                        processValue(mInputPanel.getValue());
                                        break;
                                    case 3:
                                        mInputPanel.setNum(caution + 1 + "");
                                        processValue(mInputPanel.getValue());
                                        break;
                                    case 4:
                                        mInputPanel.setNum(warning + 1 + "");
                                        processValue(mInputPanel.getValue());
                                        break;
                                    case 5:
                                        mInputPanel.setNum(danger + 1 + "");
                                        processValue(mInputPanel.getValue());
                                        break;
                                }
                            }
                        };
                        levelCommentDialog.show(fm, LevelCommentDialog.TAG);
                    }
                }
            });
        } else {
            // The list row stays hidden for numeric gauges; only the input panel is shown.
            rowListValue.setVisibility(View.GONE);
            rowInputPanel.setVisibility(View.VISIBLE);
        }
        // Switching gauges resets the number, the comment and the photo.
        mInputPanel.setNum("0");

        // With positive thresholds, 0 grades as level 0 because level 1 also needs a non-zero
        // value; with an empty band tvLevel is left as it is.
        processValue("0");
        mMessageEditor.setText("");
        // The photo is detached, so the next send goes without an image and the view shows the
        // placeholder.
        mPhotoUri = null;
        mPhotoView.setImageDrawable(mContext.getResources().getDrawable(
                R.drawable.no_image_available));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A gallery image is decoded and saved again through BSUtils.scaleAndSavePhoto, which
        // gives the new URI. If that throws, mPhotoUri keeps its earlier value, so the toast shows
        // only when no photo was attached before.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();

            try {
                Bitmap photo = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
                mAngle = 0f;
                mPhotoUri = BSUtils.scaleAndSavePhoto(photo);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            if (mPhotoUri == null) {
                Toast.makeText(mContext, R.string.get_photo_failed, Toast.LENGTH_SHORT).show();
            } else {
                BS.getIns(mContext).sImageLoader.showImage(mPhotoUri, mPhotoView);

            }

        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // mPhotoUri is the MediaStore entry created before the capture; its image is scaled
            // and saved to a new URI. If that throws, the original entry stays attached and is
            // shown.
            if (mPhotoUri == null) {
                Toast.makeText(mContext, R.string.get_photo_failed, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    Bitmap photo =
                            MediaStore.Images.Media.getBitmap(mContext.getContentResolver(),
                                    mPhotoUri);
                    mAngle = 0f;
                    mPhotoUri = BSUtils.scaleAndSavePhoto(photo);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                BSLog.d("new_inform", "" + mPhotoUri);
                BS.getIns(mContext).sImageLoader.showImage(mPhotoUri, mPhotoView);
            }
        } else if (requestCode == 3) {
            // Clears the guard so that the measure button can start again, and restores its
            // background.
            isStarting = false;
            mMeasureBtn.setBackgroundResource(R.drawable.button_background);

            // Any result code other than MEASURE_ERRORCODE is taken as a measured value. Otherwise the
            // input panel keeps its previous number.
            if (resultCode != MeasureActivity.MEASURE_ERRORCODE) {
                // In feet the result code is in tenths: 37 becomes "3.7" and -12 becomes "-1.2".
                // The sign is handled apart so that -5 gives "-0.5". In the other units the code
                // is the value itself.
                if (ARStageRenderer.sMeasureUnit == ARStageRenderer.MEASURE_UNIT_FT) {
                    if (resultCode < 0) {
                        mInputPanel.setNum("-" + (-resultCode / 10) + "." + (-resultCode % 10));
                    } else {
                        mInputPanel.setNum((resultCode / 10) + "." + (resultCode % 10));
                    }
                } else {
                    mInputPanel.setNum(resultCode + "");
                }
            }
            // The screenshot taken during measuring replaces any attached photo; an IOException or
            // IllegalStateException leaves mPhotoUri as it was.
            if (mScreenShot != null && !mScreenShot.isRecycled()) {
                try {
                    mPhotoUri = BSUtils.scaleAndSavePhoto(mScreenShot);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                BS.getIns(mContext).sImageLoader.showImage(mPhotoUri, mPhotoView);

            }
            // The level is graded again only when the panel holds text.
            if (mInputPanel.getValue().length() > 0) {
                processValue(mInputPanel.getValue());
            }
        } else {

            // Other request codes, and camera or gallery results that were not RESULT_OK, go to
            // the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept before any view exists so that all later callbacks can use it for resources,
        // preferences and casts.
        mContext = activity;
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only the message clear button is routed here; it empties the comment.
     */
    public void onClick(View v) {
        if (v == mMessageClearBtn) {
            mMessageEditor.getText().clear();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout and binds every view and listener; onActivityCreated relies on these
     * fields, so it must run after this. The list row starts hidden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView =
                inflater.inflate(R.layout.layout_fragment_onside_report, container, false);
        mRootView.findViewById(R.id.top_holder).setOnTouchListener(onUITouchListener);
        mRootView.findViewById(R.id.message_top_holder).setOnTouchListener(onUITouchListener);
        mGaugeSp = (Spinner) mRootView.findViewById(R.id.spinner_gauge);
        mMessageEditor = (EditText) mRootView.findViewById(R.id.message_editor);
        mBackBtn = (Button) mRootView.findViewById(R.id.button_back);
        mSendBtn = (Button) mRootView.findViewById(R.id.button_send);
        mMeasureBtn = (Button) mRootView.findViewById(R.id.button_measure);
        mMeasureBtn.setOnClickListener(onMeasureClickListener);
        mBackBtn.setOnClickListener(onBackClickListener);
        mSendBtn.setOnClickListener(onSendClickListener);
        mMessageClearBtn = (Button) mRootView.findViewById(R.id.btnMessageClear);
        mGalleryBtn = (ImageButton) mRootView.findViewById(R.id.from_galerry);
        mGalleryBtn.setOnClickListener(onGalleryClickListener);
        mCameraBtn = (ImageButton) mRootView.findViewById(R.id.from_camera);
        mCameraBtn.setOnClickListener(onCameraClickListener);
        mPhotoView = (ImageView) mRootView.findViewById(R.id.added_images);
        mPhotoView.setOnClickListener(onPhotoClickListener);
        mInputPanel = (InputPanelView) mRootView.findViewById(R.id.inputPanel);
        mInputPanel.setInterface(this);
        tvLevel = (TextView) mRootView.findViewById(R.id.tvLevel);
        mMessageClearBtn.setOnClickListener(this);
        rowInputPanel = (TableRow) mRootView.findViewById(R.id.table_row_input_panel);
        rowListValue = (TableRow) mRootView.findViewById(R.id.table_row_list_value);
        rowListValue.setVisibility(View.GONE);
        tvLevelValue = (TextView) mRootView.findViewById(R.id.tvValue);
        return mRootView;
    }

    /**
     * Two-letter language of the default locale, e.g. "ja".
     */
    public String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * level indexes mMasterWaters: 0 means no level, and 1 to 5 follow the thresholds. The
     * background comes from Color.parseColor on the entry's colour, which throws
     * IllegalArgumentException for a malformed string. Only "ja" gets the Japanese name; every
     * other language gets the English one.
     */
    private void setLevelStatus(int level) {
        String langCode = getLanguageCode();
        tvLevel.setBackgroundColor(Color.parseColor(BS.getIns(mContext).mMasterWaters.get(level)
                .getColor()));
        if ("en".equals(langCode)) {
            tvLevel.setText(BS.getIns(mContext).mMasterWaters.get(level)
                    .getName_en());

        } else if ("ja".equals(langCode)) {
            tvLevel.setText(BS.getIns(mContext).mMasterWaters.get(level)
                    .getName_jp());
        } else {
            tvLevel.setText(BS.getIns(mContext).mMasterWaters.get(level)
                    .getName_en());
        }
    }

    private void processValue(String value) {
        // An empty value becomes 0 and level 0 without reading the band.
        if (value.length() <= 0) {
            mInputPanel.setNum("0");
            setLevelStatus(0);

        } else {

            // The value may be decimal (feet allow a dot, and a decimal comma is read as a dot)
            // and is compared as it is.
            double valueLvel = Double.parseDouble(value.replace(",", "."));
            // With no band string the label keeps its previous level.
            if (gaugeBanval.length() > 0) {
                String[] levelValue = gaugeBanval.split(",");
                int notice = 0, attention = 0, caution = 0, warning = 0, danger = 0;
                // When the band does not have exactly five entries, there is no level.
                if (levelValue.length == 5) {
                    notice = Integer.parseInt(levelValue[0]);
                    attention = Integer.parseInt(levelValue[1]);
                    caution = Integer.parseInt(levelValue[2]);
                    warning = Integer.parseInt(levelValue[3]);
                    danger = Integer.parseInt(levelValue[4]);
                }
                // Checked from danger downwards so that the highest threshold reached wins. For
                // example, with "10,20,30,40,50", 35 gives level 3 and 9 gives level 0. A value of
                // 0 never reaches level 1 even when notice is 0.
                if (levelValue.length != 5) {
                    setLevelStatus(0);
                } else if (valueLvel >= danger) {
                    setLevelStatus(5);
                } else if (valueLvel >= warning) {
                    setLevelStatus(4);
                } else if (valueLvel >= caution) {
                    setLevelStatus(3);
                } else if (valueLvel >= attention) {
                    setLevelStatus(2);
                } else if (valueLvel >= notice && valueLvel != 0) {
                    setLevelStatus(1);
                } else {
                    setLevelStatus(0);
                }
            }
        }
    }

    @Override
    public void onOK(String num) {
        // Grades the number confirmed on the input panel.
        processValue(num);
    }

    @Override
    public void onCancel() {
        // Cancelling grades the panel's current value again so that the label matches it.
        processValue(mInputPanel.getValue());
    }

    /**
     * Blocks a second measure launch until request code 3 returns and clears it.
     */
    private boolean isStarting = false;
    /**
     * Turns the button green while measuring and starts MeasureActivity with the band string and
     * the colours of levels 1 to 5, so mMasterWaters needs entries up to index 5. The value comes
     * back as the result code under request code 3.
     */
    private View.OnClickListener onMeasureClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isStarting) return;
            isStarting = true;
            mMeasureBtn.setBackgroundColor(Color.GREEN);
            Intent intent = new Intent(mContext, MeasureActivity.class);
            String[] color = new String[]{
                    BS.getIns(mContext).mMasterWaters.get(1).getColor(),
                    BS.getIns(mContext).mMasterWaters.get(2).getColor(),
                    BS.getIns(mContext).mMasterWaters.get(3).getColor(),
                    BS.getIns(mContext).mMasterWaters.get(4).getColor(),
                    BS.getIns(mContext).mMasterWaters.get(5).getColor()
            };
            intent.putExtra("BANVAL_LEVEL", gaugeBanval);
            intent.putExtra("BANVAL_COLOR", color);
            startActivityForResult(intent, 3);
        }
    };

}
