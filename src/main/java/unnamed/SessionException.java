/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package unnamed;

public final class SessionException extends RuntimeException {

	public SessionException(String message) {
		super(message);
	}
}
