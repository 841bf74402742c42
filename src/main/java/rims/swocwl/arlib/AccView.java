/*
 * Text view that shows the tilt percentage set through setAccZ and shades its background in two
 * translucent bands, green above and magenta below a line shifted from the centre by that value.
 */
package rims.swocwl.arlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class AccView extends TextView {
	
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private Rect mTopRect = new Rect();
	private Rect mBottomRect = new Rect();

	private float mAccZ = 0f;

	public AccView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		
		int centerH = canvas.getHeight()/2;
		mPaint.setStyle(Paint.Style.FILL);

		mPaint.setColor(Color.argb(64, 0, 255, 0));
		// Split line is centre + accZ percent of half the height: on a 400 px canvas, 50 gives
		// 200+100 = 300; 100 or -100 moves it to the bottom or top edge.
		mTopRect.set(0,0,canvas.getWidth(), (int)(centerH+mAccZ*canvas.getHeight()/200));
		mBottomRect.set(0, (int)(centerH+mAccZ*canvas.getHeight()/200),canvas.getWidth(), canvas.getHeight());
		canvas.drawRect(mTopRect, mPaint);
		mPaint.setColor(Color.argb(64, 255, 0, 255));
		canvas.drawRect(mBottomRect, mPaint);
	}

	public void setAccZ(float accZ) {
		mAccZ = accZ;
		// Setting the text also triggers a redraw, so the bands follow the new value; the shown
		// number is truncated toward zero.
		setText((int)mAccZ+"%");
	}
}
