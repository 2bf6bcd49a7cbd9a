/*
 * Builds an uncompressed BMP file in memory from an Android bitmap. The file holds a 14-byte file
 * header, a 40-byte info header, a 256-entry grey palette only in grayscale mode, then the pixel
 * rows, each padded to four bytes and stored bottom-up; putShort and putInt write every multi-byte
 * field little-endian.
 */
package com.solvilio.cmbsdk;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Encodes a bitmap as an uncompressed BMP: image format 0 (1 is JPEG, 2 is PNG).
 */
class ImageEncoder {
    /**
     * With grayscale set, the BMP has 8 bits per pixel and a grey palette; otherwise 24-bit RGB.
     */
    static byte[] encode(Bitmap bmp, boolean grayscale) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int bytesPerPixel = grayscale ? 1 : 3;
        // Each row is padded to a multiple of 4 bytes: a 5-pixel RGB row is 15 bytes, and (15 + 3)
        // & ~3 gives 16.
        int rowSize = (w * bytesPerPixel + 3) & ~3;
        int paletteSize = grayscale ? 256 * 4 : 0;
        // Pixels start after the 54 header bytes and the palette: 54 + 1024 = 1078 in grayscale,
        // 54 in RGB.
        int offset = 54 + paletteSize;
        byte[] out = new byte[offset + rowSize * h];
        putShort(out, 0, 0x4D42);
        putInt(out, 2, out.length);
        putInt(out, 10, offset);
        putInt(out, 14, 40);
        putInt(out, 18, w);
        putInt(out, 22, h);
        // Compression and resolution fields are never written and stay 0 from the array
        // allocation, which BMP reads as uncompressed.
        putShort(out, 26, 1);
        putShort(out, 28, bytesPerPixel * 8);
        putInt(out, 34, rowSize * h);
        if (grayscale) {
            putInt(out, 46, 256);
            for (int i = 0; i < 256; i++) {
                // Each palette entry is blue, green, red, then a fourth byte left at 0, so index i
                // is the grey level i.
                out[54 + i * 4] = out[55 + i * 4] = out[56 + i * 4] = (byte) i;
            }
        }
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            // BMP rows run bottom-up.
            bmp.getPixels(row, 0, w, 0, h - 1 - y, w, 1);
            int p = offset + y * rowSize;
            for (int x = 0; x < w; x++) {
                int c = row[x];
                if (grayscale) {
                    // Integer form of 0.299R + 0.587G + 0.114B; pure white gives 255 * 1000 / 1000
                    // = 255.
                    out[p++] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
                } else {
                    // 24-bit BMP pixels are stored blue first, then green, then red.
                    out[p++] = (byte) Color.blue(c);
                    out[p++] = (byte) Color.green(c);
                    out[p++] = (byte) Color.red(c);
                }
            }
        }
        return out;
    }

    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private static void putInt(byte[] b, int at, int v) {
        putShort(b, at, v);
        putShort(b, at + 2, v >> 16);
    }
}
