package jp.solnono.rimsdao.DTO;

import com.google.gson.annotations.Expose;

/**
 * A registered terminal. The unit is "cm", "in" or "ft"; useAR shows the AR measure button.
 */
public class Term {
	@Expose
	private String termid;
	@Expose
	private String username;
	@Expose
	private String unit;
	@Expose
	private boolean useAR;

	public String getTermid() {
		return termid;
	}

	public void setTermid(String termid) {
		this.termid = termid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public boolean getUseAR() {
		return useAR;
	}

	public void setUseAR(boolean useAR) {
		this.useAR = useAR;
	}
}
