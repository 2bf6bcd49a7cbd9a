package ch.leica.sdk.ErrorHandling;

/**
 * Thrown when a value is read that was never received.
 */
public class WrongDataException extends Exception {
    public WrongDataException(String message) {
        super(message);
    }
}
