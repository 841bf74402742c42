/*
 * Upload request whose only Gson-exposed field is a single data gauge; its request name comes from
 * the UrlTag.
 */
package jp.solnono.rimsdao.model.dg;

import com.google.gson.annotations.Expose;

import jp.solnono.rimsdao.DTO.DataGauge;
import jp.solnono.rimsdao.model.RBaseRequest;
import jp.solnono.rimsdao.util.UrlTag;

@UrlTag("api/uploaddg_v2")
public class RUploadDataGaugeRequest extends RBaseRequest {
	@Expose
	public DataGauge dataGauge;
}
