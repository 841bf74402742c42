/*
 * Request for the last observation, carrying a gauge id, a boxed integer type and a start date;
 * the boxed fields may be left null.
 */
package jp.solnono.rimsdao.model.report;

import com.google.gson.annotations.Expose;

import java.util.Date;

import jp.solnono.rimsdao.model.RBaseRequest;
import jp.solnono.rimsdao.util.UrlTag;

@UrlTag("observation/last")
public class BSGetLastObservationRequest extends RBaseRequest {
    @Expose
    public String gaugeId;

    @Expose
    public Integer type;

    @Expose
    public Date fromDate;
}
