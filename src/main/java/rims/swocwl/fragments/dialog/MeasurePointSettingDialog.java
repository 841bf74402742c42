/*
 * Lets the user choose which water gauges to follow, with one checkbox added at run time for each
 * gauge in the BS singleton's master list. init builds the boxes, preselects those whose ids
 * appear in the cached water selection and copies that selection into mSelectedGauges. When the
 * master list is empty, init waits for BS.LoadMaster to finish. Checkbox events keep
 * mSelectedGauges and the highlight on the tvWater header in step. OK stores the selection in the
 * cache, or clears the cache when it is empty, and tells NavigationActivity.sAct whether to enable
 * reporting.
 */
package rims.swocwl.fragments.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.solnono.rimsdao.DTO.Gauge;
import jp.solnono.rimsdao.util.ICallback;

import rims.swocwl.NavigationActivity;
import rims.swocwl.R;
import rims.swocwl.models.BS;
import rims.swocwl.utils.BSUtils;

public class MeasurePointSettingDialog extends DialogFragment implements AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener {

    public static final String TAG = "MEASURE_POINT_SETTING_FRAGMENT";
    private Context mContext;

    private View mRootView;
    private LinearLayout mGrpWaterGauges;
    private TextView tvWater;
    /**
     * Starts null; init replaces it with the cached selection, after which checkbox events add and
     * remove entries.
     */
    private ArrayList<Gauge> mSelectedGauges = null;

    public MeasurePointSettingDialog() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mRootView = View.inflate(getActivity(), R.layout.layout_fragment_dialog_measure_point_setting, null);
        mGrpWaterGauges = (LinearLayout) mRootView.findViewById(R.id.group_water_gauge);

        // Load the master data first if the gauges are not available yet
        if (BS.getIns(mContext).mWaterGauges.size() == 0) {
            // init runs from the loader's callback, so the checkboxes may be filled after the
            // dialog appears. mSelectedGauges stays null until init has run.
            BS.LoadMaster lm = BS.getIns(mContext).new LoadMaster(mContext, new ICallback() {
                @Override
                public Object run(Object... args) {
                    init();
                    return null;
                }
            });
            lm.execute();
        } else {
            init();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.register_sokutei_title);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                if (mSelectedGauges == null) {
                    // init has not run yet: nothing was chosen, so the saved choice stays
                } else if (mSelectedGauges.size() != 0) {
                    try {
                        // Stored as an array under the key water; init reads the same key back
                        // with loadCache.
                        BS.getIns(mContext).saveCache(mSelectedGauges.toArray(new Gauge[0]), "water");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // An empty choice removes the cache entry, so the next init finds null and
                        // leaves the header unhighlighted.
                        BS.getIns(mContext).clearCache(Gauge[].class, "water");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (NavigationActivity.sAct != null) {
                    // mSelectedGauges is non-null once init has run, so this passes true even when
                    // nothing is selected.
                    NavigationActivity.sAct.enableReport((mSelectedGauges != null));
                }
                dismiss();
            }
        });
        // Cancel discards the edits, so the cache keeps the previous choice.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        builder.setView(mRootView);

        return builder.create();
    }

    private void init() {
        List<Gauge> waterGauges = BS.getIns(mContext).mWaterGauges;
        // Null when nothing is cached; the null checks below treat that as an empty selection.
        Gauge[] cachedGauges = BS.getIns(mContext).loadCache(Gauge[].class, "water");


        tvWater = (TextView) mRootView.findViewById(R.id.chk_watergauge);
        // The header is highlighted whenever a cached selection exists.
        setChecked(tvWater, cachedGauges != null);
        mSelectedGauges = new ArrayList<Gauge>();
        if (cachedGauges != null) {
            for (Gauge g : cachedGauges) {
                mSelectedGauges.add(g);
            }
        }
        for (Gauge gauge : waterGauges) {
            // Each master gauge gets a checkbox tagged with the Gauge itself, which
            // onCheckedChanged reads back.
            CheckBox cb = new CheckBox(mContext);
            cb.setTag(gauge);
            cb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            cb.setText(BSUtils.callFunc(mContext, gauge, "getName"));
            mGrpWaterGauges.addView(cb);

            boolean contain = false;
            // Matched by getId rather than by reference, so a cached gauge marks the master entry
            // with the same id.
            for (int i = 0; i < mSelectedGauges.size(); i++) {
                if (mSelectedGauges.get(i).getId().equals(gauge.getId())) {
                    contain = true;
                    break;
                }
            }
            // The checkbox state is set before the listener is attached, so the initial state does
            // not add duplicates to mSelectedGauges.
            cb.setChecked(contain);
            cb.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Shows the header as selected or unselected by swapping its background drawable.
     */
    private void setChecked(TextView tv, boolean b) {
        if (b) {
            tv.setBackgroundResource(R.drawable.lang_selector_button_selected);
        } else {
            tv.setBackgroundResource(R.drawable.lang_selector_button_unselected);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (isChecked) {
            Gauge g = (Gauge) buttonView.getTag();
            // Only type 1 gauges are tracked; boxes for other types change neither the list nor
            // the header.
            if (g != null && g.getType() == 1) {
                mSelectedGauges.add(g);
                setChecked(tvWater, mSelectedGauges.size() != 0);
            }
        } else {
            Gauge g = (Gauge) buttonView.getTag();
            if (g != null && g.getType() == 1) {
                // Removes the first entry with the same id, then updates the header. Example:
                // unchecking the only selected gauge leaves size 0 and unhighlights it.
                for (int i = 0; i < mSelectedGauges.size(); i++) {
                    if (mSelectedGauges.get(i).getId().equals(g.getId())) {
                        mSelectedGauges.remove(i);
                        break;
                    }
                }
                setChecked(tvWater, mSelectedGauges.size() != 0);
            }
        }
    }
}
