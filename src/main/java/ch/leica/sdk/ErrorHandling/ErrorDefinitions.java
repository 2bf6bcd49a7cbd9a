/*
 * Constant text pieces. Some begin or end with a space, so they can be joined straight onto other
 * text, as in a value name followed by wrongformatStr.
 */
package ch.leica.sdk.ErrorHandling;

/**
 * Message parts for the SDK's errors.
 */
public final class ErrorDefinitions {
    public static final String causedbyErrorStr = " caused by: ";
    public static final String wrongParametersStr = "wrong parameters. ";
    public static final String nullKeyorValueStr = "key or value is null.";
    public static final String wrongformatStr = " has a wrong format. ";
    public static final String noTypeErrorStr = "No valid type.";
    public static final String validateJSONErrorStr = "validate the configuration.";
}
