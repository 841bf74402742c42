package jp.solnono.rimsdao.util;

/**
 * 
 * Callback with any number of input params and one output
 * 
 */
public abstract class ICallback {
	
	/**
	 * Exception if any occurs
	 */
	public  Exception mEx = null;
	/**
	 * Call method,client calls this for execute business logic
	 * 
	 * @param params
	 * @return
	 */
	public abstract Object run(Object... params);
		
}
