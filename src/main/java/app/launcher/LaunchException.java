/*
 * Unchecked exception that carries a message together with its underlying cause.
 */
package app.launcher;

public class LaunchException extends RuntimeException {
    public LaunchException(String message, Throwable cause) {
        super(message, cause);
    }
}
