package rims.swocwl.fragments.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import jp.solnono.rimsdao.DTO.Term;
import jp.solnono.rimsdao.model.user.RUserRegisterRequest;
import jp.solnono.rimsdao.model.user.RUserRegisterResponse;

import rims.swocwl.R;
import rims.swocwl.StartActivity;
import rims.swocwl.models.BS;

/**
 * Registers this terminal (username "user", ANDROID_ID as term id) on the current server, as
 * StartActivity does on first start. The dialog stays open until the server replies; on success
 * the host activity is called back, on failure a message is shown and the dialog stays.
 */
public class UserRegisterDialog extends DialogFragment {

    public static final String TAG = "USER_REGISTRATION_FRAGMENT";

    /**
     * Implemented by the host activity to hear about a successful registration.
     */
    public interface OnUserRegisteredCallback extends StartActivity.OnUserRegisteredCallback {
    }

    private Context mContext;

    public UserRegisterDialog() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.user_register));
        builder.setMessage(mContext.getString(R.string.user_register_message));
        builder.setCancelable(true);
        // The listener is null here because the real handler is attached in onShow below.
        builder.setPositiveButton(mContext.getString(android.R.string.ok), null);
        builder.setNegativeButton(mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        // A listener set on the button itself keeps the dialog open until the reply arrives.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        registerUser(b);
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Posts the registration on the thread pool. okButton is disabled while the request runs.
     */
    private void registerUser(final Button okButton) {
        final Term user = BS.getIns(mContext).sTerm != null ? BS.getIns(mContext).sTerm : new Term();
        user.setUsername("user");
        user.setTermid(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        okButton.setEnabled(false);

        AsyncTask<Void, Void, RUserRegisterResponse> registerUserRequest = new AsyncTask<Void, Void, RUserRegisterResponse>() {

            @Override
            protected RUserRegisterResponse doInBackground(Void... params) {
                RUserRegisterRequest request = new RUserRegisterRequest();
                request.user = user;
                try {
                    return request.post(RUserRegisterResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(RUserRegisterResponse result) {
                Activity activity = getActivity();
                if (result != null && result.term != null) {
                    BS.getIns(mContext).sTerm = result.term;
                    BS.getIns(mContext).applyUnit(result.term);
                    BS.getIns(mContext).saveCache(result.term);

                    if (activity instanceof OnUserRegisteredCallback) {
                        ((OnUserRegisteredCallback) activity).onFinishRegistered();
                    }
                    if (isAdded()) {
                        dismissAllowingStateLoss();
                    }
                } else {
                    okButton.setEnabled(true);
                    // Gone activity (closed while waiting): nothing to show the message on.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    String title = activity.getString(R.string.send_failed);
                    String message = activity.getString(StartActivity.checkNetWork(activity)
                            ? R.string.failed_data_message : R.string.failed_network_message);
                    new MessageDialog(activity, title, message).show();
                }
            }
        };
        registerUserRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
