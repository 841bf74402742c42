/*
 * Response carrying the GPS mock master entries as a Gson-exposed array.
 */
package jp.solnono.rimsdao.model.master;

import com.google.gson.annotations.Expose;

import jp.solnono.rimsdao.DTO.GpsMock;
import jp.solnono.rimsdao.model.RBaseResponse;

public class RGpsMockResponse extends RBaseResponse {
	@Expose
	public GpsMock[] gpsMocks;
}
