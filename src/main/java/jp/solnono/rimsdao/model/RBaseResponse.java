/*
 * Fields a JSON reply is parsed into; isValidUser starts true, and post's callback fires only when
 * it is false.
 */
package jp.solnono.rimsdao.model;

import com.google.gson.annotations.Expose;

import java.io.InputStream;

import org.apache.http.Header;

public class RBaseResponse {
	@Expose
	public String code;
	@Expose
	public String message;
	@Expose
	public Header[] headers;
	@Expose
	public boolean isValidUser = true;

	public InputStream rawData;
}
