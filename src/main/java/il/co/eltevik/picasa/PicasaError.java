/*
 * Declares three fixed error constants, including NONE and UNKNOWN.
 */
package il.co.eltevik.picasa;

public enum PicasaError {
	NONE,
	UNKNOWN,
	SERVICE_FORBIDDEN_EXCEPTION;
}
