package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Writes an animated GIF (GIF89a) frame by frame: start, the settings, addFrame for each frame,
 * finish. The screen size is the first frame's. Each frame gets its own colour table: its exact
 * colours when there are at most 255, else 255 colours chosen by median cut. Pixels less than half
 * opaque, and opaque pixels of the transparent colour, are written transparent.
 */
public class AnimatedGifEncoder {

    private static final int MAX_COLORS = 255;//one index stays free for transparency
    private static final int MAX_CODE = 4095;

    private OutputStream out;
    private boolean started = false;
    private boolean firstFrame = true;
    private int delay = 0;//1/100 s
    private int repeat = -1;//-1: once, 0: for ever
    private Integer transparent = null;

    /**
     * The frames go to os; nothing is written until the first frame.
     */
    public boolean start(OutputStream os) {
        if (os == null) {
            return false;
        }
        out = os;
        started = true;
        firstFrame = true;
        return true;
    }

    /**
     * How often the animation plays after the first time: 0 for ever, -1 (the default) once.
     * Takes effect if set before the first frame.
     */
    public void setRepeat(int iter) {
        repeat = iter;
    }

    /**
     * The delay of the frames added from now on, in milliseconds (kept in hundredths).
     */
    public void setDelay(int ms) {
        delay = Math.round(ms / 10.0f);
    }

    /**
     * Opaque pixels of this colour (its red, green and blue) are written transparent, in the
     * frames added from now on.
     */
    public void setTransparent(int color) {
        transparent = color;
    }

    public boolean addFrame(Bitmap frame) {
        if (frame == null || !started) {
            return false;
        }
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] argb = new int[w * h];
        frame.getPixels(argb, 0, w, 0, 0, w, h);
        try {
            writeFrame(argb, w, h);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the trailer and flushes; the stream stays open.
     */
    public boolean finish() {
        if (!started) {
            return false;
        }
        started = false;
        try {
            if (firstFrame) {
                writeHeader(1, 1);
            }
            out.write(0x3b);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void writeHeader(int w, int h) throws IOException {
        out.write("GIF89a".getBytes("US-ASCII"));
        writeShort(w);
        writeShort(h);
        out.write(0);//no global colour table
        out.write(0);//background index
        out.write(0);//aspect ratio
        if (repeat >= 0) {
            out.write(0x21);
            out.write(0xff);
            out.write(11);
            out.write("NETSCAPE2.0".getBytes("US-ASCII"));
            out.write(3);
            out.write(1);
            writeShort(repeat);
            out.write(0);
        }
    }

    private void writeFrame(int[] argb, int w, int h) throws IOException {
        if (firstFrame) {
            writeHeader(w, h);
            firstFrame = false;
        }
        boolean[] clear = new boolean[argb.length];
        boolean anyClear = false;
        for (int i = 0; i < argb.length; i++) {
            int a = argb[i] >>> 24;
            boolean isKeyColor = transparent != null && a == 0xff
                    && (argb[i] & 0xffffff) == (transparent & 0xffffff);
            clear[i] = a < 0x80 || isKeyColor;
            anyClear |= clear[i];
        }

        int[] palette = new int[MAX_COLORS];
        byte[] indexed = new byte[argb.length];
        int colors = exactPalette(argb, clear, palette, indexed);
        if (colors < 0) {
            colors = medianCutPalette(argb, clear, palette, indexed);
        }
        int transparentIndex = colors;
        if (anyClear) {
            for (int i = 0; i < argb.length; i++) {
                if (clear[i]) {
                    indexed[i] = (byte) transparentIndex;
                }
            }
        }
        int used = anyClear ? colors + 1 : colors;
        int bits = 1;
        while ((1 << bits) < used) {
            bits++;
        }

        // graphic control extension: a frame with transparent pixels is cleared before the next
        out.write(0x21);
        out.write(0xf9);
        out.write(4);
        out.write(anyClear ? (2 << 2) | 1 : 0);
        writeShort(delay);
        out.write(anyClear ? transparentIndex : 0);
        out.write(0);

        // image descriptor with its own colour table
        out.write(0x2c);
        writeShort(0);
        writeShort(0);
        writeShort(w);
        writeShort(h);
        out.write(0x80 | (bits - 1));
        for (int i = 0; i < (1 << bits); i++) {
            int c = i < colors ? palette[i] : 0;
            out.write((c >> 16) & 0xff);
            out.write((c >> 8) & 0xff);
            out.write(c & 0xff);
        }
        writeLzw(indexed, Math.max(2, bits));
    }

    /**
     * The frame's own colours as the palette, when there are at most MAX_COLORS of them; else -1.
     */
    private int exactPalette(int[] argb, boolean[] clear, int[] palette, byte[] indexed) {
        HashMap<Integer, Integer> index = new HashMap<Integer, Integer>();
        for (int i = 0; i < argb.length; i++) {
            if (clear[i]) {
                continue;
            }
            int rgb = argb[i] & 0xffffff;
            Integer k = index.get(rgb);
            if (k == null) {
                if (index.size() == MAX_COLORS) {
                    return -1;
                }
                k = index.size();
                index.put(rgb, k);
                palette[k] = rgb;
            }
            indexed[i] = (byte) (int) k;
        }
        return index.size();
    }

    /**
     * Median cut over the colours reduced to 5 bits a channel: the box with the widest channel
     * range is split at the pixel-weighted median of that channel until there are MAX_COLORS
     * boxes or none can be split. A box's colour is the mean of its pixels.
     */
    private int medianCutPalette(int[] argb, boolean[] clear, int[] palette, byte[] indexed) {
        int[] count = new int[1 << 15];
        long[] sumR = new long[1 << 15];
        long[] sumG = new long[1 << 15];
        long[] sumB = new long[1 << 15];
        for (int i = 0; i < argb.length; i++) {
            if (clear[i]) {
                continue;
            }
            int c = argb[i];
            int bin = bin(c);
            count[bin]++;
            sumR[bin] += (c >> 16) & 0xff;
            sumG[bin] += (c >> 8) & 0xff;
            sumB[bin] += c & 0xff;
        }
        int bins = 0;
        for (int n : count) {
            if (n > 0) {
                bins++;
            }
        }
        // boxes are ranges [start, end) of this array
        int[] cells = new int[bins];
        int k = 0;
        for (int b = 0; b < count.length; b++) {
            if (count[b] > 0) {
                cells[k++] = b;
            }
        }
        int[] boxStart = new int[MAX_COLORS];
        int[] boxEnd = new int[MAX_COLORS];
        int boxes = 1;
        boxStart[0] = 0;
        boxEnd[0] = bins;
        while (boxes < MAX_COLORS) {
            int best = -1;
            int bestRange = 0;
            int bestShift = 0;
            for (int i = 0; i < boxes; i++) {
                if (boxEnd[i] - boxStart[i] < 2) {
                    continue;
                }
                for (int shift = 0; shift <= 10; shift += 5) {
                    int min = 31;
                    int max = 0;
                    for (int j = boxStart[i]; j < boxEnd[i]; j++) {
                        int v = (cells[j] >> shift) & 31;
                        min = Math.min(min, v);
                        max = Math.max(max, v);
                    }
                    if (max - min > bestRange) {
                        bestRange = max - min;
                        best = i;
                        bestShift = shift;
                    }
                }
            }
            if (best < 0) {
                break;
            }
            int s = boxStart[best];
            int e = boxEnd[best];
            sortByChannel(cells, s, e, bestShift);
            long total = 0;
            for (int j = s; j < e; j++) {
                total += count[cells[j]];
            }
            long half = 0;
            int cut = s + 1;
            for (int j = s; j < e - 1; j++) {
                half += count[cells[j]];
                cut = j + 1;
                if (half * 2 >= total) {
                    break;
                }
            }
            boxEnd[best] = cut;
            boxStart[boxes] = cut;
            boxEnd[boxes] = e;
            boxes++;
        }
        short[] lookup = new short[1 << 15];
        for (int i = 0; i < boxes; i++) {
            long n = 0, r = 0, g = 0, b = 0;
            for (int j = boxStart[i]; j < boxEnd[i]; j++) {
                int cell = cells[j];
                n += count[cell];
                r += sumR[cell];
                g += sumG[cell];
                b += sumB[cell];
                lookup[cell] = (short) i;
            }
            palette[i] = (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
        }
        for (int i = 0; i < argb.length; i++) {
            if (!clear[i]) {
                indexed[i] = (byte) lookup[bin(argb[i])];
            }
        }
        return boxes;
    }

    private static int bin(int c) {
        return ((c >> 19) & 31) << 10 | ((c >> 11) & 31) << 5 | ((c >> 3) & 31);
    }

    private static void sortByChannel(int[] cells, int start, int end, int shift) {
        int[] keyed = new int[end - start];
        for (int j = start; j < end; j++) {
            keyed[j - start] = ((cells[j] >> shift) & 31) << 15 | cells[j];
        }
        java.util.Arrays.sort(keyed);
        for (int j = start; j < end; j++) {
            cells[j] = keyed[j - start] & 0x7fff;
        }
    }

    // LZW with variable code sizes, as the GIF format defines it

    private int bitBuffer;
    private int bitCount;
    private byte[] block = new byte[255];
    private int blockSize;

    private void writeLzw(byte[] pixels, int minCodeSize) throws IOException {
        out.write(minCodeSize);
        bitBuffer = 0;
        bitCount = 0;
        blockSize = 0;

        int clearCode = 1 << minCodeSize;
        int endCode = clearCode + 1;
        // dictionary: (prefix code << 8 | next pixel) -> code, open addressing
        int tableSize = 8192;
        int[] keys = new int[tableSize];
        short[] codes = new short[tableSize];
        java.util.Arrays.fill(keys, -1);

        int codeSize = minCodeSize + 1;
        int lastCode = endCode;
        writeCode(clearCode, codeSize);
        if (pixels.length == 0) {
            writeCode(endCode, codeSize);
            flushBits();
            return;
        }
        int prefix = pixels[0] & 0xff;
        for (int i = 1; i < pixels.length; i++) {
            int next = pixels[i] & 0xff;
            int key = prefix << 8 | next;
            int slot = (key * 0x9E3779B1 >>> 19) & (tableSize - 1);
            while (keys[slot] != -1 && keys[slot] != key) {
                slot = (slot + 1) & (tableSize - 1);
            }
            if (keys[slot] == key) {
                prefix = codes[slot];
                continue;
            }
            writeCode(prefix, codeSize);
            lastCode++;
            keys[slot] = key;
            codes[slot] = (short) lastCode;
            if (lastCode >= (1 << codeSize)) {
                codeSize++;
            }
            if (lastCode == MAX_CODE) {
                // the dictionary is full: start a new one
                writeCode(clearCode, codeSize);
                java.util.Arrays.fill(keys, -1);
                codeSize = minCodeSize + 1;
                lastCode = endCode;
            }
            prefix = next;
        }
        writeCode(prefix, codeSize);
        // a decoder adds one more entry on the last code before it reads the end code
        if (lastCode + 1 >= (1 << codeSize) && codeSize < 12) {
            codeSize++;
        }
        writeCode(endCode, codeSize);
        flushBits();
    }

    private void writeCode(int code, int size) throws IOException {
        bitBuffer |= code << bitCount;
        bitCount += size;
        while (bitCount >= 8) {
            writeBlockByte(bitBuffer & 0xff);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private void flushBits() throws IOException {
        if (bitCount > 0) {
            writeBlockByte(bitBuffer & 0xff);
        }
        bitBuffer = 0;
        bitCount = 0;
        if (blockSize > 0) {
            out.write(blockSize);
            out.write(block, 0, blockSize);
            blockSize = 0;
        }
        out.write(0);
    }

    private void writeBlockByte(int b) throws IOException {
        block[blockSize++] = (byte) b;
        if (blockSize == 255) {
            out.write(255);
            out.write(block, 0, 255);
            blockSize = 0;
        }
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }
}
