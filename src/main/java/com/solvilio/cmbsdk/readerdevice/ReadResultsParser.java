/*
 * Turns a ComplexResult from a reader into a ReadResults list. parse resets its per-call state and
 * then takes one of two paths: it wraps the first READ_STRING record as a single ReadResult, or,
 * when a READ_XML record exists, it streams that XML through parseXml. parseXml creates one
 * ReadResult per result element and fills it from the element's general block. Images and graphics
 * are joined in from IMAGE and IMAGE_GRAPHICS records by image id, and GS1 status falls back to a
 * lookup in the READ_STRING XML. When a result parser is chosen, the decoded bytes are wrapped
 * into an encrypted hex payload and handed to MWParser for JSON and formatted text.
 */
package com.solvilio.cmbsdk.readerdevice;

import android.util.Base64;

import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.enums.Symbology;
import com.manateeworks.MWParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import parser.ParserTypes;
import app.result.ComplexResult;
import app.result.SimpleResult;

/**
 * parse stores the source, the parser choice, the encoding and the result list in fields that the
 * private helpers read, so each parse must finish before the next one starts on the same instance.
 */
final class ReadResultsParser {
    public static final ReadStringEncoding DEFAULT_ENCODING = ReadStringEncoding.AUTO;
    private ComplexResult resultSource;
    private ArrayList<ReadResult> results;
    private ReaderDevice.ResultParser resultParser;
    /**
     * Starts as AUTO and is only replaced by a non-null encoding passed to parse, so a null
     * argument keeps the value from the previous call.
     */
    private ReadStringEncoding stringEncoding = DEFAULT_ENCODING;
    /**
     * Chosen in parse per device class; its decode is called once per general block.
     */
    private ReadStringDecoder stringDecoder;

    /**
     * Maps a symbology name from the XML to the enum by exact getName match; the name Direct Mark
     * QR is folded into QR, and any unmatched name, including null, gives UNKNOWN.
     */
    private Symbology parseSymbology(String symbolName) {
        if ("Direct Mark QR".equals(symbolName)) {
            return Symbology.QR;
        }

        for (Symbology symbology : Symbology.values()) {
            if (symbology.getName().equals(symbolName)) {
                return symbology;
            }
        }
        return Symbology.UNKNOWN;
    }

    /**
     * Linear scan that returns the first record of the given type whose key id equals id, or null;
     * it joins image and graphics records to a result by its image_id.
     */
    private SimpleResult findResult(ResultType type, int id) {
        for (SimpleResult result : resultSource.getResults()) {
            if (result.getKey().getType().equals(type) && result.getKey().getId() == id) {
                return result;
            }
        }
        return null;
    }

    /**
     * Searches the XML held as text in the first READ_STRING record for the result whose id text
     * equals id, and returns the text of the id inside that result's decode/symbol element;
     * parseXml compares this text with symbology identifiers to infer GS1. Returns null when there
     * is no READ_STRING record, no match, or any parse error.
     */
    private String findReadStringById(int id) {
        String readString = null;

        List<SimpleResult> readStringResult = findResults(ResultType.READ_STRING);

        if (readStringResult.size() > 0) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(readStringResult.get(0).getText()));

                int eventType = parser.getEventType();

                // The flags track which of result, id, decode and symbol are open; an id opened
                // inside decode/symbol sets isSymbolId instead of isId, which keeps the two kinds
                // of id apart.
                boolean isResult = false;
                boolean isId = false;
                boolean isDecode = false;
                boolean isSymbol = false;
                boolean isSymbolId = false;

                boolean isReadString = false;
                int readId = 0;

                while (eventType != XmlPullParser.END_DOCUMENT) {

                    // load element name
                    if (eventType == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if ("result".equals(name)) {
                            isResult = true;
                        } else if ("id".equals(name) && isResult) {
                            if(isDecode && isSymbol){
                                isSymbolId = true;
                            }
                            else {
                                isId = true;
                            }
                        } else if ("decode".equals(name) && isResult) {
                            isDecode = true;
                        } else if ("symbol".equals(name) && isResult && isDecode) {
                            isSymbol = true;
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        String name = parser.getName();
                        if ("result".equals(name)) {
                            isResult = false;

                        } else if ("id".equals(name) && isResult) {
                            if (isDecode && isSymbol){

                            isSymbolId = false;
                            }
                            else {
                                isId = false;
                            }
                        } else if ("decode".equals(name) && isResult) {
                            isDecode = false;
                        } else if ("symbol".equals(name) && isResult && isDecode) {
                            isSymbol = false;
                        }
                    } else if (eventType == XmlPullParser.TEXT) {
                        if (isResult && isId) {
                            try {
                                // A non-numeric id is ignored and leaves isReadString as the
                                // previous id set it.
                                readId = Integer.valueOf(parser.getText());
                                if (id == readId) {
                                    isReadString = true;
                                } else {
                                    isReadString = false;
                                }

                            }
                            catch (NumberFormatException nfex) {

                            }
                        }

                        // Returns on the first symbol id text of a result whose own id matched;
                        // for example, with id 2 the text under result 1 is skipped because
                        // isReadString is false.
                        if (isResult && isDecode && isSymbol && isSymbolId && isReadString ) {
                            readString = parser.getText();
                            return readString;
                        }

                    }
                    eventType = parser.next();
                }
            }
            catch (Exception ex) {

            }

        }

        return readString;
    }

    // Builds the AES encrypted, hex encoded payload handed to MWParser
    private String encryptPayload(byte[] i_text, int i_count, int i_symbology, boolean i_isGS1, String i_key, String i_prefix, String i_separator, byte[] iv, byte[] salt) {
        // placeholder key bytes
        byte[] keySuffix = new byte[14];
        // The AES key is the iv argument followed by 14 fixed bytes; the 2-byte array that parse
        // passes makes 16 bytes, an AES-128 key.
        byte[] keyBytes = new byte[iv.length + keySuffix.length];
        System.arraycopy(iv, 0, keyBytes, 0, iv.length);

        System.arraycopy(keySuffix, 0, keyBytes, iv.length, keySuffix.length);
        // placeholder IV bytes
        byte[] ivSuffix = new byte[14];
        // The CBC IV is likewise salt plus 14 fixed bytes, 16 in total, which is the AES block
        // size; any other length makes init throw, and the catch turns that into an empty result.
        byte[] ivBytes = new byte[salt.length + ivSuffix.length];
        System.arraycopy(salt, 0, ivBytes, 0, salt.length);
        System.arraycopy(ivSuffix, 0, ivBytes, salt.length, ivSuffix.length);

        byte[] count = new byte[4];
        // The length field is stored little-endian in 4 bytes as i_count plus 12; for i_count 10
        // the value is 22 and the bytes are 0x16, 0, 0, 0.
        int c = i_count + 4 + 8;
        for (int i = 0; i < 4; i++) {
            count[i] = (byte) ((c >> (i * 8)) & 0xFF);
        }

        // Only the low byte of the symbology code is kept and written as two uppercase hex digits,
        // so 5 becomes 05 and 26 becomes 1A.
        byte[] barcodeType = new byte[]{(byte) (i_symbology & 0xFF)};
        String symName = "";

        for (int i = 0; i < 1; i++) {
            final String hex = Integer.toHexString(barcodeType[i] & 0xFF).toUpperCase();
            symName += (hex.length() == 1) ? ("0" + hex) : hex;
        }

        String retVal = "";

        try {
            byte[] temp = new byte[1];
            temp[0] = 0x08;

            // The metadata is key, prefix, separator, symbology hex, separator, 1 or 0 for GS1,
            // separator; with separator |, symbology 05 and GS1 true, it ends in |05|1|.
            String meta = i_key + i_prefix + i_separator + symName + i_separator + ((i_isGS1) ? 1 : 0) + i_separator;
            byte[] metadata = meta.getBytes();

            // Plaintext layout: the 4-byte length field, one 0x08 byte, the metadata bytes, then
            // the first i_count bytes of i_text.
            byte[] input = new byte[4 + metadata.length + i_count + 1];
            System.arraycopy(count, 0, input, 0, 4);
            System.arraycopy(temp, 0, input, 4, 1);
            System.arraycopy(metadata, 0, input, 4 + 1, metadata.length);
            System.arraycopy(i_text, 0, input, 4 + 1 + metadata.length, i_count);


            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivBytes));
            byte[] encBytes = cipher.doFinal(input);

            // PKCS7 padding rounds the ciphertext up to a multiple of 16 bytes, and each byte
            // becomes two uppercase hex digits, so a 48-byte ciphertext yields 96 characters.
            int[] result = new int[encBytes.length];

            for (int i = 0; i < encBytes.length; i++) {
                result[i] = encBytes[i] & 0xff;

                final String digValue = Integer.toHexString(result[i]).toUpperCase();
                retVal += (digValue.length() == 1) ? ("0" + digValue) : digValue;
            }

        } catch (Exception ignored) {

        }

        // Stays empty if any step throws, and applyParser treats an empty string as no payload.
        return retVal;
    }

    /**
     * Collects every record of a type in source order; parse and findReadStringById only use the
     * first one.
     */
    private List<SimpleResult> findResults(ResultType type) {
        List<SimpleResult> results = new ArrayList<>();

        for (SimpleResult result : resultSource.getResults()) {
            if (result.getKey().getType().equals(type)) {
                results.add(result);
            }
        }
        return results;
    }

    /**
     * Encrypts the decoded bytes together with the symbology's parser type and the GS1 flag. It
     * then asks MWParser, keyed by the chosen result parser, for JSON and formatted text built
     * from the bytes of the hex payload.
     */
    private void applyParser(ReadResult readResult, byte[] iv, byte[] salt, byte[] fullString, boolean isGS1) {
        int barcodeType = ParserTypes.fromSymbology(readResult.getSymbology());
        String key = "";
        String metadataBase = "fh4Fd6AD";
        final String metadataBasePostfix = "MWP002";

        key = encryptPayload(fullString, fullString.length, barcodeType, isGS1, metadataBase, metadataBasePostfix, "|", iv, salt);

        byte[] input = key.getBytes();

        String barcodeData = "";

        // An empty payload means encryption failed, so MWParser is not called and the parsed text
        // is left unset.
        if (!key.equals("")) {

            barcodeData = MWParser.MWPgetJSON(ParserTypes.fromResultParser(resultParser), input);

            String formattedText = MWParser.MWPgetFormattedText(ParserTypes.fromResultParser(resultParser), input);
            readResult.setParsedText(formattedText);
        }

        // A null or empty JSON, whether returned by the parser or left by a skipped call, is
        // replaced by a fixed failure document with error code -1, so the parsed JSON set below is
        // never empty.
        if (barcodeData == null || "".equals(barcodeData)) {
            String metadataUnknown = "{\n"
                    + "    \"Parser\":    \"Unknown\",\n"
                    + "    \"Version\":   \"Unkown\",\n"
                    + "    \"Status\":    \"Failed\",\n"
                    + "    \"Error\":    {\n"
                    + "        \"ErrorMessage\":    \"Unsupported barcode parser.\",\n"
                    + "        \"ErrorCode\":    -1\n"
                    + "    }\n"
                    + "}";

            barcodeData = metadataUnknown;
        }

        readResult.setParsedJSON(barcodeData);
    }

    /**
     * Single pass over the XML. Each result start tag appends a new ReadResult, and text inside
     * general is collected into locals. The general end tag writes those locals to the current
     * result and clears them for the next block. The first result gets the whole XML; each later
     * result gets a rebuilt copy of its own element.
     */
    private void parseXml(String xmlText, byte[] iv, byte[] salt) throws IOException, XmlPullParserException {
        // Appends into the results field itself, not into a copy.
        ArrayList<ReadResult> readResultsList = results;
        ReadResult currentResult = null;
        ReadResult firstResult = null;

        String xmlNew = xmlText;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xmlText));

        int eventType = parser.getEventType();

        String tagName = null;
        String encoding = null;

        StringBuilder xmlResult = new StringBuilder();

        boolean isGeneral = false;
        boolean creatingNewContentFromTag = false;

        String symbologyStr = null;
        String symbologyExtra = null;
        String readStringEncoding = null;
        String isGS1Text = null;
        byte[] fullStringBytes = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {

            // load element name
            if (eventType == XmlPullParser.START_TAG) {
                tagName = parser.getName();
                // Read on every start tag, so when the full_string text arrives it holds that
                // element's encoding attribute.
                encoding = parser.getAttributeValue(null, "encoding");

                if ("general".equals(tagName)) {
                    isGeneral = true;
                } else if ("result".equals(tagName)) {
                    ReadResult readResult = new ReadResult();
                    if (firstResult == null) {
                        firstResult = readResult;
                        firstResult.setXml(xmlNew);
                    } else {
                        // From the second result on, the element's tags and text are re-serialized
                        // into xmlResult; the flag is set before the append below, so the result
                        // start tag itself is included.
                        xmlResult.setLength(0);
                        creatingNewContentFromTag = true;
                    }

                    try {
                        // A missing or non-numeric id skips setID and is otherwise ignored.
                        int id = Integer.valueOf(parser.getAttributeValue(null, "id"));
                        readResult.setID(id);
                    }
                    catch (Exception ignored) {

                    }

                    try {
                        // Without a numeric image_id, Integer.valueOf throws, so both the image
                        // lookup and the graphics lookup are skipped.
                        int imageId = Integer.valueOf(parser.getAttributeValue(null, "image_id"));
                        final SimpleResult image = findResult(ResultType.IMAGE, imageId);
                        if (image != null) {
                            try {
                                readResult.setImage(image.getBytes());
                            }
                            catch (Throwable ignored) {

                            }
                        }

                        final SimpleResult graphicsRecord = findResult(ResultType.IMAGE_GRAPHICS, imageId);
                        if (graphicsRecord != null) {
                            readResult.setImageGraphics(graphicsRecord.getText());
                        }

                    }
                    catch (Exception ignored) {

                    }

                    readResultsList.add(readResult);
                    // currentResult receives the general fields until this result ends.
                    currentResult = readResult;
                }

                if (creatingNewContentFromTag) {
                    // Rebuilds the start tag as the name followed by each attribute as
                    // name="value", with values written as the parser returns them.
                    xmlResult.append("<"+parser.getName() +" ");

                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        xmlResult.append(parser.getAttributeName(i) + "=\"" + parser.getAttributeValue(i) + "\" ");
                    }

                    xmlResult.append(">");
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                String endTagName = parser.getName();

                if (creatingNewContentFromTag) {
                    // Appended before the result branch below stores xmlResult, so the copy
                    // includes its closing tag.
                    xmlResult.append("</"+parser.getName() + ">");
                }

                if ("general".equals(endTagName)) {

                    // Requires a result to have started before general closes; currentResult is
                    // the latest open result, or the first one after a result has closed.
                    currentResult.setSymbology(parseSymbology(symbologyStr));
                    currentResult.setExtraInfo("symbologyExtra", symbologyExtra);
                    // Bytes that stayed null, as when full_string was not base64, decode to an
                    // empty string.
                    currentResult.setReadString(stringDecoder.decode(fullStringBytes, stringEncoding, readStringEncoding, currentResult.getSymbology()));

                    // GS1 comes from the isGS1 element when present. Otherwise, for a known
                    // symbology, it comes from comparing the looked-up read string with that
                    // symbology's identifier. If the lookup finds nothing, matching stays null.
                    String matching = isGS1Text;
                    if (matching == null && currentResult.getSymbology() != null && currentResult.getSymbology() != Symbology.UNKNOWN) {
                        String readString = findReadStringById(currentResult.getID());
                        if (readString != null) {
                            if (isSymbologyMatch(currentResult.getSymbology(), readString)) {
                                matching = "1";
                            }
                            else {
                                matching = "0";
                            }
                        }
                    }

                    // Only the text 1 marks GS1; 0, any other text or null gives false.
                    currentResult.setIsGS1("1".equals(matching));

                    if (fullStringBytes != null && resultParser != null && resultParser != ReaderDevice.ResultParser.NONE) {
                        // The parser is told GS1 when matching is null, so an undetermined result
                        // is parsed as GS1 even though its isGS1 was set false. For example, no
                        // isGS1 tag and no READ_STRING record gives false on the result but true
                        // here.
                        applyParser(currentResult, iv, salt, fullStringBytes, matching == null || currentResult.getIsGS1());
                    }

                    // Clears the per-block values so a later general block does not inherit them.
                    isGeneral = false;
                    isGS1Text = null;
                    symbologyStr = null;
                    fullStringBytes = null;
                    symbologyExtra = null;
                    readStringEncoding = null;

                }
                else if ("result".equals(endTagName)) {

                    if (creatingNewContentFromTag) {
                        currentResult.setXml(xmlResult.toString());
                        creatingNewContentFromTag = false;
                    }
                    // After a result closes, later general fields go to the first result until
                    // another result starts.
                    currentResult = firstResult;
                }

                // Clearing the tag name keeps text between elements, such as whitespace after an
                // end tag, from being taken as a field value.
                tagName = null;

            } else if (eventType == XmlPullParser.TEXT) {
                if (creatingNewContentFromTag) {
                    xmlResult.append(parser.getText());
                }
                if (isGeneral) {
                    try {
                        if ("status".equals(tagName)) {
                            // The status text must be exactly GOOD READ to count as a good read.
                            if ("GOOD READ".equals(parser.getText())) {
                                currentResult.setGoodRead(true);
                            } else {
                                currentResult.setGoodRead(false);
                            }
                        }

                        else if ("readStringEncoding".equals(tagName)) {
                            readStringEncoding = parser.getText();
                        }
                        else if ("full_string".equals(tagName)) {
                            String fullStringText = parser.getText();
                            // Only base64 content is decoded; any other or absent encoding leaves
                            // fullStringBytes null.
                            if ("base64".equals(encoding)) {
                                if (fullStringText != null) {
                                    fullStringBytes = Base64.decode(fullStringText.getBytes(), Base64.DEFAULT);
                                }
                            }
                        }
                        else if ("symbology".equals(tagName)) {
                            symbologyStr = parser.getText();
                        }
                        else if ("symbologyExtra".equals(tagName)) {
                            symbologyExtra = parser.getText();
                        }
                        else if ("isGS1".equals(tagName)) {
                            isGS1Text = parser.getText();
                        }

                    }
                    catch (Exception ignored) {

                    }
                }

            }
            eventType = parser.next();
        }
    }

    /**
     * Returns true only when the read string equals the identifier listed for C128, DATABAR,
     * DATAMATRIX, QR or DOTCODE; every other symbology gives false, and parseXml then records GS1
     * as 0.
     */
    private boolean isSymbologyMatch(Symbology symbology, String readString) {
        String matching;
        if (symbology == Symbology.C128) {
            matching = "]C1";
        }
        else if (symbology == Symbology.DATABAR) {
            matching = "]e0";
        }
        else if (symbology == Symbology.DATAMATRIX) {
            matching = "]d2";
        }
        else if (symbology == Symbology.QR) {
            matching = "]Q3";
        }
        else if (symbology == Symbology.DOTCODE) {
            matching = "]J1";
        }
        else {
            return false;
        }

        return matching.equals(readString);
    }

    /**
     * Resets the result list, picks the decoder, and stores the source and parser. It then fills
     * results from the first READ_XML record or, failing that, the first READ_STRING record; with
     * neither, it returns an empty list and a null xml.
     */
    ReadResults parse(ComplexResult source,
                      ReaderDevice.ResultParser resultParser,
                      ReadStringEncoding readStringEncoding,
                      DataManDeviceClass type)
            throws IOException, XmlPullParserException
    {
        // specific string decoder for MX and Bluetooth
        stringDecoder = (type == DataManDeviceClass.MX || type == DataManDeviceClass.Bluetooth) ?
                new ImageEncoder(): new ReadStringDecoder();

        resultSource = source;
        this.resultParser = resultParser;

        if(readStringEncoding != null) {
            stringEncoding = readStringEncoding;
        }

        results = new ArrayList<>();

        String xml = null;
        // placeholder key material
        byte[] iv = new byte[2];
        // The iv and salt arrays are the 2-byte prefixes that encryptPayload extends to a 16-byte
        // key and a 16-byte IV.
        byte[] salt = new byte[2];

        List<SimpleResult> xmls = findResults(ResultType.READ_XML);
        if (xmls.isEmpty()) {
            List<SimpleResult> fullString = findResults(ResultType.READ_STRING);
            if (!fullString.isEmpty()) {
                // This fallback result carries only the raw text, with no symbology, image or GS1
                // flag set.
                ReadResult rr = new ReadResult();
                rr.setReadString(fullString.get(0).getText());
                results.add(rr);
            }
        }
        else {
            xml = xmls.get(0).getText();
            parseXml(xml, iv, salt);
        }


        // The raw xml, or null in the fallback case, travels with the results.
        return new ReadResults(results, xml);
    }
}
