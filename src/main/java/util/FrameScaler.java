package util;

/**
 * Halves a luminance frame on each side by averaging 2x2 blocks.
 */
public final class FrameScaler {
    private FrameScaler() {
    }

    /**
     * Reads the first width*height bytes of data (the Y plane) and returns a (width/2)x(height/2)
     * luminance image.
     */
    public static byte[] downscale(byte[] data, int width, int height) {
        // An odd width or height drops its last column or row: a 5x3 frame gives 2x1.
        int w = width / 2;
        int h = height / 2;
        byte[] out = new byte[w * h];
        for (int y = 0; y < h; y++) {
            int row = 2 * y * width;
            for (int x = 0; x < w; x++) {
                // For width 8, y=1 and x=2: row is 16, so bytes 20, 21, 28 and 29 are averaged.
                int i = row + 2 * x;
                // Masking treats pixels as 0..255. The sum is at most 1020, so dividing by 4
                // (rounding down) stays within 0..255.
                int sum = (data[i] & 0xff) + (data[i + 1] & 0xff) + (data[i + width] & 0xff) + (data[i + width + 1] & 0xff);
                out[y * w + x] = (byte) (sum / 4);
            }
        }
        return out;
    }
}
