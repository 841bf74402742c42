/*
 * Wraps the legacy android.hardware.Camera API for one Activity. initCamera opens a camera facing
 * sCameraType, or camera 0 if none does, picks preview and picture sizes from the supported lists,
 * applies them with the saved zoom, and stores half the horizontal view angle in LinarMeasure.
 * startPreview only acts once a camera is held: it registers this object as the frame callback, so
 * each preview frame goes on to the OnPreviewInterface listener, and it applies the focus mode,
 * which may start a background task that requests autofocus every mFocusInterval milliseconds.
 * stopPreview and releaseCamera undo these steps. Zoom and picture-size changes are pushed
 * straight into the open camera's parameters, and zoom persists in the package-named
 * SharedPreferences.
 */
package rims.swocwl.arlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CameraControl implements Camera.PreviewCallback {
	/**
	 * Target pixel counts for findBestPictureSizeValue, which picks the supported picture size
	 * nearest one of them; CAMERA_CAPTURE_MIN also caps preview sizes in findBestPreviewSizeValue.
	 */
	private static final int CAMERA_CAPTURE_MAX = 80000000;
	private static final int CAMERA_CAPTURE_BIG = 8000000;
	private static final int CAMERA_CAPTURE_MID = 5000000;
	private static final int CAMERA_CAPTURE_MIN = 3000000;
	private static final int CAMERA_PREVIEW_WIDTH_DEFAULT = 640;
	private static final int CAMERA_PREVIEW_HEIGHT_DEFAULT = 480;

	/**
	 * Preview-size modes read by findBestPreviewSizeValue; the public picture modes reuse these
	 * numbers, so PICTURE_RESOLUTION_MIN means matching the preview's pixel count.
	 */
	private static final int CAMERA_RESOLUTION_NORMAL = 1;
	private static final int CAMERA_RESOLUTION_MIN = 3;
	private static final int CAMERA_RESOLUTION_MAX = 4;
	private static final int CAMERA_RESOLUTION_TEST = 5;

	public static final int PICTURE_RESOLUTION_MAX = CAMERA_RESOLUTION_MAX;
	public static final int PICTURE_RESOLUTION_MIN = CAMERA_RESOLUTION_MIN;
	public static final int PICTURE_RESOLUTION_NORMAL = CAMERA_RESOLUTION_NORMAL;
	public static final int PICTURE_RESOLUTION_BIG = 2;

	/**
	 * Mode 0 targets CAMERA_CAPTURE_MIN pixels and, unlike the other picture modes, has no public
	 * alias.
	 */
	private static final int PICTURE_RESOLUTION_LOW = 0;
	private static final int FOCUSMODE_AUTO = 0;
	private static final int FOCUSMODE_MANUAL = 1;
	private static final int FOCUSMODE_INTERVAL = 2;
	/**
	 * Milliseconds AutoFocusTask sleeps between autofocus requests.
	 */
	private long mFocusInterval = 1000;
	/**
	 * Static, so focus mode, camera facing and the skip counter are shared by every CameraControl
	 * instance.
	 */
	private static int sFocusMode = FOCUSMODE_AUTO;
	private static int sCameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
	/**
	 * Number of upcoming interval ticks on which AutoFocusTask skips autofocus; each skipped tick
	 * decrements it and startPreview resets it to 0.
	 */
	private static int sSkipFocus = 0;
	private static String sFocusModeDefault = Camera.Parameters.FOCUS_MODE_MACRO;
	static boolean sSaveZoom = true;
	public static boolean sSaveData = false;

	private Point mScreenResolution;
	private Point mCameraResolution;
	private Camera.Size mPictureResolution;

	private int iPreviewWidth = CAMERA_PREVIEW_WIDTH_DEFAULT;
	private int iPreviewHeight = CAMERA_PREVIEW_HEIGHT_DEFAULT;

	private Camera mCamera = null;
	private SurfaceView mSurfaceView = null;
	private boolean mIsActive;
	private boolean mIsOpened = false;
	private String mFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
	private int mZoomRate = 0;
	/**
	 * Defaults to MAX, so the preview is the largest supported size within 3,000,000 pixels and
	 * 1920 width unless the mode is changed.
	 */
	private int mCameraResolutionMode = CAMERA_RESOLUTION_MAX;
	private int mPictureResolutionMode = PICTURE_RESOLUTION_NORMAL;
	/**
	 * When true, findBestPictureSizeValue first narrows picture sizes to those matching the
	 * preview aspect ratio.
	 */
	private boolean bAspectCheck = false;
	private AutoFocusTask mAutoFocusTask;

	private Activity mParent;

	private Configuration mConfig;
	private OnPreviewInterface mOnPreviewInterface = null;
	private CameraZoomInterface mZoomInterface;

	public interface CameraZoomInterface {
		public void updateZoomRate();
	}

	public interface OnPreviewInterface {
		public void onPreviewFrame(byte[] data);
	}

	public CameraControl(Activity activity) {
		mParent = activity;
		iPreviewWidth = CAMERA_PREVIEW_WIDTH_DEFAULT;
		iPreviewHeight = CAMERA_PREVIEW_HEIGHT_DEFAULT;
		mConfig = mParent.getResources().getConfiguration();
		new Handler();
		SharedPreferences sp = mParent.getSharedPreferences(
				mParent.getPackageName(), Activity.MODE_PRIVATE);
		// Preferences are read once here; the saved zoom percentage is restored only when SaveZoom
		// is true, and initCamera later applies it through setZoomRate.
		sSaveZoom = sp.getBoolean("SaveZoom", true);
		sSaveData = sp.getBoolean("SaveData", false);
		if (sSaveZoom) {
			mZoomRate = sp.getInt("ZoomRate", 0);
		}
	}

	@SuppressLint("NewApi")
	public boolean initCamera(SurfaceView surface) {
		if (surface == null) {
			throw new IllegalStateException("No SurfaceView provided");
		}
		mSurfaceView = surface;

		int iCurrentCameraId = 0;
		try {
			if (mCamera == null) {
				//カメラを取得する
				int numCameras = Camera.getNumberOfCameras();
				if (numCameras == 0) {
					return false;
				}

				// 使用するカメラを決定する
				for (iCurrentCameraId = 0; iCurrentCameraId < numCameras;
					iCurrentCameraId++){
					Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
					Camera.getCameraInfo(iCurrentCameraId, cameraInfo);
					if (cameraInfo.facing == sCameraType) {
						break;
					}
				}
				Camera camera;
				// The id equals numCameras only when no camera faces sCameraType, and then camera
				// 0 is opened whatever its facing.
				if (iCurrentCameraId < numCameras) {
					camera = Camera.open(iCurrentCameraId);
				} else {
					iCurrentCameraId = 0; //Other camera
					camera = Camera.open(iCurrentCameraId);
				}
				if (camera == null) {
					throw new IOException("OpenCamera failed.");
				}
				mCamera = camera;
				// Needs mCamera set first, because setCameraDisplayOrientation calls
				// setDisplayOrientation on it.
				setCameraDisplayOrientation(iCurrentCameraId);
			}
			// Runs on every call, including when the camera is already open, so the preview is
			// bound to the surface passed this time.
			mCamera.setPreviewDisplay(mSurfaceView.getHolder());
			//サーフィスの取得
			Camera.Parameters parameters = mCamera.getParameters();

			// スクリーンサイズの初期化
			WindowManager manager = (WindowManager)mParent.getSystemService
					(Activity.WINDOW_SERVICE);
			Display display = manager.getDefaultDisplay();
			Point screenResolution = new Point();
			// Display.getSize exists only from HONEYCOMB_MR2, so older devices read width and
			// height separately.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				screenResolution.x = display.getWidth();
				screenResolution.y = display.getHeight();
			}
			else
			{
				display.getSize(screenResolution);
			}
            // Must be set before findBestPreviewSizeValue, which reads the screen width as its
            // default target width.
            mScreenResolution = screenResolution;

            // カメラのプレビュー解像度の設定
			mCameraResolution = findBestPreviewSizeValue(parameters);

			 // Pictureの解像度
			mPictureResolution = findBestPictureSizeValue(parameters, mCameraResolution);
			int iCurrentPreviewWidth = mCameraResolution.x;
			int iCurrentPreviewHeight = mCameraResolution.y;
			iPreviewWidth = iCurrentPreviewWidth;
			iPreviewHeight = iCurrentPreviewHeight;

			//カメラのプレビュー設定
			parameters.setPreviewSize(iCurrentPreviewWidth,
					iCurrentPreviewHeight);
			parameters.setPictureSize(mPictureResolution.width,
					mPictureResolution.height);
			// Preview and picture sizes go in one setParameters call; a rejected value raises a
			// RuntimeException, caught below, which leaves mIsOpened false.
			mCamera.setParameters(parameters);

			mSurfaceView.measure(iCurrentPreviewWidth,
					iCurrentPreviewHeight);
			// Applies the restored zoom percentage, which also writes it back to preferences.
			setZoomRate(mZoomRate);
	    	// Converts the horizontal view angle in degrees to half the angle in radians (degrees
	    	// × π / 360); a 60° lens gives about 0.5236.
	    	LinarMeasure.sCameraHaflWideAngle = parameters.getHorizontalViewAngle() * 3.14159f / 360f;
			mIsOpened = true;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			mIsOpened = false;
		} catch (RuntimeException e) {
			e.printStackTrace();
			mIsOpened = false;
		}
		return mIsOpened;
	}

	/**
	 * Returns the preview size for mCameraResolutionMode from candidates sorted largest pixel
	 * count first, so a first match is the largest match. Among 2048x1536, 1920x1080 and 1280x720,
	 * MAX skips 2048x1536 (3,145,728 pixels) and returns 1920x1080, while NORMAL returns 1280x720.
	 */
	private Point findBestPreviewSizeValue(Camera.Parameters parameters) {
		Point bestSize;
		if (mCameraResolutionMode == CAMERA_RESOLUTION_NORMAL &&
				"samsung".equals(Build.MANUFACTURER) &&
				"SC-02B".equals(Build.MODEL)) {
			// A fixed 720x480 is used for this one device model in NORMAL mode, bypassing the
			// supported-size list.
			bestSize = new Point(720, 480);
		} else {
			List<Camera.Size> rawSupportedSizes =
					parameters.getSupportedPreviewSizes();
			// Without a supported list the camera's current preview size is kept.
			if (rawSupportedSizes == null) {
				Camera.Size defaultSize = parameters.getPreviewSize();
				bestSize = new Point(defaultSize.width, defaultSize.height);
				return bestSize;
			}
			// ソートする為のソートリストを作成する
			List<Camera.Size> supportedPreviewSizes =
					new ArrayList<Camera.Size>(rawSupportedSizes);
			Camera.Size defaultPreview =
					parameters.getPreviewSize();
			// The current preview size is added as an extra candidate and may appear twice; a
			// duplicate never changes the result because ties keep the earlier entry.
			supportedPreviewSizes.add(defaultPreview);
			// サポートされてるプレビューのサイズをソートする
			Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>() {
				// Orders by descending pixel count; equal-area sizes keep their listed order
				// because Collections.sort is stable.
				@Override
				public int compare(Camera.Size a, Camera.Size b) {
					int aPixels = a.height * a.width;
					int bPixels = b.height * b.width;
					if (bPixels < aPixels) {
						return -1;
					}
					if (bPixels > aPixels) {
						return 1;
					}
					return 0;
				}
			});
			// TEST mode returns 960x720 even if the camera does not list it.
			if (mCameraResolutionMode == CAMERA_RESOLUTION_TEST) {
				bestSize = new Point(960,720);
				return bestSize;
			}
			Iterator<Camera.Size> it = supportedPreviewSizes.iterator();
			int minSize = 100000;
			int base_size;
			bestSize = new Point(0,0);
			// MIN returns the largest size at most 320 wide, accepting portrait-shaped sizes only
			// in portrait orientation. If none qualifies, this loop exhausts the shared iterator,
			// the loop below does nothing, and the default preview size is used.
			if (mCameraResolutionMode == CAMERA_RESOLUTION_MIN) {
				while (it.hasNext()) {
					Camera.Size supportedPreviewSize = it.next();
					if (mConfig.orientation == Configuration.ORIENTATION_PORTRAIT ||
							supportedPreviewSize.width >= supportedPreviewSize.height) {
						if (supportedPreviewSize.width <= 320) {
							bestSize.x = supportedPreviewSize.width;
							bestSize.y = supportedPreviewSize.height;
							return bestSize;
						}
					}
				}
			}

			base_size = mScreenResolution.x;
			while (it.hasNext()) {
				Camera.Size supportedPreviewSize = it.next();
				int iPixels = supportedPreviewSize.width * supportedPreviewSize.height;
				// Sizes above 3,000,000 pixels or 1920 wide are skipped in every mode that reaches
				// this loop.
				if (iPixels > CAMERA_CAPTURE_MIN) {
					continue;
				}
				if (supportedPreviewSize.width > 1920) {
					continue;
				}
				// NORMAL sets the target width to 1280, MAX returns the first remaining and
				// therefore largest size, and any other mode keeps the screen width as target.
				switch (mCameraResolutionMode) {
				case CAMERA_RESOLUTION_NORMAL:
					base_size = 1280;
					break;
				case CAMERA_RESOLUTION_MAX:
					bestSize.x = supportedPreviewSize.width;
					bestSize.y = supportedPreviewSize.height;
					return bestSize;
				default:
					break;
				}
				// Keeps the size whose width is nearest the target, and strict < makes a tie keep
				// the earlier, larger size. With target 1280, the sizes 1920x1080, 1280x720 and
				// 640x480 give diffs 640, 0 and 640, so 1280x720 wins.
				int widthDiff = supportedPreviewSize.width - base_size;
				widthDiff = Math.abs(widthDiff);
				if (widthDiff < minSize) {
					minSize = widthDiff;
					bestSize.x = supportedPreviewSize.width;
					bestSize.y = supportedPreviewSize.height;
				}
			}
			// ベストサイズが無い場合デフォルトからはめる
			if (bestSize.x <= 0 || bestSize.y <= 0) {
				bestSize = new Point(defaultPreview.width, defaultPreview.height);
			}
		}
		return bestSize;
	}

	/**
	 * Returns the supported picture size whose pixel count is nearest a target set by
	 * mPictureResolutionMode, optionally limited to the preview aspect ratio. Because sizes are
	 * sorted largest first, ties go to the larger size. With target 5,000,000, the sizes
	 * 4000x3000, 2592x1944 and 1920x1080 differ by 7,000,000, 38,848 and 2,926,400, so 2592x1944
	 * wins.
	 */
	private Camera.Size findBestPictureSizeValue(Camera.Parameters parameters,
			Point cameraResolution) {
		List<Camera.Size> rawSupportedPicSizes =
				parameters.getSupportedPictureSizes();
		List<Integer> rawSupportedPicFormats =
				parameters.getSupportedPictureFormats();

		// Debug logging of every supported size and format; it does not affect the choice.
		for (Camera.Size tmpsize: rawSupportedPicSizes) {
			Log.d("Test","PICTURE RESOLUTION SUPPORT LIST " + tmpsize.width + " x " + tmpsize.height);
		}

		for (Integer tmpformat: rawSupportedPicFormats) {
			Log.d("Test","PICTURE FORMAT SUPPORT LIST " + tmpformat);
		}


		List<Camera.Size> supportedPicSizes =
				new ArrayList<Camera.Size>(rawSupportedPicSizes);
		//アスペクト比が一致するサンプリング
		 Collections.sort(supportedPicSizes, new Comparator<Camera.Size>() {
		@Override
			public int compare(Camera.Size a, Camera.Size b) {
				int aPixels = a.height * a.width;
				int bPixels = b.height * b.width;
				if (bPixels < aPixels) {
					return -1;
				}
				if (bPixels > aPixels) {
					return 1;
				}
				return 0;
			}
		});

		float fCameraAspectRatio = (float) cameraResolution.x /
				(float) cameraResolution.y;
		float fAspectRatio;
		Iterator<Camera.Size> it = supportedPicSizes.iterator();
		if (bAspectCheck) {
			ArrayList<Camera.Size> targetPicSizes = new ArrayList<Camera.Size>();
			while (it.hasNext()) {
				Camera.Size supportedPicSize = it.next();
				fAspectRatio = (float) supportedPicSize.width /
						(float) supportedPicSize.height;
				// Exact float comparison: sizes with the same reduced ratio still match, because
				// each division rounds the same exact value, e.g. 1920x1080 against a 1280x720
				// preview.
				if (fCameraAspectRatio == fAspectRatio) {
					targetPicSizes.add(supportedPicSize);
				}
			}
			// With no exact match, every size sharing the smallest aspect difference is kept
			// instead.
			if (targetPicSizes.isEmpty()) {
				it = supportedPicSizes.iterator();
				float fAspectDiff = 100000000;
				while (it.hasNext()) {
					Camera.Size supportedPicSize = it.next();
					fAspectRatio = (float) supportedPicSize.width /
							(float) supportedPicSize.height;
					float fTmpAspectDiff =
							Math.abs(fCameraAspectRatio - fAspectRatio);
					if (fTmpAspectDiff < fAspectDiff) {
						fAspectDiff = fTmpAspectDiff;
						targetPicSizes.clear();
						targetPicSizes.add(supportedPicSize);
					} else if (fTmpAspectDiff == fAspectDiff) {
						targetPicSizes.add(supportedPicSize);
					}
				}
			}
			if (targetPicSizes.isEmpty()) {
				it = supportedPicSizes.iterator();
			} else {
				it = targetPicSizes.iterator();
			}
		} // bAspectCheck

		int iCaptureSize;
		// NORMAL and any unrecognised mode fall to the 5,000,000-pixel target; MAX's 80,000,000
		// target in practice selects the largest size.
		if (mPictureResolutionMode == PICTURE_RESOLUTION_LOW) {
			iCaptureSize = CAMERA_CAPTURE_MIN;
		} else if (mPictureResolutionMode == PICTURE_RESOLUTION_MIN) {
			iCaptureSize = cameraResolution.x * cameraResolution.y;
		} else if (mPictureResolutionMode == PICTURE_RESOLUTION_BIG) {
			iCaptureSize = CAMERA_CAPTURE_BIG;
		} else if (mPictureResolutionMode == PICTURE_RESOLUTION_MAX) {
			iCaptureSize = CAMERA_CAPTURE_MAX;
		} else {
			iCaptureSize = CAMERA_CAPTURE_MID;
		}

		Camera.Size bestSize = null;
		int minSize = 100000000;
		while (it.hasNext()) {
			Camera.Size supportedPicSize = it.next();
			int iPixels = supportedPicSize.width * supportedPicSize.height;
			int tmpPixels = Math.abs(iPixels - iCaptureSize);
			// The first candidate is taken unconditionally, and later ones replace it only when
			// strictly closer.
			if (bestSize == null) {
				bestSize = supportedPicSize;
				minSize = tmpPixels;
				continue;

			}
			if (tmpPixels < minSize) {
				minSize = tmpPixels;
				bestSize = supportedPicSize;
			}
		}

		// ベストサイズが無い場合先頭のサイズからはめる
		if (bestSize.width <= 0 || bestSize.height <= 0) {
			bestSize = rawSupportedPicSizes.get(0);
		}

		return bestSize;
	}

	/**
	 * フォーカスを切り替える関数
	 *
	 */
	private void setFocusMode() {
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			// AUTO maps to continuous video focus; MANUAL and INTERVAL both use sFocusModeDefault,
			// and only INTERVAL adds the timed autofocus task.
			switch (sFocusMode) {
			case FOCUSMODE_AUTO:
				mFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
				break;
			case FOCUSMODE_MANUAL:
				mFocusMode = sFocusModeDefault;
				break;
			case FOCUSMODE_INTERVAL:
				mFocusMode = sFocusModeDefault;
				break;
			}

			parameters.setFocusMode(mFocusMode);

			// The interval task starts only while the preview runs, because its loop exits once
			// mIsActive is false; otherwise any existing task and pending autofocus are cancelled.
			if (mIsActive && (sFocusMode == FOCUSMODE_INTERVAL)) {
				startIntervalFocus();
			} else {
				if (mAutoFocusTask != null) {
					mAutoFocusTask.cancel(true);
					mCamera.cancelAutoFocus();
				}
			}

			// A focus mode the camera rejects makes setParameters throw; the error is only logged
			// and the earlier parameters stay in force.
			try {
				mCamera.setParameters(parameters);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@SuppressLint("NewApi")
	private void startIntervalFocus() {
		mAutoFocusTask = new AutoFocusTask();
		// THREAD_POOL_EXECUTOR lets this long-running loop run alongside other AsyncTasks instead
		// of occupying the serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mAutoFocusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mAutoFocusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

	}

	/**
	 * Requests autofocus once per mFocusInterval while the preview is active, first using up any
	 * ticks counted in sSkipFocus.
	 */
	private final class AutoFocusTask extends AsyncTask<Object,Object,Object> {
		@SuppressLint("NewApi")
		@Override
		protected Object doInBackground(Object... voids) {
			try {
				while (mIsActive)
				{
					// cancel(true) interrupts this sleep; that exception, like any other here,
					// ends the task silently.
					Thread.sleep(mFocusInterval);
					synchronized (mCamera) {
						if ((mCamera != null) && (sSkipFocus == 0)){
							mCamera.autoFocus(null);
						} else if (sSkipFocus > 0) {
							sSkipFocus--;
						}
					}
				}
			} catch (Exception e) {
			}
			return null;
		}
	}

	public boolean isActive() {
		return mIsActive;
	}

	public boolean isOpened() {
		return mIsOpened;
	}

	/**
	 * The preview callback is cleared before release so no further frames reach onPreviewFrame;
	 * nulling mCamera makes the next initCamera open a fresh camera.
	 */
	public synchronized void releaseCamera() {
		mIsOpened = false;
		stopPreview();
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * The focus task is cancelled even when inactive, but camera calls happen only while active,
	 * so a repeated call or a call before startPreview does nothing more.
	 */
	public synchronized void stopPreview() {
		if (mAutoFocusTask != null) {
			mAutoFocusTask.cancel(true);
		}

		//プレビュー停止
		if (mIsActive) {
			mIsActive = false;
			mCamera.cancelAutoFocus();
			mCamera.stopPreview();
		}

	}

	public synchronized void startPreview() {
		if (mCamera != null && !mIsActive) {
			//プレビュー開始
			sSkipFocus = 0;
			try {
				mCamera.startPreview();
			} catch (Exception e) {
				// One recovery attempt: the camera is reopened on the same surface and started
				// again. A second failure is logged and leaves the preview inactive.
				stopPreview();
				releaseCamera();
				initCamera(mSurfaceView);
				try {
					mCamera.startPreview();
				} catch (Exception e1) {
					e1.printStackTrace();
					Log.e("Camera", "Camera dead");
					return;
				}
			}
			// Registered only after a successful start; frames then reach onPreviewFrame.
			mCamera.setPreviewCallback(this);

			mIsActive = true;
		}
		// Focus mode is applied on every call, even when the preview was already running or no
		// camera is held, in which case setFocusMode does nothing.
		try {
		setFocusMode();
		} catch (Exception e) {
			e.printStackTrace();
		}

	} //startPreview

	public int getPreviewWidth() {
		return iPreviewWidth;
	}

	public int getPreviewHeight() {
		return iPreviewHeight;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames are dropped when no listener is set; otherwise the buffer is passed on as the
		// camera delivered it.
		if (mOnPreviewInterface != null) {
			mOnPreviewInterface.onPreviewFrame(data);
		}
	}

    public void setOnPreviewListener(OnPreviewInterface listener) {
        mOnPreviewInterface = listener;
    }

    public Camera getCamera() {
    	return mCamera;
    }

    /**
     * Returns the zoom percentage 0–100, not the camera's zoom step.
     */
    public float getZoomRate() {
    	return mZoomRate;
    }

    /**
     * カメラ画像とディスプレイの回転を合わせる
     *
     * @param cameraId
     */
    public void setCameraDisplayOrientation(int cameraId) {
        final int ORIENTATIONS_IN_DEGREES = 360;

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        //ディスプレイの回転情報を取得
        int rotation = mParent.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
        case Surface.ROTATION_0:      //通常状態
            degrees = 0;
            break;
        case Surface.ROTATION_90:     //画面左方向へ回転
            degrees = 90;
            break;
        case Surface.ROTATION_180:    //180度回転
            degrees = 180;
            break;
        case Surface.ROTATION_270:    //画面右方向へ回転
            degrees = 270;
            break;
        }

        int result;
        // The front camera's preview is mirrored, so the angle is negated.
        // Orientation 270 at rotation 90 gives (270+90)%360 = 0, then 0. A back camera with
        // orientation 90 at rotation 0 gives 90.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {    //1:前面カメラ 鏡像を補正する
            result = (cameraInfo.orientation + degrees) % ORIENTATIONS_IN_DEGREES;
            result = (ORIENTATIONS_IN_DEGREES - result) % ORIENTATIONS_IN_DEGREES;
        } else {
            // Back camera: orientation minus display rotation, kept non-negative by adding 360;
            // orientation 90 at rotation 270 gives (90 - 270 + 360) % 360 = 180.
            result = (cameraInfo.orientation - degrees + ORIENTATIONS_IN_DEGREES)
            				% ORIENTATIONS_IN_DEGREES;
        }

        mCamera.setDisplayOrientation(result);
    }

    public void setZoomRate(int zoom) {
		// Clamps the request to a 0–100 percentage.
		if (zoom > 100) {
			zoom = 100;
		}
		if (zoom < 0) {
			zoom = 0;
		}
		mZoomRate = zoom;
		// Must be called only after initCamera has opened the camera.
		Camera.Parameters parameters = mCamera.getParameters();
		if (parameters.isZoomSupported()) {
			int zoomMax = parameters.getMaxZoom();
			// Scales the percentage to the camera's zoom steps with integer division; 50% of max
			// zoom 30 gives 15, and 33% of 10 gives 3.
			parameters.setZoom(mZoomRate * zoomMax / 100);
			mCamera.setParameters(parameters);
		}

		SharedPreferences sp = mParent.getSharedPreferences(
				mParent.getPackageName(), Activity.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		// The clamped value is saved whether or not SaveZoom is set; the constructor only decides
		// whether to read it back.
		ed.putInt("ZoomRate", zoom);
		ed.apply();

		if (mZoomInterface != null) {
			mZoomInterface.updateZoomRate();
		}

    }

    public boolean takePicture(Camera.PictureCallback jpeg) {
    	boolean rt = false;
    	try {
    		// Shutter and raw callbacks are omitted; only the JPEG callback receives data.
    		mCamera.takePicture(null, null, jpeg);
    		// True means the request was accepted; a RuntimeException from the camera yields
    		// false.
    		rt = true;
    	} catch (RuntimeException e) {

    	}
    	return rt;
    }

    public int getPictureWidth() {
    	// Valid only after initCamera or setPictureSize has chosen mPictureResolution.
    	return mPictureResolution.width;
    }

    public int getPictureHeight() {
    	return mPictureResolution.height;
    }

    /**
     * 画像のクオリティーを設定する
     * 0: 3MP, 1: 5MP, 2: 8MP, 3: プレビューサイズ, 4: 最大
     * @param mode
     */
    public void setPictureSize(int mode) {
    	// The mode is always stored; with no camera open it takes effect at the next initCamera.
    	mPictureResolutionMode = mode;
		if (mCamera != null) {
	    	Camera.Parameters parameters = mCamera.getParameters();
	    	// Uses the preview size from the last initCamera, which the MIN mode and the aspect
	    	// check depend on.
	    	mPictureResolution = findBestPictureSizeValue(parameters, mCameraResolution);
	    	parameters.setPictureSize(mPictureResolution.width,
			mPictureResolution.height);
	    	mCamera.setParameters(parameters);
		}
    }

    public int getPictureSize() {
    	return mPictureResolutionMode;
    }

    public void setZoomInterface(CameraZoomInterface i) {
    	mZoomInterface = i;
    }

}
