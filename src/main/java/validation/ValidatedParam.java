package validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to tag parameters with a validation identifier,
 * optionally allowing unsafe non-ASCII values by setting the attribute
 * {@link #allowUnsafeNonAsciiValues()}. 
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ValidatedParam {
	/**
	 * The validation identifier for the tagged parameter.
	 */
	String value();
	/**
	 * False unless set; runtime retention lets reflection read it.
	 */
	boolean allowUnsafeNonAsciiValues() default false;
}
