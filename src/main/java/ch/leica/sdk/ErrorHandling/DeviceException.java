/*
 * Checked exception the device layer throws when a command cannot be sent or is refused.
 */
package ch.leica.sdk.ErrorHandling;

public class DeviceException extends Exception {
    public DeviceException(String message) {
        super(message);
    }

    public DeviceException(String message, Throwable cause) {
        super(message, cause);
    }
}
