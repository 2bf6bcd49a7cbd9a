/*
 * Checked exception; when setBLEUUID throws it, LeicaSdk.init logs it and leaves the SDK
 * uninitialized.
 */
package ch.leica.sdk.ErrorHandling;

public class IllegalArgumentCheckedException extends Exception {
    public IllegalArgumentCheckedException(String message) {
        super(message);
    }

    public IllegalArgumentCheckedException(String message, Throwable cause) {
        super(message, cause);
    }
}
