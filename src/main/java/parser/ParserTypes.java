package parser;

import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice;

/** The numbers MWParser takes: a symbology's decoder type code, a parser's mask bit. */
public class ParserTypes {
    /** The decoder's type code for the symbology (the first of several where a symbology has more), 0 if none. */
    public static int fromSymbology(Symbology symbology) {
        // A symbology not listed below falls to default and gives 0, the same code as no type at
        // all.
        switch (symbology) {
            // Codes are not consecutive, so a symbology's code cannot be derived from its position
            // in this switch.
            case DATAMATRIX: return 1;
            case C39: return 2;
            case DATABAR: return 3;
            case UPC_EAN: return 7;
            case C128: return 11;
            case PDF417: return 12;
            case QR: return 13;
            case AZTECCODE: return 14;
            case I2O5: return 15;
            case C25: return 16;
            case C93: return 17;
            case CODABAR: return 18;
            case DOTCODE: return 19;
            case C11: return 22;
            case MSI: return 23;
            case MAXICODE: return 29;
            case POSTNET: return 30;
            case PLANET: return 31;
            case FOURSTATE_IMB: return 32;
            case FOURSTATE_RMC: return 33;
            case MICROPDF417: return 34;
            case C39_CONVERT_TO_C32: return 35;
            case FOURSTATE_AUS: return 36;
            case TELEPEN: return 37;
            default: return 0;
        }
    }

    /** NONE is 0; each other parser is one bit. */
    public static int fromResultParser(ReaderDevice.ResultParser resultParser) {
        // The bit follows the enum's declaration order: ordinal 1 gives 1, ordinal 2 gives 2,
        // ordinal 3 gives 4. Reordering the enum changes every mask.
        return resultParser == ReaderDevice.ResultParser.NONE ? 0 : 1 << (resultParser.ordinal() - 1);
    }
}
