/*
 * Request for the water-level master list; it adds no fields of its own.
 */
package jp.solnono.rimsdao.model.master;

import jp.solnono.rimsdao.model.RBaseRequest;
import jp.solnono.rimsdao.util.UrlTag;

@UrlTag("api/masterwaterlevel")
public class RWaterLevelRequest extends RBaseRequest{

}
