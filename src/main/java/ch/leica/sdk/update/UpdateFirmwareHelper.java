package ch.leica.sdk.update;

import java.util.Arrays;

/**
 * Splits firmware bytes into device-sized blocks, each with its own CRC32, for sequential
 * transfer.
 */
public final class UpdateFirmwareHelper {
    byte[] fileData;
    int offset;
    int filesize;
    /**
     * -1 means no size has been set yet; getNextData returns null until setBlockSize is called.
     */
    int blockSize = -1;

    public UpdateFirmwareHelper(final byte[] data) {
        this.fileData = data;
        this.offset = 0;
        this.filesize = data.length;
    }

    public byte[] getFileData() {
        return this.fileData;
    }

    public void setFileData(final byte[] fileData) {
        this.fileData = fileData;
        // new data is read from its start
        this.offset = 0;
        this.filesize = fileData == null ? 0 : fileData.length;
    }

    public int getBlockSize() {
        return this.blockSize;
    }

    public void setBlockSize(final int blockSize) {
        this.blockSize = blockSize;
    }

    public UpdateData getNextData() {
        // Null means no further block. The offset is set to -1 as a marker, so later calls return
        // null as well until setFileData starts the reading over.
        if (this.fileData == null || this.fileData.length < 1 || this.blockSize < 0 || this.offset < 0 || this.offset >= this.filesize) {
            this.offset = -1;
            return null;
        }

        final UpdateData data = new UpdateData();

        // The last block may be shorter. For example, 2500 bytes with 1024-byte blocks gives
        // blocks of 1024, 1024 and 452.
        if (this.offset + this.blockSize > this.fileData.length) {
            data.setDataLenght(this.fileData.length - this.offset);
        } else {
            data.setDataLenght(this.blockSize);
        }


        final byte[] block = Arrays.copyOfRange(this.fileData, this.offset, this.offset + data.getDataLength());
        data.setBlock(block);
        // Each block's CRC starts from 0xFFFFFFFF, independent of the previous blocks.
        data.setCrc(CRCCheck.CS_CalculateCRC32(block, block.length, 0xFFFFFFFF));
        data.setoffset(offset);
        // The offset moves forward by the full block size even after a short final block, so it
        // reaches or passes filesize after the last block and ends the sequence; a file that is a
        // multiple of the block size gets no empty block at its end.
        this.offset += this.blockSize;

        return data;
    }

    public int getCrcWholeFileData() {
        // Covers the whole array in one pass and matches no combination of the per-block values.
        return CRCCheck.CS_CalculateCRC32(this.fileData, this.fileData.length, 0xFFFFFFFF);
    }

    public class UpdateData {
        private byte[] block = null;
        private int crc = -1;
        private int offset;
        private int dataLenght;

        public UpdateData() {
        }

        public int getDataLength() {
            return this.dataLenght;
        }

        public byte[] getBlock() {
            return this.block;
        }

        public int getCrc() {
            return this.crc;
        }

        public int getOffset() {
            return this.offset;
        }

        public void setBlock(final byte[] block) {
            this.block = block;
        }

        public void setCrc(final int crc) {
            this.crc = crc;
        }

        public void setoffset(final int offset) {
            this.offset = offset;
        }

        public void setDataLenght(final int length) {
            this.dataLenght = length;
        }
    }
}
