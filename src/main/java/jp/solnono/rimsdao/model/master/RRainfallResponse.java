/*
 * Response carrying the rainfall master entries as a Gson-exposed array.
 */
package jp.solnono.rimsdao.model.master;

import com.google.gson.annotations.Expose;

import jp.solnono.rimsdao.DTO.Rainfall;
import jp.solnono.rimsdao.model.RBaseResponse;

public class RRainfallResponse extends RBaseResponse{
	@Expose
	public Rainfall[] rainfalls;
}
