/*
 * Response carrying the water-level master entries as an array exposed to Gson serialization.
 */
package jp.solnono.rimsdao.model.master;

import com.google.gson.annotations.Expose;

import jp.solnono.rimsdao.DTO.WaterLevel;
import jp.solnono.rimsdao.model.RBaseResponse;

public class RWaterLevelResponse extends RBaseResponse{
	@Expose
	public WaterLevel[] waterLevels;
}
