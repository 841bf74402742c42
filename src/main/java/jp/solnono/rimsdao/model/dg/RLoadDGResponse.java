/*
 * Response body carrying an array of data gauges, marked with Expose for Gson.
 */
package jp.solnono.rimsdao.model.dg;

import com.google.gson.annotations.Expose;

import jp.solnono.rimsdao.DTO.DataGauge;
import jp.solnono.rimsdao.model.RBaseResponse;

public class RLoadDGResponse extends RBaseResponse{
	@Expose
	public DataGauge[] dataGauges;
}
