/*
 * Handles the broadcast sent when an observation report has been delivered. It parses the
 * observation JSON extra and stamps the matching history row with the current time as its send
 * date. It then reopens the alert screen with the same observation and a completed flag.
 */
package rims.swocwl.broadcastreceiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.sql.SQLException;

import jp.solnono.rimsdao.DTO.DataGauge;
import jp.solnono.rimsdao.util.JsonUtil;

import rims.swocwl.AlertActivity;
import rims.swocwl.DatabaseHelper;
import rims.swocwl.models.HistoryDao;

public class SendReportCompleteReceiver extends WakefulBroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		if("rims.swocwl.broadcastreceiver.sendObservationCompleted".equals(intent.getAction())) {
			// send report completed
			String observationStr = intent.getStringExtra("Observation");
			DataGauge observation = JsonUtil.fromJson(observationStr, DataGauge.class);
			try {
				// History rows are keyed by the observation's measure time. When no row matches,
				// or the database throws, only the stamp is skipped and the alert is still shown.
				HistoryDao history = DatabaseHelper.getInst(context).getDao()
						.queryForId(observation.getMeasureTime());
				if(history != null) {
					history.sendDate = System.currentTimeMillis();
					DatabaseHelper.getInst(context).getDao().createOrUpdate(
							history);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			Intent alertIntent = new Intent(context, AlertActivity.class);
	        alertIntent.putExtra("Observation", observationStr);
	        alertIntent.putExtra("completed", true);
	        // NEW_TASK is needed because a receiver's context is not an activity, and CLEAR_TOP
	        // with SINGLE_TOP lets an AlertActivity already on top receive this intent instead of
	        // a new copy being stacked.
	        alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        context.startActivity(alertIntent);
		}
	}

}
