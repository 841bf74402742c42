/*
 * Request type for the data-gauge list, whose gaugeid field carries the parameter name gaugeid.
 */
package jp.solnono.rimsdao.model.dg;

import jp.solnono.rimsdao.model.RBaseRequest;
import jp.solnono.rimsdao.util.ParamTag;
import jp.solnono.rimsdao.util.UrlTag;

@UrlTag("api/dglist")
public class RLoadDGRequest extends RBaseRequest{
	@ParamTag("gaugeid")
	public String gaugeid; 
}
