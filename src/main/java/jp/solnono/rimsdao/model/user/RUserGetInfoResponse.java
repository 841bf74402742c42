/*
 * Response carrying an array of Term records, exposed to Gson.
 */
package jp.solnono.rimsdao.model.user;

import com.google.gson.annotations.Expose;

import jp.solnono.rimsdao.DTO.Term;
import jp.solnono.rimsdao.model.RBaseResponse;

public class RUserGetInfoResponse extends RBaseResponse{
	@Expose
	public Term[] terms;
}
