/*
 * Response type with no fields beyond those of the base response.
 */
package jp.solnono.rimsdao.model.report;

import jp.solnono.rimsdao.model.RBaseResponse;

public class BSDeleteObservationResponse extends RBaseResponse {
}
