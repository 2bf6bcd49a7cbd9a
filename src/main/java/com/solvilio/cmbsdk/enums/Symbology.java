package com.solvilio.cmbsdk.enums;

/**
 * Barcode symbologies. The name is the one a reader writes in the symbology element of its result
 * XML; the DMCC name is the setting that enables it (null where there is none).
 */
public enum Symbology {
    /**
     * The name must match the reader's result XML text exactly. The DMCC name follows SET, then ON
     * or OFF.
     */
    DATAMATRIX("Data Matrix", "SYMBOL.DATAMATRIX"),
    QR("QR", "SYMBOL.QR"),
    C128("Code 128", "SYMBOL.C128"),
    UPC_EAN("UPC/EAN", "SYMBOL.UPC-EAN"),
    C39("Code 39", "SYMBOL.C39"),
    C93("Code 93", "SYMBOL.C93"),
    C25("Code 25", "SYMBOL.C25"),
    C11("Code 11", "SYMBOL.C11"),
    I2O5("Interleaved 2 of 5", "SYMBOL.I2O5"),
    CODABAR("Codabar", "SYMBOL.CODABAR"),
    MSI("MSI", "SYMBOL.MSI"),
    TELEPEN("Telepen", "SYMBOL.TELEPEN"),
    DATABAR("Databar", "SYMBOL.DATABAR"),
    PDF417("PDF417", "SYMBOL.PDF417"),
    MICROPDF417("Micro PDF417", "SYMBOL.MICROPDF417"),
    AZTECCODE("AztecCode", "SYMBOL.AZTECCODE"),
    DOTCODE("DotCode", "SYMBOL.DOTCODE"),
    MAXICODE("MaxiCode", "SYMBOL.MAXICODE"),
    POSTNET("POSTNET", "SYMBOL.POSTNET"),
    PLANET("PLANET", "SYMBOL.PLANET"),
    FOURSTATE_IMB("USPS OneCode", "SYMBOL.4STATE-IMB"),
    FOURSTATE_RMC("British Post", "SYMBOL.4STATE-RMC"),
    FOURSTATE_AUS("Australia Post", "SYMBOL.4STATE-AUS"),
    C39_CONVERT_TO_C32("C39 to C32", "SYMBOL.C39-CONVERT-TO-C32"),
    /**
     * UNKNOWN has no DMCC name, so no setting enables it and getDmccName returns null.
     */
    UNKNOWN("Unknown", null);

    private final String name;
    private final String dmccName;

    Symbology(String name, String dmccName) {
        this.name = name;
        this.dmccName = dmccName;
    }

    public String getName() {
        return name;
    }

    public String getDmccName() {
        return dmccName;
    }
}
