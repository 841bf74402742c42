/*
 * Shows a confirmation for a sent observation: it parses the DataGauge JSON passed in the
 * Observation extra, prints its creation time and comment, and closes when OK is pressed.
 */
package rims.swocwl;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import jp.solnono.rimsdao.DTO.DataGauge;
import jp.solnono.rimsdao.util.JsonUtil;

public class AlertActivity extends Activity implements View.OnClickListener {
    private TextView mTvAlertContent;
    private Button   mBtnOK;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alert);

        mTvAlertContent = (TextView) findViewById(R.id.tvAlertContent);
        mBtnOK          = (Button) findViewById(R.id.btnOK);

        String obsstr = getIntent().getStringExtra("Observation");
        // Without the extra, or when parsing yields null, the layout stays as inflated: no title
        // change, no message and no OK listener.
        if(obsstr != null){
            DataGauge observation = JsonUtil.fromJson(obsstr, DataGauge.class);
            if(observation == null){
                return;
            }

            setTitle(R.string.send_observation_completed);

            // The date pattern comes from the time_format string and the locale from the current
            // resource configuration.
            SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.time_format), getResources()
                    .getConfiguration().locale);

            String msg = getString(R.string.send_observation_messages, sdf.format(observation.getCreatedate()),
                    observation.getComment());

            mTvAlertContent.setText(msg);

            // OK is made visible and wired to finish only once a message has been shown.
            mBtnOK.setVisibility(View.VISIBLE);
            mBtnOK.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View btn) {
        finish();
    }
}
