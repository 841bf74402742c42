/*
 * User-info request carrying a termid string as its only Gson-exposed field.
 */
package jp.solnono.rimsdao.model.user;

import com.google.gson.annotations.Expose;

import jp.solnono.rimsdao.model.RBaseRequest;
import jp.solnono.rimsdao.util.UrlTag;

@UrlTag("api/userinfo")
public class RUserGetInfoRequest extends RBaseRequest{

	@Expose
	public String termid;
	
}
