/*
 * User-create request whose body is a single Term, exposed to Gson under the field name user.
 */
package jp.solnono.rimsdao.model.user;

import com.google.gson.annotations.Expose;

import jp.solnono.rimsdao.DTO.Term;
import jp.solnono.rimsdao.model.RBaseRequest;
import jp.solnono.rimsdao.util.UrlTag;

@UrlTag("api/usercreate")
public class RUserRegisterRequest extends RBaseRequest{
	@Expose
	public Term user;
}
