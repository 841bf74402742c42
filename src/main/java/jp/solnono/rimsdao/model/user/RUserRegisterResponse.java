/*
 * Response returning one Term record in a Gson-exposed field named term.
 */
package jp.solnono.rimsdao.model.user;

import com.google.gson.annotations.Expose;

import jp.solnono.rimsdao.DTO.Term;
import jp.solnono.rimsdao.model.RBaseResponse;

public class RUserRegisterResponse extends RBaseResponse{
	@Expose
	public Term term;
}
