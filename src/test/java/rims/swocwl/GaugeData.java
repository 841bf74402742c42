package rims.swocwl;

import android.content.Context;
import android.os.AsyncTask;

import jp.solnono.rimsdao.DTO.DataGauge;
import jp.solnono.rimsdao.model.dg.RUploadDataGaugeRequest;
import jp.solnono.rimsdao.model.dg.RUploadDataGaugeResponse;
import jp.solnono.rimsdao.util.ICallback;

import rims.swocwl.models.BS;

/**
 * Test data through the app's own classes: masters loaded from the server, observations sent to it.
 */
final class GaugeData {
    private GaugeData() {
    }

    /** Registers the terminals on the server, then loads the masters and the first one's term. */
    static void registerAndLoadMasters(Context context, String... termids) throws Exception {
        for (String termid : termids) {
            AppTestBase.registerOnServer(termid);
        }
        final boolean[] done = {false};
        BS.getIns(context).new LoadMaster(context, new ICallback() {
            @Override
            public Object run(Object... params) {
                done[0] = true;
                return null;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        AppTestBase.waitFor(() -> done[0]);
    }

    /** Sends an observation as the terminal; returns what the server stored. */
    static DataGauge post(String termid, String gaugeid, double value, String picfname) throws Exception {
        DataGauge observation = new DataGauge();
        observation.setTermid(termid);
        observation.setGaugeid(gaugeid);
        observation.setRepval(value);
        observation.setPicfname(picfname);
        RUploadDataGaugeRequest request = new RUploadDataGaugeRequest();
        request.dataGauge = observation;
        return request.post(RUploadDataGaugeResponse.class).dataGauge;
    }
}
