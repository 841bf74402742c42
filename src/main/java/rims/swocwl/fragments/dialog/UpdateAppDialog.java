/*
 * Asks a yes/no update question in a title-less dialog that a touch outside cannot close. Yes sets
 * isUpdate to true, No sets it to false, and both dismiss; the caller reads isUpdate once the
 * dialog is gone.
 */
package rims.swocwl.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import rims.swocwl.R;

public class UpdateAppDialog extends Dialog {
	private Button btnNo, btnYes;
	
	/**
	 * Stays false if the dialog is closed with the back key, since neither button ran.
	 */
	public boolean isUpdate = false;
	public UpdateAppDialog(Context context) {
		super(context);
		// Must come before setContentView, because Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_update_app_dialog); 
		setCanceledOnTouchOutside(false);
		
		btnNo = (Button) findViewById(R.id.btnNo); 
		btnYes = (Button) findViewById(R.id.btnYes);
		
		btnNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isUpdate = false;
				dismiss();
			}
		});
		
		btnYes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isUpdate = true;
				dismiss();
			}
		});
	}
}
