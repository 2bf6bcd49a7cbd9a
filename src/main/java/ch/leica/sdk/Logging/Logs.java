/*
 * Maps each log type to an android.util.Log level: exception, codeerror and wtf log as errors,
 * warn as a warning, informative as info, and every other type as debug. The form without a
 * throwable passes null, which the Log methods accept.
 */
package ch.leica.sdk.Logging;

import android.util.Log;

import ch.leica.sdk.Types;

/**
 * The SDK's log, written to android.util.Log with a level per log type.
 */
public final class Logs {

    public static void log(Types.LogTypes type, String tag, String message) {
        log(type, tag, message, null);
    }

    public static void log(Types.LogTypes type, String tag, String message, Throwable throwable) {
        switch (type) {
            case exception:
            case codeerror:
            case wtf:
                Log.e(tag, message, throwable);
                break;
            case warn:
                Log.w(tag, message, throwable);
                break;
            case informative:
                Log.i(tag, message, throwable);
                break;
            default:
                Log.d(tag, message, throwable);
        }
    }
}
