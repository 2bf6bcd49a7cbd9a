/*
 * Converts the raw bytes of a decoded barcode into text. decode tries its methods in this order:
 * an escaped ASCII rendering when the caller asks for it, a charset named by the caller's
 * encoding, the encoding stated by the reader, and finally a charset chosen from the symbology
 * through the charsetName hook. An unknown charset falls back to escaped ASCII. The
 * hasNonPrintable flag is shared between escapeNonPrintable and decodeAscii and is reset after
 * each decode, and finishDecode lets subclasses post-process the text.
 */
package com.solvilio.cmbsdk.readerdevice;

import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.enums.Symbology;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

class ReadStringDecoder {
    private static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    protected boolean hasNonPrintable = false;

    /**
     * Aztec data is read as ISO-8859-1 and everything else, including a null symbology, as UTF-8;
     * the canonical charset name is returned.
     */
    private String charsetFor(Symbology symbology) {
        Charset retval;

        if (null == symbology) {
            retval = DEFAULT_CHARSET;
        }
        else {
            switch (symbology) {
                case AZTECCODE:
                    retval = StandardCharsets.ISO_8859_1;
                    break;
                default:
                    retval = DEFAULT_CHARSET;
                    break;
            }
        }

        return retval.toString();
    }

    /**
     * Returns the escaped text only if some byte fell outside 0x20 to 0x7E; otherwise it returns
     * the plain US-ASCII string.
     */
    private String decodeAscii(byte[] bytes) {
        final String retval = escapeNonPrintable(bytes);
        if (hasNonPrintable) {
            return retval;
        }
        else {
            return new String(bytes, StandardCharsets.US_ASCII);
        }
    }

    protected String escapeNonPrintable(byte[] bytes) {
        StringBuilder retval = new StringBuilder();
        for(byte aByte : bytes) {
            int val = aByte & 0xFF;
            String nval;
            if (val >= 0x20 && val < 0x7F) {
                nval = String.format("%c", val);
            }
            else {
                hasNonPrintable = true;
                // The hex is not zero-padded, so a line feed becomes <0xA> and 0xFF becomes
                // <0xFF>.
                nval = String.format("<0x%X>",val);
            }
            retval.append(nval);
        }

        return retval.toString();
    }

    String decode(byte[] bytes, ReadStringEncoding readStringEncoding, String specifiedEncoding, Symbology symbologyType) {
        if(bytes == null || bytes.length == 0)
            return "";

        String retval = null;
        String charsetName = null;

        try {
            boolean specifiedEncoder = readStringEncoding != null && readStringEncoding != ReadStringEncoding.AUTO;
            boolean encoderIsNonPrintableEscaper = specifiedEncoder && readStringEncoding == ReadStringEncoding.US_ASCII_SHOW_NON_PRINTABLE;

            if(encoderIsNonPrintableEscaper) {
                retval = decodeAscii(bytes);
            }
            else {
                if(specifiedEncoder) {
                    charsetName = readStringEncoding.toString();
                }
                else {
                    if (specifiedEncoding == null) {
                        charsetName = charsetName(bytes, symbologyType);
                    }
                    else {
                        charsetName = specifiedEncoding;
                    }
                }
            }

            if (retval == null) {
                // Charset.forName throws IllegalArgumentException subclasses for a null, malformed
                // or unsupported name, which the catch turns into escaped ASCII.
                final Charset charset = Charset.forName(charsetName);
                retval = new String(bytes, charset);
            }
        }
        catch (UnsupportedOperationException | IllegalArgumentException ignored) {
            // must be using something we don't understand
            retval = decodeAscii(bytes);
        }
        finally {
            // Reset here so that a flag set during this call does not make the next decodeAscii
            // return escaped text.
            hasNonPrintable = false;
        }

        return finishDecode(bytes, retval);
    }

    protected String charsetName(byte[] bytes, Symbology symbologyType) {
        return charsetFor(symbologyType);
    }

    protected String finishDecode(byte[] bytes, String decoded) { return decoded; }
}
