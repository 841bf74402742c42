/*
 * Shows a still picture that can be pinch-zoomed, dragged and zoomed in steps, and draws the
 * renderer's overlay on top. The zoom rate and the left/top offsets of the visible window live in
 * LinarMeasure's static state, which this view writes; mCurrentX/mCurrentY hold the bitmap point
 * kept at the view's centre. Gestures and zoom() change the rate or the centre, then redrawImage
 * clamps both, rebuilds the image matrix, resets the active marker's point and calls the zoom
 * listener. setImage must run first, after layout, because it sets the bitmap, base scale and
 * maximum that every later step uses.
 */
package rims.swocwl.arlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.Toast;

import rims.swocwl.MeasureActivity;

/**
 * 計測モードで、指定された画像をズーム、移動表示するクラス
 */
public class MyImageView extends ImageView {
    /**
     * Called at the end of every redrawImage, after the rate and offsets have been clamped.
     */
    public interface ZoomInterface {
        void updateZoomRate();
    }

    private boolean mZooming; //ズーム中かどうかを示すフラグ
    private ScaleGestureDetector mGestureDetector; //マルチタッチジェスチャーの処理を行う

    private Paint mPaint;// 汎用ペイント
    private Matrix mImageMatrix = new Matrix();
    private ScaleType mBaseScaleType = ScaleType.FIT_XY;

    private ARStageRenderer mARStageRenderer; // 描画を管理するクラスのインスタンス

    private MarkerObject mActiveMarker;// アクティブなマーカーを提供する。
    /**
     * Copy of the marker's water point taken at ACTION_DOWN and restored when a pinch begins.
     */
    private Point mPrevPoint;

    /**
     * Bitmap-pixel coordinates of the point kept at the view centre (current) and of the point
     * under the pinch focus (next).
     */
    private float mCurrentX, mCurrentY;
    private float mNextX, mNextY;
    private float mBaseScale; // 画面にフィットさせたときのズーム率倍率
    /**
     * Set by setImage to 8 times the base scale; redrawImage never lets the rate exceed it.
     */
    private float mMaxScale;
    /**
     * Set at ACTION_DOWN and cleared when a pinch begins; a drag at base scale moves the marker
     * only while it is set.
     */
    private boolean bSearchMode;

    // スクリーンショットを撮りたかったらtrueにセットする
    private boolean bTakeScreen;
    // 画像座標継承
    private float mPointX, mPointY, mBaseFixX, mBaseFixY; // 画像移動のための座標キャッシュ
    /**
     * When set, the next ACTION_MOVE takes its own position as the drag start instead of the
     * ACTION_DOWN point.
     */
    private boolean bRefPoint;
    private Bitmap mBitmap;

    public MyImageView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        bTakeScreen = false;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setScaleType(mBaseScaleType);
        mZooming = false;
        // Detect the ScaleGesture to call method for ZoomView.
        mGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // The current offsets become the drag origin, and bRefPoint makes the next move
                // take a fresh start point, so lifting one finger after a pinch and dragging on
                // does not jump back to the old down point.
                mZooming = false;
                mBaseFixX = LinarMeasure.getSurfaceLeft();
                mBaseFixY = LinarMeasure.getSurfaceTop();
                bRefPoint = true;
                redrawImage();
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mZooming = true;
                bSearchMode = false;
                // Converts the focus from view pixels to bitmap pixels as (offset + focus) / rate;
                // for example, left 540, focus x 300 and rate 0.5 give 1680.
                mNextX = (LinarMeasure.getSurfaceLeft() + detector.getFocusX()) / LinarMeasure.sImageViewRate;
                mNextY = (LinarMeasure.getSurfaceTop() + detector.getFocusY()) / LinarMeasure.sImageViewRate;
                if (mActiveMarker != null && mPrevPoint != null) {
                    // Undoes any marker move the first finger made before the second finger
                    // landed.
                    mActiveMarker.resetPoint(mPrevPoint);
                }
                invalidate();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                LinarMeasure.sImageViewRate *= detector.getScaleFactor();
                // Each scale event moves the centre a tenth of the way toward the focus, so 2160
                // moving toward 3160 gives 2260, and the view drifts smoothly toward the pinch
                // point.
                mCurrentX = (mCurrentX * 9 + mNextX) / 10;
                mCurrentY = (mCurrentY * 9 + mNextY) / 10;
                redrawImage();
                return true;
            }

        });
    }

    /**
     * 画像のリサイズ再描画を担当。
     */
    private void redrawImage() {
        // Keeps the rate between the fit-to-width scale and 8 times that scale.
        if (LinarMeasure.sImageViewRate < mBaseScale)
            LinarMeasure.sImageViewRate = mBaseScale;
        if (LinarMeasure.sImageViewRate > mMaxScale)
            LinarMeasure.sImageViewRate = mMaxScale;
        // Offsets place mCurrent at the view centre; with rate 0.5, mCurrentX 2160 and width 1080,
        // left is 0.5*2160 - 540 = 540.
        LinarMeasure.setSurfaceLeft((int) ((LinarMeasure.sImageViewRate) * mCurrentX - getWidth() / 2));
        LinarMeasure.setSurfaceTop((int) ((LinarMeasure.sImageViewRate) * mCurrentY - getHeight() / 2));
        // When the scaled picture is narrower than the view, it is centred with a negative offset:
        // height 1920 against 3240*0.25 = 810 gives top (810 - 1920) / 2 = -555.
        if (getWidth() > LinarMeasure.sImageViewRate * mBitmap.getWidth()) {
            LinarMeasure.setSurfaceLeft((int) ((LinarMeasure.sImageViewRate * mBitmap.getWidth() - getWidth()) / 2.0f));
        } else {
            // Otherwise the window is held inside the picture, between 0 and the scaled size minus
            // the view size.
            if (LinarMeasure.getSurfaceLeft() < 0) {
                LinarMeasure.setSurfaceLeft(0);
            } else if (LinarMeasure.getSurfaceLeft() + getWidth() > LinarMeasure.sImageViewRate
                    * mBitmap.getWidth()) {
                LinarMeasure.setSurfaceLeft((int) (LinarMeasure.sImageViewRate * mBitmap.getWidth() - getWidth()));
            }
        }
        if (getHeight() > LinarMeasure.sImageViewRate * mBitmap.getHeight()) {
            LinarMeasure.setSurfaceTop((int) ((LinarMeasure.sImageViewRate * mBitmap.getHeight() - getHeight()) / 2.0f));
        } else {
            if (LinarMeasure.getSurfaceTop() < 0) {
                LinarMeasure.setSurfaceTop(0);
            } else if (LinarMeasure.getSurfaceTop() + getHeight() > LinarMeasure.sImageViewRate
                    * mBitmap.getHeight()) {
                LinarMeasure.setSurfaceTop((int) (LinarMeasure.sImageViewRate * mBitmap.getHeight() - getHeight()));
            }
        }
        if (mActiveMarker != null) {
            mActiveMarker.resetPoint();
        }
        if (mZoomInterface != null) {
            mZoomInterface.updateZoomRate();
        }
        // Scale first, then translate by the negative offsets, so bitmap point (x, y) is drawn at
        // (rate*x - left, rate*y - top).
        mImageMatrix.setScale(LinarMeasure.sImageViewRate, LinarMeasure.sImageViewRate);
        mImageMatrix.postTranslate(-LinarMeasure.getSurfaceLeft(), -LinarMeasure.getSurfaceTop());
        setImageMatrix(mImageMatrix);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // During a pinch every event goes only to the detector; otherwise events are handled below
        // and then also passed to it so a pinch can start.
        if (mZooming) {
            mGestureDetector.onTouchEvent(event);
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if (mActiveMarker != null) {
                        mPrevPoint = new Point(mActiveMarker.getWaterPoint());
                    }
                    mPointX = event.getX();
                    mPointY = event.getY();
                    mBaseFixX = LinarMeasure.getSurfaceLeft();
                    mBaseFixY = LinarMeasure.getSurfaceTop();
                    bRefPoint = false;
                    bSearchMode = true;
                }
                break;
                case MotionEvent.ACTION_UP: {
                    // Requires a positive marker dot size, which is divided by twice below.
                    if (CameraControl.sSaveData && mActiveMarker != null && LinarMeasure.mMarkerDotSize > 0) {
                        Point ptTouch = mActiveMarker.getTouchPoint();
                        int iDisFromMarker = ptTouch.y - LinarMeasure.mMarkerYCenter;
                        if (iDisFromMarker < 0)
                            iDisFromMarker = -iDisFromMarker;
                        // Integer maths in tenths: size 150, distance 200 and dot size 50 give
                        // 150*200/50/50 = 12, shown as "1.2".
                        int iEstErrorOfPixel = mActiveMarker.iMarkerSize * iDisFromMarker / LinarMeasure.mMarkerDotSize / LinarMeasure.mMarkerDotSize;
                        if (iEstErrorOfPixel < 0)
                            iEstErrorOfPixel = -iEstErrorOfPixel;
                        String msg = "marker= " + LinarMeasure.mMarkerDotSize + " distance= " + iDisFromMarker + "\n" + "range= " + (iEstErrorOfPixel / 10) + "." + (iEstErrorOfPixel % 10) + " cm per marker-pixel";
                        Toast.makeText(MeasureActivity.sObj, msg, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    // マーカーの登録や点の登録、移動を担当させる。
                    if ((LinarMeasure.sImageViewRate) != mBaseScale) {
                        if (bRefPoint) {
                            mPointX = event.getX();
                            mPointY = event.getY();
                            bRefPoint = false;
                        }
                        // The offset moves opposite to the finger, so the picture follows it:
                        // dragging 100 px right lowers left by 100.
                        LinarMeasure.setSurfaceLeft((int) (mBaseFixX + mPointX - event.getX()));
                        LinarMeasure.setSurfaceTop((int) (mBaseFixY + mPointY - event.getY()));
                        // Recomputes the centre from the new offsets so that redrawImage's clamp
                        // and later pinches start from the panned position.
                        mCurrentX = (LinarMeasure.getSurfaceLeft() + getWidth() / 2) / LinarMeasure.sImageViewRate;
                        mCurrentY = (LinarMeasure.getSurfaceTop() + getHeight() / 2) / LinarMeasure.sImageViewRate;
                        redrawImage();
                    } else {
                        // マーカーの位置更新
                        if (mActiveMarker != null && MeasureActivity.bPictureMode && bSearchMode) {
                            mActiveMarker.setPoint(new Point((int) event.getX(), (int) event.getY()));
                            invalidate();
                        }
                    }
                    break;
                }
            }
            mGestureDetector.onTouchEvent(event);
        }

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The renderer draws its overlay after the image and is told whether this frame is for a
        // screenshot.
        mARStageRenderer.onDrawFrame(canvas, mPaint, bTakeScreen);
    }

    public void setImage(Bitmap bitmap) {
        setImageBitmap(bitmap);

        //サイズを記録。

        LinarMeasure.sPicWidth = bitmap.getWidth();
        LinarMeasure.sPicHeight = bitmap.getHeight();

        mBitmap = bitmap;
        // Fit-to-width scale: width 1080 and bitmap width 4320 give 0.25. It needs the view to be
        // laid out, because getWidth() is 0 before layout.
        mBaseScale = (float) getWidth() / mBitmap.getWidth();
        LinarMeasure.sImageViewRate = mBaseScale;
        mMaxScale = mBaseScale * 8;
        LinarMeasure.setSurfaceLeft(0);
        LinarMeasure.setSurfaceTop(0);
        // Starts centred on the middle of the bitmap at base scale.
        mCurrentX = mBitmap.getWidth() / 2;
        mCurrentY = mBitmap.getHeight() / 2;
        mImageMatrix.setScale(LinarMeasure.sImageViewRate, LinarMeasure.sImageViewRate);
        mImageMatrix.postTranslate(0, 0);
        setScaleType(ImageView.ScaleType.MATRIX);
        mPrevPoint = null;

        redrawImage();
    }

    public Bitmap takeScreenshot() {
        int w = getWidth();
        int h = getHeight();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        // 描画中のみスクリーンショット用のフラグを立て、終わったら必ずfalseに戻す
        bTakeScreen = true;
        Canvas canvas = new Canvas(b);
        this.draw(canvas);
        bTakeScreen = false;
        return b;
    }

    /**
     * 描画を管理するクラスのインスタンスをセットする。
     *
     * @param arStage ARStageRendererのインスタンス
     */
    public void setARStageRenderer(ARStageRenderer arStage) {
        mARStageRenderer = arStage;
    }

    /**
     * アクティブマーカーを設定する。
     *
     * @param activeMarker アクティブマーカーのインスタンスデータ
     */
    public void setActiveMarker(MarkerObject activeMarker) {
        mActiveMarker = activeMarker;
    }

    public void zoom(final int stepPercent, final boolean zoomIn) {
        // Zoom moves in steps of stepPercent percent of the base scale. With a step of 25 at 160%,
        // the step index is 6: zooming in gives 175%, and zooming out first snaps to 150%, then
        // 125% on the next call.
        int currentDiv = (int) ((LinarMeasure.sImageViewRate / mBaseScale) * 100.0f) / stepPercent;
        if (zoomIn) {
            currentDiv++;
            LinarMeasure.sImageViewRate = mBaseScale * (((float) currentDiv * stepPercent) / 100);
        } else {
            currentDiv--;
            if (LinarMeasure.sImageViewRate > mBaseScale * (((float) (currentDiv + 1) * stepPercent) / 100)) {
                LinarMeasure.sImageViewRate = mBaseScale * (((float) (currentDiv + 1) * stepPercent) / 100);
            } else {
                LinarMeasure.sImageViewRate = mBaseScale * (((float) currentDiv * stepPercent) / 100);
            }
        }
        // The stepped rate still passes through redrawImage's clamp: at base scale with step 25,
        // zooming out computes 75% but stays at 100%, and zooming in never passes 8 times the
        // base.
        redrawImage();
    }

    private ZoomInterface mZoomInterface;
    public void setZoomInterface(ZoomInterface zoomInterface) {
        mZoomInterface = zoomInterface;
    }
    /**
     * The fit-to-width scale, the lower limit of the zoom rate.
     */
    public float getViewRateBase() {
        return mBaseScale;
    }
}
