package jp.solnono.rimsdao.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Define request name for each Request class
 * 
 * 
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface UrlTag {
	/**
	 * Define request name
	 * 
	 * @return
	 */
	public String value() default "";
}
