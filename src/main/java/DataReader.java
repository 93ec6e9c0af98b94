import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Binary helpers for the game's data files and records, image-region drawing, and the constants
 * the loaders share. Every number is big-endian, as in PacketBuffer; a string is an unsigned
 * 16-bit byte count followed by that many UTF-8 bytes, as PacketBuffer writes it.
 */
public final class DataReader {

    /**
     * Bundled resources sit at resourcePrefix + kind + "/" + name + "." + kind, for example
     * "/img/12.img".
     */
    public static final String resourcePrefix = "/";

    /**
     * The PNG signature that starts every frame CompressedImageLoader rebuilds.
     */
    public static final byte[] prefixBytes = { (byte) 137, 80, 78, 71, 13, 10, 26, 10 };

    /**
     * A whole tRNS chunk (length 1, type, one 0 byte, CRC) that makes palette entry 0 fully
     * transparent; a pack whose flag is set gets it after its header chunks.
     */
    public static final byte[] chunkTag = { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, (byte) 230, (byte) 216, 102 };

    /**
     * The IEND chunk that closes every rebuilt frame.
     */
    public static final byte[] suffixBytes = { 0, 0, 0, 0, 73, 69, 78, 68, (byte) 174, 66, 96, (byte) 130 };

    /**
     * Room for the fixed parts of a rebuilt frame: signature, the optional tRNS chunk and IEND.
     */
    public static final int headerLength = prefixBytes.length + chunkTag.length + suffixBytes.length;

    /**
     * Walk masks of the partly blocked tile codes 1 to 12 (row code - 1). A cell holds 8 by 8
     * sub-cells; each byte is one sub-cell row (subY 0 to 7) and its low four bits are the
     * sub-cell column pairs (subX >> 1), bit 3 the leftmost. A set bit blocks that spot.
     */
    public static final byte[][] blockTable = {
        { 15, 15, 15, 15, 0, 0, 0, 0 },     // 1 top half
        { 0, 0, 0, 0, 15, 15, 15, 15 },     // 2 bottom half
        { 12, 12, 12, 12, 12, 12, 12, 12 }, // 3 left half
        { 3, 3, 3, 3, 3, 3, 3, 3 },         // 4 right half
        { 12, 12, 12, 12, 0, 0, 0, 0 },     // 5 top-left quarter
        { 3, 3, 3, 3, 0, 0, 0, 0 },         // 6 top-right quarter
        { 0, 0, 0, 0, 12, 12, 12, 12 },     // 7 bottom-left quarter
        { 0, 0, 0, 0, 3, 3, 3, 3 },         // 8 bottom-right quarter
        { 15, 15, 14, 14, 12, 12, 8, 8 },   // 9 top-left triangle
        { 15, 15, 7, 7, 3, 3, 1, 1 },       // 10 top-right triangle
        { 8, 8, 12, 12, 14, 14, 15, 15 },   // 11 bottom-left triangle
        { 1, 1, 3, 3, 7, 7, 15, 15 }        // 12 bottom-right triangle
    };

    /**
     * The blockTable bit of each sub-cell column pair, left to right.
     */
    public static final byte[] directionMasks = { 8, 4, 2, 1 };

    /**
     * Animator scale and offset bytes are stored as parts of scaleBase: 200 is full size.
     */
    public static final int scaleBase = 200;

    /**
     * Scales the squared distance of a near walk (under 64 step lengths squared) into the 0 to
     * 255 range that UiPainter.sqrtIndex covers.
     */
    public static final int stepScale = 4;

    private DataReader() {
    }

    public static final short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF);
    }

    public static final int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
    }

    /**
     * Writes the low 16 bits of value at offset, high byte first.
     */
    public static final void writeShort(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    public static final void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    private static int readByte(InputStream stream) throws IOException {
        int b;
        if ((b = stream.read()) < 0) {
            throw new EOFException();
        }
        return b;
    }

    public static final short readShort(InputStream stream) throws IOException {
        return (short) (readByte(stream) << 8 | readByte(stream));
    }

    public static final int readInt(InputStream stream) throws IOException {
        return readByte(stream) << 24 | readByte(stream) << 16 | readByte(stream) << 8 | readByte(stream);
    }

    /**
     * An unsigned 16-bit count of bytes, 0 to 65535.
     */
    public static final int readLength(InputStream stream) throws IOException {
        return readShort(stream) & 0xFFFF;
    }

    /**
     * One byte; any value but 0 is true.
     */
    public static final boolean readFlag(InputStream stream) throws IOException {
        return readByte(stream) != 0;
    }

    public static final String readString(InputStream stream) throws IOException {
        byte[] bytes = new byte[readLength(stream)];
        readFully(stream, bytes);
        return new String(bytes, "UTF-8");
    }

    /**
     * A length (readLength) followed by that many shorts.
     */
    public static final short[] readTable(InputStream stream) throws IOException {
        short[] table = new short[readLength(stream)];
        for (int i = 0; i < table.length; i++) {
            table[i] = readShort(stream);
        }
        return table;
    }

    /**
     * Passes over a block that a length (readLength) leads.
     */
    public static final void skipBlock(InputStream stream) throws IOException {
        readFully(stream, new byte[readLength(stream)]);
    }

    private static void readFully(InputStream stream, byte[] bytes) throws IOException {
        int done = 0;
        int n;
        while (done < bytes.length) {
            if ((n = stream.read(bytes, done, bytes.length - done)) < 0) {
                throw new EOFException();
            }
            done += n;
        }
    }

    /**
     * Every byte of a bundled resource, or null when there is none.
     */
    public static final byte[] readResource(String path) throws IOException {
        InputStream stream;
        if ((stream = DataReader.class.getResourceAsStream(path)) == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            stream.close();
        }
    }

    /**
     * Graphics.drawRegion of the source rectangle (srcX, srcY, width, height); a null image draws
     * nothing.
     */
    public static final void drawPart(Graphics g, Image image, int srcX, int srcY, int width, int height,
            int transform, int x, int y, int anchor) {
        if (image != null) {
            g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
        }
    }

    /**
     * drawPart at the top-left anchor with the transform made of the two mirror flags, as
     * UiPainter.mirrorFlags makes it.
     */
    public static final void drawPartEx(Graphics g, Image image, int srcX, int srcY, int width, int height,
            int x, int y, boolean mirrorH, boolean mirrorV) {
        drawPart(g, image, srcX, srcY, width, height, UiPainter.mirrorFlags(mirrorH, mirrorV), x, y, 20);
    }

    /**
     * A dotted outline of the box: one pixel every stepX pixels along the top and bottom edges and
     * every stepY pixels down the sides.
     */
    public static final void drawDots(Graphics g, int x, int y, int stepX, int stepY, int width, int height, int color) {
        g.setColor(color);
        for (int i = 0; i < width; i += stepX) {
            g.fillRect(x + i, y, 1, 1);
            g.fillRect(x + i, y + height - 1, 1, 1);
        }
        for (int j = 0; j < height; j += stepY) {
            g.fillRect(x, y + j, 1, 1);
            g.fillRect(x + width - 1, y + j, 1, 1);
        }
    }

    /**
     * A random value from min to max, both included; max must not be below min.
     */
    public static final int randomRange(int min, int max) {
        return min + UiPainter.randomInt(max - min + 1);
    }
}
