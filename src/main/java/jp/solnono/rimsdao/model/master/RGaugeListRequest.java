/*
 * Gauge-list request that adds no fields to the base request.
 */
package jp.solnono.rimsdao.model.master;

import jp.solnono.rimsdao.model.RBaseRequest;
import jp.solnono.rimsdao.util.UrlTag;

@UrlTag("api/gauges_v2")
public class RGaugeListRequest extends RBaseRequest{

}
