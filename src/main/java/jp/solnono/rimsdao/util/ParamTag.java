package jp.solnono.rimsdao.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Define request parameter name for a field
 * 
 * 
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ParamTag {
	/**
	 * Empty default; callers set the name explicitly, as gaugeid does.
	 */
	public String value() default "";
}
