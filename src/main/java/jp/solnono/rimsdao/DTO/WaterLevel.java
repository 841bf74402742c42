package jp.solnono.rimsdao.DTO;

import com.google.gson.annotations.Expose;

/**
 * A water-level band, 0 (normal) to 5 (danger), with its colour as "#rrggbb".
 */
public class WaterLevel extends NamedItem {
	@Expose
	private int level;
	@Expose
	private String color;

	public int getLevel() {
		return level;
	}

	public String getColor() {
		return color;
	}
}
