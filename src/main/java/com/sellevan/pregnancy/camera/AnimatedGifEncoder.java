package com.sellevan.pregnancy.camera;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF (GIF89a) frame by frame: start() writes the header, each addFrame() one
 * image with its own 256-colour table (median cut over 15-bit colours) and LZW-coded pixels, and
 * finish() the trailer. The first frame sets the picture size; later frames of another size are
 * scaled to it. Frames are read at once, so the caller may recycle a bitmap after adding it.
 */
public class AnimatedGifEncoder {

    private OutputStream out;
    private int width, height;
    private int delay;      // hundredths of a second
    private int repeat = -1; // -1: play once (no loop block); 0: loop forever
    private boolean firstFrame = true;

    /** Time each frame stays, in milliseconds. */
    public void setDelay(int ms) {
        delay = Math.round(ms / 10f);
    }

    /** How often the animation plays again; 0 loops forever. */
    public void setRepeat(int count) {
        repeat = count;
    }

    public boolean start(OutputStream os) {
        out = os;
        firstFrame = true;
        try {
            writeString("GIF89a");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean addFrame(Bitmap frame) {
        if (out == null || frame == null) return false;
        try {
            if (firstFrame) {
                width = frame.getWidth();
                height = frame.getHeight();
                writeShort(width);
                writeShort(height);
                out.write(0x70);                     // no global colour table, 8 bits per primary
                out.write(0);                        // background colour index
                out.write(0);                        // no aspect ratio
                if (repeat >= 0) {
                    out.write(new byte[]{0x21, (byte) 0xFF, 11});
                    writeString("NETSCAPE2.0");
                    out.write(3);
                    out.write(1);
                    writeShort(repeat);
                    out.write(0);
                }
                firstFrame = false;
            }
            Bitmap image = frame;
            if (frame.getWidth() != width || frame.getHeight() != height) {
                image = Bitmap.createScaledBitmap(frame, width, height, true);
            }
            int[] pixels = new int[width * height];
            image.getPixels(pixels, 0, width, 0, 0, width, height);
            if (image != frame) image.recycle();

            byte[] palette = new byte[256 * 3];
            byte[] indexed = quantize(pixels, palette);

            out.write(new byte[]{0x21, (byte) 0xF9, 4, 0});   // graphic control: no disposal, no transparency
            writeShort(delay);
            out.write(0);
            out.write(0);
            out.write(0x2C);                                  // image descriptor
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            out.write(0x87);                                  // local colour table of 256 entries
            out.write(palette);
            writeLzw(indexed);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean finish() {
        if (out == null) return false;
        try {
            out.write(0x3B);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            out = null;
        }
    }

    //================================== colour table (median cut) =====================================

    private static int key(int argb) {
        return ((argb >> 19) & 0x1F) << 10 | ((argb >> 11) & 0x1F) << 5 | ((argb >> 3) & 0x1F);
    }

    private static int channel(int key, int c) {
        return (key >> (10 - 5 * c)) & 0x1F;
    }

    /** Stores the widest channel of colours [from, to) and its spread as box b's axis and range. */
    private static void measure(int[] colours, int from, int to, int b, int[] range, int[] axis) {
        range[b] = 0;
        for (int c = 0; c < 3; c++) {
            int lo = 31, hi = 0;
            for (int i = from; i < to; i++) {
                int v = channel(colours[i], c);
                lo = Math.min(lo, v);
                hi = Math.max(hi, v);
            }
            if (hi - lo > range[b]) {
                range[b] = hi - lo;
                axis[b] = c;
            }
        }
    }

    /** Fills palette (256 RGB triples) and returns each pixel's index into it. */
    private static byte[] quantize(int[] pixels, byte[] palette) {
        int[] count = new int[32768];
        long[] sums = new long[32768 * 3];
        for (int p : pixels) {
            int k = key(p);
            count[k]++;
            sums[k * 3] += (p >> 16) & 0xFF;
            sums[k * 3 + 1] += (p >> 8) & 0xFF;
            sums[k * 3 + 2] += p & 0xFF;
        }
        int used = 0;
        int[] colours = new int[32768];
        for (int k = 0; k < 32768; k++) {
            if (count[k] > 0) colours[used++] = k;
        }
        // Boxes are ranges [start[b], end[b]) of colours; split the widest at its median pixel
        // until there are 256.
        int[] start = new int[256], end = new int[256], range = new int[256], axis = new int[256];
        end[0] = used;
        measure(colours, 0, used, 0, range, axis);
        int boxes = 1;
        int[] sortKeys = new int[used];
        while (boxes < 256) {
            int best = -1;
            for (int b = 0; b < boxes; b++) {
                if (range[b] > 0 && (best < 0 || range[b] > range[best])) best = b;
            }
            if (best < 0) break;
            int s = start[best], e = end[best];
            for (int i = s; i < e; i++) sortKeys[i] = channel(colours[i], axis[best]) << 15 | colours[i];
            Arrays.sort(sortKeys, s, e);
            long total = 0, half = 0;
            for (int i = s; i < e; i++) {
                colours[i] = sortKeys[i] & 0x7FFF;
                total += count[colours[i]];
            }
            int cut = s + 1;
            for (int i = s; i < e - 1; i++) {
                half += count[colours[i]];
                cut = i + 1;
                if (half * 2 >= total) break;
            }
            start[boxes] = cut;
            end[boxes] = e;
            end[best] = cut;
            measure(colours, s, cut, best, range, axis);
            measure(colours, cut, e, boxes, range, axis);
            boxes++;
        }
        int[] rgb = new int[boxes * 3];
        for (int b = 0; b < boxes; b++) {
            long n = 0, r = 0, g = 0, bl = 0;
            for (int i = start[b]; i < end[b]; i++) {
                int k = colours[i];
                n += count[k];
                r += sums[k * 3];
                g += sums[k * 3 + 1];
                bl += sums[k * 3 + 2];
            }
            if (n == 0) continue;
            rgb[b * 3] = (int) (r / n);
            rgb[b * 3 + 1] = (int) (g / n);
            rgb[b * 3 + 2] = (int) (bl / n);
            palette[b * 3] = (byte) rgb[b * 3];
            palette[b * 3 + 1] = (byte) rgb[b * 3 + 1];
            palette[b * 3 + 2] = (byte) rgb[b * 3 + 2];
        }
        // Each colour goes to the nearest palette entry (its own box's average is usually it).
        int[] map = new int[32768];
        for (int i = 0; i < used; i++) {
            int k = colours[i];
            int r = (channel(k, 0) << 3) | 4, g = (channel(k, 1) << 3) | 4, bl = (channel(k, 2) << 3) | 4;
            int nearest = 0, bestDistance = Integer.MAX_VALUE;
            for (int b = 0; b < boxes; b++) {
                int dr = rgb[b * 3] - r, dg = rgb[b * 3 + 1] - g, db = rgb[b * 3 + 2] - bl;
                int d = dr * dr + dg * dg + db * db;
                if (d < bestDistance) {
                    bestDistance = d;
                    nearest = b;
                }
            }
            map[k] = nearest;
        }
        byte[] indexed = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) indexed[i] = (byte) map[key(pixels[i])];
        return indexed;
    }

    //================================== LZW image data ================================================

    private static final int CLEAR = 256, END = 257, MAX_CODES = 4096;

    private final byte[] block = new byte[255];
    private int blockSize, bitBuffer, bitCount;

    private void writeLzw(byte[] indexed) throws IOException {
        out.write(8);                                  // minimum code size
        blockSize = 0;
        bitBuffer = 0;
        bitCount = 0;
        // The dictionary is a tree: codes with the same prefix are siblings, each adding one index.
        int[] firstChild = new int[MAX_CODES], nextSibling = new int[MAX_CODES], suffix = new int[MAX_CODES];
        Arrays.fill(firstChild, -1);
        int next = 258, codeSize = 9;
        writeCode(CLEAR, codeSize);
        int prefix = indexed[0] & 0xFF;
        for (int i = 1; i < indexed.length; i++) {
            int k = indexed[i] & 0xFF;
            int c = firstChild[prefix];
            while (c >= 0 && suffix[c] != k) c = nextSibling[c];
            if (c >= 0) {
                prefix = c;
                continue;
            }
            writeCode(prefix, codeSize);
            if (next < MAX_CODES) {
                suffix[next] = k;
                nextSibling[next] = firstChild[prefix];
                firstChild[next] = -1;
                firstChild[prefix] = next;
                next++;
                // The reader's table is one entry behind; it widens codes once it holds 2^codeSize.
                if (next > (1 << codeSize) && codeSize < 12) codeSize++;
            } else {
                writeCode(CLEAR, codeSize);
                Arrays.fill(firstChild, -1);
                next = 258;
                codeSize = 9;
            }
            prefix = k;
        }
        writeCode(prefix, codeSize);
        if (next < MAX_CODES && ++next > (1 << codeSize) && codeSize < 12) codeSize++;
        writeCode(END, codeSize);
        if (bitCount > 0) writeByte(bitBuffer & 0xFF);
        if (blockSize > 0) flushBlock();
        out.write(0);                                  // end of image data
    }

    private void writeCode(int code, int size) throws IOException {
        bitBuffer |= code << bitCount;
        bitCount += size;
        while (bitCount >= 8) {
            writeByte(bitBuffer & 0xFF);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private void writeByte(int b) throws IOException {
        block[blockSize++] = (byte) b;
        if (blockSize == 255) flushBlock();
    }

    private void flushBlock() throws IOException {
        out.write(blockSize);
        out.write(block, 0, blockSize);
        blockSize = 0;
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) out.write((byte) s.charAt(i));
    }
}
