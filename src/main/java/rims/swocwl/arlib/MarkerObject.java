/*
 * Tracks one detected marker's four corners across camera frames, rebuilds the LinarMeasure
 * mapping whenever corners arrive or the size, height or non-linear setting changes, and turns a
 * touch point into a water level through calcWaterLine. draw renders the marker outline and, in
 * picture mode, the measuring line, warning bands, water line and points. Corner updates, touch
 * updates, clearing and drawing synchronize on this instance. Settings persist per marker ID as
 * one comma-separated line in a private app file.
 */
package rims.swocwl.arlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import rims.swocwl.MeasureActivity;

public class MarkerObject {
	/**
	 * Number of consecutive null corner updates tolerated before the marker counts as lost.
	 */
	private static final int MISS_MARKER_MAX = 10;

	private Context mContext;

	/**
	 * Image-space corners ordered left-up, right-up, right-down, left-down; null means not
	 * visible.
	 */
	private Point mRectCorners[];
	public int mWaterLevel;
	private Point mWaterPoint=new Point();
	private Point mPoint;
	private int mMisMarker;
	boolean mMarkerRev;
	public int iMarkerSize=800;
	/**
	 * Stored in millimetres after conversion by calcUnit2mm; passed with iMarkerSize to
	 * makeLinarMeasure.
	 */
	private int iMarkerHeight=2000;
	/**
	 * Height text exactly as entered, returned by getMarkerHeight in preference to the converted
	 * value.
	 */
	private String mMarkerHeightRaw;
	private int mMarkerID;
	private LinarMeasure mLinarMesure;
	/**
	 * Endpoints filled by calcWaterLine and drawn as they stand, without image2Screen, unlike the
	 * other points.
	 */
	private Point mWaterLine[];
	private boolean bVisibleWaterLevel;

	/**
	 * Fixed ten-slot arrays read by index through the getters below; an index outside 0 to 9
	 * throws.
	 */
	private int mWaterMeasure[]=new int[10];
	private float mWaterMeasureX[]=new float[10];
	private float mWaterMeasureY[]=new float[10];
	private ARMarkerInterface mARMarkerInterface;

	private boolean bNonLinearFlag;



	public interface ARMarkerInterface {
		void setMapScaleSize(double top,double left,double map_scale);
		void resetMapScaleSize();
		void onEndDraw();
	}



	MarkerObject(Context context,int MarkerId, LinarMeasure linarMeasure) {
		this.mContext=context;
		mMarkerID=MarkerId;
		mMisMarker =0;
		mMarkerRev =false;
		this.mLinarMesure=linarMeasure;
		this.mWaterLine =new Point[2];
		this.mWaterLine[0]=new Point();
		this.mWaterLine[1]=new Point();
		bVisibleWaterLevel=false;



	}
	public boolean isVisible(){
		return mRectCorners!=null;
	}

	/**
	 * Each edge gets its own colour so orientation is visible: top white, right green, bottom red,
	 * left black.
	 */
	void draw(Canvas canvas, Paint paint, boolean takeScreen) {
		Point left_up,right_up,right_down,left_down;
		synchronized (this) {
			if (mRectCorners != null) {
				left_up = LinarMeasure.image2Screen(mRectCorners[0]);
				right_up = LinarMeasure.image2Screen(mRectCorners[1]);
				right_down = LinarMeasure.image2Screen(mRectCorners[2]);
				left_down = LinarMeasure.image2Screen(mRectCorners[3]);
				paint.setStrokeWidth(3f);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.WHITE);
				canvas.drawLine(left_up.x, left_up.y, right_up.x, right_up.y, paint);
				paint.setColor(Color.GREEN);
				canvas.drawLine(right_up.x, right_up.y, right_down.x, right_down.y, paint);
				paint.setColor(Color.RED);
				canvas.drawLine(right_down.x, right_down.y, left_down.x, left_down.y, paint);
				paint.setColor(Color.BLACK);
				canvas.drawLine(left_down.x, left_down.y, left_up.x, left_up.y, paint);

				if (MeasureActivity.bPictureMode) {
					Point pstt,pend;
					 // mPicMeasurePos maps a row to its x; the end point takes x from row EndPos-1
					 // but uses EndPos as y.
					 pstt=LinarMeasure.image2Screen(new Point(mLinarMesure.mPicMeasurePos[mLinarMesure.mPicMeasureSttPos],mLinarMesure.mPicMeasureSttPos));
					 pend=LinarMeasure.image2Screen(new Point(mLinarMesure.mPicMeasurePos[mLinarMesure.mPicMeasureEndPos-1],mLinarMesure.mPicMeasureEndPos));
					 paint.setColor(Color.GREEN);
					canvas.drawLine(pstt.x,pstt.y,pend.x,pend.y,paint);
					if(LinarMeasure.sVisibleDangerArea){
						// Seven points run bottom (pend) through five warning rows to top (pstt);
						// returning when the warnings are null also skips the water-level drawing
						// below.
						Point[] btm2top=new Point[7];
						btm2top[0]=pend;
						if( mLinarMesure.mPicMeasureWarning==null){
							return;
						}

						btm2top[1]=LinarMeasure.image2Screen(new Point(mLinarMesure.mPicMeasurePos[mLinarMesure.mPicMeasureWarning[0]],mLinarMesure.mPicMeasureWarning[0]));

						btm2top[6]=pstt;
						paint.setStrokeWidth(20);

						int i;
						// Draws bands 1-2 through 4-5 with colours 0 to 3; after the loop i is 4,
						// so the last band from the fifth warning row to pstt uses colour 4.
						for(i=0;i<4;i++){
							btm2top[i+2]=LinarMeasure.image2Screen(new Point(mLinarMesure.mPicMeasurePos[mLinarMesure.mPicMeasureWarning[i+1]],mLinarMesure.mPicMeasureWarning[i+1]));
							paint.setColor(LinarMeasure.sWarningLevelColor[i]);
							canvas.drawLine(btm2top[i+1].x,btm2top[i+1].y,btm2top[i+2].x,btm2top[i+2].y,paint);
							Log.d("Test", "points[" + (i + 1) + "] = " + btm2top[i + 1] + " points[" + (i + 2) + "] = " + btm2top[i + 2]);
						}
						paint.setColor(LinarMeasure.sWarningLevelColor[i]);
						canvas.drawLine(btm2top[i+1].x,btm2top[i+1].y,btm2top[i+2].x,btm2top[i+2].y,paint);

					}
					if(bVisibleWaterLevel){
						Point p;
						paint.setStrokeWidth(5f);
						if(takeScreen){
							// Alpha 64 gives a translucent magenta for screenshots; the on-screen
							// line is opaque, and the touch and water points are left out of
							// screenshots.
							paint.setColor((64 << 24) + 0xff00ff);
						}else{
							paint.setColor(0xffff00ff);
						}
						canvas.drawLine(mWaterLine[0].x,mWaterLine[0].y,mWaterLine[1].x,mWaterLine[1].y,paint);
						if(!takeScreen){
							paint.setColor(Color.WHITE);
							paint.setStrokeWidth(15f);
							p=LinarMeasure.image2Screen(mPoint);
							canvas.drawPoint(p.x,p.y,paint);
							// MISS_VALUE means no level could be measured, but the touch point is
							// still drawn.
							if(mWaterLevel!=LinarMeasure.MISS_VALUE) {
								p = LinarMeasure.image2Screen(mWaterPoint);
								canvas.drawPoint(p.x, p.y, paint);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A null input counts a miss only while the marker is visible; after ten consecutive misses
	 * the corners are dropped and the map scale reset. Any call hides the water level. Returns
	 * makeLinarMeasure's result when corners are given, otherwise false.
	 */
	boolean setRectCorners(Point[] rectCorners) {
		synchronized (this) {
			bVisibleWaterLevel=false;
			if (rectCorners == null) {
				if(mRectCorners!=null) {
					mMisMarker++;
					if (mMisMarker >= MISS_MARKER_MAX) {
						mMisMarker = 0;
						mRectCorners = null;
						if (mARMarkerInterface != null) {
							mARMarkerInterface.resetMapScaleSize();
						}
					}
				}
			} else {
				mMisMarker = 0;
				// Portrait rotates each point as (x, y) to (sPicWidth - y, x) and shifts the order
				// so input corner 3 becomes left-up; with sPicWidth 480, (100, 50) becomes (430,
				// 100).
				if (ARStageRenderer.sIsPortrait) {
					mRectCorners = new Point[4];
					// 左上、右上、右下、左下の順番に変更
					mRectCorners[0] = new Point(LinarMeasure.sPicWidth - rectCorners[3].y, rectCorners[3].x);
					mRectCorners[1] = new Point(LinarMeasure.sPicWidth - rectCorners[0].y, rectCorners[0].x);
					mRectCorners[2] = new Point(LinarMeasure.sPicWidth - rectCorners[1].y, rectCorners[1].x);
					mRectCorners[3] = new Point(LinarMeasure.sPicWidth - rectCorners[2].y, rectCorners[2].x);
				} else {
					// Landscape keeps the caller's array itself.
					mRectCorners = rectCorners;
				}
				return mLinarMesure.makeLinarMeasure(mRectCorners, iMarkerSize, iMarkerHeight,bNonLinearFlag);
			}
			return false;
		}
	}

	void clearRectCorners(){
		synchronized (this) {
			bVisibleWaterLevel = false;
			mRectCorners = null;
			mMisMarker =0;
		}
	}
	/**
	 * Rebuilds the mapping with current settings, leaving the miss counter and water-level
	 * visibility as they are.
	 */
	void resetRectCorners(){
		if (mRectCorners != null)
		mLinarMesure.makeLinarMeasure(mRectCorners,iMarkerSize,iMarkerHeight,bNonLinearFlag);

	}
	public void setARMarkerInterface(ARMarkerInterface arMarkerInterface){
		mARMarkerInterface=arMarkerInterface;

	}

	/**
	 * The touch is stored even without corners, so a later resetPoint can compute from it.
	 * calcWaterLine fills mWaterPoint and mWaterLine; any exception hides the level.
	 */
	public void setPoint(Point touchPoint) {
		synchronized (this) {
			mPoint = LinarMeasure.screen2Image(touchPoint);
			if(mRectCorners != null) {
				try {
					mWaterLevel=mLinarMesure.calcWaterLine(mPoint, mWaterPoint,mWaterLine);
					bVisibleWaterLevel=true;
				} catch (Exception e) {
					bVisibleWaterLevel=false;
				}
			}
		}
	}

	/**
	 * 水位の再計算
	 */
	void resetPoint() {
		synchronized (this) {
			if(mPoint != null && mRectCorners != null) {
				try {
					mWaterLevel=mLinarMesure.calcWaterLine(mPoint, mWaterPoint,mWaterLine);
					bVisibleWaterLevel= true;
				} catch (Exception e) {
					bVisibleWaterLevel=false;
				}
			}
		}
	}
	/**
	 * Takes an image-space point directly, without screen2Image.
	 */
	void resetPoint(Point point){
		mPoint=point;
		resetPoint();

	}

	/**
	 * The error code is returned only when mWaterPoint is null.
	 */
	public int getWaterLevel() {
		if(mWaterPoint!=null) {
			return mWaterLevel;
		}else{
			return MeasureActivity.MEASURE_ERRORCODE;
		}
	}

	/**
	 * Feet values are tenths: 57 gives "5.7ft", -23 gives "-2.3ft". Inches and centimetres print
	 * as integers; MISS_VALUE gives null.
	 */
	public String getWaterLevelString(){
		String mesure;
		if(mWaterPoint != null && mWaterLevel!=LinarMeasure.MISS_VALUE) {
			if(ARStageRenderer.sMeasureUnit == ARStageRenderer.MEASURE_UNIT_FT){
				if(mWaterLevel<0){
					mesure = String.format(Locale.ENGLISH,"-%d.%dft",-mWaterLevel / 10, -mWaterLevel% 10);
				}else {
					mesure = String.format(Locale.ENGLISH,"%d.%dft",mWaterLevel / 10, mWaterLevel % 10);
				}
			}else{
				if(ARStageRenderer.sMeasureUnit == ARStageRenderer.MEASURE_UNIT_IN){
					mesure = String.format(Locale.ENGLISH,"%din",mWaterLevel);
				}else{
					mesure = String.format(Locale.ENGLISH,"%dcm",mWaterLevel);
				}
			}
			return mesure;
		}
		return null;

	}

	public Point getWaterPoint() {
		return mWaterPoint;
	}
	public void disableWaterLevel(){
		bVisibleWaterLevel =false;
	}
	public Point[] getMarkerRectCorners(){
		return mRectCorners;
	}

	public String getMarkerHeight(){
		if(mMarkerHeightRaw!=null){
			return mMarkerHeightRaw;
		}
		return ARStageRenderer.calumm2Unit(iMarkerHeight,false);
	}

	/**
	 * The raw text is kept even if parsing fails, leaving iMarkerHeight unchanged, so
	 * getMarkerHeight then returns the unparsable text.
	 */
	public void setMarkerHeight(String num) {
		this.mMarkerHeightRaw=num;
		try {
			float flt=Float.parseFloat(num);
			iMarkerHeight=ARStageRenderer.calcUnit2mm(flt);

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	public int getMarkerSize() {
		return iMarkerSize;
	}

	public void setMarkerSize(int num) {
		this.iMarkerSize = num;
	}
	/**
	 * Writes one line "size,height,rev,nonlinear," ended by a carriage return, overwriting the
	 * file.
	 */
	public void saveMarkerSetting(){
		// 例外処理
		try {
			// 出力ストリームを取得
			OutputStream out = mContext.openFileOutput("Marker"+ mMarkerID +".dat", Context.MODE_PRIVATE);
			// PrintWriterを作成
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(out,"UTF-8"));
			pw.write(getMarkerSize()+",");
			pw.write(getMarkerHeight()+",");
			pw.write(mMarkerRev +",");
			pw.write(bNonLinearFlag+",");

			pw.write("\r");
			// ストリームをフラッシュ
			pw.flush();
			// ストリームを閉じる
			pw.close();
		} catch (IOException e) {
			// 例外発生時処理
			e.printStackTrace();
		}

	}
	/**
	 * Each line is applied in turn, so the last complete line wins. A short line or bad number
	 * stops reading silently, keeping the fields already set; a missing file leaves the defaults.
	 */
	void loadMarkerSetting(){
		//読み込み
		// 例外処理
		try {
			String str;
			// 入力ストリームを取得
			FileInputStream file = mContext.openFileInput("Marker" + mMarkerID + ".dat");
			// 入力ストリームを読み込むためのReaderを作成
			BufferedReader br = new BufferedReader(new InputStreamReader(file));

			str = br.readLine();
			while (str != null) {
				String[] s = str.split(",");
				// readLine accepts the lone carriage return written by saveMarkerSetting as a line
				// end.
				setMarkerSize(Integer.parseInt(s[0]));
				setMarkerHeight(s[1]);
				mMarkerRev = Boolean.parseBoolean(s[2]);
				bNonLinearFlag = Boolean.parseBoolean(s[3]);


				str = br.readLine();
			}
			br.close();
		} catch (ArrayIndexOutOfBoundsException ee) {
		} catch (NumberFormatException ee) {
		} catch (FileNotFoundException e) {
			// ファイルが無い事もある
		} catch (IOException e) {
		}

	}
	public float getMeasureX(int position) {
		return mWaterMeasureX[position];
	}
	public float getMeasureY(int position) {
		return mWaterMeasureY[position];
	}
	public int getMeasure(int position) {
		return mWaterMeasure[position];
	}

	public LinarMeasure getLinarMesure() {
		return mLinarMesure;
	}
	public Point getTouchPoint() {
		return mPoint;
	}

	public boolean isVisibleWaterLevel() {
		return bVisibleWaterLevel;
	}

	/**
	 * Asks where the next level starts, then probes up to ten rows upward from that y at
	 * mWaterPoint.x, recomputing until the level reaches the target; for level 57 and y 300 it
	 * tries rows 300, 299 and so on for 58. Each probe replaces mPoint, so a failed search keeps
	 * the last probe.
	 */
	public void moveUp() {
		if(mWaterPoint!=null) {
			int targetLevel = mWaterLevel + 1;
			int y = mLinarMesure.getMesureUp(targetLevel);
			if(y != LinarMeasure.MISS_VALUE) {

				for (int i = 0; i < 10; i++) {
					mPoint = new Point(mWaterPoint.x, y - i);
					resetPoint();
					if (mWaterLevel >= targetLevel) {
						break;
					}
				}
			}
		}
	}
	/**
	 * Mirror of moveUp, probing rows downward from y toward one level lower.
	 */
	public void moveDown() {
		if(mWaterPoint!=null) {
			int targetLevel = mWaterLevel - 1;
			int y = mLinarMesure.getMesureDown(targetLevel);
			if (y != LinarMeasure.MISS_VALUE) {
				for (int i = 0; i < 10; i++) {
					mPoint = new Point(mWaterPoint.x, y + i);
					resetPoint();
					if (mWaterLevel <= targetLevel) {
						break;
					}

				}
			}
		}
	}
	/**
	 * Rebuilds the mapping at once if the marker is visible; the current water level is not
	 * recomputed here.
	 */
	public void setNonLinearFlag(boolean NonLinear){
		bNonLinearFlag=NonLinear;
		if(mRectCorners!=null) {
			mLinarMesure.makeLinarMeasure(mRectCorners, iMarkerSize, iMarkerHeight, bNonLinearFlag);
		}
	}

	public boolean getNonLinearFlag() {
		return bNonLinearFlag;
	}


}
