package validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to tag parameters, optionally allowing unsafe
 * non-ASCII values by setting the attribute
 * {@link #allowUnsafeNonAsciiValues()}. 
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface AllowUnsafeParam {
	/**
	 * The same flag ValidatedParam carries, without a validation identifier; false unless set.
	 */
	boolean allowUnsafeNonAsciiValues() default false;
}
