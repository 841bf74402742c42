/*
 * Request carrying one observation id as its only Gson-exposed field.
 */
package jp.solnono.rimsdao.model.report;

import com.google.gson.annotations.Expose;

import jp.solnono.rimsdao.model.RBaseRequest;

public class BSDeleteObservationRequest extends RBaseRequest {    
    @Expose
    public String observationId;
}
