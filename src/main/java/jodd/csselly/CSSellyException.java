package jodd.csselly;

/**
 * Thrown when a query or a pseudo-function argument is malformed.
 */
public class CSSellyException extends RuntimeException {

	public CSSellyException(String message) {
		super(message);
	}

	public CSSellyException(Throwable cause) {
		super(cause);
	}
}
