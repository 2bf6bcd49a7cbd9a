/*
 * Tests how ReadResultsParser turns a ComplexResult of keyed SimpleResults into ReadResults for
 * the phone camera device class, and how ReadStringDecoder chooses a charset or escapes bytes.
 * cameraXml builds result XML in the camera connector's layout. parse wraps type, id and value
 * triples into a ComplexResult with ResultParser.NONE and AUTO encoding.
 */
package com.solvilio.cmbsdk.readerdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import app.result.ComplexResult;
import app.result.ResultKey;
import app.result.SimpleResult;

import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.enums.Symbology;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadResultsParserTest {

    /** A result XML as the camera connector writes it. */
    private static String cameraXml(int id, String status, String symbology, byte[] code) {
        // The status text decides good or bad read.
        String general = "<general>\r\n<status>" + status + "</status>\n";
        // With code bytes, the string is base64 of those bytes with UTF-8 named as its encoding.
        // Without them, full_string is left empty and no symbology is written.
        if (code != null) {
            general += "<readStringEncoding>UTF-8</readStringEncoding>\n<full_string encoding=\"base64\">"
                    + Base64.encodeToString(code, Base64.DEFAULT) + "</full_string>\n<isGS1>0</isGS1>\n<symbology>"
                    + symbology + "</symbology>\n<symbologyExtra>" + symbology + "</symbologyExtra>\n";
        } else {
            general += "<full_string encoding=\"base64\"></full_string>\n";
        }
        return "<?xml version=\"1.0\"?>\r\n<result id=\"" + id + "\" image_id=\"" + id + "\" version=\"1\">\r\n"
                + general + "</general>\n</result>\n";
    }

    private static ReadResults parse(Object[]... results) throws Exception {
        ComplexResult complex = new ComplexResult();
        for (Object[] r : results) {
            // Each triple is {ResultType, id, value}, and the value type follows the result type:
            // an XML or string for text types, bytes for IMAGE.
            complex.getSimpleResults().add(new SimpleResult(new ResultKey((ResultType) r[0], (Integer) r[1]), r[2], new Date()));
        }
        return new ReadResultsParser().parse(complex, ReaderDevice.ResultParser.NONE, ReadStringEncoding.AUTO,
                DataManDeviceClass.PhoneCamera);
    }

    @Test
    public void goodReadJoinsSymbologyReadStringImageAndGraphicsById() throws Exception {
        String xml = cameraXml(3, "GOOD READ", "Data Matrix", "Grüße 42".getBytes(StandardCharsets.UTF_8));
        byte[] image = {1, 2, 3};
        String svg = "<svg id=\"3\"></svg>";
        ReadResults results = parse(new Object[] {ResultType.READ_XML, 3, xml}, new Object[] {ResultType.IMAGE, 3, image},
                new Object[] {ResultType.IMAGE_GRAPHICS, 3, svg}, new Object[] {ResultType.IMAGE, 4, new byte[] {9}});

        assertEquals(1, results.getCount());
        assertEquals(xml, results.getXml());
        ReadResult result = results.getResultAt(0);
        assertEquals(3, result.getID());
        assertTrue(result.isGoodRead());
        assertEquals(Symbology.DATAMATRIX, result.getSymbology());
        // The read string is decoded from the base64 bytes as UTF-8, so non-ASCII letters survive.
        assertEquals("Grüße 42", result.getReadString());
        assertFalse(result.getIsGS1());
        assertArrayEquals(image, result.getImage());
        assertEquals(svg, result.getImageGraphics());
    }

    @Test
    public void badReadHasNoCodeAndReadStringAloneIsOneResult() throws Exception {
        // A bad read with no symbology gives UNKNOWN, an empty read string, and no image because
        // none was supplied.
        ReadResult result = parse(new Object[] {ResultType.READ_XML, 4, cameraXml(4, "BAD READ", null, null)}).getResultAt(0);
        assertFalse(result.isGoodRead());
        assertEquals(Symbology.UNKNOWN, result.getSymbology());
        assertEquals("", result.getReadString());
        assertNull(result.getImage());

        // A READ_STRING alone still makes one result, and no XML is kept.
        ReadResults plain = parse(new Object[] {ResultType.READ_STRING, 5, "ABC"});
        assertEquals(1, plain.getCount());
        assertEquals("ABC", plain.getResultAt(0).getReadString());
        assertNull(plain.getXml());
    }

    @Test
    public void decodesWithGivenEncodingReaderNamedEncodingOrEscapes() {
        ReadStringDecoder decoder = new ReadStringDecoder();
        // 0xE9 is é in ISO-8859-1, and alone it is not valid UTF-8.
        byte[] latin = {'c', 'a', 'f', (byte) 0xE9};
        // The explicit encoding wins over the reader-named UTF-8.
        assertEquals("café", decoder.decode(latin, ReadStringEncoding.ISO_8859_1, "UTF-8", Symbology.QR));
        assertEquals("café", decoder.decode(latin, ReadStringEncoding.AUTO, "ISO-8859-1", Symbology.QR));
        // With AUTO and no named charset, QR bytes yield U+FFFD for 0xE9, while Aztec bytes on the
        // next line decode to é.
        assertEquals("caf\uFFFD", decoder.decode(latin, ReadStringEncoding.AUTO, null, Symbology.QR));
        assertEquals("café", decoder.decode(latin, ReadStringEncoding.AUTO, null, Symbology.AZTECCODE));
        // Printable ASCII stays as is; other bytes become <0xHEX>, so 10 becomes <0xA>.
        assertEquals("A<0xA><0xE9>", decoder.decode(new byte[] {'A', 10, (byte) 0xE9},
                ReadStringEncoding.US_ASCII_SHOW_NON_PRINTABLE, null, Symbology.QR));
        // An unknown charset name with no symbology falls back to the same escaping.
        assertEquals("A<0xE9>", decoder.decode(new byte[] {'A', (byte) 0xE9}, ReadStringEncoding.AUTO, "no-such", null));
    }
}
