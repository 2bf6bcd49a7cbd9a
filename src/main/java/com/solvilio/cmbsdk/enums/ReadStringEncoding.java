package com.solvilio.cmbsdk.enums;

/**
 * How read-string bytes are turned into text. AUTO uses the encoding the reader names, else one
 * chosen by symbology; US_ASCII_SHOW_NON_PRINTABLE escapes bytes outside printable ASCII; the
 * others are charsets, and toString gives the Java charset name.
 */
public enum ReadStringEncoding {
    /**
     * AUTO is not a Java charset name, so it must never reach Charset.forName.
     */
    AUTO("AUTO"),
    UTF_8("UTF-8"),
    ISO_8859_1("ISO-8859-1"),
    US_ASCII("US-ASCII"),
    /**
     * Its toString is the same as US_ASCII's, so compare the constants, not their strings.
     */
    US_ASCII_SHOW_NON_PRINTABLE("US-ASCII");

    private final String charsetName;

    ReadStringEncoding(String charsetName) {
        this.charsetName = charsetName;
    }

    @Override
    public String toString() {
        return charsetName;
    }
}
