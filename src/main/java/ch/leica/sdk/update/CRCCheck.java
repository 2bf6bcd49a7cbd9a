package ch.leica.sdk.update;

/**
 * Helper class to calculate the CRC32 for firmware updates
 */
final class CRCCheck {
    private static final int CRC32_POLYNOMIAL = 0x04C11DB7;
    private static final int CRC32_WIDTH = 32;
    private static final int CRC32_TOPBIT = 1 << (CRC32_WIDTH - 1);
    private static final int intSizeof = 4;

    /**
     * Bitwise CRC32 (MSB first) over the first dataLength bytes, starting from the given crc value.
     *
     * @param pData
     * @param dataLength
     * @param crc
     * @return
     */
    public static int CS_CalculateCRC32(byte[] pData, int dataLength, int crc) {
        int bytesProcessed = 0;
        byte data;

        while (bytesProcessed < dataLength) {
            data = pData[bytesProcessed];
            // The byte is sign-extended before the shift, but shifting left by 24 pushes the
            // extended bits out, so only its 8 bits land in the top byte of crc.
            crc = crc ^ (data << ((CRC32_WIDTH / 8 - 1) * 8));

            // Eight shifts per byte, one per input bit, most significant first; no reflection and
            // no final XOR are applied.
            for (int bit = 8; bit > 0; --bit) {
                if ((crc & CRC32_TOPBIT) != 0) {
                    crc = (crc << 1) ^ CRC32_POLYNOMIAL;
                } else {
                    crc = (crc << 1);
                }
            }
            bytesProcessed += 1;
        }
        // Masking with 0xFFFFFFFF leaves an int unchanged, so the value is returned as is.
        return crc & 0xFFFFFFFF;
    }
}
