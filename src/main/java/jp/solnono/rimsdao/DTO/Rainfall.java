package jp.solnono.rimsdao.DTO;

import com.google.gson.annotations.Expose;

/**
 * A rainfall band by level.
 */
public class Rainfall extends NamedItem {
	@Expose
	private int level;

	public int getLevel() {
		return level;
	}
}
