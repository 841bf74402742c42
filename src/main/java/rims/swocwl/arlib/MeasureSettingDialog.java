/*
 * Builds a settings panel, shown and hidden through its visibility, that edits the renderer's
 * active marker and several static capture options. The constructor inflates the layout and picks
 * the active marker, falling back to marker 1. It then loads each control from that marker, the
 * renderer and the static fields. setUpMarkerSetting reloads the marker-specific controls whenever
 * the marker changes, either through the spinner or through setActiveMarker. Marker size, height,
 * reverse and picture resolution take effect as soon as they are edited, while the remaining radio
 * choices are written to the renderer, static fields and shared preferences only when the close
 * button is pressed, after which the panel hides itself and notifies the dismiss listener.
 */
package rims.swocwl.arlib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;

import rims.swocwl.MeasureActivity;
import rims.swocwl.R;
import rims.swocwl.numpad.InputPanelView;

/**
 * 回転、水平器、設定画面のだいログビュークラス
 */
public class MeasureSettingDialog extends LinearLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Used only in onClick, to open the package-named shared preferences.
     */
    private Context mContext;
    //描画を管理するクラスのインスタンス
    private ARStageRenderer mARStageRenderer;

    // 描画担当クラス
    private MySurfaceView mSurfaceView;
    private MyImageView mImageView;

    //アクティブなマーカーを設定するためのスピナー
    private Spinner mSpMarkerID;

    // 非線形敷設を選択するためのラジオ
    private RadioGroup mRgNonLinear;

    //　アクティブなマーカー
    private MarkerObject mActiveMarker;

    //マーカーの大きさと水平レベルを設定するためのＩＰ
    private InputPanelView mIpVMarkerSize, mIpVMarkerHeight;

    //マーカーの動作方向をリバースにするためのチェックボックス
    private CheckBox mCbMarkerRev;

    //加速度計Z値による写真撮影制限
    private RadioGroup mRgAccZCheck;

    //当初サイズの確認回数による写真撮影制限
    private RadioGroup mRgSizeCheck;

    //ズーム値保存
    private RadioGroup mRgZoomSave;

    //計測データ保存
    private RadioGroup mRgDataSave;

    //写真解像度
    private RadioGroup mRgPicResolution;
    // 閉じる（OK）ボタンのイベントを処理するために使う
    private DialogInterface.OnDismissListener mOnDismissListener;

    /**
     * コンストラクタ
     *
     * @param context
     * @param arStage		描画を管理するクラスのインスタンス
     * @param surfaceView	カメラプレビューの表示担当クラス
     * @param imageView		画像表示担当クラス
     */
    public MeasureSettingDialog(Context context, ARStageRenderer arStage, MySurfaceView surfaceView, MyImageView imageView) {
        super(context);
        mContext = context;
        mARStageRenderer = arStage;
        mSurfaceView = surfaceView;
        mImageView = imageView;

        inflate(context, R.layout.activity_measure_setting, this);

        mRgNonLinear = findViewById(R.id.radioLevelCalcType);

        //アクティブなマーカーを取得する。
        mActiveMarker = mARStageRenderer.getMarker((int) mARStageRenderer.getActiveMarkerID());

        //アクティブなマーカーが無ければ、1番のマーカーをアクティブマーカーにする。
        if (mActiveMarker == null) {
            mActiveMarker = mARStageRenderer.getMarker(1);
        }

        //マーカーの大きさと水平レベルを設定するためのＩＰ
        mIpVMarkerSize = findViewById(R.id.ipView_MarkerSize);
        mIpVMarkerHeight = findViewById(R.id.ipView_MarkerHeight);

        //マーカーの動作をリバースにするチェックボックス
        mCbMarkerRev = findViewById(R.id.checkBox_MarkerRev);

        //アクティブなマーカーを設定するためのスピナー
        mSpMarkerID = findViewById(R.id.spinner_markerID);
        // Spinner position p maps to marker ID p+1, so the five entries cover IDs 1 to 5 and no
        // other ID can be picked here.
        ArrayAdapter<String> spAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spAdapter.add("ID:1");
        spAdapter.add("ID:2");
        spAdapter.add("ID:3");
        spAdapter.add("ID:4");
        spAdapter.add("ID:5");
        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpMarkerID.setAdapter(spAdapter);
        mSpMarkerID.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 selects marker 1; the marker controls are then reloaded so they show
                // the newly selected marker's values.
                mActiveMarker = mARStageRenderer.getMarker(position + 1);
                setUpMarkerSetting();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //マーカー半径と水平レベルIPViewの初期化

        mIpVMarkerSize.setInterface(new InputPanelView.OnOKInterface() {
            @Override
            public void onOK(String num) {
                // Integer.parseInt throws on text that is not a whole number; the size is stored
                // as an int, while the height below is passed on as the typed text.
                mActiveMarker.setMarkerSize(Integer.parseInt(num));
                //何らかの変化があったことを示す
                mActiveMarker.resetRectCorners();
                // Both the corner cache and the point are reset so they are worked out again with
                // the new size; postInvalidate then redraws both the camera view and the image
                // view.
                mActiveMarker.resetPoint();
                //描画の更新
                mSurfaceView.postInvalidate();
                mImageView.postInvalidate();
            }

            @Override
            public void onCancel() {
            }
        });

        mIpVMarkerHeight.setInterface(new InputPanelView.OnOKInterface() {
            @Override
            public void onOK(String num) {
                // The height goes to the marker as entered text, unparsed, so reading it in the
                // current unit is left to the marker.
                mActiveMarker.setMarkerHeight(num);

                //何らかの変化があったことを示す
                mActiveMarker.resetRectCorners();
                mActiveMarker.resetPoint();
                //描画の更新
                mSurfaceView.postInvalidate();
                mImageView.postInvalidate();
            }

            @Override
            public void onCancel() {
            }
        });

        //杭の撮影確認設定Ｚ値による撮影制限
        mRgAccZCheck = findViewById(R.id.radioAccZCheck);
        // Maps the stored threshold back to a button: 5 is Harder, 10 is Yes, and any other value,
        // including the 999 that selectAccCheckPal writes for No, shows No.
        switch (mARStageRenderer.getAccCheckPal()){
            case 5:
                mRgAccZCheck.check(R.id.radioAccZCheck_Harder);
                break;

            case 10:
                mRgAccZCheck.check(R.id.radioAccZCheck_Yes);
                break;

            default:
                mRgAccZCheck.check(R.id.radioAccZCheck_No);
                break;
        }

        //杭の撮影確認設定当初の確認回数による撮影制限
        mRgSizeCheck = findViewById(R.id.radioSizeCheck);
        // 3 shows Easy and 10 shows Harder; every other count, such as the 5 saved for Normal,
        // shows Normal.
        switch (MeasureActivity.sMaxCheckCount){
            case 3:
                mRgSizeCheck.check(R.id.radioSizeCheck_EASY);
                break;

            case 10:
                mRgSizeCheck.check(R.id.radioSizeCheck_Harder);
                break;

            default:
                mRgSizeCheck.check(R.id.radioSizeCheck_NORMAL);
                break;
        }

        //ズーム保存
        mRgZoomSave = findViewById(R.id.radioCamera_Zoom_Setting);
        mRgDataSave = findViewById(R.id.radioData_Save_Setting);
        if(CameraControl.sSaveZoom){
            mRgZoomSave.check(R.id.radioCamera_Zoom_Setting_Yes);
        }else{
            mRgZoomSave.check(R.id.radioCamera_Zoom_Setting_No);
        }

        if(CameraControl.sSaveData){
            mRgDataSave.check(R.id.radioData_Save_Setting_Yes);
        }else{
            mRgDataSave.check(R.id.radioData_Save_Setting_No);
        }

        //写真解像度

        mRgPicResolution = findViewById(R.id.radioGroupPicReso);
        // If sPictureSize matches none of the four constants, no resolution button is checked.
        if(MeasureActivity.sPictureSize == CameraControl.PICTURE_RESOLUTION_BIG) {
            mRgPicResolution.check(R.id.radioCameraBig);
        }else
        if(MeasureActivity.sPictureSize == CameraControl.PICTURE_RESOLUTION_MAX) {
            mRgPicResolution.check(R.id.radioCameraMax);
        }else
        if(MeasureActivity.sPictureSize == CameraControl.PICTURE_RESOLUTION_MIN){
            mRgPicResolution.check(R.id.radioCameraMin);
        }else if(MeasureActivity.sPictureSize == CameraControl.PICTURE_RESOLUTION_NORMAL) {
            mRgPicResolution.check(R.id.radioCameraNormal);
        }
        // Unlike the other radio groups, a resolution choice is written to
        // MeasureActivity.sPictureSize as soon as it is checked, not on close, and onClick does
        // not put it in shared preferences.
        mRgPicResolution.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.radioCameraBig){
                    MeasureActivity.sPictureSize = CameraControl.PICTURE_RESOLUTION_BIG;
                }else if(checkedId == R.id.radioCameraMax){
                    MeasureActivity.sPictureSize = CameraControl.PICTURE_RESOLUTION_MAX;
                }else if(checkedId == R.id.radioCameraMin){
                    MeasureActivity.sPictureSize = CameraControl.PICTURE_RESOLUTION_MIN;
                }else if(checkedId == R.id.radioCameraNormal){
                    MeasureActivity.sPictureSize = CameraControl.PICTURE_RESOLUTION_NORMAL;
                }
            }
        });

        //スピナーのアクティブマーカー設定
        if (mARStageRenderer.getActiveMarkerID() >= 1L
                && mARStageRenderer.getActiveMarkerID() <= 5L) {
            // IDs 1 to 5 map to spinner positions 0 to 4; any other ID leaves the spinner where it
            // is, while mActiveMarker may still hold that marker.
            mSpMarkerID.setSelection((int) (mARStageRenderer.getActiveMarkerID() - 1L));
        }

        // Fills the marker controls now from mActiveMarker rather than waiting for a spinner
        // selection callback.
        setUpMarkerSetting();

        // 閉じるボタンをセットする
        View button = findViewById(R.id.button_close);
        // Clicks on the close button are handled by onClick, which applies and saves the settings.
        button.setOnClickListener(this);
    }

    /**
     * マーカー設定の更新
     */
    private void setUpMarkerSetting() {
        // 直線方向／管状面方向を選択するラジオ
        if (mActiveMarker.getNonLinearFlag()) {
            // Reads mActiveMarker, so it must already point at the marker to show before each
            // call.
            mRgNonLinear.check(R.id.radioLevelCalcTypeNonLinear);
        } else {
            mRgNonLinear.check(R.id.radioLevelCalcTypeLinear);
        }
        //マーカーの回転をリバースにするチェックボックス
        mCbMarkerRev.setChecked(mActiveMarker.mMarkerRev);
        // On the first call the listener is attached only after setChecked, so loading the value
        // does not fire onCheckedChanged; on later calls it may fire, but it only writes the
        // marker's own value back to the same marker.
        mCbMarkerRev.setOnCheckedChangeListener(this);

        //マーカーの大きさレベルをリセットさせる。
        mIpVMarkerSize.dismiss();
        mIpVMarkerHeight.dismiss();
        mIpVMarkerSize.setNumLimit(6);
        mIpVMarkerHeight.setNumLimit(6);

        //マーカーの大きさレベルを書き換える。
        mIpVMarkerSize.setNum("" + mActiveMarker.getMarkerSize());
        // Size is held as a number and turned into text, while height is already kept as a string.
        mIpVMarkerHeight.setNum(mActiveMarker.getMarkerHeight());

        mIpVMarkerSize.setGaugeUnit("mm");
        // Size is always shown in mm; the height unit follows the renderer's static unit, with cm
        // as the fallback, and only the feet case calls setDotEnable(true).
        if (ARStageRenderer.sMeasureUnit == ARStageRenderer.MEASURE_UNIT_IN) {
            mIpVMarkerHeight.setGaugeUnit("in");
        } else if (ARStageRenderer.sMeasureUnit == ARStageRenderer.MEASURE_UNIT_FT) {
            mIpVMarkerHeight.setGaugeUnit("ft");
            mIpVMarkerHeight.setDotEnable(true);
        } else {
            mIpVMarkerHeight.setGaugeUnit("cm");
        }
    }

    /**
     * 閉じるボタンが押されたときに発行されるインターフェイスをセットする。
     * @param listener 閉じるボタンが押された時に実行される処理を定義する。
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        // Only one listener is held: a later call replaces it, and null turns the notification
        // off.
        mOnDismissListener = listener;
    }

    /**
     * 水平器・設定ダイアログが閉じるボタンが押された時に実行される処理
     */
    @Override
    public void onClick(View v) {
        // 閉じるボタンが押されたら、設定を反映させる
        if (v.getId() == R.id.button_close) {
//			 非線形敷設のチェック。マーカーに反映して、ファイルセーブ
            mActiveMarker.setNonLinearFlag(mRgNonLinear.getCheckedRadioButtonId() == R.id.radioLevelCalcTypeNonLinear);
            // The non-linear choice is copied into the marker and saved by the marker itself,
            // apart from the shared preferences written below.
            mActiveMarker.saveMarkerSetting();

            //加速度制限の設定反映
            int accPal = selectAccCheckPal();
            // The same accPal goes to the renderer and is stored under AccCheckPal, so the
            // constructor maps it back to the same button next time.
            mARStageRenderer.setAccCheckPal(accPal);

            //具象点撮影回数の設定反映
            MeasureActivity.sMaxCheckCount = selectCheckCount();

            //カメラズームと計測データ保存
            CameraControl.sSaveZoom = mRgZoomSave.getCheckedRadioButtonId() == R.id.radioCamera_Zoom_Setting_Yes;
            CameraControl.sSaveData = mRgDataSave.getCheckedRadioButtonId() == R.id.radioData_Save_Setting_Yes;

            // The preferences file is named after the package, and apply() queues the write in the
            // background. The four keys hold the values just set on the static fields and the
            // renderer.
            SharedPreferences sp = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean("SaveZoom", CameraControl.sSaveZoom);
            ed.putBoolean("SaveData", CameraControl.sSaveData);

            ed.putInt("AccCheckPal", accPal);
            ed.putInt("MaxCheckCount", MeasureActivity.sMaxCheckCount);
            ed.apply();

            //ビューを隠す。
            this.setVisibility(View.GONE);

            if (mOnDismissListener != null) {
                // There is no DialogInterface for this view, so null is passed and listeners must
                // not rely on the argument.
                mOnDismissListener.onDismiss(null);
            }
        }
    }

    //加速度センサーによる撮影制限
    private int selectAccCheckPal(){
        // Maps the checked button to a threshold: No gives 999, Harder gives 5, and Yes or no
        // selection gives 10. 999 falls into the constructor's default case when read back, so No
        // is checked again.
        int iPal = 10;
        int iId = mRgAccZCheck.getCheckedRadioButtonId();
        switch (iId){
            case R.id.radioAccZCheck_No:
                iPal = 999;
                break;

            case R.id.radioAccZCheck_Harder:
                iPal = 5;
                break;

            case R.id.radioAccZCheck_Yes:
            default:
                iPal = 10;
                break;
        }

        return iPal;
    }

    //当初サイズの確認回数による撮影制限
    private int selectCheckCount(){
        // Harder gives 10, Easy gives 3, and Normal or no selection gives 5, the values the
        // constructor maps back to buttons.
        int count = 5;
        int id = mRgSizeCheck.getCheckedRadioButtonId();

        switch (id){
            case R.id.radioSizeCheck_Harder:
                count = 10;
                break;

            case R.id.radioSizeCheck_EASY:
                count = 3;
                break;

            case R.id.radioSizeCheck_NORMAL:
            default:
                count = 5;
                break;
        }

        return count;
    }

    /**
     * マーカー回転リバースのチェックをクリックしたときの処理を定義する。
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // マーカーの回転リバースのチェック
        if (buttonView == mCbMarkerRev) {
            // The reverse flag changes on the marker at each toggle, not when the panel is closed.
            mActiveMarker.mMarkerRev = isChecked;
            // CompoundButton.setChecked returns early when the state is unchanged, so this call
            // does not re-enter the listener.
            mCbMarkerRev.setChecked(isChecked);
        }
    }

    /**
     * 設定ダイアログを表示
     */
    public void show() {
        // Only the visibility changes; the controls keep their current values, so setActiveMarker
        // must be called first if the renderer's active marker has changed.
        this.setVisibility(View.VISIBLE);
    }

    /**
     * アクティブマーカーを変更する。
     */
    public void setActiveMarker() {
        // Repeats the constructor's lookup with the same fallback to marker 1 and the same 1-to-5
        // spinner mapping, then reloads the marker controls.
        mActiveMarker = mARStageRenderer.getMarker((int) mARStageRenderer.getActiveMarkerID());

        //アクティブなマーカーが無ければ、1番のマーカーをアクティブマーカーにする。
        if (mActiveMarker == null) {
            mActiveMarker = mARStageRenderer.getMarker(1);
        }
        //スピナーのアクティブマーカー設定
        if (mARStageRenderer.getActiveMarkerID() >= 1L
                && mARStageRenderer.getActiveMarkerID() <= 5L) {
            mSpMarkerID.setSelection((int) (mARStageRenderer.getActiveMarkerID() - 1L));
        }

        setUpMarkerSetting();
    }
}
