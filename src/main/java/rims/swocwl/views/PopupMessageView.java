package rims.swocwl.views;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import rims.swocwl.R;

/**
 * Content of the new report / notification popup: an info text, place, level and value rows (a
 * label and a text each), and OK and Cancel buttons. The owning activity sets the texts,
 * visibility and click listeners.
 */
public class PopupMessageView extends LinearLayout {

	public Button mBtnOK;
	public Button mBtnCancel;
	public TextView mInfoText;
	public View mPlaceHolder;
	public View mLevelHolder;
	public View mValueHolder;
	public TextView mPlaceText;
	public TextView mLevelText;
	public TextView mValueText;

	public PopupMessageView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		inflate(context, R.layout.view_popup_message, this);

		mBtnOK = (Button) findViewById(R.id.popup_btn_ok);
		mBtnCancel = (Button) findViewById(R.id.popup_btn_cancel);
		mInfoText = (TextView) findViewById(R.id.popup_info_text);
		mPlaceHolder = findViewById(R.id.popup_place_holder);
		mLevelHolder = findViewById(R.id.popup_level_holder);
		mValueHolder = findViewById(R.id.popup_value_holder);
		mPlaceText = (TextView) findViewById(R.id.popup_place_text);
		mLevelText = (TextView) findViewById(R.id.popup_level_text);
		mValueText = (TextView) findViewById(R.id.popup_value_text);
	}

	/**
	 * Plays the default notification sound once. Devices without one play nothing.
	 */
	public void playSound() {
		try {
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (uri == null) {
				return;
			}
			Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);
			if (ringtone != null) {
				ringtone.play();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
