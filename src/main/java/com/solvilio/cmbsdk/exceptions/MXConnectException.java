package com.solvilio.cmbsdk.exceptions;

/** The MXConnect service could not be reached or used. */
public class MXConnectException extends Exception {
}
