package validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to tag methods with a list of strings
 * naming the parameters to validate.
 * 
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ValidatedMethod {
	/**
	 * The attribute used to list the parameters that must be validated
	 * @return The list of parameters to validate
	 */
	String[] value();
	
	/**
	 * Whether unsafe non-ASCII values are allowed.
	 * Default value is false.
	 * @return whether to allow unsafe non-ASCII values.
	 */
	boolean allowUnsafeNonAsciiValues() default false;
}
