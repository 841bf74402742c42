/*
 * Shows one image in a full-screen dialog and lets the user turn it by quarter turns, then confirm
 * or delete it. onAttach reads the arguments: the source type ("Url" or "Uri"), the image
 * location, and a starting angle. onCreateDialog builds the window, hands the location to the
 * image loader, and turns whatever bitmap the view then holds by that angle once. The rotate
 * buttons replace mPreviewBmp with a new turned bitmap and keep mAngle in step. Done hands
 * mPreviewBmp and mAngle to mOKImageCallBack, and Delete calls mDeleteImageCallBack; the caller
 * must assign both public fields before the user taps.
 */
package rims.swocwl.fragments.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import jp.solnono.rimsdao.util.ICallback;

import rims.swocwl.R;
import rims.swocwl.models.BS;

public class PhotoDialogFragment extends DialogFragment implements View.OnClickListener {
	private ImageView mImageView;
	private ImageButton mBtnDone, mBtnDelete, mBtnRotateLeft, mBtnRotateRight;
	public static final String TAG = "PHOTO_FRAGMENT";
	private Context mContext;
	private Uri mImageURI = null;
	private String mImageURL = null;
	private String mSourceType = null;	
	/**
	 * Either callback may stay null, and then its button only dismisses the dialog.
	 */
	public ICallback mDeleteImageCallBack = null;
	public ICallback mOKImageCallBack = null;
	/**
	 * The bitmap currently on screen, already holding every turn applied so far. Because
	 * onCreateDialog only fills it while it is null, the stored angle is applied at most once per
	 * instance.
	 */
	public Bitmap mPreviewBmp;
	private View mControlView;
	/**
	 * The total turn in degrees, starting from the "Angle" argument (0 when the key is absent).
	 * Each button press keeps it within 0 to 359.
	 */
	private float mAngle = 0;
	

	/**
	 * The args are expected to hold "image_source_type", "Angle" and "showControl", plus the image
	 * location under the key given by R.string.extra_image_uri.
	 */
	public static PhotoDialogFragment newInstance(Bundle args) {

		PhotoDialogFragment f = new PhotoDialogFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		mSourceType = getArguments().getString("image_source_type");
		mAngle = getArguments().getFloat("Angle");
		// If the type is neither "Url" nor "Uri", both location fields stay null and
		// onCreateDialog loads nothing.
		if ("Url".equals(mSourceType)) {
			mImageURL = getArguments().getString(mContext.getString(R.string.extra_image_uri));
		} else if ("Uri".equals(mSourceType)) {
			mImageURI = Uri.parse(getArguments().getString(mContext.getString(R.string.extra_image_uri)));
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@TargetApi(14)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// From API 14 the dialog uses the device default min-width dialog theme; older devices
			// get the plain dialog theme.
			dialog = new Dialog(new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Dialog_MinWidth));
		} else {
			dialog = new Dialog(mContext);
		}
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_image_view);
		// Set after setContentView so the window fills the screen.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mImageView = (ImageView) dialog.getWindow().getDecorView().findViewById(R.id.preview_img);
		mBtnDelete = (ImageButton) dialog.getWindow().getDecorView().findViewById(R.id.btnDelete);
		mBtnRotateLeft = (ImageButton) dialog.getWindow().getDecorView().findViewById(R.id.btnRotateLeft);
		mBtnRotateRight = (ImageButton) dialog.getWindow().getDecorView().findViewById(R.id.btnRotateRight);
		mBtnDone = (ImageButton) dialog.getWindow().getDecorView().findViewById(R.id.btnDone);
		mControlView = dialog.getWindow().getDecorView().findViewById(R.id.linearControl);
		// An absent key reads as false, so the controls are hidden and only a tap on the image
		// closes the dialog.
		boolean showControl = getArguments().getBoolean("showControl");
		if (showControl) {
			if (mControlView != null) {
				mControlView.setVisibility(View.VISIBLE);
			}
		} else {
			if (mControlView != null) {
				mControlView.setVisibility(View.GONE);
			}
		}
		mBtnDone.setOnClickListener(this);
		mBtnDelete.setOnClickListener(this);
		mBtnRotateLeft.setOnClickListener(this);
		mBtnRotateRight.setOnClickListener(this);
		mImageView.setOnClickListener(this);
		if ("Url".equals(mSourceType)) {
			BS.getIns(mContext).sImageLoader.showImage(mImageURL, mImageView);
		} else if ("Uri".equals(mSourceType)) {
			BS.getIns(mContext).sImageLoader.showImage(mImageURI, mImageView);
		}
		// This reads the drawable right after the loader call. Only if the view already holds a
		// bitmap, and none was captured before, is it turned by the stored angle; for example,
		// with Angle 90 it is turned 90 degrees once.
		BitmapDrawable drawable = (BitmapDrawable) mImageView.getDrawable();
		if (drawable != null) {
			if (mPreviewBmp == null) {
				mPreviewBmp = drawable.getBitmap();
				// With bAngle true, the lr argument plays no part.
				mPreviewBmp = getRotate(mPreviewBmp, true, 1);
				mImageView.setImageBitmap(mPreviewBmp);
			}
		}

		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnDone) {
			if(mOKImageCallBack!=null){ mOKImageCallBack.run(mPreviewBmp, mAngle);}
			dismiss();

		} else if (v == mBtnDelete) {
			if(mDeleteImageCallBack!=null){ mDeleteImageCallBack.run((Object)null); }
			dismiss();

		} else if (v == mBtnRotateRight) {
			if (mPreviewBmp != null) {
				mPreviewBmp = getRotate(mPreviewBmp, false, 1);
				mImageView.setImageBitmap(mPreviewBmp);
			}
		} else if (v == mBtnRotateLeft) {
			if (mPreviewBmp != null) {
				mPreviewBmp = getRotate(mPreviewBmp, false, -1);
				mImageView.setImageBitmap(mPreviewBmp);
			}
		} else if (v == mImageView) {
			// A tap on the image closes the dialog only while the controls are hidden; otherwise
			// the buttons must be used.
			if (mControlView.getVisibility() == View.GONE) {
					dismiss();
			}
		}
	}
	
	/**
	 * With bAngle true, org is rotated by the stored mAngle, and returned as is when mAngle is 0.
	 * With bAngle false, mAngle grows by 90*lr and wraps to 0 to 359 (270 + 90 gives 0, 0 - 90
	 * gives 270), and org is turned a further 90*lr degrees because it already carries the earlier
	 * turns.
	 */
	private Bitmap getRotate(Bitmap org, boolean bAngle, int lr ) {
		// Starting from org means that if anything throws, the caller gets the input bitmap back.
		Bitmap org2 = org;
		Matrix matrix = new Matrix();
		try {
			if(!bAngle){
				// Example: with mAngle at 0 and lr -1, this gives -90, and the loop below raises
				// it to 270.
				mAngle += 90 * lr;
				while (mAngle >= 360) {
					mAngle -= 360;
				}
				while (mAngle < 0) {
					mAngle += 360;
				}
				matrix.setRotate(90.f * lr, org.getWidth() / 2, org.getHeight() / 2);
			} else {
				if(mAngle == 0){
					return org;
				} else {
					matrix.setRotate(mAngle, org.getWidth() / 2, org.getHeight() / 2);
				}
				
			}
			// The filter flag set to true smooths the pixels when the rotated copy is drawn.
			org2 = Bitmap.createBitmap(org, 0, 0, org.getWidth(), org.getHeight(), matrix, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return org2;
	}
}
