/*
 * Lets the user pick the app language from radio buttons and applies the choice by restarting the
 * app. The stored index in the BS singleton preselects a button, and each check event records a
 * pending index: English 1, Japanese 2, anything else 0. On OK an unchanged index just closes the
 * dialog. A new index is written to the singleton and to its SharedPreferences under the
 * setting_user_locale key before BSVNApp.restartApp runs. Cancel and back close without storing
 * anything.
 */
package rims.swocwl.fragments.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import rims.swocwl.BSVNApp;
import rims.swocwl.R;
import rims.swocwl.models.BS;

public class LangSettingDialog extends DialogFragment implements CompoundButton.OnCheckedChangeListener {

    public static final String TAG = "LANGUAGE_SETTING_FRAGMENT";
    private Context mContext;
    private View mRootView;
    private RadioGroup mSelectorGroup;
    private RadioButton mSelectAuto, mSelectEnglish, mSelectJapanese, mSelectIndonesia; // For picking locale.
    /**
     * Holds the choice until OK; the initial 0 is replaced by the stored index once
     * onActivityCreated checks a button.
     */
    private int pendingLocaleIndex = 0;

    public LangSettingDialog() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateDialog, so mSelectorGroup exists. check() fires onCheckedChanged,
        // which seeds pendingLocaleIndex with the stored index. Any index other than 1 or 2 shows
        // auto.
        switch (BS.getIns(mContext).sLocaleIndex) {
            case 1:
                mSelectorGroup.check(R.id.lang_select_en);
                break;
            case 2:
                mSelectorGroup.check(R.id.lang_select_ja);
                break;
            default:
                mSelectorGroup.check(R.id.lang_select_auto);
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept because onCreateDialog and the OK handler inflate views, read strings and reach BS
        // through it.
        mContext = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecked events are ignored; only the newly checked button sets pendingLocaleIndex.
        if (isChecked) {
            if (buttonView == mSelectAuto) {
                pendingLocaleIndex = 0;
            }
            if (buttonView == mSelectEnglish) {
                pendingLocaleIndex = 1;
            } else if (buttonView == mSelectJapanese) {
                pendingLocaleIndex = 2;
            } else {
                pendingLocaleIndex = 0;
            }
        }
    }


    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.layout_fragment_dialog_language, null);
        mSelectorGroup = (RadioGroup) mRootView.findViewById(R.id.lang_select_group);
        mSelectAuto = (RadioButton) mRootView.findViewById(R.id.lang_select_auto);
        mSelectAuto.setOnCheckedChangeListener(this);
        mSelectEnglish = (RadioButton) mRootView.findViewById(R.id.lang_select_en);
        mSelectEnglish.setOnCheckedChangeListener(this);
        mSelectJapanese = (RadioButton) mRootView.findViewById(R.id.lang_select_ja);
        mSelectJapanese.setOnCheckedChangeListener(this);

        mSelectIndonesia = (RadioButton) mRootView.findViewById(R.id.lang_select_ms);
        mSelectIndonesia.setOnCheckedChangeListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.button_setting_lang));
        builder.setView(mRootView);
        builder.setCancelable(true);
        // The real handler is attached in onShow, because AlertDialog.getButton returns the button
        // only after the dialog is shown.
        builder.setPositiveButton(mContext.getString(R.string.btn_ok), null);
        builder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        // Replace the positive button handler so the dialog only restarts the app when the locale changed
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Setting the button's own click listener overrides AlertDialog's default
                // handling, which would dismiss on every press, so each branch below dismisses
                // explicitly.
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (pendingLocaleIndex == BS.getIns(mContext).sLocaleIndex) {
                            LangSettingDialog.this.getDialog().dismiss();
                        } else {
                            BS.getIns(mContext).sLocaleIndex = pendingLocaleIndex;
                            SharedPreferences.Editor editor = BS.getIns(mContext).sSetting.edit();
                            editor.putInt(mContext.getString(R.string.setting_user_locale), pendingLocaleIndex);
                            // commit writes synchronously, so the new index is stored before the
                            // app restarts.
                            editor.commit();
                            BSVNApp.restartApp(mContext);
                            LangSettingDialog.this.getDialog().dismiss();
                        }
                    }
                });
            }
        });

        return dialog;
    }


}
