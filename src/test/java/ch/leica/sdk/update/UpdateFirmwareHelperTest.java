/*
 * Checks that UpdateFirmwareHelper cuts a firmware image into consecutive blocks, each with its
 * offset, length, bytes and a CRC. The local crc32 method recomputes the expected checksum for
 * each block. setBlockSize must be called before getNextData yields anything. setFileData restarts
 * reading at offset 0.
 */
package ch.leica.sdk.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import org.junit.Test;

public class UpdateFirmwareHelperTest {

    /** CRC-32, polynomial 0x04C11DB7, MSB first, initial 0xFFFFFFFF, no final XOR. */
    private static int crc32(byte[] data) {
        // The register is a long so the left shift can carry bit 31 out. The mask after each step
        // brings it back to 32 bits.
        long crc = 0xFFFFFFFFL;
        for (byte b : data) {
            // The mask stops sign extension: byte 0x80 would otherwise become 0xFFFFFF80 before
            // the shift.
            crc ^= (b & 0xFFL) << 24;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80000000L) != 0 ? ((crc << 1) ^ 0x04C11DB7L) : (crc << 1);
                crc &= 0xFFFFFFFFL;
            }
        }
        return (int) crc;
    }

    @Test
    public void splitsIntoBlocksWithShortLastBlockAndOwnCrc() {
        // 2500 bytes give two full blocks of 1024 and a last block of 452. The i * 31 + 7 pattern
        // makes the blocks differ, so a swapped block or a wrong CRC is caught.
        byte[] file = new byte[2500];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 31 + 7);
        }
        UpdateFirmwareHelper helper = new UpdateFirmwareHelper(file);
        // With no block size set, the first call already returns null.
        assertNull(helper.getNextData());

        helper = new UpdateFirmwareHelper(file);
        helper.setBlockSize(1024);
        int[] lengths = {1024, 1024, 452};
        for (int i = 0; i < lengths.length; i++) {
            UpdateFirmwareHelper.UpdateData data = helper.getNextData();
            int offset = i * 1024;
            assertEquals(offset, data.getOffset());
            assertEquals(lengths[i], data.getDataLength());
            byte[] expected = Arrays.copyOfRange(file, offset, offset + lengths[i]);
            assertArrayEquals(expected, data.getBlock());
            assertEquals(crc32(expected), data.getCrc());
        }
        assertNull(helper.getNextData());
    }

    @Test
    public void newFileDataIsReadFromItsStart() {
        UpdateFirmwareHelper helper = new UpdateFirmwareHelper(new byte[2048]);
        helper.setBlockSize(1024);
        helper.getNextData();
        byte[] shorter = {1, 2, 3};
        // New data replaces the old read position as well. The 3-byte array comes back whole from
        // offset 0, even though the block size is 1024, and nothing follows it.
        helper.setFileData(shorter);
        UpdateFirmwareHelper.UpdateData data = helper.getNextData();
        assertEquals(0, data.getOffset());
        assertArrayEquals(shorter, data.getBlock());
        assertNull(helper.getNextData());
    }
}
