/*
 * Shows a plain dialog with a given title and message, and a single button that closes it.
 */
package rims.swocwl.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import rims.swocwl.R;

public class MessageDialog extends Dialog {

    private TextView tvTitle, tvMessage;
    private Button btnOk;

    public MessageDialog(Context context, String title, String message) {
        super(context);
        // Only outside touches are blocked; the back key can still cancel it.
        this.setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_message_dialog);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        tvMessage = (TextView) findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        btnOk = (Button) findViewById(R.id.btnMessagetOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
