package jp.solnono.rimsdao.DTO;

import com.google.gson.annotations.Expose;

/**
 * A master item named in English, Japanese and the native language (na); BSUtils.callFunc picks
 * the getter for the app's language.
 */
public abstract class NamedItem {
	@Expose
	private String name_en;
	@Expose
	private String name_jp;
	@Expose
	private String name_na;

	public String getName_en() {
		return name_en;
	}

	public String getName_jp() {
		return name_jp;
	}

	public String getName_na() {
		return name_na;
	}
}
