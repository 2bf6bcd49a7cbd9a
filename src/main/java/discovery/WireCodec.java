/*
 * Holds static helpers that subclasses use to read and write wire fields over streams and byte
 * arrays. Fixed-width unsigned reads collect raw bytes and hand them to ByteDecoder; readString
 * decodes a given number of bytes as UTF-8. Lengths are written with encodeLength, which uses 7
 * bits per byte, and read back with readVarint; encodeString puts such a length in front of the
 * UTF-8 bytes. When the stream ends partway through a field, most read helpers return 0 rather
 * than throwing.
 */
package discovery;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public abstract class WireCodec {

    private static Charset charset = Charset.forName("UTF-8");

    protected static long readUShort (InputStream inputStream) throws IOException {
        int[] bytes = new int[2];
        bytes[0] = inputStream.read();
        bytes[1] = inputStream.read();

        // If either byte is missing the result is 0, so a truncated field reads the same as a real
        // zero.
        if (bytes[0] == -1 || bytes[1] == -1)
            return 0;

        return ByteDecoder.decodeUShort(bytes);
    }

    protected static String readString (InputStream inputStream, int length) throws IOException {
        if (length < 0)
            throw new IOException("Invalid string length: " + length);

        // grow the buffer only as bytes actually arrive
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        // A length of 0 gives a zero-size chunk, so the loop never runs and the method returns "".
        final byte[] chunk = new byte[Math.min(length, 4096)];
        int remaining = length;
        while (remaining > 0) {
            int read = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
            // If the stream ends early, the bytes read so far are decoded, so the string can be
            // shorter than the length asked for.
            if (read == -1)
                break;
            output.write(chunk, 0, read);
            remaining -= read;
        }

        if (output.size() == 0)
            return "";

        return new String(output.toByteArray(), charset);
    }

    // variable-length encoding: 7 bits per byte, least significant group first,
    // high bit set on every byte except the last
    protected static byte[] encodeLength(int length) {
        // Zero and negative lengths both encode as the single byte 0x00.
        if (length < 1)
            return new byte[1];

        // Counts the bit length of the value to size the array; for 300 (binary 100101100) that is
        // 9 bits, and ceil(9/7) gives 2 bytes.
        int bits = 0;
        for (int i = length; i > 0; i >>>= 1)
            bits++;


        int bytes = (int) Math.ceil(bits / 7f);
        byte[] output = new byte[bytes];
        int index = 0;

        // For 300: 300 % 128 = 44, plus 0x80 gives 0xAC, then 300 / 128 = 2, which is at most 0x7F
        // and becomes the last byte, so the output is {0xAC, 0x02}.
        while (length >  0x7f) {
            output[index] = (byte) (length % 0x80);
            output[index] += 0x80;
            length = length / 0x80;
            index++;
        }

        output[index] = (byte) length;
        return output;
    }

    protected static byte[] encodeString (String value) {
        // The prefix holds the UTF-8 byte count rather than the character count, so multi-byte
        // characters are counted by their encoded size.
        byte[] dataLengthBytes = encodeLength(value.getBytes(charset).length);
        byte[] dataBytes = value.getBytes(charset);

        final byte[] output = new byte[dataLengthBytes.length + dataBytes.length];
        System.arraycopy(dataLengthBytes, 0, output, 0, dataLengthBytes.length);
        System.arraycopy(dataBytes, 0, output, dataLengthBytes.length, dataBytes.length);

        return output;
    }

    protected static long readUInt32 (InputStream inputStream) throws IOException {
        int[] bytes = new int[4];
        bytes[0] = inputStream.read();
        bytes[1] = inputStream.read();
        bytes[2] = inputStream.read();
        bytes[3] = inputStream.read();

        if (bytes[0] == -1 || bytes[1] == -1 || bytes[2] == -1 || bytes[3] == -1)
            return 0;

        return ByteDecoder.decodeUInt32(bytes);
    }

    protected static long readUByte(InputStream inputStream) throws IOException {
        long value = inputStream.read();
        if (value == -1)
            value = 0;

        return value;
    }

    protected static long readVarint (InputStream inputStream) throws IOException {
        long value = 0;
        long place = 0;

        while (true) {
            int b = inputStream.read();
            // On end of stream any partly built value is dropped and 0 is returned.
            if (b == -1)
                return 0;

            // A byte of 127 or below has no continuation bit and ends the value; reading {0xAC,
            // 0x02} gives 44 + 2 × 128 = 300, the inverse of encodeLength.
            if (b <= 127) {
                value += b * (long) Math.pow(128, place);
                return value;
            }
            else {
                b -=  128;
                value += b * (long) Math.pow(128, place);
                place++;
            }
        }
    }
}
