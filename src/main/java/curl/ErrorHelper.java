package curl;

/**
 * Simple error-handling helper.
 *
 */
public final class ErrorHelper {

	/**
	 * Throws a RuntimeException with given details.
	 * 
	 * @param message
	 *          User-defined error message.
	 * @param param
	 *          Parameter that will be appended to the error message.
	 */
	static public void fail(String message, Object param) {
		StringBuilder errorMessage = new StringBuilder(message);
		// param is appended with no separator, and a null param appears as the text null.
		errorMessage.append(param);

		throw new RuntimeException(errorMessage.toString());
	}

}
