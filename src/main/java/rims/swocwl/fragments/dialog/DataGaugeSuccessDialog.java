/*
 * Builds a title-less dialog from a DataGauge, showing its title and content in the app's current
 * language and loading its image into the view. The OK button sets okClicked to true and the close
 * button sets it to false, each then dismissing the dialog, so a caller reads okClicked after
 * dismissal to learn which button was used.
 */
package rims.swocwl.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import jp.solnono.rimsdao.DTO.DataGauge;

import rims.swocwl.R;
import rims.swocwl.models.BS;
import rims.swocwl.utils.bitmap.ImageLoader;

/**
 * Shows a data gauge's title, message and image; okClicked records which button dismissed it.
 */
public class DataGaugeSuccessDialog extends Dialog {

	private TextView tvResultTitle;
	private TextView tvResultMessage;
	private ImageView imgResultDataGauge;
	private Button btnResultOk;
	private Button btnResultClose;
	private Context context;
	
	/**
	 * Starts false and is set true only by the OK button; if the dialog is cancelled with the back
	 * key, it stays false, since outside touches are disabled but the dialog remains cancelable.
	 */
	public boolean okClicked;

	
	public DataGaugeSuccessDialog(Context context,DataGauge data) {
		super(context);
		this.context = context;

		setCanceledOnTouchOutside(false);
		this.okClicked = false;

		// requestWindowFeature has to come before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_datagauge_success_dialog);
		
		tvResultTitle = (TextView) findViewById(R.id.tvResultTitle);
		tvResultMessage = (TextView) findViewById(R.id.tvResultMessage);
		imgResultDataGauge = (ImageView) findViewById(R.id.imgResultDataGauge);
		btnResultOk = (Button) findViewById(R.id.btnResultOk);
		btnResultOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				okClicked = true;
				DataGaugeSuccessDialog.this.dismiss();
			}
		});
		btnResultClose = (Button) findViewById(R.id.btnResultClose);
		btnResultClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				okClicked = false;
				DataGaugeSuccessDialog.this.dismiss();
			}
		});
		
		// The language code picks the text fields: "th" uses the _na fields, and any code other
		// than ja, en or th falls back to English, so "fr" shows getTitle_en and getContent_en.
		if(BS.getIns(context).getLang().equals("ja")) {
			tvResultTitle.setText(data.getTitle_jp());
			tvResultMessage.setText(data.getContent_jp());
		}else if(BS.getIns(context).getLang().equals("en")) {
			tvResultTitle.setText(data.getTitle_en());
			tvResultMessage.setText(data.getContent_en());
		}else if(BS.getIns(context).getLang().equals("th")) {
			tvResultTitle.setText(data.getTitle_na());
			tvResultMessage.setText(data.getContent_na());
		}else{
			tvResultTitle.setText(data.getTitle_en());
			tvResultMessage.setText(data.getContent_en());
		}
		
		ImageLoader imageLoader = new ImageLoader(context);
		imageLoader.showImage(data.getImage_url(), imgResultDataGauge);
	}
}
