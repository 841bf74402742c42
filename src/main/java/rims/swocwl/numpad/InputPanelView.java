package rims.swocwl.numpad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import rims.swocwl.R;

/**
 * Shows a number with its unit. Touching it opens a number pad below it; the value text follows
 * the keys while the pad is open. OK commits the value, Cancel (also back or a touch outside)
 * restores the value shown before the pad opened.
 */
public class InputPanelView extends LinearLayout implements View.OnClickListener {

	public interface OnOKInterface {
		void onOK(String num);

		void onCancel();
	}

	private final static int[] DIGIT_KEYS = { R.id.numpad_0, R.id.numpad_1, R.id.numpad_2, R.id.numpad_3,
			R.id.numpad_4, R.id.numpad_5, R.id.numpad_6, R.id.numpad_7, R.id.numpad_8, R.id.numpad_9 };

	private TextView mValueText;
	private TextView mUnitText;

	private OnOKInterface mInterface = null;
	private String mValue = "0";
	/**
	 * Value shown when the pad opened; Cancel puts it back.
	 */
	private String mBackupValue = "0";
	private boolean mDotEnable = false;
	/**
	 * Default of 9 digits keeps the value within an int for Integer.parseInt.
	 */
	private int mNumLimit = 9;

	private PopupWindow mPopup = null;
	private View mDotKey = null;
	/**
	 * Set while the pad is closed by OK, Cancel or dismiss(), so the dismiss listener does not
	 * treat it as a cancel.
	 */
	private boolean mClosing = false;

	public InputPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.view_input_panel, this);
		mValueText = (TextView) findViewById(R.id.input_panel_value);
		mUnitText = (TextView) findViewById(R.id.input_panel_unit);
		mValueText.setText(mValue);
		View.OnClickListener open = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPad();
			}
		};
		// Set on the texts too, in case the layout makes them clickable.
		setOnClickListener(open);
		mValueText.setOnClickListener(open);
		mUnitText.setOnClickListener(open);
	}

	public void setInterface(OnOKInterface i) {
		mInterface = i;
	}

	/**
	 * Current value as shown, never null.
	 */
	public String getValue() {
		return mValue;
	}

	public void setNum(String num) {
		mValue = num == null ? "" : num;
		mValueText.setText(mValue);
	}

	public void setGaugeUnit(String unit) {
		mUnitText.setText(unit);
	}

	public void setDotEnable(boolean enable) {
		mDotEnable = enable;
		updateDotKey();
	}

	/**
	 * Maximum count of digits the pad accepts; the sign and the dot are not counted.
	 */
	public void setNumLimit(int maxDigits) {
		mNumLimit = maxDigits;
	}

	/**
	 * Closes an open pad without calling the interface. Keys typed since it opened are dropped.
	 */
	public void dismiss() {
		if (mPopup != null && mPopup.isShowing()) {
			setNum(mBackupValue);
			closePad();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		dismiss();
		super.onDetachedFromWindow();
	}

	private void showPad() {
		if (mPopup != null && mPopup.isShowing()) {
			return;
		}
		mBackupValue = mValue;

		View pad = LayoutInflater.from(getContext()).inflate(R.layout.view_numpad, null);
		for (int id : DIGIT_KEYS) {
			pad.findViewById(id).setOnClickListener(this);
		}
		mDotKey = pad.findViewById(R.id.numpad_dot);
		mDotKey.setOnClickListener(this);
		updateDotKey();
		pad.findViewById(R.id.numpad_back).setOnClickListener(this);
		pad.findViewById(R.id.numpad_ok).setOnClickListener(this);
		pad.findViewById(R.id.numpad_cancel).setOnClickListener(this);

		mPopup = new PopupWindow(pad, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background is needed for back and outside touches to close the window.
		mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopup.setOutsideTouchable(true);
		mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mPopup = null;
				mDotKey = null;
				if (!mClosing) {
					// Closed by back or a touch outside: same as Cancel.
					setNum(mBackupValue);
					if (mInterface != null) {
						mInterface.onCancel();
					}
				}
				mClosing = false;
			}
		});
		mPopup.showAsDropDown(this);
	}

	private void closePad() {
		if (mPopup != null) {
			mClosing = true;
			mPopup.dismiss();
		}
	}

	private void updateDotKey() {
		if (mDotKey != null) {
			mDotKey.setEnabled(mDotEnable);
			mDotKey.setVisibility(mDotEnable ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.numpad_ok) {
			// A trailing dot is dropped, so "5." is sent as "5".
			if (mValue.endsWith(".")) {
				setNum(mValue.substring(0, mValue.length() - 1));
			}
			closePad();
			if (mInterface != null) {
				mInterface.onOK(mValue);
			}
		} else if (id == R.id.numpad_cancel) {
			setNum(mBackupValue);
			closePad();
			if (mInterface != null) {
				mInterface.onCancel();
			}
		} else if (id == R.id.numpad_back) {
			String value = mValue.length() > 0 ? mValue.substring(0, mValue.length() - 1) : "";
			// Deleting the last digit leaves "0", not an empty or sign-only text.
			if (value.length() == 0 || value.equals("-")) {
				value = "0";
			}
			setNum(value);
		} else if (id == R.id.numpad_dot) {
			if (mDotEnable && mValue.indexOf('.') < 0) {
				if (mValue.length() == 0 || mValue.equals("-")) {
					setNum(mValue + "0.");
				} else {
					setNum(mValue + ".");
				}
			}
		} else {
			for (int i = 0; i < DIGIT_KEYS.length; i++) {
				if (id == DIGIT_KEYS[i]) {
					appendDigit(i);
					break;
				}
			}
		}
	}

	/**
	 * Appends a digit. A lone leading 0 is replaced ("0" then 5 gives "5", "-0" gives "-5"), and
	 * digits past the limit are ignored.
	 */
	private void appendDigit(int digit) {
		if (mValue.equals("0") || mValue.equals("-0")) {
			setNum(mValue.substring(0, mValue.length() - 1) + digit);
			return;
		}
		int digits = 0;
		for (int i = 0; i < mValue.length(); i++) {
			if (Character.isDigit(mValue.charAt(i))) {
				digits++;
			}
		}
		if (digits >= mNumLimit) {
			return;
		}
		setNum(mValue + digit);
	}
}
