package rims.swocwl.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import rims.swocwl.R;
import rims.swocwl.models.HistoryDao;

/**
 * One row of the send history: measure date, value and send date. It is the root of
 * send_history_item, and setHeader turns the same row into the column titles.
 */
public class SendHistoryItem extends LinearLayout {

	private TextView mMeasureDate;
	private TextView mDepth;
	private TextView mSendDate;

	public SendHistoryItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mMeasureDate = (TextView) findViewById(R.id.history_measure_date);
		mDepth = (TextView) findViewById(R.id.history_depth);
		mSendDate = (TextView) findViewById(R.id.history_send_date);
	}

	public void setHeader() {
		mMeasureDate.setText(R.string.history_header_measure_date);
		mDepth.setText(R.string.history_header_depth);
		mSendDate.setText(R.string.history_header_send_date);
	}

	public void setData(HistoryDao item) {
		if (item == null) {
			return;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(getContext().getString(R.string.time_format), getResources()
				.getConfiguration().locale);
		mMeasureDate.setText(sdf.format(new Date(item.measureDate)));
		mDepth.setText(formatDepth(item.depth));
		// sendDate stays 0 until the send completes.
		if (item.sendDate == 0) {
			mSendDate.setText(R.string.history_not_sent);
		} else {
			mSendDate.setText(sdf.format(new Date(item.sendDate)));
		}
	}

	/**
	 * Whole values show without a fraction, so 12.0 shows as "12" and 5.7 as "5.7".
	 */
	private static String formatDepth(double depth) {
		if (depth == Math.rint(depth) && !Double.isInfinite(depth)) {
			return String.valueOf((long) depth);
		}
		return String.valueOf(depth);
	}
}
