/*
 * Response carrying the gauge master list as a Gson-exposed array of gauges.
 */
package jp.solnono.rimsdao.model.master;

import com.google.gson.annotations.Expose;

import jp.solnono.rimsdao.DTO.Gauge;
import jp.solnono.rimsdao.model.RBaseResponse;

public class RGaugeListResponse extends RBaseResponse{
	@Expose
	public Gauge[] gauges;
}
