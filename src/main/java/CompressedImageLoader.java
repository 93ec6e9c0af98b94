/*
 * Reads a packed frame archive from a stream and rebuilds each frame as a standalone image by
 * wrapping its stored bytes with a shared prefix, the archive's header bytes, an optional chunk
 * tag, an IDAT chunk header and a shared suffix. readFrom must run first: it keeps the stream and
 * builds the per-frame size and offset tables the loading calls rely on. Frames are then pulled
 * either all at once through loadFrames or one per call through startLoad, loadNextFrame and
 * isLoadDone. Both paths read the stream forward only, so requested ids must come in ascending
 * frame order. update discards this state and closes the stream.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class CompressedImageLoader extends Resource {
    private byte format;

    private byte[] headerBytes;

    private short frameCount;

    private short[] frameSizes;

    private int[] frameOffsets;

    private short dataOffset = 0;

    /**
     * When true, buildImage inserts DataReader.chunkTag between the header bytes and the length
     * field.
     */
    private boolean hasChunk = false;

    private InputStream stream;

    byte loadMode = 0;

    /**
     * Position in requestedIds of the next id loadNextFrame will handle; when it equals
     * requestCount the load counts as done.
     */
    int nextIndex = 0;

    int requestCount = 0;

    short[] requestedIds = null;

    /**
     * Frame-data position just past the last frame loadNextFrame read; the stream sits there, so
     * the next frame is reached by skipping the difference.
     */
    int lastOffset = 0;

    public CompressedImageLoader() {
        folderIndex = RecordCache.KIND_PGG;
        flags = 9;
    }

    public final void update() {
        // Clears every loading field so the loader can be refilled by another readFrom.
        super.update();
        loadMode = 0;
        nextIndex = 0;
        requestCount = 0;
        requestedIds = null;
        lastOffset = 0;
        headerBytes = null;
        frameSizes = null;
        frameOffsets = null;
        // Exceptions from close are swallowed.
        try {
            if (stream != null) {
                stream.close();
            }
            stream = null;
        } catch (Exception e) {
        }
    }

    /**
     * A zero frame count returns false before any tables are built, leaving frameSizes and
     * frameOffsets null.
     */
    public final boolean readFrom(InputStream s) throws Exception {
        stream = s;
        int fmt = s.read();
        format = (byte) fmt;
        frameCount = DataReader.readShort(s);
        dataOffset = 3;
        if (frameCount == 0) {
            return false;
        }
        // Only format 0 carries the chunk flag and the header bytes that buildImage copies into
        // every frame.
        if (format == 0) {
            hasChunk = DataReader.readFlag(s);
            int len = DataReader.readLength(s);
            headerBytes = new byte[len];
            s.read(headerBytes);
            dataOffset += len + 1;
        }
        frameSizes = new short[frameCount];
        frameOffsets = new int[frameCount];
        int offset = 0;
        // Offsets are running sums of the sizes, measured from the first frame's first byte: sizes
        // 100, 50, 80 give offsets 0, 100, 150.
        for (int k = 0; k < frameCount; k++) {
            frameSizes[k] = DataReader.readShort(s);
            frameOffsets[k] = offset;
            offset += frameSizes[k];
        }
        dataOffset += frameCount * 2;
        return true;
    }

    /**
     * Decodes every in-range id in one pass and returns the table keyed by each id's decimal
     * string. Returns null without touching the cache when there is no stream, and null after
     * releasing the cache entry when ids is null.
     */
    public final Hashtable loadFrames(short[] ids, Hashtable frames) {
        if (stream == null) {
            return null;
        }
        if (ids == null) {
            RecordCache.releaseObject(folderIndex, resourceName);
            return null;
        }
        if (frames == null) {
            frames = new Hashtable();
        }
        Image frame;
        try {
            int pos = 0;
            // resourceName must parse as an integer; otherwise the exception is caught below and
            // the table comes back unchanged after the release.
            int base = Integer.parseInt(resourceName) * 1000;
            int j = 0;
            int length = ids.length;
            while (j < length) {
                int rel;
                short id;
                // An id belongs to this archive when id - base lies in [0, frameCount); with
                // resourceName "3" the base is 3000, so 3002 maps to frame 2, and other ids are
                // passed over.
                if ((rel = (id = ids[j]) - base) >= 0 && rel < frameCount) {
                    short frameSize = frameSizes[rel];
                    int skip;
                    // pos is where the stream now sits; a frame before it can no longer be
                    // reached, so the first out-of-order id ends the whole pass rather than being
                    // skipped.
                    if ((skip = frameOffsets[rel] - pos) < 0) {
                        break;
                    }
                    if (skip > 0) {
                        stream.skip(skip);
                    }
                    // The frame is read even if its key already exists, which keeps pos in step
                    // with the stream; the first image stored under a key wins. With offsets 0,
                    // 100, 150 and sizes 100, 50, 80, frame 2 from pos 0 skips 150 bytes, reads 80
                    // and leaves pos at 230.
                    frame = buildImage(frameSize);
                    if (!frames.containsKey(String.valueOf(ids[j]))) {
                        frames.put(String.valueOf(ids[j]), frame);
                    }
                    pos = frameOffsets[rel] + frameSize;
                }
                j++;
            }
        } catch (Exception e) {
            // Errors are printed and swallowed, so the caller gets whatever frames were built
            // before the failure.
            e.printStackTrace();
        }
        // The cache entry is released on both the normal and the exception path.
        RecordCache.releaseObject(folderIndex, resourceName);
        return frames;
    }

    /**
     * Assembles one image file in memory: shared prefix, header bytes, optional chunk tag,
     * four-byte length, IDAT tag, the frame's bytes read straight from the stream, then the shared
     * suffix. The stream must sit at the frame's first byte and ends just past it.
     */
    private Image buildImage(int size) throws Exception {
        byte[] out = new byte[DataReader.headerLength + size + 4 + 4
                + headerBytes.length];

        int length = DataReader.prefixBytes.length;
        System.arraycopy(DataReader.prefixBytes, 0, out, 0, length);
        int pos = length;
        int length1 = headerBytes.length;
        System.arraycopy(headerBytes, 0, out, pos, length1);
        int pos2 = pos + length1;

        if (hasChunk == true) {
            int length2 = DataReader.chunkTag.length;
            System.arraycopy(DataReader.chunkTag, 0, out, pos2, length2);
            pos2 += length2;
        }
        // The length written is size - 4, so the last four of the size bytes read below fall
        // outside the counted data, where PNG places a chunk's CRC.
        DataReader.writeInt(out, pos2, size - 4);
        pos2 += 4;
        // write "IDAT"
        out[pos2++] = 73;
        out[pos2++] = 68;
        out[pos2++] = 65;
        out[pos2++] = 84;
        // read image data.

        stream.read(out, pos2, size);
        int pos3 = pos2 + size; // End data
        int length2 = DataReader.suffixBytes.length;
        System.arraycopy(DataReader.suffixBytes, 0, out, pos3, length2);

        Image img = Image.createImage(out, 0, out.length);

        return img;
    }

    /**
     * Prepares an incremental load that loadNextFrame works through one id per call. With no
     * stream, or with null ids (which also releases the cache entry), nextIndex is set to
     * requestCount so isLoadDone reports done at once.
     */
    public final void startLoad(short[] desiredIds, byte mode) {
        loadMode = mode;
        if (stream == null) {
            nextIndex = requestCount;
            return;
        }
        if (desiredIds == null) {
            RecordCache.releaseObject(folderIndex, resourceName);
            nextIndex = requestCount;
            return;
        }
        requestedIds = desiredIds;
        requestCount = desiredIds.length;
        nextIndex = 0;
        // Restarting at 0 assumes the stream still sits at the start of the frame data.
        lastOffset = 0;
    }

    /**
     * Releases the cache entry every time it finds the load complete, so polling again after
     * completion releases again.
     */
    public final boolean isLoadDone() {
        boolean done;
        if (done = nextIndex == requestCount) {
            RecordCache.releaseObject(folderIndex, resourceName);
        }
        return done;
    }

    public final void finish() {
        RecordCache.releaseObject(folderIndex, resourceName);
    }

    /**
     * Handles the single id at nextIndex. Returns null when there is no stream or nothing is left,
     * releasing the cache entry in the latter case. Ids outside this archive or behind lastOffset
     * only advance nextIndex; the same base and first-key-wins rules as loadFrames apply.
     */
    public final Hashtable loadNextFrame(Hashtable frames) {
        if (stream == null) {
            return null;
        }
        if (nextIndex == requestCount) {
            RecordCache.releaseObject(folderIndex, resourceName);
            return null;
        }
        if (frames == null) {
            frames = new Hashtable();
        }
        Image frameImg = null;
        try {
            int base = Integer.parseInt(resourceName) * 1000;
            int targetId;
            short rel;
            if ((targetId = rel = requestedIds[nextIndex])
                    - base < 0 || targetId - base >= frameCount) {
                nextIndex++;
                return frames;
            }
            short frameSize = frameSizes[targetId - base];
            int skip;
            if ((skip = frameOffsets[targetId - base]
                    - lastOffset) < 0) {
                nextIndex++;
                return frames;
            }
            if (skip > 0) {
                stream.skip(skip);
            }
            frameImg = buildImage(frameSize);
            if (!frames.containsKey(String
                    .valueOf(requestedIds[nextIndex]))) {
                frames.put(String.valueOf(requestedIds[nextIndex]),
                        frameImg);
            }
            lastOffset = frameOffsets[targetId - base]
                    + frameSize;
            nextIndex++;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return frames;
    }
}
