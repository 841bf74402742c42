/*
 * Builds per-row lookup tables that turn a picture row into a measured value along an axis through
 * four marker points. It also converts between image and screen coordinates through static offsets
 * and a scale. makeLinarMeasure must run first. It fills, for every row, the axis x position, the
 * raw value and a value rounded to the unit that ARStageRenderer.sMeasureUnit selects at that
 * moment. It records the first row that reaches each of five warning levels. It can also redo the
 * tables through a tangent-mapped virtual plane to allow for the camera angle. calcWaterLine,
 * getMesureUp and getMesureDown only read those tables, while the static picture size, view rate,
 * offsets and levels are shared by every instance.
 */
package rims.swocwl.arlib;

import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;

public class LinarMeasure {
	
	/**
	 * Returned by calcWaterLine and the getMesure scans when no row qualifies.
	 */
	static final int MISS_VALUE  = -9999999;

	/**
	 * Screen pixels per image pixel: image2Screen multiplies by it and screen2Image divides by it.
	 */
	public static float		sImageViewRate = 1.0f;
	public static int		sPicWidth  = 2400;
	public static int		sPicHeight = 3200;
	/**
	 * Five thresholds held at ten times the values given to setLevel, on the same scale as
	 * mPicMeasureVal.
	 */
	public static int[]		sWarningLevel = new int[5];
	public static int[]		sWarningLevelColor = new int[5];
	public static boolean	sVisibleDangerArea = true;
	

	private static int mViewImageLeft  = 0;
	private static int mViewImageTop   = 0;
	private static int mViewSurfaceLeft= 0;
	private static int mViewSurfaceTop = 0;
	public static  int mMarkerDotSize  = 0;
	public static  int mMarkerYCenter  = 0;

	/**
	 * Half the camera's view angle in radians (about 15 degrees), used by the tangent mapping in
	 * picture2Virtual and for mVirHeight.
	 */
	static  float 	sCameraHaflWideAngle = 0.2617992f;

	private static boolean	sUserNonLinear = true;

	/**
	 * Picture tables are indexed by row: Pos is the axis x at that row, Val the raw value, Cen Val
	 * rounded to the current unit; MaxLen is the allocated length.
	 */
	int  mPicMeasureSttPos   = 0;
	int  mPicMeasureEndPos   = 0;
	private float  mPicSinCos       = 0;		
	private float  mPicTanVal       = 0;		
	int[]mPicMeasurePos     = null;
	private int[]mPicMeasureVal     = null;
	private int[]mPicMeasureCen     = null;
	private int  mPicMeasureMaxLen  = 0;

	/**
	 * 3275 is what makeLinarMeasure computes for 3200 rows, so picture2Virtual centres correctly
	 * before the first non-linear build.
	 */
	private int mVirHeight = 3275;
	private int  mVirMeasureSttPos   = 0;
	private int  mVirMeasureEndPos   = 0;
	private int[]mVirMeasurePos     = null;
	private int[]mVirMeasureVal     = null;
	private int[]mVirMeasureCen     = null;
	private int  mVirMeasureMaxLen  = 0;

	/**
	 * For each warning level, the first row whose raw value is at or below it; sPicHeight-1 means
	 * none was found.
	 */
	int[] mPicMeasureWarning  = new int[5];

	/**
	 * Each of the five comma-separated levels is scaled by 10. Either array is left unchanged
	 * unless it has exactly five entries, and a malformed number or colour throws from parseInt or
	 * parseColor.
	 */
	public static void setLevel(String banval, String[] color) {

		String[] level = banval.split(",");
		if(level.length == 5) {
			sWarningLevel[0] = Integer.parseInt(level[0]) * 10;
			sWarningLevel[1] = Integer.parseInt(level[1]) * 10;
			sWarningLevel[2] = Integer.parseInt(level[2]) * 10;
			sWarningLevel[3] = Integer.parseInt(level[3]) * 10;
			sWarningLevel[4] = Integer.parseInt(level[4]) * 10;
		}

		if(color.length == 5) {
			sWarningLevelColor[0] = Color.parseColor(color[0]);
			sWarningLevelColor[1] = Color.parseColor(color[1]);
			sWarningLevelColor[2] = Color.parseColor(color[2]);
			sWarningLevelColor[3] = Color.parseColor(color[3]);
			sWarningLevelColor[4] = Color.parseColor(color[4]);
		}
	}

	/**
	 * Each setter stores one offset and derives the other from sImageViewRate, so both stay in
	 * step; with a rate of 2, surface left 100 gives image left 50.
	 */
	static void setSurfaceLeft( int left ) {
		mViewImageLeft = (int)(left / sImageViewRate );
		mViewSurfaceLeft = left;
	}
	static void setSurfaceTop( int top ) {
		mViewImageTop = (int)(top / sImageViewRate);		
		mViewSurfaceTop = top;
	}
	public static void setImageLeft( int left ) {
		mViewImageLeft = left;
		mViewSurfaceLeft = (int)(left * sImageViewRate);
	}
	public static void setImageTop( int top ) {
		mViewImageTop = top;
		mViewSurfaceTop = (int)(top * sImageViewRate);
	}
	
	public static int getSurfaceLeft( ) { return mViewSurfaceLeft;	}
	public static int getSurfaceTop(  ) { return mViewSurfaceTop; 	}

	/**
	 * Subtracts the image offset before scaling; screen2Image reverses this up to int truncation.
	 */
	static Point image2Screen( Point ptImage ) {
		return( new Point((int)((ptImage.x - mViewImageLeft)*sImageViewRate),
				(int)((ptImage.y - mViewImageTop)*sImageViewRate)) );
	}
	static Point screen2Image( Point ptScreen ) {
		return( new Point((int)(ptScreen.x / sImageViewRate) + mViewImageLeft,
				(int)(ptScreen.y / sImageViewRate) + mViewImageTop) );
	}


	/**
	 * Returns the rounded value at the axis row level with the touched image point, clamped to 0,
	 * or MISS_VALUE if either row falls outside the picture. It also fills ptCross with that axis
	 * point and ptDraw with a line through the touch on screen, tilted by mPicTanVal.
	 */
	int calcWaterLine( Point ptImage, Point ptCross, Point[] ptDraw ) {

		int res = MISS_VALUE;
		Point ptTouch = image2Screen( ptImage );

		if( ptImage.y >= 0 && ptImage.y < sPicHeight ){
			// Moves from the touched row to the axis by the horizontal gap to the axis times
			// sin*cos of the axis tilt.
			int yCrossOnImage = ptImage.y - (int)((mPicMeasurePos[ptImage.y]-ptImage.x)*mPicSinCos); 

			if( yCrossOnImage >= 0 && yCrossOnImage < sPicHeight ){
				ptDraw[0].x = 0;  						ptDraw[1].x = sPicWidth;
				ptDraw[0].y = ptTouch.y + (int)( ptTouch.x * mPicTanVal);
				ptDraw[1].y = ptTouch.y - (int)((sPicWidth-ptTouch.x)*mPicTanVal);
				ptCross.x = mPicMeasurePos[yCrossOnImage];
				ptCross.y = yCrossOnImage;

				res = mPicMeasureCen[yCrossOnImage];
				if( res < 0 ) res = 0;
			}
		}
		return res;
	}

	private int picture2Virtual( int iPicY ){
		int iHaftHeight = sPicHeight/2;
		// Maps a picture row to the virtual plane by the tangent of its angle from the centre row,
		// which lands on mVirHeight/2. With 3200 rows, row 0 gives about 0 and the last row about
		// 3273.
		int iVirtualY = (int)(iHaftHeight*Math.tan(sCameraHaflWideAngle*(iPicY-iHaftHeight)/iHaftHeight)/sCameraHaflWideAngle)
				+ mVirHeight  / 2;
		return iVirtualY;
	}

	/**
	 * ptMarker needs four points, indexes 0 and 1 being the top pair and 2 and 3 the bottom pair.
	 * Returns false without filling the tables when the pair centres coincide or share a row,
	 * since the row step would divide by zero.
	 */
	boolean makeLinarMeasure( Point[] ptMarker, int iMarkerSize, int iMarkerWater, boolean bNonLinear ){

		sUserNonLinear = bNonLinear;

		// Tables only grow, so an earlier larger allocation is reused.
		if( mPicMeasureMaxLen < sPicHeight ) {
			mPicMeasurePos    = new int[sPicHeight]; 
			mPicMeasureVal    = new int[sPicHeight];
			mPicMeasureCen    = new int[sPicHeight];
			mPicMeasureMaxLen = sPicHeight;
		}

		// Value at the bottom centre: the given water value less half the marker size.
		int iMarkerBttWater = iMarkerWater - iMarkerSize/2;

		Point ptCenTop = new Point((ptMarker[0].x+ptMarker[1].x+1)/2, (ptMarker[0].y+ptMarker[1].y+1)/2);
		Point ptCenBtt = new Point((ptMarker[2].x+ptMarker[3].x+1)/2, (ptMarker[2].y+ptMarker[3].y+1)/2);
		int xCenDis = ptCenBtt.x - ptCenTop.x;
		int yCenDis = ptCenBtt.y - ptCenTop.y;

		mMarkerYCenter = (ptCenBtt.y + ptCenTop.y)/2;

		// Centre-to-centre distance in pixels, rounded; iMarkerSize units correspond to this many
		// pixels.
		mMarkerDotSize = (int) (Math.sqrt((double)xCenDis*(double)xCenDis+(double)yCenDis*(double)yCenDis)+0.5);

		if( mMarkerDotSize == 0 || yCenDis == 0 ) return false;

		double sinVal = (double)xCenDis / mMarkerDotSize;
		double cosVal = (double)yCenDis / mMarkerDotSize;
		if( cosVal == 0.0 ) return false;
		mPicSinCos      = (float)(sinVal * cosVal);

		mPicTanVal      = (float)(sinVal / cosVal);

		// Row offsets are taken from the bottom centre, so rows above it get larger values and
		// rows below it smaller.
		mPicMeasureSttPos = ptCenBtt.y;
		mPicMeasureEndPos = sPicHeight;

		// Reset to the "not found" sentinel before the scan below.
		for(int j= 0 ; j < 5 ; j++)
		{
			mPicMeasureWarning[j] = mPicMeasureEndPos-1;
		}

		for( int i = 0 ; i < mPicMeasureEndPos ; i ++)
		{
			// With bottom centre (1200, 2000), top centre (1200, 1000) and iMarkerSize 1000, row
			// 2500 gets x 1200 and a value 500 below the bottom value.
			mPicMeasurePos[i] = ptCenBtt.x + (i-mPicMeasureSttPos)*xCenDis/yCenDis;
			mPicMeasureVal[i] = iMarkerBttWater - (i-mPicMeasureSttPos)*iMarkerSize/mMarkerDotSize;

			// Adding half the divisor rounds to nearest: a value of 1000 gives 33 in feet, 39 in
			// inches and 100 otherwise.
			if( ARStageRenderer.sMeasureUnit == ARStageRenderer.MEASURE_UNIT_FT ) {
				// feet
				mPicMeasureCen[i] = (mPicMeasureVal[i]*100+1524)/3048;
			}else if( ARStageRenderer.sMeasureUnit == ARStageRenderer.MEASURE_UNIT_IN ) {
				// inches
				mPicMeasureCen[i] = (mPicMeasureVal[i]*10+127)/254;
			}else{
				mPicMeasureCen[i] = (mPicMeasureVal[i]+5)/10;
			}

			for(int j= 0 ; j < 5 ; j++)
			{
				// Only levels still at the sentinel are set, so each keeps its first qualifying
				// row, never above the bottom centre row.
				if(mPicMeasureWarning[j] == (mPicMeasureEndPos-1))
				{
					if(mPicMeasureVal[i] <= sWarningLevel[j])
					{
						Log.d("Test", "W mPicMeasureVal[i] = " + mPicMeasureVal[i]);
						mPicMeasureWarning[j] = i;
						if(mPicMeasureWarning[j] < mPicMeasureSttPos) mPicMeasureWarning[j] = mPicMeasureSttPos;
					}
				}
			}
		}

		if( sUserNonLinear == false ) {
			return true;
		}

		// With 3200 rows and the default angle this is 3200*1.0235, rounded to 3275; it must be
		// set before picture2Virtual runs below.
		mVirHeight = (int)(sPicHeight*Math.tan(sCameraHaflWideAngle)/sCameraHaflWideAngle+0.5);

		if( mVirMeasureMaxLen < mVirHeight ) {
			mVirMeasurePos    = new int[mVirHeight]; 
			mVirMeasureVal    = new int[mVirHeight];
			mVirMeasureCen    = new int[mVirHeight];
			mVirMeasureMaxLen = mVirHeight;
		}

		Point[] ptVirMarker = new Point[4];
		for( int i = 0; i < 4; i ++ ){
			// Only the rows are mapped into the virtual plane; the x positions are kept.
			ptVirMarker[i] = new Point(ptMarker[i].x, picture2Virtual(ptMarker[i].y) ); 
		}

		ptCenTop.x = (ptVirMarker[0].x+ptVirMarker[1].x+1)/2; ptCenTop.y = (ptVirMarker[0].y+ptVirMarker[1].y+1)/2;
		ptCenBtt.x = (ptVirMarker[2].x+ptVirMarker[3].x+1)/2; ptCenBtt.y = (ptVirMarker[2].y+ptVirMarker[3].y+1)/2;
		xCenDis = ptCenBtt.x - ptCenTop.x;  yCenDis = ptCenBtt.y - ptCenTop.y;

		int virMarkerDotSize = (int)Math.sqrt((double)xCenDis*(double)xCenDis+(double)yCenDis*(double)yCenDis);

		mVirMeasureSttPos = ptCenBtt.y;
		mVirMeasureEndPos = mVirHeight;
		for( int i = 0; i < mVirMeasureEndPos; i ++ ) {
			mVirMeasurePos[i] = ptCenBtt.x + (i-mVirMeasureSttPos)*xCenDis/yCenDis;
			mVirMeasureVal[i] = iMarkerBttWater - (i-mVirMeasureSttPos)*iMarkerSize/virMarkerDotSize;

			if( ARStageRenderer.sMeasureUnit == ARStageRenderer.MEASURE_UNIT_FT ) {
				// feet
				mVirMeasureCen[i] = (mVirMeasureVal[i]*100+1524)/3048;
			}else if( ARStageRenderer.sMeasureUnit == ARStageRenderer.MEASURE_UNIT_IN ) {
				// inches
				mVirMeasureCen[i] = (mVirMeasureVal[i]*10+127)/254;
			}else{
				mVirMeasureCen[i] = (mVirMeasureVal[i]+5)/10;
			}
		}

		for(int j= 0 ; j < 5 ; j++)
		{
			mPicMeasureWarning[j] = mPicMeasureEndPos-1;
		}

		// Each picture row copies the virtual row it maps to; for 3200 rows the indexes run from 0
		// to about 3273, inside mVirHeight.
		for(int i= 0 ; i < mPicMeasureEndPos ; i ++)
		{
			int i_new = picture2Virtual(i);
			mPicMeasureVal[i] = mVirMeasureVal[i_new];
			mPicMeasureCen[i] = mVirMeasureCen[i_new];
			mPicMeasurePos[i] = mVirMeasurePos[i_new];

			for(int j= 0 ; j < 5 ; j++)
			{
				if(mPicMeasureWarning[j] == (mPicMeasureEndPos-1))
				{
					if(mPicMeasureVal[i] <= sWarningLevel[j])
					{
						Log.d("Test", "V mPicMeasureVal[i] = " + mPicMeasureVal[i]);
						mPicMeasureWarning[j] = i;
						if(mPicMeasureWarning[j] < mPicMeasureSttPos) mPicMeasureWarning[j] = mPicMeasureSttPos;
					}
				}
			}
		}


		return true;
	}

	/**
	 * Scans downward for the last row whose rounded value is still at or above the target. With
	 * values 101, 99 and a target of 100 it returns the first row, while getMesureDown returns the
	 * second. Rows whose axis x is 0 are skipped.
	 */
	int getMesureUp( int iMeasureValue ) {
		int res = MISS_VALUE;

		for( int i = 0; i < sPicHeight - 1; i ++ ) {
			if( mPicMeasurePos[i]!= 0 && mPicMeasurePos[i+1]!= 0 && mPicMeasureCen[i] >= iMeasureValue && mPicMeasureCen[i+1] < iMeasureValue ) {
				res = i;
				break;
			}
		}
		return res;
	}
	/**
	 * Returns the first row whose rounded value is at or below the target while the row above it
	 * is still higher.
	 */
	int getMesureDown( int iMeasureValue ) {
		int res = MISS_VALUE;

		for( int i = 1; i < sPicHeight; i++ ){
			if( mPicMeasurePos[i]!= 0 && mPicMeasurePos[i-1]!= 0 && mPicMeasureCen[i] <= iMeasureValue && mPicMeasureCen[i-1] > iMeasureValue ) {
				res = i;
				break;
			}
		}
		return res;
	}

	void release() {
		// The tables are made again at the next measure.
		mPicMeasureMaxLen = 0;
		mVirMeasureMaxLen = 0;
		// Nulling the tables means makeLinarMeasure must run again before calcWaterLine or the
		// getMesure scans.
		mPicMeasurePos    = null;
		mPicMeasureVal    = null;
		mPicMeasureCen    = null;
		mVirMeasurePos    = null;
		mVirMeasureVal    = null;
		mVirMeasureCen    = null;
	}

}
