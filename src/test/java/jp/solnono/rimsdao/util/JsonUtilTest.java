/*
 * Checks that JsonUtil serialisation drops the fields not meant to travel, round-trips a Date
 * exactly, and yields null for input that is not JSON.
 */
package jp.solnono.rimsdao.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.Date;

import jp.solnono.rimsdao.DTO.DataGauge;
import jp.solnono.rimsdao.model.RUploadFileRequest;
import jp.solnono.rimsdao.model.dg.RUploadDataGaugeResponse;

import org.junit.Test;

/** The JSON that RBaseRequest.post sends and reads. */
public class JsonUtilTest {

    @Test
    public void onlyExposedFieldsTravelAndDatesSurvive() {
        RUploadFileRequest request = new RUploadFileRequest();
        request.termid = "t-1";
        request.uploadTarget = "/sdcard/photo.jpg";
        String sent = JsonUtil.toJson(request);
        // uploadTarget, a local path, does not appear in the JSON while termid does.
        assertFalse(sent.contains("uploadTarget"));
        assertEquals("t-1", JsonUtil.fromJson(sent, RUploadFileRequest.class).termid);

        DataGauge observation = new DataGauge();
        observation.setGaugeid("G001");
        // A fixed millisecond time is used, so equality after the round trip shows that the date
        // format loses no precision.
        Date created = new Date(1700000000000L);
        observation.setCreatedate(created);
        RUploadDataGaugeResponse reply = new RUploadDataGaugeResponse();
        reply.dataGauge = observation;
        reply.rawData = new ByteArrayInputStream(new byte[1]);
        String received = JsonUtil.toJson(reply);
        assertFalse(received.contains("rawData"));
        RUploadDataGaugeResponse read = JsonUtil.fromJson(received, RUploadDataGaugeResponse.class);
        assertEquals("G001", read.dataGauge.getGaugeid());
        assertEquals(created, read.dataGauge.getCreatedate());

        // rawData in incoming JSON is ignored as well, and a non-JSON body such as an error page
        // gives null instead of throwing.
        assertNull(JsonUtil.fromJson("{\"rawData\":\"x\"}", RUploadDataGaugeResponse.class).rawData);
        assertNull(JsonUtil.fromJson("<html>Bad gateway</html>", RUploadDataGaugeResponse.class));
    }
}
