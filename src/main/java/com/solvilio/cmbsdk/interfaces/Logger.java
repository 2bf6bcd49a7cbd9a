package com.solvilio.cmbsdk.interfaces;

/**
 * Receives the SDK's log lines and the DMCC traffic of a connection.
 */
public interface Logger {

    boolean isEnabled();

    void log(String operation, String message);

    void log(String operation, String message, Exception exception);

    /**
     * @param remoteSendDirection true for bytes received from the remote system, false for bytes sent to it
     */
    void logTraffic(int sessionId, boolean remoteSendDirection, byte[] bytes, int offset, int length);

    /**
     * Gives the sessionId that logTraffic takes, so the traffic of one connection can be grouped.
     */
    int getNextUniqueSessionId();
}
