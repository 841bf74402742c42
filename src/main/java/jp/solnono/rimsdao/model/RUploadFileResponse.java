/*
 * Upload reply that adds a filename to the base response fields.
 */
package jp.solnono.rimsdao.model;

import com.google.gson.annotations.Expose;

public class RUploadFileResponse extends RBaseResponse {
	@Expose
	public String filename;

}
