package discovery;

/**
 * Decodes unsigned little-endian values from bytes read one by one (each 0..255).
 */
public class ByteDecoder {

    public static long decodeUShort(int[] bytes) {
        // Widening to long before the shift keeps the top bit unsigned, so bytes {0,0,0,0x80} give
        // 2147483648, not a negative int.
        return bytes[0] | (bytes[1] << 8);
    }

    public static long decodeUInt32(int[] bytes) {
        return bytes[0] | (bytes[1] << 8) | (bytes[2] << 16) | ((long) bytes[3] << 24);
    }
}
