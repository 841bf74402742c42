/*
 * Response carrying a single data gauge back, exposed to Gson like the request's field.
 */
package jp.solnono.rimsdao.model.dg;

import com.google.gson.annotations.Expose;

import jp.solnono.rimsdao.DTO.DataGauge;
import jp.solnono.rimsdao.model.RBaseResponse;

public class RUploadDataGaugeResponse extends RBaseResponse{
	@Expose
	public DataGauge dataGauge;
}
