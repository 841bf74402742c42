/*
 * Presents a string array as a tappable list inside an AlertDialog, pairing each row's text with a
 * color swatch. Swatch colors come from the BS singleton's mMasterWaters by row position, so rows
 * 1 to 5 need matching entries there. The list view sits in a static field that each newly built
 * dialog replaces.
 */
package rims.swocwl.fragments.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import rims.swocwl.R;
import rims.swocwl.models.BS;

/**
 * Shows listComment as a pickable list. The chosen position goes to onSelected and the dialog
 * closes. listComment is kept in the arguments, so a recreated dialog shows it again.
 */
@SuppressLint("ValidFragment")
public class LevelCommentDialog extends DialogFragment {
    public static final String TAG = "LEVEL_COMMENT_FRAGMENT";
    /**
     * Assigned by the caller; a dialog recreated by the system has none and only closes.
     */
    public OnSelected onSelected;
    private Context mContext;
    private String[] listComment;
    /**
     * Because it is static, it refers to the list of the most recently created dialog, whichever
     * instance that was.
     */
    public static ListView lvLevelComment;

    public LevelCommentDialog() {
        super();
    }

    @SuppressLint("ValidFragment")
    public LevelCommentDialog(String[] listString) {
        super();
        Bundle args = new Bundle();
        args.putStringArray(TAG, listString);
        setArguments(args);
    }

    public interface OnSelected {
        public void onPosSelected(int pos);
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

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        listComment = getArguments().getStringArray(TAG);
        lvLevelComment = (ListView) LayoutInflater.from(mContext).inflate(R.layout.layout_fragment_dialog_level_comment, null);
        final ArrayAdapter<String> valueAdapter = new ArrayAdapter<String>(mContext, R.layout.bosai_simple_text_1, listComment) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.item_level_comment, parent, false);
                TextView tvComment = (TextView) view.findViewById(R.id.tvComment);
                tvComment.setText(listComment[position]);
                final View viewColor = view.findViewById(R.id.viewColor);
                // Red is the default for any row past 5; rows 0 to 5 overwrite it below. Example:
                // with eight strings, rows 6 and 7 stay red.
                viewColor.setBackgroundColor(Color.RED);
                // Each level after the first takes the color of the matching master water level
                switch (position) {
                    case 0:
                        // Zero alpha, so the first row shows no swatch.
                        viewColor.setBackgroundColor(Color.parseColor("#00000000"));
                        break;
                    case 1:
                        // Row n uses mMasterWaters entry n. getColor must return a string
                        // Color.parseColor accepts, such as #RRGGBB, or parseColor throws
                        // IllegalArgumentException.
                        viewColor.setBackgroundColor(Color.parseColor(BS.getIns(mContext).mMasterWaters.get(1).getColor()));
                        break;
                    case 2:
                        viewColor.setBackgroundColor(Color.parseColor(BS.getIns(mContext).mMasterWaters.get(2).getColor()));
                        break;
                    case 3:
                        viewColor.setBackgroundColor(Color.parseColor(BS.getIns(mContext).mMasterWaters.get(3).getColor()));
                        break;
                    case 4:
                        viewColor.setBackgroundColor(Color.parseColor(BS.getIns(mContext).mMasterWaters.get(4).getColor()));
                        break;
                    case 5:
                        viewColor.setBackgroundColor(Color.parseColor(BS.getIns(mContext).mMasterWaters.get(5).getColor()));
                        break;
                }
                return view;
            }
        };
        lvLevelComment.setAdapter(valueAdapter);
        lvLevelComment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onSelected != null) {
                    onSelected.onPosSelected(position);
                }
                // Dismisses whether or not a listener is set, after the callback has run.
                dismiss();

            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Please select description!");
        builder.setView(lvLevelComment);
        builder.setCancelable(true);
        return builder.create();
    }


}
