/*
 * Decodes PNG data into ARGB_8888 bitmaps in plain Java. The stream and file entry points read
 * every byte into memory and pass it to decodeByteArray, which hands a byte slice to png. png
 * walks the chunks, inflates the joined IDAT data, undoes the per-row filters, converts each pixel
 * through pixel and sample, and may subsample the result. Malformed or unsupported input yields
 * null. Options carries requests in and reports the image size and type back out.
 */
package android.graphics;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class BitmapFactory {
    /**
     * The decoder reads only inJustDecodeBounds and inSampleSize; png fills the out fields once
     * the chunks are read, even for a bounds-only request.
     */
    public static class Options {
        public boolean inJustDecodeBounds;
        public int inSampleSize = 1;
        public boolean inScaled = true;
        public int outWidth = -1;
        public int outHeight = -1;
        public String outMimeType;
        public Bitmap.Config outConfig;
        public Bitmap.Config inPreferredConfig = Bitmap.Config.ARGB_8888;
        public boolean inMutable;
        public Bitmap inBitmap;
        public boolean inDither;
        public byte[] inTempStorage;
        public boolean inPurgeable;
        public boolean inInputShareable;
        public boolean inPreferQualityOverSpeed;
        public int inDensity;
        public int inTargetDensity;
        public int inScreenDensity;
        public void requestCancelDecode() {}
    }

    public static Bitmap decodeByteArray(byte[] data, int offset, int length) { return decodeByteArray(data, offset, length, null); }
    public static Bitmap decodeByteArray(byte[] data, int offset, int length, Options opts) {
        // The range check runs before decoding and throws instead of returning null; a slice that
        // covers the whole array is decoded in place without a copy.
        if (data == null || offset < 0 || length < 0 || offset + length > data.length) throw new ArrayIndexOutOfBoundsException();
        byte[] slice = offset == 0 && length == data.length ? data : Arrays.copyOfRange(data, offset, offset + length);
        // Runtime failures, such as indexing past a truncated IHDR, and corrupt deflate data both
        // become a null result.
        try { return png(slice, opts); } catch (RuntimeException | DataFormatException e) { return null; }
    }
    public static Bitmap decodeStream(InputStream input) { return decodeStream(input, null, null); }
    public static Bitmap decodeStream(InputStream input, Rect padding, Options opts) {
        if (input == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole stream is buffered before decoding, and the stream is not closed here.
            input.transferTo(out);
            byte[] data = out.toByteArray();
            return decodeByteArray(data, 0, data.length, opts);
        } catch (IOException e) { return null; }
    }
    public static Bitmap decodeFile(String pathName) { return decodeFile(pathName, null); }
    public static Bitmap decodeFile(String pathName, Options opts) {
        try {
            // A missing or unreadable file, or a null or invalid path, yields null.
            byte[] data = Files.readAllBytes(new File(pathName).toPath());
            return decodeByteArray(data, 0, data.length, opts);
        } catch (IOException | RuntimeException e) { return null; }
    }
    public static Bitmap decodeResource(Resources res, int id) { return null; }
    public static Bitmap decodeResource(Resources res, int id, Options opts) { return null; }
    public static Bitmap decodeFileDescriptor(FileDescriptor fd) { return null; }

    /**
     * Reads a big-endian 32-bit value; a value of 2^31 or more comes back negative, which the
     * chunk length check rejects.
     */
    private static int u32(byte[] b, int o) {
        return ((b[o] & 255) << 24) | ((b[o + 1] & 255) << 16) | ((b[o + 2] & 255) << 8) | (b[o + 3] & 255);
    }

    private static Bitmap png(byte[] data, Options opts) throws DataFormatException {
        byte[] sig = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
        if (data.length < 8) return null;
        // Input without the eight-byte PNG signature is not an error; it just decodes to null.
        for (int i = 0; i < sig.length; i++) if (data[i] != sig[i]) return null;
        int pos = 8;
        int width = 0;
        int height = 0;
        int depth = 0;
        int colorType = 0;
        int interlace = 0;
        byte[] palette = null;
        byte[] transparency = null;
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        while (pos + 8 <= data.length) {
            // Each chunk is a 4-byte length, a 4-byte ASCII type, the payload and a 4-byte CRC.
            int len = u32(data, pos);
            String type = new String(data, pos + 4, 4, StandardCharsets.US_ASCII);
            pos += 8;
            // A negative or overlong length ends decoding with null rather than reading past the
            // array.
            if (len < 0 || pos + len > data.length) return null;
            if ("IHDR".equals(type)) {
                width = u32(data, pos);
                height = u32(data, pos + 4);
                depth = data[pos + 8] & 255;
                colorType = data[pos + 9] & 255;
                interlace = data[pos + 12] & 255;
            } else if ("PLTE".equals(type)) palette = Arrays.copyOfRange(data, pos, pos + len);
            else if ("tRNS".equals(type)) transparency = Arrays.copyOfRange(data, pos, pos + len);
            else if ("IDAT".equals(type)) compressed.write(data, pos, len);
            // Skips the payload and the CRC, which is not read; IDAT payloads were appended in
            // order, so image data split over several chunks is rejoined.
            pos += len + 4;
            // Chunks after IEND are ignored; without IEND the loop stops at the end of the data.
            if ("IEND".equals(type)) break;
        }
        // A missing IHDR leaves width at zero, and interlaced images are refused.
        if (width <= 0 || height <= 0 || interlace != 0) return null;
        // Samples per pixel for each PNG color type; palette images use one index sample.
        int channels = switch (colorType) {
            case 0 -> 1;
            case 2 -> 3;
            case 3 -> 1;
            case 4 -> 2;
            case 6 -> 4;
            default -> -1;
        };
        if (channels < 0) return null;
        // Depths 8 and 16 are allowed for any type, and depths below 8 only for grayscale and
        // palette images.
        if (!(depth == 8 || depth == 16 || (depth < 8 && (colorType == 0 || colorType == 3)))) return null;
        if (opts != null) {
            opts.outWidth = width;
            opts.outHeight = height;
            opts.outMimeType = "image/png";
            opts.outConfig = Bitmap.Config.ARGB_8888;
        }
        // Bounds-only requests stop here, after the out fields are set and before any pixel memory
        // is allocated.
        if (opts != null && opts.inJustDecodeBounds) return null;

        int bpp = channels * depth;
        // Bytes per row, rounded up: a 10-pixel row of 2-bit gray needs 20 bits, so 3 bytes.
        long strideLong = ((long) width * bpp + 7) / 8;
        int maxArray = Integer.MAX_VALUE - 8;
        // Guards both int products computed below: (stride + 1) * height for the filtered data and
        // width * height for the pixel array.
        if (strideLong + 1 > maxArray / height || width > maxArray / height) return null;
        int stride = (int) strideLong;
        // Byte distance to the matching byte of the left pixel: 1 for depths below 8, and 8 for
        // 16-bit RGBA.
        int bytesPerPixel = Math.max(1, bpp / 8);
        // Each row carries one leading filter-type byte.
        int filteredLength = (stride + 1) * height;
        ByteArrayOutputStream inflated = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        Inflater inflater = new Inflater();
        inflater.setInput(compressed.toByteArray());
        int remaining = filteredLength;
        try {
            // Inflation is capped at the expected size, so trailing data is never decompressed; if
            // the stream ends or runs out of input first, remaining stays positive and png returns
            // null.
            while (remaining > 0 && !inflater.finished()) {
                int n = inflater.inflate(buffer, 0, Math.min(buffer.length, remaining));
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                inflated.write(buffer, 0, n);
                remaining -= n;
            }
        } finally {
            inflater.end();
        }
        if (remaining > 0) return null;
        byte[] filtered = inflated.toByteArray();

        int[] pixels = new int[width * height];
        byte[] row = new byte[stride];
        byte[] prev = new byte[stride];
        // row holds the row being unfiltered and prev the previous one, which starts as zeros for
        // the first row; the two are swapped after each row, so no new arrays are made.
        for (int y = 0; y < height; y++) {
            int start = y * (stride + 1);
            int filter = filtered[start] & 255;
            for (int x = 0; x < stride; x++) {
                int value = filtered[start + 1 + x] & 255;
                int left = x >= bytesPerPixel ? row[x - bytesPerPixel] & 255 : 0;
                int up = prev[x] & 255;
                int upLeft = x >= bytesPerPixel ? prev[x - bytesPerPixel] & 255 : 0;
                // The byte cast keeps each sum modulo 256; filter 0 and any unknown filter leave
                // the bytes as stored.
                row[x] = (byte) switch (filter) {
                    case 1 -> value + left;
                    case 2 -> value + up;
                    case 3 -> value + ((left + up) >> 1);
                    // Paeth predictor: with left 10, up 20 and upLeft 15, p is 15, pa and pb are 5
                    // and pc is 0, so upLeft is used.
                    case 4 -> {
                        int p = left + up - upLeft;
                        int pa = Math.abs(p - left);
                        int pb = Math.abs(p - up);
                        int pc = Math.abs(p - upLeft);
                        yield value + ((pa <= pb && pa <= pc) ? left : (pb <= pc ? up : upLeft));
                    }
                    default -> value;
                };
            }
            for (int x = 0; x < width; x++) pixels[y * width + x] = pixel(row, x, colorType, depth, palette, transparency);
            byte[] tmp = prev;
            prev = row;
            row = tmp;
        }
        // inSampleSize is rounded down to a power of two: 6 gives 4, and 0 or a negative value
        // gives 1.
        int sample = opts == null ? 1 : Math.max(1, Integer.highestOneBit(Math.max(1, opts.inSampleSize)));
        if (sample > 1) {
            int outW = Math.max(1, width / sample);
            int outH = Math.max(1, height / sample);
            int[] scaled = new int[outW * outH];
            // Keeps the top-left pixel of each block: with width 10 and sample 4, outW is 2 and
            // columns 0 and 4 are kept.
            for (int y = 0; y < outH; y++) for (int x = 0; x < outW; x++) scaled[y * outW + x] = pixels[y * sample * width + x * sample];
            return Bitmap.createBitmap(scaled, outW, outH, Bitmap.Config.ARGB_8888);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns sample number x of the row as a value of depth bits; for 16-bit samples only the
     * high byte is kept.
     */
    private static int sample(byte[] row, int x, int depth) {
        if (depth == 8) return row[x] & 255;
        if (depth == 16) return row[x * 2] & 255;
        int perByte = 8 / depth;
        // Samples are packed from the high bits: at depth 2, x of 5 is in byte 1 with shift 8 -
        // 2*2 = 4.
        int shift = 8 - depth * (x % perByte + 1);
        return (row[x / perByte] >> shift) & ((1 << depth) - 1);
    }

    /**
     * Multiplies x by the channel count to get a sample index; sample then turns that index into a
     * byte position.
     */
    private static int pixel(byte[] row, int x, int colorType, int depth, byte[] palette, byte[] trns) {
        return switch (colorType) {
            case 0 -> {
                int v = sample(row, x, depth);
                // Gray below 8 bits is stretched to 0..255: at depth 2, a value of 2 becomes 170.
                int gray = depth < 8 ? v * 255 / ((1 << depth) - 1) : v;
                // tRNS holds one 16-bit gray key. For 16-bit images only its high byte is compared
                // with the high byte that sample keeps; at other depths the full key is compared.
                boolean transparent = trns != null && trns.length >= 2 && v == (depth == 16 ? (trns[0] & 255) : (((trns[0] & 255) << 8) | (trns[1] & 255)));
                yield Color.argb(transparent ? 0 : 255, gray, gray, gray);
            }
            case 2 -> Color.argb(255, sample(row, x * 3, depth), sample(row, x * 3 + 1, depth), sample(row, x * 3 + 2, depth));
            case 3 -> {
                int index = sample(row, x, depth);
                // An index outside the palette gives 0, which is fully transparent black.
                if (palette == null || index * 3 + 2 >= palette.length) yield 0;
                // tRNS may be shorter than the palette; indexes without an alpha entry are opaque.
                int alpha = trns != null && index < trns.length ? (trns[index] & 255) : 255;
                yield Color.argb(alpha, palette[index * 3] & 255, palette[index * 3 + 1] & 255, palette[index * 3 + 2] & 255);
            }
            case 4 -> {
                int g = sample(row, x * 2, depth);
                yield Color.argb(sample(row, x * 2 + 1, depth), g, g, g);
            }
            // Only type 6 reaches this branch, since the other types were rejected earlier; its
            // samples are stored as R, G, B, A.
            default -> Color.argb(sample(row, x * 4 + 3, depth), sample(row, x * 4, depth), sample(row, x * 4 + 1, depth), sample(row, x * 4 + 2, depth));
        };
    }
}
