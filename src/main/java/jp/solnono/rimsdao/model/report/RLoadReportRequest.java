package jp.solnono.rimsdao.model.report;

import jp.solnono.rimsdao.model.RBaseRequest;
import jp.solnono.rimsdao.util.UrlTag;

/**
 * Load the report list from server
 * 
 */
@UrlTag("api/reportlist")
public class RLoadReportRequest extends RBaseRequest {
	
}
