/*
 * Runs a camera screen that measures a water level from a gauge marker. Live preview frames go to
 * the AR renderer for marker detection. A timer checks that the marker's outline stays steady
 * while the accelerometer check passes, then takes a still picture automatically. The still is
 * decoded, searched again for markers, rotated and shown so the user can set the water line. The
 * level is then either returned as the activity result or uploaded with a screenshot. The
 * callbacks share the flags bActive and bFindMarker, the active marker and its ID, and a Handler
 * that drives the timed checks.
 */
package rims.swocwl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fujitsu.interstage.ar.mobileclient.android.detect.ArEngine;
import com.fujitsu.interstage.arlib.util.JNI;
import com.fujitsu.jp.barcode.jni.ArCameraParam;

import java.io.FileOutputStream;
import java.util.ArrayList;

import jp.solnono.jpeglib.JpegLib;
import jp.solnono.rimsdao.DTO.DataGauge;
import jp.solnono.rimsdao.DTO.Gauge;
import jp.solnono.rimsdao.model.RUploadFileRequest;
import jp.solnono.rimsdao.model.RUploadFileResponse;
import jp.solnono.rimsdao.model.dg.RUploadDataGaugeResponse;
import jp.solnono.rimsdao.util.ICallback;
import jp.solnono.rimsdao.util.JsonUtil;

import rims.swocwl.arlib.ARStageRenderer;
import rims.swocwl.arlib.AccView;
import rims.swocwl.arlib.CameraControl;
import rims.swocwl.arlib.LinarMeasure;
import rims.swocwl.arlib.MarkerObject;
import rims.swocwl.arlib.MeasureSettingDialog;
import rims.swocwl.arlib.MyImageView;
import rims.swocwl.arlib.MySurfaceView;
import rims.swocwl.arlib.util.GraphicsUtil;
import rims.swocwl.fragments.WaterLevelInformFragment;
import rims.swocwl.fragments.dialog.DataGaugeSuccessDialog;
import rims.swocwl.fragments.dialog.MessageDialog;
import rims.swocwl.models.BS;

/**
 * Serves as its own click listener, surface callback, preview consumer, marker-find listener and
 * accelerometer listener, so all of these callbacks read and write the same fields below.
 */
@SuppressLint("NewApi")
public class MeasureActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback
, CameraControl.OnPreviewInterface, ARStageRenderer.FindMarkerInterface, SensorEventListener
{
	/**
	 * One second in milliseconds; used as the delay before returning to continuous focus after a
	 * tap focus, and as the starting period of the vertex check.
	 */
	private static final long RESTART_AUTOFOCUS = 1000;
	/**
	 * Period between runs of mRunChkVertex; the zoom listener also uses it to push the next check
	 * a full period away.
	 */
	private long delayChkVertex = RESTART_AUTOFOCUS;
	// constant valu for no data
	public static final int MEASURE_ERRORCODE = -100000000;
	
	/**
	 * Number of consecutive passing vertex checks needed before the still is taken, read from the
	 * MaxCheckCount preference with a default of 5; at one check per second the default asks for
	 * about five seconds of steady framing.
	 */
	public static int sMaxCheckCount;
	/**
	 * Serves twice: as the percent tolerance in check() and as the default for sMaxCheckCount.
	 */
	private static final int VERTEXCHECK_PER = 5; //5%
	/**
	 * Consecutive passing checks so far; reset to zero on any failing check and at each return to
	 * live mode.
	 */
	private int mVertexCheckCount;

	/**
	 * A live preview that finds no marker for this long ends the activity with MEASURE_ERRORCODE;
	 * each find during live mode restarts the countdown.
	 */
	private static final long AUTO_STOP_INTERVAL = 60*1000; // 1min

	/**
	 * Set in onCreate to the running instance; findMarker uses it as the Toast context.
	 */
	public static MeasureActivity sObj;
	/**
	 * False while the live preview runs; set true once a marker is found in the captured still.
	 */
	public static boolean bPictureMode;
	/**
	 * Picture resolution from the activity preferences; refreshed from the camera control when the
	 * settings dialog opens and saved again if the dialog changed it.
	 */
	public static int sPictureSize;
	
	private Handler				mHandler;
	/**
	 * ID of the marker the renderer reports as active; -1 means none has been read yet.
	 */
	private long 				iActiveID = -1;
	/**
	 * Active ID seen on the previous vertex check; a check only counts when both IDs match and are
	 * non-negative.
	 */
	private long 				iPrevID = -1;
	private boolean 			mViewMode = true;
	/**
	 * Set in onDestroy so that runnables still queued on the handler stop touching views and stop
	 * rescheduling.
	 */
	private boolean				bDestFlag = false;
	/**
	 * Created on the first find after capture and kept for later finds.
	 */
	private ToneGenerator		mToneGenerator;
	private FrameLayout 		mFrameLayout;
	private MyImageView 		mImageView;
	/**
	 * Unrotated still, reused when the next picture has the same size.
	 */
	private Bitmap				mBitmap = null;
	/**
	 * Still rotated by 90 degrees; shown in the image view and written to a file when
	 * CameraControl.sSaveData is set.
	 */
	private Bitmap				mRotateBitmap = null;
	/**
	 * resetLayout removes whichever of these layouts is set before initViewerMode adds the viewer
	 * layout.
	 */
	private View 		mViewerLayout;
	private View 		mAuthLayout;
	private View 		mVideoLayout;
	
	/**
	 * Obtained from the camera control after initCamera; null until the first surfaceCreated, so
	 * the focus code checks it before use.
	 */
	private Camera mCamera;

	private CameraControl mCameraControl;
	private MySurfaceView mSurfaceView;
	private ScaleGestureDetector mGestureDetector;

	/**
	 * Shared engine instance; its intrinsic matrix is set from the camera's view angles and
	 * adjusted to each frame or picture size before detection.
	 */
	private ArEngine mArEngine;
	private ARStageRenderer renderer;
	private MarkerObject mActiveMarker;
    private SensorManager mSensorManager;

	/**
	 * Set to -1 in onCreate; setMeasureVisible tests it for a negative value.
	 */
	private double				mMapMeasureSize;
	/**
	 * True from the end of startCameraMode until the picture callback or stopCamera clears it; it
	 * decides whether frames are processed, what the zoom buttons act on and whether autoClose
	 * finishes the activity.
	 */
	private boolean 			bActive;			// video play

	private AccView mAvAccZ;
	private AccView mAvSize;
	private ProgressBar mProgressVertexCheck;
	
	/**
	 * YUV copy of the still, fed to marker detection; allocated at width*height*2 bytes and
	 * replaced only when a larger picture needs more room.
	 */
	private byte[]	   mLastData;
	/**
	 * One-shot flag from the picture callback to mRunImgPreview, which turns it into
	 * bPreviewMeasure.
	 */
	private boolean bFirstStopPreview;
	/**
	 * ARGB pixels of the decoded JPEG, one int per pixel, grown only when a picture is larger than
	 * the last.
	 */
	private int[] 			   mFrame;

	/**
	 * Settings view built on the first settings click and left in the frame layout; later clicks
	 * only refresh its active marker.
	 */
	private MeasureSettingDialog msd = null;

	
	/**
	 * Reads the active marker ID from the renderer and caches the matching marker in
	 * mActiveMarker. The ID label gets its text when a marker exists, but it is set to GONE in
	 * both branches.
	 */
	private void refreshActiveMarker()
	{
		iActiveID =  renderer.getActiveMarkerID();
		mActiveMarker = renderer.getMarker((int)iActiveID);

		TextView tv = (TextView) findViewById(R.id.textView_markerID);
		if (mActiveMarker != null)
		{
			tv.setText("ID:" + iActiveID);
			tv.setVisibility(View.GONE);
		}
		
		else
		{
			tv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Receives drawing callbacks from the renderer; onEndDraw moves its view updates onto the UI
	 * thread with runOnUiThread, whichever thread calls it.
	 */
	private MarkerObject.ARMarkerInterface mARMarkerInterface = new MarkerObject.ARMarkerInterface()
	{
		@Override
		public void onEndDraw()
		{
			runOnUiThread(new Runnable()
			{
				@SuppressLint("NewApi") @Override
				public void run()
				{
					// Clears the one-shot flag that mRunImgPreview sets after the first still
					// refresh.
					if (bPreviewMeasure)
					{
						bPreviewMeasure = false;
					}
						

					TextView tv = (TextView) findViewById(R.id.textView_waterlevel);
					Button btnDone = (Button) findViewById(R.id.button_done);
					Button btnOK = (Button) findViewById(R.id.button_ok);
					LinearLayout waterLevelControl = (LinearLayout) findViewById(R.id.waterLevelControl);
					
					// Water-level text and the OK controls appear only after capture (bActive
					// false), when the marker reports a visible level with a non-null string; any
					// other case hides them all. The done button is hidden in every branch.
					if (mActiveMarker != null && mActiveMarker.isVisibleWaterLevel() && bActive == false)
					{
						String wlevel = mActiveMarker.getWaterLevelString();

						if (wlevel != null)
						{
							tv.setVisibility(View.VISIBLE);
							tv.setText(wlevel);
							btnDone.setVisibility(View.GONE);
							
							waterLevelControl.setVisibility(View.VISIBLE);
							btnOK.setVisibility(View.VISIBLE);
							btnOK.setEnabled(true);
						}
						else
						{
							tv.setVisibility(View.GONE);
							btnDone.setVisibility(View.GONE);
							waterLevelControl.setVisibility(View.GONE);
							btnOK.setVisibility(View.GONE);
						}
					}
					else
					{
						tv.setVisibility(View.GONE);
						btnDone.setVisibility(View.GONE);
						waterLevelControl.setVisibility(View.GONE);
						btnOK.setVisibility(View.GONE);
					}
				
				}
			});
		}

		
		// Both map-scale callbacks are accepted and ignored here.
		@Override
		public void setMapScaleSize(double fixMeter, double x, double y)
		{
		}

		@Override
		public void resetMapScaleSize()
		{
		}
	};

	private boolean bFindMarker;

	/**
	 * Needs the BANVAL_LEVEL and BANVAL_COLOR extras in the starting intent. Builds the frame
	 * layout in order: the renderer first, because the surface view and the image view both take
	 * it, then the views, then the inflated control layout on top.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String banval = this.getIntent().getExtras().getString("BANVAL_LEVEL");
        String[] color = getIntent().getExtras().getStringArray("BANVAL_COLOR");
        LinarMeasure.setLevel(banval,color);
        
        sObj = this;
		// Picture size comes from the activity's own preferences, while the check count comes from
		// the package-wide preferences file.
		sPictureSize = getPreferences(MODE_PRIVATE).getInt("PictureSize", CameraControl.PICTURE_RESOLUTION_NORMAL);
		
		SharedPreferences sp = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
		sMaxCheckCount = sp.getInt("MaxCheckCount", VERTEXCHECK_PER);
		
		mMapMeasureSize = -1; // 測定モード
		
		bDestFlag = false;
		mHandler = new Handler();
		// Create a new layout and set as the one displayed
		mFrameLayout = new FrameLayout(this);
		
		mArEngine = ArEngine.getInstance();
		mArEngine.setFunctionMode(2);
		
		mSurfaceView = new MySurfaceView(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		mSurfaceView.setLayoutParams(params);
		// The renderer reports drawing through mARMarkerInterface and marker finds through
		// findMarker/findNoMarker on this activity.
		renderer = new ARStageRenderer(this, mARMarkerInterface);
		
		renderer.setFindMarkerInterface(this);
		mSurfaceView.setARStageRenderer(renderer);
		mFrameLayout.addView(mSurfaceView);
		
		mImageView = new MyImageView(this);
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
		params2.gravity = Gravity.CENTER;
		mImageView.setLayoutParams(params2);
		mImageView.setARStageRenderer(renderer);
		mImageView.setBackgroundColor(0xffffffff);
		// Shows zoom as sImageViewRate divided by the view's base rate, in percent; for example a
		// rate of 1.5 over a base of 1.0 shows "150%" and the zooming label, while equal rates
		// hide it.
		mImageView.setZoomInterface(new MyImageView.ZoomInterface() {
			
			@Override
			public void updateZoomRate() {
				TextView tv = (TextView) mFrameLayout.findViewById(R.id.textView_zoomRate);
				tv.setText(new StringBuilder().append((int)(LinarMeasure.sImageViewRate/mImageView.getViewRateBase() * 100))
						.append("%").toString());
				if (LinarMeasure.sImageViewRate != mImageView.getViewRateBase())
				{
					mFrameLayout.findViewById(R.id.textView_zooming).setVisibility(View.VISIBLE);
				}
				else
				{
					mFrameLayout.findViewById(R.id.textView_zooming).setVisibility(View.GONE);
				}

			}
		});
		mFrameLayout.addView(mImageView);	

		
		
		
		// The content view must be set before initViewerMode, which finds the buttons through
		// findViewById.
		setContentView(mFrameLayout);
		initViewerMode();
        
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		// These views belong to the layout that initViewerMode inflates and adds, so they can be
		// looked up only after it.
		mAvAccZ = (AccView) findViewById(R.id.AccView_AccZ);
		mAvSize = (AccView) findViewById(R.id.AccView_SizeCheck);
		mProgressVertexCheck = (ProgressBar) findViewById(R.id.progressBar_checkVertex);
		// Runs last, once the renderer holds its markers, so the gauge settings can be applied to
		// them.
		initHeightSizeMarker();
	}
	
	/**
	 * Copies each gauge's marker height and size onto the renderer's marker with the same ID and
	 * saves it. A gauge whose lookup or update throws is skipped silently, and the loop goes on
	 * with the rest.
	 */
	private void initHeightSizeMarker()
	{
		int _id;
		MarkerObject marker;
		// Iterates over a copy of the shared gauge list rather than the list itself.
		ArrayList<Gauge> mGauges = new ArrayList<Gauge>();
		mGauges.addAll(BS.getIns(this).mWaterGauges);
		for(Gauge gauge : mGauges) 
		{
				try{
				_id = gauge.getMarker_id();
				marker = renderer.getMarker(_id);
				// Height is passed as text, built by string concatenation.
				marker.setMarkerHeight(gauge.getMarker_height()+"");
				marker.setMarkerSize(gauge.getMarker_size());
				marker.saveMarkerSetting();
				}
				catch(Exception e)
				{
				}
		}
	}

	protected void onResume()
	{
		super.onResume();
		
		// Listens to the accelerometer at UI rate; the result of registration is only logged.
		boolean b = mSensorManager.registerListener(
				this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
		Log.d("Test", "TYPE_ACCELEROMETER = "+b);
	}

	/**
	 * Besides the listener, stopCamera here cancels the vertex check and auto stop and stops the
	 * preview.
	 */
	protected void onPause()
	{
		super.onPause();
		// onResume registers the accelerometer again.
		mSensorManager.unregisterListener(this);
		stopCamera();
	}

	/**
	 * The flag is set before stopCamera so handler runnables already queued skip their work.
	 */
	protected void onDestroy()
	{
		super.onDestroy();
		bDestFlag = true;
		stopCamera();
		if (mToneGenerator != null) {
			mToneGenerator.release();
		}
	}
	
	// button listener
	public void onClick(View v)
	{
		// Dispatches on the clicked view's ID; the title click does nothing.
		if (v.getId() == R.id.lnTitle)
		{
		}
		else if (v.getId() == R.id.button_waterUp)
		{
			// Moves the water line on the active marker, then invalidates the image view so it
			// redraws the line.
			mActiveMarker.moveUp();
			mImageView.invalidate();
		}
		else if (v.getId() == R.id.button_waterDown)
		{
			mActiveMarker.moveDown();
			mImageView.invalidate();
		}
		else if (v.getId() == R.id.button_zoomUp)
		{
			// During live preview the camera zoom changes by 10 units; on a still, the image view
			// zooms by 50 in or out.
			if (bActive)
				mCameraControl.setZoomRate((int)mCameraControl.getZoomRate() + 10);
			else
				mImageView.zoom(50,true);
		}
		else if (v.getId() == R.id.button_zoomDown)
		{
			if (bActive)
				mCameraControl.setZoomRate((int)mCameraControl.getZoomRate() - 10);
			else
				mImageView.zoom(50,false);
		}
		
		else if (v.getId() == R.id.button_stop)
		{
			// Both stop buttons toggle between taking a picture and returning to live mode.
			pushStopButton();
		}
		else if (v.getId() == R.id.button_stop2)
		{
			pushStopButton();
		}
		else if (v.getId() == R.id.button_finish)
		{
			stopCamera();
		}
		else if (v.getId() == R.id.button_done)
		{
			// Runs only with an active marker whose level is not MEASURE_ERRORCODE. Controls are
			// hidden first so they stay out of the screenshot taken below.
			if (mActiveMarker != null && mActiveMarker.getWaterLevel() != MEASURE_ERRORCODE)
			{
				findViewById(R.id.button_waterUp).setVisibility(View.GONE);
				findViewById(R.id.button_waterDown).setVisibility(View.GONE);
				findViewById(R.id.linearLayout_Zoom).setVisibility(View.GONE);
				findViewById(R.id.button_stop).setVisibility(View.GONE);
				findViewById(R.id.button_stop2).setVisibility(View.GONE);
				findViewById(R.id.button_finish).setVisibility(View.GONE);
				findViewById(R.id.button_done).setVisibility(View.GONE);
				findViewById(R.id.button_ar_setting).setVisibility(View.GONE);
				findViewById(R.id.textView_zooming).setVisibility(View.GONE);
				findViewById(R.id.textView_markerID).setVisibility(View.GONE);
				// Zooms the still fully out before the capture.
				mImageView.zoom(800,false);
				if (LinarMeasure.getSurfaceTop() < 0){
					// A negative surface top means the image is shifted up; for example a top of
					// -40 moves the level label to y 40 so it stays on the visible image.
					findViewById(R.id.textView_waterlevel).setY(-LinarMeasure.getSurfaceTop());
				}
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						View contentView = getWindow().getDecorView().findViewById(R.id.relMainContent);
						// The drawing cache must be enabled before getDrawingCache returns the
						// layout bitmap; it is disabled again once the screenshot has been built.
						contentView.setDrawingCacheEnabled(true);
						Bitmap bmp = contentView.getDrawingCache();
						GraphicsUtil.saveBitmap(MeasureActivity.this, bmp, "drawcached.png");
						WaterLevelInformFragment.mScreenShot = overlay(mImageView.takeScreenshot(), bmp);
						// Crops the same margin from each side; for example left -20, top -30 on a
						// 1080x1920 view starts at (20,30) and keeps 1040x1860.
						if (LinarMeasure.getSurfaceLeft() <=0 && LinarMeasure.getSurfaceTop() <= 0)
							WaterLevelInformFragment.mScreenShot =  Bitmap.createBitmap(WaterLevelInformFragment.mScreenShot, -LinarMeasure.getSurfaceLeft(), -LinarMeasure.getSurfaceTop(), mImageView.getWidth() + LinarMeasure.getSurfaceLeft()*2, mImageView.getHeight() + LinarMeasure.getSurfaceTop()*2, null, true);
						if (CameraControl.sSaveData)
						{
							// 水標単位：cm, 
							// 撮影時水面中心とマーカ中心の距離(pixel)
							// マーカサイズ（mm)
							// 撮影時画像サイズ（width x height)
							Point ptTouch = mActiveMarker.getTouchPoint();
							// Vertical pixel distance between the touched water point and the
							// marker centre, made non-negative.
							int iDisFromMarker = ptTouch.y - LinarMeasure.mMarkerYCenter;
							if (iDisFromMarker < 0)
								iDisFromMarker = -iDisFromMarker;
							// Integer estimate in the order written; marker size 200, distance 300
							// and dot size 100 give 200*300=60000, /100=600, /100=6.
							int iEstErrorOfPixel = mActiveMarker.iMarkerSize * iDisFromMarker / LinarMeasure.mMarkerDotSize / LinarMeasure.mMarkerDotSize;
							// File name holds the time, picture size, marker dot size and size,
							// distance, level and the error estimate.
							String fname = System.currentTimeMillis() +
									"_" + "Size-" + mRotateBitmap.getWidth()+"x"+mRotateBitmap.getHeight()
									+"_" + "Marker-" + LinarMeasure.mMarkerDotSize + "(" + mActiveMarker.iMarkerSize + "mm)"
									+"_" + "Dis-" + iDisFromMarker
									+"_" + "Water=" + mActiveMarker.mWaterLevel + "cm"
									+"_" + "ErrPerDot-" +  iEstErrorOfPixel + "mm"
									+".jpg";
							GraphicsUtil.saveBitmap(MeasureActivity.this, mRotateBitmap, fname);
						}
						contentView.setDrawingCacheEnabled(false);
						// The water level itself becomes the result code handed back to the
						// caller.
						setResult(mActiveMarker.getWaterLevel());
						finish();
					}
				});
			}
		}
		
		
		else if (v.getId() == R.id.button_ar_setting)
		{
			// Remembers the current picture size so the dismiss listener can tell whether the
			// dialog changed it.
			mPictureSizePrev = sPictureSize = mCameraControl.getPictureSize();

			// Built once and added as a child view with 10-pixel margins; later opens only refresh
			// its marker.
			if (msd == null)
			{
				msd = new MeasureSettingDialog(this, renderer, mSurfaceView, mImageView);
				msd.setBackgroundColor(0xffcccccc);
				
				FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
				params1.setMargins(10, 10, 10, 10);
				mFrameLayout.addView(msd, params1);
			}
			else
			{
				msd.setActiveMarker();
			}
			
			msd.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					// Acts only when the size changed: stops a running preview, applies the new
					// size, saves it to the activity preferences and restarts the preview if it
					// was live.
					if (sPictureSize != mPictureSizePrev)
					{
						if (bActive)
							mCameraControl.stopPreview();
						mCameraControl.setPictureSize(sPictureSize);
						mPictureSizePrev = sPictureSize;
						SharedPreferences sp = getPreferences(MODE_PRIVATE);
						sp.edit().putInt("PictureSize", sPictureSize).commit();
						
						if (bActive)
							mCameraControl.startPreview();
					}
				}
			});
			msd.show();
		}
		
		else if (v.getId() == R.id.button_ok)
		{
			// The sending flag blocks a second submission until the success or failure dialog
			// clears it.
			if (!sending)
			{
				sending = true;
			if (mActiveMarker != null && mActiveMarker.getWaterLevel() != MEASURE_ERRORCODE)
			{
				findViewById(R.id.button_waterUp).setVisibility(View.GONE);
				findViewById(R.id.button_waterDown).setVisibility(View.GONE);
				findViewById(R.id.linearLayout_Zoom).setVisibility(View.GONE);
				findViewById(R.id.button_stop).setVisibility(View.GONE);
				findViewById(R.id.button_stop2).setVisibility(View.GONE);
				findViewById(R.id.button_finish).setVisibility(View.GONE);
				findViewById(R.id.button_done).setVisibility(View.GONE);
				findViewById(R.id.button_ar_setting).setVisibility(View.GONE);
				findViewById(R.id.textView_zooming).setVisibility(View.GONE);
				findViewById(R.id.textView_markerID).setVisibility(View.GONE);
				mImageView.zoom(800,false);
				if (LinarMeasure.getSurfaceTop() < 0)
					findViewById(R.id.textView_waterlevel).setY(-LinarMeasure.getSurfaceTop());
				// Builds the same screenshot as the done button, then uploads it and, once the
				// upload finishes, sends the observation.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						View contentView = getWindow().getDecorView().findViewById(R.id.relMainContent);
						contentView.setDrawingCacheEnabled(true);
						Bitmap bmpp = contentView.getDrawingCache();
						GraphicsUtil.saveBitmap(MeasureActivity.this, bmpp, "drawcached.png");
						Bitmap screenShot = overlay(mImageView.takeScreenshot(), bmpp);
						if (LinarMeasure.getSurfaceLeft() <=0 && LinarMeasure.getSurfaceTop() <= 0)
							screenShot =  Bitmap.createBitmap(screenShot, -LinarMeasure.getSurfaceLeft(), -LinarMeasure.getSurfaceTop(), mImageView.getWidth() + LinarMeasure.getSurfaceLeft()*2, mImageView.getHeight() + LinarMeasure.getSurfaceTop()*2, null, true);
						if (CameraControl.sSaveData)
						{
							// 水標単位：cm, 
							// 撮影時水面中心とマーカ中心の距離(pixel)
							// マーカサイズ（mm)
							// 撮影時画像サイズ（width x height)
							Point ptTouch = mActiveMarker.getTouchPoint();
							int iDisFromMarker = ptTouch.y - LinarMeasure.mMarkerYCenter;
							if (iDisFromMarker < 0)
								iDisFromMarker = -iDisFromMarker;
							int iEstErrorOfPixel = mActiveMarker.iMarkerSize * iDisFromMarker / LinarMeasure.mMarkerDotSize / LinarMeasure.mMarkerDotSize;
							String fname = System.currentTimeMillis() +
									"_" + "Size-" + mRotateBitmap.getWidth()+"x"+mRotateBitmap.getHeight()
									+"_" + "Marker-" + LinarMeasure.mMarkerDotSize + "(" + mActiveMarker.iMarkerSize + "mm)"
									+"_" + "Dis-" + iDisFromMarker
									+"_" + "Water=" + mActiveMarker.mWaterLevel + "cm"
									+"_" + "ErrPerDot-" +  iEstErrorOfPixel + "mm"
									+".jpg";
							GraphicsUtil.saveBitmap(MeasureActivity.this, mRotateBitmap, fname);
						}
						contentView.setDrawingCacheEnabled(false);
						// Fallback path on external storage where the screenshot is kept when its
						// upload fails.
						final String pathImage = Environment.getExternalStorageDirectory() + "/" + getPackageName() + "/obsrv_image_tmp.png";
						final DataGauge obsv = createNewObservation();
						// Without a screenshot the observation is sent directly, with no picture
						// name.
						if (obsv != null)
							if (screenShot != null) {
								final Bitmap bmp = screenShot;
								submitDataGauge(obsv, screenShot, new ICallback() {
									@Override
									public Object run(Object... params) {
										// A null file name means the upload threw, because the
										// background step sets it to null on any exception; the
										// image is kept locally and the failure dialog is shown.
										if (obsv.getPicfname() == null) {
											try {
												FileOutputStream fos = new FileOutputStream(pathImage);
												bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
												fos.close();
											} catch (Exception e) {
												e.printStackTrace();
											}
											showFailedDialog();
										} else {
											sendObs(obsv);
										}

										return null;
									}
								});
							} else {
								sendObs(obsv);
							}
					}
				});
			}
			}
		}

		else if (v.getId() == R.id.button_restart)
		{
			// Returns from a shown still to live measuring.
			startCameraMode();
		}
	}
	
	/**
	 * Ends live capture and leaves only the restart button. Buttons are hidden before the preview
	 * is stopped, and the vertex check and the auto stop end with it.
	 */
	private void stopCamera()
	{
		// bActive is cleared first so frames that arrive during shutdown are no longer processed.
		bActive = false;
		mHandler.removeCallbacks(mRunChkVertex);
		mHandler.removeCallbacks(autoClose);
		// finish camera
		findViewById(R.id.textView_guide).setVisibility(View.GONE);
		findViewById(R.id.textView_gauge).setVisibility(View.GONE);

		// Black backgrounds replace the transparent ones set by startCameraMode, covering the
		// stopped preview.
		mSurfaceView.setBackgroundColor(Color.parseColor("#000000"));
		findViewById(R.id.relMainContent).setBackgroundColor(Color.parseColor("#000000"));

		findViewById(R.id.button_done).setVisibility(View.GONE);

		mFrameLayout.findViewById(R.id.textView_zooming).setVisibility(View.GONE);
		mFrameLayout.findViewById(R.id.linearLayout_Zoom).setVisibility(View.GONE);

		mAvAccZ.setVisibility(View.GONE);
		findViewById(R.id.textView_AccZ).setVisibility(View.GONE);
		mAvSize.setVisibility(View.GONE);
		findViewById(R.id.textView_SizeCheck).setVisibility(View.GONE);

			findViewById(R.id.button_finish).setVisibility(View.GONE);
			findViewById(R.id.button_restart).setVisibility(View.VISIBLE);
			mImageView.setVisibility(View.GONE);
			mCameraControl.stopPreview();
	}

	/**
	 * Builds a bitmap the size and config of bmp1, draws bmp1 and then bmp2 at the origin on top.
	 * bmp2 is marked as having alpha first so its clear areas let bmp1 show through; this changes
	 * bmp2 itself.
	 */
	private static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
	    Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
	    Canvas canvas = new Canvas(bmOverlay);
	    Paint paint = new Paint();
	    canvas.drawBitmap(bmp1, new Matrix(), paint);
	    bmp2.setHasAlpha(true);
	    canvas.drawBitmap(bmp2, 0, 0, paint);
	    return bmOverlay;
	}
	
	/**
	 * Live mode takes a picture; otherwise live mode is started again.
	 */
	private void pushStopButton()
	{
		if (bActive) stopCameraMode();
		else  startCameraMode();
	}
	
	
	/**
	 * Removes every set layout from the frame so a fresh one can be added without duplicates.
	 */
	private void resetLayout()
	{
		if (mViewerLayout != null)
		{
			mFrameLayout.removeView(mViewerLayout);
		}

		if (mAuthLayout != null)
		{
			mFrameLayout.removeView(mAuthLayout);
		}

		if (mVideoLayout != null)
		{
			mFrameLayout.removeView(mVideoLayout);
		}
	}
	
	/**
	 * Registers this activity as the surface callback, so surfaceCreated later creates the camera
	 * and starts live mode. Inflates the control layout once, wires every button to onClick and
	 * sets up pinch zoom.
	 */
	private void initViewerMode()
	{
		mSurfaceView.getHolder().addCallback(this);

		resetLayout();
		mViewMode  = true;
		
		if (mViewerLayout == null) mViewerLayout = View.inflate(this, R.layout.activity_measure, null);
		mFrameLayout.addView(mViewerLayout);
		
		findViewById(R.id.button_stop).setOnClickListener(this);
		findViewById(R.id.button_stop2).setOnClickListener(this);
		findViewById(R.id.button_finish).setOnClickListener(this);
		findViewById(R.id.button_done).setOnClickListener(this);
		findViewById(R.id.button_ar_setting).setOnClickListener(this);
		findViewById(R.id.button_waterUp).setOnClickListener(this);
		findViewById(R.id.button_waterDown).setOnClickListener(this);
		findViewById(R.id.button_zoomUp).setOnClickListener(this);
		findViewById(R.id.button_zoomDown).setOnClickListener(this);
		findViewById(R.id.button_ok).setOnClickListener(this);
		findViewById(R.id.button_restart).setOnClickListener(this);
		findViewById(R.id.lnTitle).setOnClickListener(this);
		mGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			public void onScaleEnd(ScaleGestureDetector detector)
			{
				// Zoom changes by (scale factor - 1) * 50; for example zoom 20 with factor 1.2
				// becomes 30, and factor 0.8 gives 10.
				int zoom = (int)(mCameraControl.getZoomRate() + (detector.getScaleFactor()-1)*50);
				mCameraControl.setZoomRate(zoom);
				super.onScaleEnd(detector);
			}
			public boolean onScaleBegin(ScaleGestureDetector detector)
			{
				return super.onScaleBegin(detector);
			}
			public boolean onScale(ScaleGestureDetector detector)
			{
				int zoom = (int)(mCameraControl.getZoomRate() + (detector.getScaleFactor()-1)*50);
				mCameraControl.setZoomRate(zoom);
				return true;
			}
		});

		
	}
	
	/**
	 * True from an OK press until a success or failure dialog appears.
	 */
	private boolean sending = false;

	/**
	 * Needs mCameraControl, which surfaceCreated creates before its first call here. Makes the
	 * backgrounds transparent so the preview shows, resets the vertex progress and starts the
	 * preview and both timers.
	 */
	private void startCameraMode()
	{
		mSurfaceView.setBackgroundColor(Color.parseColor("#00000000"));
		findViewById(R.id.relMainContent).setBackgroundColor(Color.parseColor("#00ffffff"));
		findViewById(R.id.textView_guide).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.textView_guide)).setText(getResources().getString(R.string.guide_shooting));

		bPictureMode = false;
		findViewById(R.id.button_finish).setVisibility(View.VISIBLE);
		findViewById(R.id.textView_gauge).setVisibility(View.GONE);
		findViewById(R.id.textView_SizeCheck).setVisibility(View.VISIBLE);
		findViewById(R.id.textView_AccZ).setVisibility(View.VISIBLE);
		mAvAccZ.setVisibility(View.VISIBLE);
		mAvSize.setVisibility(View.VISIBLE);
		mImageView.setVisibility(View.INVISIBLE);
		mVertexCheckCount = 0;
		mProgressVertexCheck.setProgress(0);
		mProgressVertexCheck.setVisibility(View.VISIBLE);
		findViewById(R.id.button_stop2).setVisibility(View.GONE);
		findViewById(R.id.button_restart).setVisibility(View.GONE);
		// Passes preview height then width, the reverse of the order onPreviewFrame uses; the
		// surface view size is set with the same swap.
		renderer.setPreviewFrameSize(mCameraControl.getPreviewHeight(), mCameraControl.getPreviewWidth());
		LinarMeasure.setImageLeft(0);
		LinarMeasure.setImageTop(0);
		// Scale from preview to screen; for example a 1080-pixel-wide surface over a 720-pixel
		// preview height gives 1.5.
		LinarMeasure.sImageViewRate = (float)mSurfaceView.getWidth() / mCameraControl.getPreviewHeight();
		mCameraControl.startPreview();
		// Cancels any pending still-image refresh from an earlier capture, and a vertex check or
		// auto stop still running, so that only one of each runs.
		mHandler.removeCallbacks(mRunImgPreview);
		mHandler.removeCallbacks(mRunChkVertex);
		mHandler.removeCallbacks(autoClose);
		
		// The first vertex check runs one period after the preview starts.
		mHandler.postDelayed(mRunChkVertex, delayChkVertex);
		// Clears the level shown on the marker from the previous still.
		if (mActiveMarker != null)
			mActiveMarker.disableWaterLevel();
		
		{
			TextView tv = (TextView) findViewById(R.id.textView_waterlevel);
			tv.setVisibility(View.GONE);
		}

		{
			TextView tv = (TextView) findViewById(R.id.textView_placename);
			tv.setVisibility(View.GONE);
		}
		// Frames are processed from here on; onPreviewFrame checks this flag.
		bActive = true;
		findViewById(R.id.button_done).setVisibility(View.GONE);
		mFrameLayout.findViewById(R.id.textView_zooming).setVisibility(View.GONE);
		mFrameLayout.findViewById(R.id.linearLayout_Zoom).setVisibility(View.GONE);
		// Finishes the activity after one minute unless findMarker pushes it back.
		mHandler.postDelayed(autoClose,AUTO_STOP_INTERVAL);
	}
	
	/**
	 * Picture size before the settings dialog opened; compared on dismiss.
	 */
	private int mPictureSizePrev;
	/**
	 * Cancels the timed checks and, if live, takes a still. The callback stops the preview,
	 * decodes the JPEG to ARGB, converts it to YUV for the detector and runs detection at picture
	 * size. It then shows the still rotated and hides the live gauges. If takePicture reports
	 * failure, live mode starts again.
	 */
	private void stopCameraMode()
	{
		findViewById(R.id.textView_guide).setVisibility(View.GONE);
		findViewById(R.id.button_stop2).setVisibility(View.GONE);
		mHandler.removeCallbacks(mRunChkVertex);
		mHandler.removeCallbacks(autoClose);

		if (bActive)
		{
			boolean res = mCameraControl.takePicture(new Camera.PictureCallback()
			{
				public void onPictureTaken(byte[] data, Camera camera) 
				{
			    	bActive = false;
					mCameraControl.stopPreview();
					Camera.Size size = camera.getParameters().getPictureSize();

					// Buffers are reused when large enough; a 1920x1080 picture needs 2,073,600
					// ints here and twice that many bytes for the YUV buffer.
					if (mFrame == null || mFrame.length < size.width*size.height) mFrame = new int[size.width*size.height];
					JpegLib.Jpeg2Pixels(data, mFrame);

					if (mLastData == null || mLastData.length < size.width*size.height*2) mLastData = new byte[size.width*size.height*2];
					JNI.pixels2yuv420sp(mFrame, size.width, size.height, mLastData);
					
					renderer.setPreviewFrameSize(size.width, size.height);
					// The intrinsic matrix is rescaled to the picture size before detection, as
					// onPreviewFrame does for preview size.
					mArEngine.adjustIntrinsicMat(size.width, size.height);
					renderer.findAndActivateMarkers(mLastData, mCameraControl.getPictureWidth(), mCameraControl.getPictureHeight());
					
					if (mBitmap == null || mBitmap.getWidth() != size.width || mBitmap.getHeight() != size.height)
					{
						mBitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
					}


					mBitmap.setPixels(mFrame, 0, size.width, 0, 0, size.width, size.height);

					Matrix matrix = new Matrix();
					// Rotating about the centre and building the bitmap with the matrix turns a
					// 1920x1080 still into 1080x1920.
					matrix.setRotate(90, size.width/2, size.height/2);
	        	    mRotateBitmap = Bitmap.createBitmap(mBitmap, 0, 0, size.width, size.height, matrix, true);

	        	    mImageView.setImage(mRotateBitmap);
	        	    mFrameLayout.findViewById(R.id.linearLayout_Zoom).setVisibility(View.VISIBLE);
	        	    
	        	    findViewById(R.id.textView_SizeCheck).setVisibility(View.INVISIBLE);
	        	    findViewById(R.id.textView_AccZ).setVisibility(View.INVISIBLE);
	        	    mAvAccZ.setVisibility(View.INVISIBLE);
	        	    mAvSize.setVisibility(View.INVISIBLE);
	        	    mProgressVertexCheck.setVisibility(View.INVISIBLE);
	        	    
	        	    bFirstStopPreview = true;
	        	    // The refresh runs on the handler after this callback returns.
	        	    mHandler.post(mRunImgPreview);					
					}
			});
			// A failed capture request returns straight to live mode.
			if (!res) startCameraMode();
			
		}
	}

	
	/**
	 * After a tap focus ends, successful or not, waits one second and switches the camera back to
	 * continuous video focus; a failing setParameters is only logged.
	 */
	private Camera.AutoFocusCallback mCheckFocus = new Camera.AutoFocusCallback()
	{
		public void onAutoFocus(boolean success, Camera camera)
		{
			Runnable restartAutoFocus = new Runnable()
			{
				public void run()
				{
					if(mCamera != null)
					{
						Camera.Parameters parameters = mCamera.getParameters();
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
						try
						{
							mCamera.setParameters(parameters);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			};
			mHandler.postDelayed(restartAutoFocus, RESTART_AUTOFOCUS);
		}
	};

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	/**
	 * The first call creates the camera control with the saved picture size and a zoom listener
	 * that restarts the vertex check timer. Every call opens the camera on the surface, sizes the
	 * view and starts live mode. Then the engine intrinsics come from the view angles: width
	 * 1000*aspect, height 1000.
	 */
	public void surfaceCreated(SurfaceHolder holder)
	{
		final Rect rect = new Rect();
		mFrameLayout.getWindowVisibleDisplayFrame(rect);

		if (mCameraControl == null)
		{
			mCameraControl  = new CameraControl(this);
			mCameraControl.setPictureSize(sPictureSize);
			mCameraControl.setZoomInterface(new CameraControl.CameraZoomInterface()
			{
						@Override
						public void updateZoomRate() {
							mHandler.removeCallbacks(mRunChkVertex);
							mHandler.postDelayed(mRunChkVertex, delayChkVertex);
							
						}
			});
		}
		mCameraControl.initCamera(mSurfaceView);
		mCameraControl.setOnPreviewListener(this);
		mSurfaceView.setSize(mCameraControl.getPreviewHeight(), mCameraControl.getPreviewWidth());
		startCameraMode();

		mCamera = mCameraControl.getCamera();
		try{
			Camera.Parameters params = mCamera.getParameters();
			float hViewAngle = params.getHorizontalViewAngle();
			float vViewAngle = params.getVerticalViewAngle();
			float xr = (float) Math.tan(ArCameraParam.degreesToRads(hViewAngle / 2.0f));
			float yr = (float) Math.tan(ArCameraParam.degreesToRads(vViewAngle / 2.0f));
			
			// Aspect of the half-angle tangents; 60 and 45 degrees give 0.577/0.414, about 1.39,
			// so the width becomes 1393.
			float aspect = xr/yr;
			mArEngine.callSetIntrinsicMat((int) (1000.0f*aspect), 1000, hViewAngle, vViewAngle);
		}catch (Exception e){
			e.printStackTrace();
			Toast.makeText(this, "Can not get Camera parameter", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Releases the camera whenever the surface goes away; surfaceCreated opens it again.
	 */
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		mCameraControl.releaseCamera();
	}
	
	/**
	 * Processes frames only in live mode: adjusts the intrinsics to preview size, detects markers,
	 * refreshes the active marker and asks the surface to redraw from this thread.
	 */
	public void onPreviewFrame(byte[] data) 
	{
		if (bActive)
		{
			mArEngine.adjustIntrinsicMat(mCameraControl.getPreviewWidth(), mCameraControl.getPreviewHeight());
			renderer.findAndActivateMarkers(data, mCameraControl.getPreviewWidth(), mCameraControl.getPreviewHeight());	
			refreshActiveMarker();
			mSurfaceView.postInvalidate();
		}
	}
	
	/**
	 * Set once by mRunImgPreview after the first still refresh and cleared by onEndDraw.
	 */
	private static boolean bPreviewMeasure;

	// deliver touch info
	@SuppressLint("NewApi") public boolean onTouchEvent(MotionEvent ev)
	{
		if (!mViewMode)
		{
			mSurfaceView.postInvalidate();
			return true;
		}
		else
		{
			if (mGestureDetector != null)
			{
				mGestureDetector.onTouchEvent(ev);
			}

			if (bActive)
			{
				// auto focus
				if (ev.getAction() == MotionEvent.ACTION_DOWN && mCamera != null)
				{
					Camera.Parameters parameters = mCamera.getParameters();
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					mCamera.setParameters(parameters);
					
					try
					{
						mCamera.autoFocus(mCheckFocus);
					}
					catch (Exception e)
					{
						Log.e("Camera", "autoFocus fail");
					}
				}
			}
			return false;
		}
	}

	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}

	/**
	 * Places up to ten distance labels at the marker's measure points, each showing its value
	 * times 100 in cm.
	 */
	@SuppressLint("NewApi")
	private void setMeasureVisible()
	{
		float textHeight;
		float lastHeight = 0.0f;
		PointF point;
		float measureX, measureY;
		
		TextView tv = (TextView) findViewById(R.id.textView_waterlevel1);
		textHeight = tv.getTextSize();
		
		// Points at (0,0) are skipped. With a text height of 40 and a label shown at y 100, a
		// label at 130 is not made visible and one at 150 is.
		for (int i = 0;i < 10;i++)
		{
			measureX = mActiveMarker.getMeasureX(i);
			measureY = mActiveMarker.getMeasureY(i);
			point = new PointF(measureX,measureY);
			
			if (measureX != 0.0f || measureY != 0.0f)
			{
				switch (i)
				{
					case 0: tv = (TextView) findViewById(R.id.textView_waterlevel1);break;
					case 1: tv = (TextView) findViewById(R.id.textView_waterlevel2);break;
					case 2: tv = (TextView) findViewById(R.id.textView_waterlevel3);break;
					case 3: tv = (TextView) findViewById(R.id.textView_waterlevel4);break;
					case 4: tv = (TextView) findViewById(R.id.textView_waterlevel5);break;
					case 5: tv = (TextView) findViewById(R.id.textView_waterlevel6);break;
					case 6: tv = (TextView) findViewById(R.id.textView_waterlevel7);break;
					case 7: tv = (TextView) findViewById(R.id.textView_waterlevel8);break;
					case 8: tv = (TextView) findViewById(R.id.textView_waterlevel9);break;
					case 9: tv = (TextView) findViewById(R.id.textView_waterlevel10);break;
				}

				tv.setText(new StringBuilder().append(mActiveMarker.getMeasure(i) * 100)
						.append("cm").toString());
				
				// Absolute positioning through setX/setY needs API 11; older systems lay the view
				// out at the point instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					tv.setX(point.x);
					tv.setY(point.y);
				}
				else
				{
					ViewGroup.LayoutParams param = tv.getLayoutParams();
					tv.layout((int)point.x, (int)point.y, (int)point.x + param.width, (int)point.y + param.height);
				}
				
				// show the label only when it does not overlap the previous one
				if (point.y > lastHeight + textHeight)
				{
					tv.setVisibility(View.VISIBLE);
					lastHeight = point.y;
				}
			}
		}	
		
		if (mMapMeasureSize < 0)
		{
		}
	}
	
	/**
	 * View angles are read from and written to the renderer; each setter keeps the other angle and
	 * redraws the surface.
	 */
	public int getHorizontalViewAngle()
	{
		return renderer.getHorizontalViewAngle();
	}
	
	public int getVerticalViewAngle()
	{
		return renderer.getVerticalViewAngle();
	}
	
	public void setHorizontalViewAngle(int num)
	{
		renderer.setViewAngle(num, renderer.getVerticalViewAngle());
		mSurfaceView.postInvalidate();
	}
	
	public void setVerticalViewAngle(int num)
	{
		renderer.setViewAngle(renderer.getHorizontalViewAngle(),num);
		mSurfaceView.postInvalidate();
	}
	
	public boolean isActive()
	{
		return bActive;
	}

	/**
	 * Renderer callback for a found marker. In live mode it only restarts the one-minute auto
	 * stop. On a still it beeps, hands the marker to the image view and shows the gauge name and
	 * guide, then enters picture mode. The pending auto stop is removed in both cases.
	 */
	@Override
	public void findMarker() {
		bFindMarker = true;
		mHandler.removeCallbacks(autoClose);

		if(bActive){
			mHandler.postDelayed(autoClose, AUTO_STOP_INTERVAL);
		}
		else
		{
			// One tone generator serves every find; it is released at destroy.
			if (mToneGenerator == null) {
				mToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
			}
			mToneGenerator.startTone(ToneGenerator.TONE_PROP_ACK);
	
			findViewById(R.id.button_ar_setting).setVisibility(View.GONE);
			this.refreshActiveMarker();
			mImageView.setActiveMarker(mActiveMarker);
			mImageView.setVisibility(View.VISIBLE);

			setGaugeName(iActiveID);

			findViewById(R.id.textView_guide).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.textView_guide)).setText(getResources().getString(R.string.guide_line));
			findViewById(R.id.button_finish).setVisibility(View.GONE);
			findViewById(R.id.button_restart).setVisibility(View.VISIBLE);
			// With sSaveData set, a toast shows the marker dot size and picture size when both
			// sizes are positive.
			if (CameraControl.sSaveData)
			{
				if (mActiveMarker.iMarkerSize > 0  && LinarMeasure.mMarkerDotSize > 0)
				{
					String msg = "M=" + LinarMeasure.mMarkerDotSize
							+ " W=" + LinarMeasure.sPicWidth
							+ " H=" + LinarMeasure.sPicHeight;
					Toast.makeText(sObj, msg, Toast.LENGTH_LONG).show();
				}
			}
			bPictureMode = true;
		}
		
	}

	/**
	 * Labels the first gauge whose marker ID matches, picking the name by language: ja, en and th
	 * have their own names, anything else uses English. With no match the label stays as it was.
	 */
	private void setGaugeName(long _id) {
		ArrayList<Gauge> mGauges = new ArrayList<Gauge>();
		mGauges.addAll(BS.getIns(this).mWaterGauges);
		for(Gauge gauge : mGauges)  {
			if(gauge.getMarker_id()==_id){
				TextView tvGauge = (TextView) findViewById(R.id.textView_gauge);
				tvGauge.setVisibility(View.VISIBLE);
				if (BS.getIns(this).getLang().equals("ja")){
					tvGauge.setText(gauge.getName_jp());
				} else if(BS.getIns(this).getLang().equals("en")){
					tvGauge.setText(gauge.getName_en());
				} else if(BS.getIns(this).getLang().equals("th")){
					tvGauge.setText(gauge.getName_na());
				} else {
					tvGauge.setText(gauge.getName_en());
				}
				break;
			}
		}
	}

	/**
	 * On a still with no marker, live mode starts again on the UI thread; during live mode only
	 * the flag changes.
	 */
	@Override
	public void findNoMarker() {
		bFindMarker = false;
		if (!bActive)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					startCameraMode();
				}
			});
		}
	}

	/**
	 * Posted once after a capture: refreshes the active marker, redraws, and turns the one-shot
	 * bFirstStopPreview into bPreviewMeasure.
	 */
	private Runnable mRunImgPreview = new Runnable()
	{
		public void run()
		{
			if (!bDestFlag)
			{
				refreshActiveMarker();
				mSurfaceView.postInvalidate();
				if (bFirstStopPreview)
				{
					bFirstStopPreview = false;
					bPreviewMeasure = true;
				}
			}
		}
	};
	
	/**
	 * Reschedules itself every delayChkVertex until the capture fires or the activity is
	 * destroyed. Each pass compares the marker outline with the previous pass, counting
	 * consecutive steady passes. bOldVisible holds the marker's visibility on the previous pass.
	 */
	private Runnable mRunChkVertex = new Runnable()
	{
		boolean bOldVisible = false;
		
		public void run()
		{
			if (!bDestFlag)
			{
				if (bFindMarker && mActiveMarker!= null)
				{
					// The marker is hidden now and was hidden before, so the saved outline is
					// dropped and the level labels are hidden.
					if (!bOldVisible && !mActiveMarker.isVisible())
					{
						mPoints = null;
						mHandler.postDelayed(mRunChkVertex, delayChkVertex);
					
						mActiveMarker.disableWaterLevel();
						{
							TextView tv = (TextView) findViewById(R.id.textView_waterlevel);
							tv.setVisibility(View.GONE);
						}
						
						{
							TextView tv = (TextView) findViewById(R.id.textView_placename);
							tv.setVisibility(View.GONE);
						}
					}
					else
					{
						Point[] p = mActiveMarker.getMarkerRectCorners();
						// With no corners or a hidden marker, the saved outline is dropped so the
						// next comparison starts fresh.
						if (p == null || !mActiveMarker.isVisible())
						{
							bOldVisible = mActiveMarker.isVisible();
							mPoints = null;
							mHandler.postDelayed(mRunChkVertex, delayChkVertex);
						} 
						else 
						{
							bOldVisible = mActiveMarker.isVisible();
							{
								TextView tv = (TextView) findViewById(R.id.textView_placename);
								tv.setVisibility(View.VISIBLE);
							}
							// A comparison needs saved corners, so steadiness is judged only
							// across two consecutive visible passes.
							if (mPoints != null)
							{
								// While the tilt check fails, the count is neither raised nor
								// reset.
								if (renderer.getAccCheck())
								{
									if (iActiveID >=0 && iActiveID == iPrevID && checkVertex(p))
									{
										++mVertexCheckCount;
										// With a maximum of 5, three passes show 60 percent.
										mProgressVertexCheck.setProgress(mVertexCheckCount * 100 / sMaxCheckCount);
										if (mVertexCheckCount >= sMaxCheckCount)
										{
											// Returns without rescheduling; the capture ends the
											// checks.
											stopCameraMode();
											return;
										}
									}
									else
									{
										mVertexCheckCount = 0;
										mProgressVertexCheck.setProgress(0);
									}
								}
							}

							// Keeps a copy of the corner array as the baseline for the next pass.
							mPoints = p.clone();
							iPrevID = iActiveID;
							mHandler.postDelayed(mRunChkVertex, delayChkVertex);
						}
					}
					
				}

				else
				{
					// With no marker found, the baseline and visibility history are cleared so
					// counting starts over.
					bOldVisible = false;
					mPoints = null;
					mHandler.postDelayed(mRunChkVertex, delayChkVertex);

					{
						TextView tv = (TextView) findViewById(R.id.textView_waterlevel);
						tv.setVisibility(View.GONE);
					}
					
					{
						TextView tv = (TextView) findViewById(R.id.textView_placename);
						tv.setVisibility(View.GONE);
					}
				}
			}
			
		}
		
		// Corners from the previous pass; null means there is no baseline yet.
		private Point[] mPoints;
		// 頂点のチェック
		private boolean checkVertex(Point[] p)
		{
			// Height is the distance between the midpoints of corners 0-1 and 2-3, for the saved
			// and the current outline. The percent change is shown on the size gauge, white when
			// within tolerance, red otherwise. A zero base returns false without dividing.
			boolean res = false;
			{
				int base,len;
				base = Math.abs((mPoints[0].y + mPoints[1].y)/2 - (mPoints[2].y + mPoints[3].y)/2);
				len =  Math.abs((p[0].y + p[1].y)/2 - (p[2].y + p[3].y)/2);
				
				if (base != 0)
				{
					int per = Math.abs(len-base) * 100 / base;
					
					mAvSize.setAccZ(per);
					
					if (check(base,len)) {
						mAvSize.setTextColor(Color.WHITE);
						res = true;
					} else
						mAvSize.setTextColor(Color.RED);
				}
			}
			return res;
		}
		
		private boolean check(int base, int len)
		{
			// Allows a change of up to 5 percent of the base in integer maths; base 200 accepts
			// 190 to 210. A base under 20 gives zero allowance, so only an exact match passes.
			return Math.abs(len - base) <= base * VERTEXCHECK_PER / 100;
		}
	};

	
	
	/**
	 * Does nothing once live mode has ended; otherwise it ends the activity with MEASURE_ERRORCODE
	 * as the result.
	 */
	private Runnable autoClose = new Runnable() {
		@Override
		public void run() {
			if (bActive) {
				Toast.makeText(MeasureActivity.this, R.string.auto_stop_text, Toast.LENGTH_LONG).show();
				setResult(MEASURE_ERRORCODE);
				finish();
			}
		}
	};

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		switch (event.sensor.getType()){
			case Sensor.TYPE_ACCELEROMETER :
				// Copies the values array before handing it on, since the system may reuse the
				// event object.
				renderer.setGravity(event.values.clone());
				// Shows the renderer's tilt percent; its accept state also gates vertex counting.
				mAvAccZ.setAccZ(renderer.getAccZPer());
				if (renderer.getAccCheck())
						mAvAccZ.setTextColor(Color.WHITE);
					else
						mAvAccZ.setTextColor(Color.RED);
				break;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		
	}

	/**
	 * Uploads the photo in the background and stores the returned file name on the observation, or
	 * null if the upload throws. The callback then runs on the UI thread with the observation.
	 * With no photo, nothing is uploaded and the name is left unchanged.
	 */
	@SuppressLint("NewApi")
	public void submitDataGauge(final DataGauge obsv, final Bitmap photo
			, final ICallback callback) {
		AsyncTask<Void, Void, Void> addDataGaugeTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				if (photo != null) {
					RUploadFileRequest upImageRequest = new RUploadFileRequest();
					upImageRequest.termid = BS.getIns(MeasureActivity.this).sTerm.getTermid();
					upImageRequest.uploadTarget = photo;
					try {
						RUploadFileResponse response = upImageRequest.postFile(RUploadFileResponse.class);
						obsv.setPicfname(response.filename);
						Log.d("Output", JsonUtil.toJson(response));
					} catch (Exception e) {
						obsv.setPicfname(null);
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (callback != null) {
					callback.run(obsv);
				}
			}
		};
		// Runs on the thread pool so it is not queued behind other AsyncTasks on the serial
		// executor.
		addDataGaugeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Sends the observation in a background task; a missing or null response shows the failure
	 * dialog, otherwise the success dialog shows the saved record. The after-callback returns true
	 * on failure.
	 */
	private void sendObs(final DataGauge obs) {
		BS.SendDGTask sendTask = new BS.SendDGTask(null, obs);
		sendTask.mBefore = new ICallback() {
			@Override
			public Object run(Object... params) {
				return null;
			}
		};
		sendTask.mAfter = new ICallback() {

			@Override
			public Object run(Object... params) {
				boolean result = false;
				if (params == null || params.length == 0 || params[0] == null) {
					result = true;
					showFailedDialog();
				} else {
					RUploadDataGaugeResponse dataGaugeResponse = (RUploadDataGaugeResponse) params[0];
					showSuccessDialog(dataGaugeResponse.dataGauge);
				}
				return result;
			}
		};
		sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Clears the sending flag and hides OK so the same reading is not sent again; dismissing the
	 * dialog resets the markers and leaves only the restart button.
	 */
	protected void showSuccessDialog(DataGauge dataGauge) {
		sending = false;
		findViewById(R.id.button_ok).setVisibility(View.GONE);
		DataGaugeSuccessDialog gaugeSuccessDialog = new DataGaugeSuccessDialog(MeasureActivity.this
				, dataGauge);
		gaugeSuccessDialog.show();
		gaugeSuccessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				renderer.resetMarker();
				stopCamera();
			}
		});
	}

	/**
	 * Clears the sending flag so OK can be pressed again after a failure.
	 */
	private void showFailedDialog() {
		sending = false;
		String title = getResources().getString(R.string.send_failed);
		String message = getResources().getString(R.string.failed_data_message);
		MessageDialog messageDialog = new MessageDialog(MeasureActivity.this, title, message);
		messageDialog.show();
		messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	}

	/**
	 * Links the observation to the first gauge whose marker ID matches the active one, leaving the
	 * gauge unset if none does. The value is parsed from the shown level text; for example "123cm"
	 * becomes "123.0", which gives 123.0.
	 */
	private DataGauge createNewObservation() {
		DataGauge obsToSend = new DataGauge();

		ArrayList<Gauge> mGauges = new ArrayList<Gauge>();
		mGauges.addAll(BS.getIns(this).mWaterGauges);
		for(Gauge gauge : mGauges) {
			if (gauge.getMarker_id() == iActiveID) {
				obsToSend.setGaugeid(gauge.getId());
				break;
			}
		}

		TextView waterLevel = (TextView) findViewById(R.id.textView_waterlevel);
		double val = Double.valueOf(waterLevel.getText().toString().replace("cm", ".0"));
		obsToSend.setRepval(val);
		obsToSend.setTermid(BS.getIns(this).sTerm.getTermid());

		return obsToSend;
	}

}
