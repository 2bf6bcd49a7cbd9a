/*
 * Keeps the decoder settings in static fields that all callers share, changed under the class
 * lock. MWBscanGrayscaleImage groups the enabled FORMATS rows by scanning rectangle and lets ZXing
 * decode each crop. When direction bit 2 is set and nothing has been found, it also decodes a
 * quarter-turned copy. Each hit becomes an MWResult, which is then filtered by minimum length,
 * recent duplicates and target rectangle. The results that remain are written by MWResults.write
 * in the same field order the MWResults constructor reads back.
 */
package com.manateeworks;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the barcode decoder library (no native code, no licence server). It keeps the
 * state the callers set (codes, subcodes, flags, params, scanning rects, level, direction,
 * duplicates, target rect) and hands grayscale frames to ZXing for the enabled symbologies that
 * ZXing reads. Registration always answers a refusal (-1, invalid key).
 * Code masks: 1 QR, 2 Data Matrix, 4 Code 39, 8 EAN/UPC, 16 Code 128, 32 PDF417, 64 Code 25
 * family (subcode 2 interleaved), 128 Code 93, 256 DataBar (subcodes 1 DataBar-14, 4 expanded),
 * 512 Codabar, 1024 Aztec, 2048 Code 11, 4096 MSI, 8192 DotCode, 16384 MaxiCode, 32768 postal,
 * 65536 Telepen. Result types follow the reader's symbology numbers.
 */
public class BarcodeScanner {
    private static final int ALL_CODES = 0x1FFFF;
    private static int activeCodes = ALL_CODES;
    private static final Map<Integer, Integer> subcodes = new HashMap<>();
    private static final Map<Integer, Integer> flags = new HashMap<>();
    private static final Map<Long, Integer> params = new HashMap<>();
    private static final Map<Integer, Integer> minLengths = new HashMap<>();
    private static final Map<Integer, float[]> scanningRects = new HashMap<>();
    private static float[] targetRect = {0, 0, 0, 0};
    private static int level = 2;
    private static int direction = 3;
    private static int resultType = 2;
    private static int duplicatesTimeout = 0;
    private static final List<Object[]> duplicates = new ArrayList<>();

    /** {format, code, subcode (0 none), result type} */
    private static final Object[][] FORMATS = {
            {BarcodeFormat.QR_CODE, 1, 0, 13},
            {BarcodeFormat.DATA_MATRIX, 2, 0, 1},
            {BarcodeFormat.CODE_39, 4, 0, 2},
            {BarcodeFormat.EAN_13, 8, 0, 7},
            {BarcodeFormat.EAN_8, 8, 0, 8},
            {BarcodeFormat.UPC_A, 8, 0, 9},
            {BarcodeFormat.UPC_E, 8, 0, 10},
            {BarcodeFormat.CODE_128, 16, 0, 11},
            {BarcodeFormat.PDF_417, 32, 0, 12},
            {BarcodeFormat.ITF, 64, 2, 15},
            {BarcodeFormat.CODE_93, 128, 0, 17},
            {BarcodeFormat.RSS_14, 256, 1, 3},
            {BarcodeFormat.RSS_EXPANDED, 256, 4, 5},
            {BarcodeFormat.CODABAR, 512, 0, 18},
            {BarcodeFormat.AZTEC, 1024, 0, 14},
            {BarcodeFormat.MAXICODE, 16384, 0, 29},
    };

    public static int MWBregisterSDK(String key, Context context) {
        return -1;
    }

    public static int MWBregisterSDKCustom(String key, String customKey, Context context) {
        return -1;
    }

    public static synchronized void MWBenableCode(int code) {
        activeCodes |= code;
    }

    public static synchronized void MWBdisableCode(int code) {
        activeCodes &= ~code;
    }

    public static synchronized int MWBgetActiveCodes() {
        return activeCodes;
    }

    public static synchronized void MWBenableSubcode(int code, int subcode) {
        subcodes.put(code, MWBgetActiveSubcodes(code) | subcode);
    }

    public static synchronized void MWBdisableSubcode(int code, int subcode) {
        subcodes.put(code, MWBgetActiveSubcodes(code) & ~subcode);
    }

    public static synchronized int MWBgetActiveSubcodes(int code) {
        Integer s = subcodes.get(code);
        return s == null ? 0xFF : s;
    }

    public static synchronized void MWBenableFlag(int code, int flag) {
        flags.put(code, MWBgetFlags(code) | flag);
    }

    public static synchronized void MWBdisableFlag(int code, int flag) {
        flags.put(code, MWBgetFlags(code) & ~flag);
    }

    public static synchronized int MWBgetFlags(int code) {
        Integer f = flags.get(code);
        return f == null ? 0 : f;
    }

    public static synchronized void MWBsetMinLength(int code, int length) {
        minLengths.put(code, length);
    }

    public static synchronized void MWBsetDirection(int dir) {
        direction = dir;
    }

    public static synchronized void MWBsetLevel(int effort) {
        level = effort;
    }

    /** An id derived from the build this runs on, 12 hex digits. */
    public static String MWBgetDeviceID() {
        return String.format("%012X", android.os.Build.FINGERPRINT.hashCode() & 0xFFFFFFFFL);
    }

    public static synchronized int MWBgetParam(int code, int paramId) {
        Integer v = params.get(((long) code << 32) | paramId);
        return v == null ? 0 : v;
    }

    public static synchronized void MWBsetParam(int code, int paramId, int value) {
        params.put(((long) code << 32) | paramId, value);
    }

    public static synchronized void MWBsetDuplicatesTimeout(int seconds) {
        duplicatesTimeout = seconds;
    }

    public static synchronized void MWBsetDuplicate(byte[] bytes, int length) {
        duplicates.add(new Object[]{Arrays.copyOf(bytes, length), System.currentTimeMillis()});
    }

    /** Centring window in percent of the frame; all zeros turns it off. */
    public static synchronized void MWBsetTargetRect(float left, float top, float width, float height) {
        targetRect = new float[]{left, top, width, height};
    }

    public static synchronized void MWBsetScanningRect(int codeMask, float left, float top, float width, float height) {
        scanningRects.put(codeMask, new float[]{left, top, width, height});
    }

    /** The Rect carries left, top, width and height in percent. */
    public static void MWBsetScanningRect(int codeMask, Rect rect) {
        MWBsetScanningRect(codeMask, rect.left, rect.top, rect.right, rect.bottom);
    }

    public static synchronized int MWBgetResultType() {
        return resultType;
    }

    public static synchronized void MWBsetResultType(int type) {
        resultType = type;
    }

    /**
     * Decodes the first width*height luminance bytes. Returns the results in the form MWResults
     * reads, or null when nothing (new) is found.
     */
    public static byte[] MWBscanGrayscaleImage(byte[] gray, int width, int height) {
        Map<String, List<Object[]>> groups = new HashMap<>();
        Map<String, float[]> groupRects = new HashMap<>();
        synchronized (BarcodeScanner.class) {
            for (Object[] f : FORMATS) {
                int code = (Integer) f[1];
                int sub = (Integer) f[2];
                if ((activeCodes & code) == 0 || (sub != 0 && (MWBgetActiveSubcodes(code) & sub) == 0)) {
                    continue;
                }
                float[] r = scanningRects.containsKey(code) ? scanningRects.get(code) : new float[]{0, 0, 100, 100};
                String key = Arrays.toString(r);
                groupRects.put(key, r);
                if (!groups.containsKey(key)) groups.put(key, new ArrayList<Object[]>());
                groups.get(key).add(f);
            }
        }
        List<MWResult> found = new ArrayList<>();
        for (Map.Entry<String, List<Object[]>> g : groups.entrySet()) {
            float[] r = groupRects.get(g.getKey());
            int left = clamp(Math.round(r[0] * width / 100f), width - 1);
            int top = clamp(Math.round(r[1] * height / 100f), height - 1);
            int w = Math.max(1, Math.min(Math.round(r[2] * width / 100f), width - left));
            int h = Math.max(1, Math.min(Math.round(r[3] * height / 100f), height - top));
            for (Result res : decode(gray, width, height, left, top, w, h, g.getValue())) {
                found.add(toResult(res, width, height, left, top));
            }
            if ((direction & 2) != 0 && found.isEmpty()) {
                // Vertical codes: the crop is turned a quarter and the points are turned back.
                byte[] rotated = new byte[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        rotated[x * h + (h - 1 - y)] = gray[(top + y) * width + left + x];
                    }
                }
                for (Result res : decode(rotated, h, w, 0, 0, h, w, g.getValue())) {
                    MWResult m = toResult(res, width, height, 0, 0);
                    for (PointF p : m.locationPoints.points()) {
                        float px = p.x;
                        p.x = left + p.y;
                        p.y = top + (h - 1 - px);
                    }
                    found.add(m);
                }
            }
        }
        filter(found);
        return found.isEmpty() ? null : MWResults.write(found);
    }

    private static int clamp(int v, int max) {
        return Math.max(0, Math.min(v, max));
    }

    private static Result[] decode(byte[] data, int dataWidth, int dataHeight, int left, int top, int w, int h, List<Object[]> formats) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        EnumSet<BarcodeFormat> set = EnumSet.noneOf(BarcodeFormat.class);
        for (Object[] f : formats) set.add((BarcodeFormat) f[0]);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, set);
        synchronized (BarcodeScanner.class) {
            if (level >= 3) hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(data, dataWidth, dataHeight, left, top, w, h, false)));
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        try {
            if ((MWBgetFlags(0) & 256) != 0) {
                return new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints);
            }
            return new Result[]{reader.decodeWithState(bitmap)};
        } catch (ReaderException e) {
            return new Result[0];
        }
    }

    private static MWResult toResult(Result res, int width, int height, int left, int top) {
        MWResult m = new MWResult();
        for (Object[] f : FORMATS) {
            if (f[0] == res.getBarcodeFormat()) m.type = (Integer) f[3];
        }
        m.typeName = res.getBarcodeFormat().name();
        m.text = res.getText();
        byte[] raw = res.getText().getBytes(StandardCharsets.UTF_8);
        m.bytes = raw;
        m.bytesLength = raw.length;
        Object symbologyId = res.getResultMetadata() == null ? null : res.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER);
        m.isGS1 = symbologyId != null && (symbologyId.toString().equals("]C1") || symbologyId.toString().equals("]Q3") || symbologyId.toString().equals("]d2"));
        m.textEncoding = "UTF-8";
        m.imageWidth = width;
        m.imageHeight = height;
        ResultPoint[] pts = res.getResultPoints();
        PointF[] corners = new PointF[4];
        for (int i = 0; i < 4; i++) {
            ResultPoint p = pts == null || pts.length == 0 ? null : pts[Math.min(i, pts.length - 1)];
            corners[i] = p == null ? new PointF(left, top) : new PointF(left + p.getX(), top + p.getY());
        }
        m.locationPoints = new MWLocation(corners[0], corners[1], corners[2], corners[3]);
        return m;
    }

    /** Drops results under their code's minimum length, recent duplicates and codes off target. */
    private static synchronized void filter(List<MWResult> found) {
        long now = System.currentTimeMillis();
        for (Iterator<Object[]> it = duplicates.iterator(); it.hasNext(); ) {
            if (now - (Long) it.next()[1] >= duplicatesTimeout * 1000L) it.remove();
        }
        for (Iterator<MWResult> it = found.iterator(); it.hasNext(); ) {
            MWResult m = it.next();
            int code = 0;
            for (Object[] f : FORMATS) if ((Integer) f[3] == m.type) code = (Integer) f[1];
            Integer min = minLengths.get(code);
            boolean drop = min != null && m.text.length() < min;
            for (Object[] d : duplicates) drop |= Arrays.equals((byte[]) d[0], m.bytes);
            if (targetRect[2] > 0 && targetRect[3] > 0) {
                float tl = targetRect[0] * m.imageWidth / 100f, tt = targetRect[1] * m.imageHeight / 100f;
                float tr = tl + targetRect[2] * m.imageWidth / 100f, tb = tt + targetRect[3] * m.imageHeight / 100f;
                float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -1, maxY = -1;
                for (PointF p : m.locationPoints.points()) {
                    minX = Math.min(minX, p.x);
                    maxX = Math.max(maxX, p.x);
                    minY = Math.min(minY, p.y);
                    maxY = Math.max(maxY, p.y);
                }
                drop |= maxX < tl || minX > tr || maxY < tt || minY > tb;
            }
            if (drop) it.remove();
        }
    }

    public static class MWLocation {
        public PointF p1, p2, p3, p4;

        public MWLocation(PointF p1, PointF p2, PointF p3, PointF p4) {
            this.p1 = p1;
            this.p2 = p2;
            this.p3 = p3;
            this.p4 = p4;
        }

        PointF[] points() {
            return new PointF[]{p1, p2, p3, p4};
        }
    }

    public static class MWResult {
        public int type;
        public String typeName;
        public String text;
        public byte[] bytes;
        public int bytesLength;
        public boolean isGS1;
        public String textEncoding;
        public int imageWidth;
        public int imageHeight;
        public float moduleSizeX;
        public float moduleSizeY;
        public float modulesCountX;
        public MWLocation locationPoints;
    }

    /** Reads back the result bytes that MWBscanGrayscaleImage returns. */
    public static class MWResults {
        public int count;
        private final List<MWResult> results = new ArrayList<>();

        public MWResults(byte[] raw) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
                count = in.readInt();
                for (int i = 0; i < count; i++) {
                    MWResult m = new MWResult();
                    m.type = in.readInt();
                    m.typeName = in.readUTF();
                    m.text = in.readUTF();
                    m.bytes = new byte[in.readInt()];
                    in.readFully(m.bytes);
                    m.bytesLength = m.bytes.length;
                    m.isGS1 = in.readBoolean();
                    m.textEncoding = in.readUTF();
                    m.imageWidth = in.readInt();
                    m.imageHeight = in.readInt();
                    PointF[] p = new PointF[4];
                    for (int j = 0; j < 4; j++) p[j] = new PointF(in.readFloat(), in.readFloat());
                    m.locationPoints = new MWLocation(p[0], p[1], p[2], p[3]);
                    m.moduleSizeX = in.readFloat();
                    m.moduleSizeY = in.readFloat();
                    m.modulesCountX = in.readFloat();
                    results.add(m);
                }
            } catch (IOException e) {
                count = results.size();
            }
        }

        public MWResult getResult(int index) {
            return results.get(index);
        }

        static byte[] write(List<MWResult> list) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                out.writeInt(list.size());
                for (MWResult m : list) {
                    out.writeInt(m.type);
                    out.writeUTF(m.typeName);
                    out.writeUTF(m.text);
                    out.writeInt(m.bytes.length);
                    out.write(m.bytes);
                    out.writeBoolean(m.isGS1);
                    out.writeUTF(m.textEncoding);
                    out.writeInt(m.imageWidth);
                    out.writeInt(m.imageHeight);
                    for (PointF p : m.locationPoints.points()) {
                        out.writeFloat(p.x);
                        out.writeFloat(p.y);
                    }
                    out.writeFloat(m.moduleSizeX);
                    out.writeFloat(m.moduleSizeY);
                    out.writeFloat(m.modulesCountX);
                }
            } catch (IOException ignored) {
            }
            return bytes.toByteArray();
        }
    }
}
