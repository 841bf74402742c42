/*
 * Keeps one MarkerObject per AR marker id from 0 to 100 and connects camera frames to the ArEngine
 * detector. findAndActivateMarkers stores a frame and posts detection to the handler of the thread
 * that built the renderer. There, corners of all markers are cleared, the first detected id in
 * range gets its rectangle corners, and the FindMarkerInterface learns whether a marker was found
 * while the tilt check passes. onDrawFrame draws every visible marker and counts frames for
 * getScore. Static helpers convert millimetres to and from the selected unit, and setGravity turns
 * the gravity z value into a percentage checked against a saved threshold.
 */
package rims.swocwl.arlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;

import com.fujitsu.interstage.ar.mobileclient.android.detect.ArEngine;

@SuppressLint("NewApi")
public class ARStageRenderer {

	/**
	 * Marker ids index mListMarkerObject directly, so valid ids are 0 to 100.
	 */
	private static final int MARKER_MAX = 101;
	/**
	 * Gravity of this size along z counts as 100 percent in setGravity.
	 */
	private static final float ACCZ_MAX = 9.8f;
	
	private Context mContext;
	
	public static final int MEASURE_UNIT_CM = 0;
	public static final int MEASURE_UNIT_IN = 1;
	public static final int MEASURE_UNIT_FT = 2;
	
	private float mAccZ;
	private boolean mAccCheck;
	
	/**
	 * Static, so one unit choice is shared by every instance and by the static conversion helpers.
	 */
	public static int sMeasureUnit = MEASURE_UNIT_CM;

	private MarkerObject.ARMarkerInterface mARMarkerInterface;
	private FindMarkerInterface mFindMarkerInterface;
	private LinarMeasure mLinarMesure;
	
	private MarkerObject[] mListMarkerObject = new MarkerObject[MARKER_MAX];

	static boolean sIsPortrait;

	private float mHorizontalViewAngle = 64.1f;
	private float mVerticalViewAngle = 50.1f;

	private int mPreviewFrameWidth = 256;
	private int mPreviewFrameHeight = 256;

	/**
	 * -1 means no marker is active.
	 */
	private long mIActiveID = -1;

	private Handler mHandler;
	private byte[] mData;
	private int mPicWidth;
	private int mPicHeight;
	private long mMarkerInfo[];
	/**
	 * Reads the frame fields when it runs, so a later findAndActivateMarkers call made before it
	 * runs replaces the frame it sees.
	 */
	private Runnable mRunfindAndActivateMarkers = new Runnable() {
		public void run() {
			mMarkerInfo = ArEngine.getInstance().callFindMarkers(mPicWidth, mPicHeight, mData);

			boolean found = false;

			// Clearing first means markers not detected in this frame lose their corners.
			resetMarker(); // Reset corner of all marker
			if (mMarkerInfo != null) {
				for (long markerId : mMarkerInfo) {
					// Ids outside 0 to 100 are skipped; the loop stops at the first id in range.
					if (markerId < MARKER_MAX && markerId >= 0) {
						Point[] markerRectCorners = ArEngine.getInstance().callGetRectCorners(markerId);

						if (markerRectCorners != null) {
							boolean isSuccess = setRectCorners((int)markerId, markerRectCorners);

							if (isSuccess == false) {
								// Stop processing when the corners could not be set
								break;
							}
						}

						// Only the first detected marker is used
						getMarker((int)markerId);
						mIActiveID = markerId;
						found = true;
						break;
					}
				}
			}

			if (mFindMarkerInterface != null) {
				// A detected marker with a failed tilt check is reported as no marker, and the
				// active id is reset.
				if (found && mAccCheck) {
					mFindMarkerInterface.findMarker();
				} else {
					mFindMarkerInterface.findNoMarker();
					mIActiveID = -1;
				}
			}

		};
	};
	private int iScore = 0;
	private int iFrameTotal = 0;
	private int mAccCheckPal;
	
	public ARStageRenderer(Context context, MarkerObject.ARMarkerInterface rInterface) {
		mContext = context;
		mHandler = new Handler();
		mARMarkerInterface = rInterface;
		mLinarMesure = new LinarMeasure();
		Log.d("TEst", "new mLinarMesure = " + mLinarMesure);
		
		SharedPreferences preferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		// Threshold in percent, 10 when nothing has been saved.
		mAccCheckPal = preferences.getInt("AccCheckPal", 10);
		
		initMarkerObject();

		sIsPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

	}
	
	
	public void setFindMarkerInterface(FindMarkerInterface rInterface) {
		mFindMarkerInterface = rInterface;
	}

	private void initMarkerObject() {
		for(int i=0; i<MARKER_MAX; i++) {
			mListMarkerObject[i] = new MarkerObject(mContext,i,mLinarMesure);
			mListMarkerObject[i].setARMarkerInterface(mARMarkerInterface);
			mListMarkerObject[i].loadMarkerSetting();
		}
	}

	/**
	 * iScore counts only frames in which marker 1 is visible.
	 */
	final void onDrawFrame(Canvas canvas, Paint paint, boolean takeScreen) {

		iFrameTotal++;
		for (int i=0; i< mListMarkerObject.length; i++){
			MarkerObject markerObject = mListMarkerObject[i];
			if(markerObject.isVisible()) {
				if (i==1) {
					iScore++;
				}
				markerObject.draw(canvas, paint, takeScreen);
			}
		}
		
		mARMarkerInterface.onEndDraw();
	}
	
	public void setPreviewFrameSize(int w, int h) {
		mPreviewFrameHeight = h;
		mPreviewFrameWidth = w;

		// Static fields on LinarMeasure, so the frame size is shared by all measurements.
		LinarMeasure.sPicHeight = h;
		LinarMeasure.sPicWidth = w;

	}
	
	/**
	 * Reset of the segmentation information
	 */
	public void resetMarker() {
		for (MarkerObject markerObject : mListMarkerObject) {
			markerObject.clearRectCorners();
		}
	}
	
	

	private boolean setRectCorners(int nId, Point[] points) {

		return mListMarkerObject[nId].setRectCorners(points);
	}

	public MarkerObject getMarker(int id) {
		if (id < 0){
			return null;
		}

		return mListMarkerObject[id];
	}
	
	/**
	 * The lowest visible marker index takes precedence over the id found by the last detection.
	 */
	public long getActiveMarkerID() {
		
		for (int i=0; i<mListMarkerObject.length; i++){
			if (mListMarkerObject[i].isVisible()){
				return i;
			}
		}
		return mIActiveID;
	}
	
	public void findAndActivateMarkers(byte[] data, int width, int height) {

		mData = data;
		mPicWidth = width;
		mPicHeight = height;
		mHandler.post(mRunfindAndActivateMarkers);

	}

	/**
	 * Score is in hundredths of a percent: 250 of 1000 frames gives 2500, that is 25.00 percent.
	 */
	public int getScore() {
		int score = 0;
		if (iFrameTotal != 0) {
			score = iScore*10000/iFrameTotal;
		}
		return score;
	}

	public void setAllMarkerHeight(String height) {
		for (MarkerObject m : mListMarkerObject){
			m.setMarkerHeight(height);
		}
	}

	public void setAllMarkerSize(int size) {
		for (MarkerObject m : mListMarkerObject){
			m.setMarkerSize(size);
		}
	}

	public int getHorizontalViewAngle() {
		return (int)mHorizontalViewAngle;
	}


	public int getVerticalViewAngle() {
		return (int)mVerticalViewAngle;
	}


	public void setViewAngle(float hviewAngle, float vViewAngle) {
		mHorizontalViewAngle = hviewAngle;
		mVerticalViewAngle = vViewAngle;

		ArEngine.getInstance().callSetIntrinsicMat(mPreviewFrameWidth,mPreviewFrameHeight,mHorizontalViewAngle,mVerticalViewAngle);
	}


	/**
	 * Examples for 1000 mm: feet 100000/254 = 393, /12 = 32, shown as 3.2 (truncated); inches
	 * (10000+127)/254 = 39; cm (1000+5)/10 = 100. For -1000 mm in feet, Java's truncation toward
	 * zero gives -32, written as -3.2.
	 */
	static String calumm2Unit(int mm, boolean appendUnitName) {
		String unit = "";
		if (sMeasureUnit == MEASURE_UNIT_FT) {
			int ft100_12 = mm*100/254/12;
			if (ft100_12 < 0){
				unit = "-"+(-ft100_12/10)+"."+(-ft100_12%10) + (appendUnitName ? "ft" : "");
			} else {
				unit = (ft100_12/10)+"."+(ft100_12%10) + (appendUnitName ? "ft" : "");
			}
		} else if (sMeasureUnit == MEASURE_UNIT_IN) {
			unit = (mm*10+127)/254+ (appendUnitName ? "in" : "");
		} else {
			unit = ((mm+5)/10)+ (appendUnitName ? "cm" : "");
		}

		return unit;
	}

	/**
	 * Adds 0.5 before truncating to round positive values. Examples: 3.5 ft gives 1066.8+0.5, so
	 * 1067 mm; 12.34 cm gives 123.4+0.5, so 123 mm.
	 */
	static int calcUnit2mm(float height) {
		int mm = 0;
		if (sMeasureUnit == MEASURE_UNIT_FT) {
			mm = (int)(height*12*25.4+0.5f);
		} else if (sMeasureUnit == MEASURE_UNIT_IN) {
			mm = (int)(height*25.4+0.5f);
		} else {
			mm = (int)(height*10+0.5);
		}
		return mm;
	}


	public void release() {
		
		mLinarMesure.release();
		
		mData = null;
		mMarkerInfo = null;
	}


	public void setGravity(float[] gravity) {
		// use z value
		mAccZ = gravity[2]*100/ACCZ_MAX;

		mAccCheck = (Math.abs(mAccZ) < mAccCheckPal);
	}

	public float getAccZPer() {
		return mAccZ;
	}
	
	public boolean getAccCheck() {
		return mAccCheck;
	}


	/**
	 * Replaces the threshold for this instance only; nothing here writes it back to preferences.
	 */
	public void setAccCheckPal(int progress) {
		mAccCheckPal = progress;
	}
	
	public int getAccCheckPal() {
		return mAccCheckPal;
	}


	public interface FindMarkerInterface {
		public void findMarker();
		public void findNoMarker();
	}
}
