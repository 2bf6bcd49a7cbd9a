package com.manateeworks;

/**
 * Stand-in for the barcode vendor's content parser (a native library that is not here). Plain: it
 * parses nothing and answers "not parsed" (null) to every call.
 */
public class MWParser {
    public static String MWPgetJSON(int parserMask, byte[] input) {
        return null;
    }

    public static String MWPgetFormattedText(int parserMask, byte[] input) {
        return null;
    }
}
