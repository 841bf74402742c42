/*
 * User-delete request carrying the device id as its only Gson-exposed field.
 */
package jp.solnono.rimsdao.model.user;

import com.google.gson.annotations.Expose;

import jp.solnono.rimsdao.model.RBaseRequest;
import jp.solnono.rimsdao.util.UrlTag;

@UrlTag("user/delete")
public class RUserDeleteRequest extends RBaseRequest{

    @Expose
    public String deviceId;
}
