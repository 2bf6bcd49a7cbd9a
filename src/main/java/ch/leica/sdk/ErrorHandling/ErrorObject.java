package ch.leica.sdk.ErrorHandling;

/**
 * An error reported by the SDK: a numeric code and a message.
 */
public class ErrorObject {
    private final int errorCode;
    private final String errorMessage;

    public ErrorObject(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // Example: code 5 with message "x" gives "Error 5: x"; a null message prints as "null".
        return "Error " + errorCode + ": " + errorMessage;
    }
}
