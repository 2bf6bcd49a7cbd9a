/*
 * Holds the fields of one read, good or failed. Getters are public and setters package-private, so
 * results are filled in within the readerdevice package and apps only read them.
 */
package com.solvilio.cmbsdk.readerdevice;

import com.solvilio.cmbsdk.enums.Symbology;

import java.util.HashMap;
import java.util.Map;

/** One code a reader read (or failed to read): its text, symbology, image and the XML it came in. */
public class ReadResult {
    private int id;
    /**
     * False, marking a failed read, until set.
     */
    private boolean goodRead;
    private Symbology symbology;
    private String readString;
    private boolean isGS1;
    private byte[] image;
    private String imageGraphics;
    private String xml;
    private String parsedText;
    private String parsedJSON;
    /**
     * A second set under the same key replaces the first value; a key never set reads back as
     * null.
     */
    private final Map<String, String> extraInfo = new HashMap<>();

    public int getID() { return id; }
    void setID(int id) { this.id = id; }

    public boolean isGoodRead() { return goodRead; }
    void setGoodRead(boolean goodRead) { this.goodRead = goodRead; }

    public Symbology getSymbology() { return symbology; }
    void setSymbology(Symbology symbology) { this.symbology = symbology; }

    public String getReadString() { return readString; }
    void setReadString(String readString) { this.readString = readString; }

    public boolean getIsGS1() { return isGS1; }
    void setIsGS1(boolean isGS1) { this.isGS1 = isGS1; }

    public byte[] getImage() { return image; }
    void setImage(byte[] image) { this.image = image; }

    public String getImageGraphics() { return imageGraphics; }
    void setImageGraphics(String imageGraphics) { this.imageGraphics = imageGraphics; }

    public String getXml() { return xml; }
    void setXml(String xml) { this.xml = xml; }

    public String getParsedText() { return parsedText; }
    void setParsedText(String parsedText) { this.parsedText = parsedText; }

    public String getParsedJSON() { return parsedJSON; }
    void setParsedJSON(String parsedJSON) { this.parsedJSON = parsedJSON; }

    public String getExtraInfo(String key) { return extraInfo.get(key); }
    void setExtraInfo(String key, String value) { extraInfo.put(key, value); }
}
