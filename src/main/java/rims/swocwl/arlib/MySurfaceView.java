/*
 * A SurfaceView that draws on the normal view drawing path and hands each frame to an
 * ARStageRenderer along with one shared anti-aliased Paint, so setARStageRenderer must be called
 * before the first draw. It records its width on every size change. It can also change its own
 * height so that it matches a content aspect ratio.
 */
package rims.swocwl.arlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

public class MySurfaceView extends SurfaceView {


		private ARStageRenderer mARStageRenderer;
		
		private Paint mPaint = null;
		
		private int mSurfaceWidth = -1;
		
		
		public MySurfaceView(Context context) {
			super(context);

			init(context);
		
	    }

	    private void init(Context ctx) {

	    	// SurfaceView skips onDraw by default, so clearing this flag is what makes onDraw run
	    	// at all.
	    	this.setWillNotDraw(false);	    	
	    	mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    }
	    
	    
	    public int getSurfaceWidth(){
	    	return mSurfaceWidth;
	    }
	    
	    @Override
	    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

	    	super.onSizeChanged(w, h, oldw, oldh);
	    	// Stays -1 until the first size change.
	    	mSurfaceWidth = w;
	    }   

	    @Override
		protected void onVisibilityChanged(View changedView, int visibility) {
	    	super.onVisibilityChanged(changedView, visibility);
	    }

	    
	    
		@Override
		protected void onDraw(Canvas canvas) {

			super.onDraw(canvas);
			
			mARStageRenderer.onDrawFrame(canvas, mPaint, false);
			
		}

		//ARStageRenderer 설정 
	    public void setARStageRenderer(ARStageRenderer arStageRenderer){
	    	
	    	mARStageRenderer = arStageRenderer;	    	
	    }
	    
	 	    
	    
		// 뷰 너비에 맞춰 그림 비율대로 높이 조정
		public void setSize(int width, int height) {

			// Integer math keeps the content ratio at the current width, e.g. a 400-wide view
			// given 800x600 gets 400*600/800 = 300; width must be nonzero.
			int finalHeight = this.getWidth() * height / width;

			// Reuses the view's existing layout params, so the view must already have them.
			ViewGroup.LayoutParams param = this.getLayoutParams();
			param.width = this.getWidth();
			param.height = finalHeight;
			
			this.setLayoutParams(param);
		}
		
}
