/*
 * Upload request adding a termid field, preset to "deviceid", to the JSON_DATA that postFile
 * sends.
 */
package jp.solnono.rimsdao.model;

import com.google.gson.annotations.Expose;

import jp.solnono.rimsdao.util.UrlTag;

@UrlTag("api/uploadfile")
public class RUploadFileRequest extends RUploadBaseRequest {
	@Expose
	public String termid = "deviceid";
}
