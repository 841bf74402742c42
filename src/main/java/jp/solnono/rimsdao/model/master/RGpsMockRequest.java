/*
 * Request for GPS mock master data; it adds no fields to the base request.
 */
package jp.solnono.rimsdao.model.master;

import jp.solnono.rimsdao.model.RBaseRequest;
import jp.solnono.rimsdao.util.UrlTag;

@UrlTag("api/mastergpsmock")
public class RGpsMockRequest extends RBaseRequest{
}
