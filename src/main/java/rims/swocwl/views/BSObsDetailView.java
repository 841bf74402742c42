package rims.swocwl.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import rims.swocwl.R;

/**
 * Header of the gauge detail dialog: gauge name, last observation time, depth and its change,
 * the change arrow, level, comment, thumbnail and a close button. GaugeDetailDialogFragment
 * fills the public views directly.
 */
public class BSObsDetailView extends LinearLayout {

	public SquareImageView mImageView;
	public View mCloseButton;
	public TextView mLastObsTime;
	public ImageView mDepthChangeFlag;
	public TextView mMessageView;
	public TextView mWaterDepth;
	public TextView mDepthChange;
	public TextView mObsLevel;
	public TextView mGaugeName;
	public TextView mGaugeUnit;
	public TextView mGaugeUnit2;

	public BSObsDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflated here, not in onFinishInflate, so the views exist as soon as the dialog's
		// content view is set.
		inflate(context, R.layout.view_bs_obs_detail, this);

		mImageView = (SquareImageView) findViewById(R.id.obs_detail_image);
		mCloseButton = findViewById(R.id.obs_detail_close);
		mLastObsTime = (TextView) findViewById(R.id.obs_detail_time);
		mDepthChangeFlag = (ImageView) findViewById(R.id.obs_detail_change_flag);
		mMessageView = (TextView) findViewById(R.id.obs_detail_message);
		mWaterDepth = (TextView) findViewById(R.id.obs_detail_depth);
		mDepthChange = (TextView) findViewById(R.id.obs_detail_depth_change);
		mObsLevel = (TextView) findViewById(R.id.obs_detail_level);
		mGaugeName = (TextView) findViewById(R.id.obs_detail_gauge_name);
		mGaugeUnit = (TextView) findViewById(R.id.obs_detail_unit);
		mGaugeUnit2 = (TextView) findViewById(R.id.obs_detail_unit2);
	}
}
