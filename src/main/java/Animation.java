/*
 * Loads animation pages from the "/sd" resource and their images from "/si" with reference
 * counting, then steps and draws their frames. loadAll reads the shared tables and each page's key
 * header once. get and loadFrame count users and image references, and the static load() then
 * frees unreferenced page data and images and reads what is newly referenced, so frame data exists
 * only after a load() that follows get. advance moves a Column through an action's steps by tick
 * durations, and draw composes one step from packed image regions, optional masks and mirroring.
 * All static tables are shared by every page.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Animation {
    /**
     * Decoded images by global image index; load() keeps an entry only while its reference count
     * is positive.
     */
    private static Image[] images;
    /**
     * Packed source rectangles, one int per region, indexed by the part ids in frameIds.
     */
    private static int[] regions;
    /**
     * Reference count per image index, raised by loadFrame and lowered by unloadFrame, never left
     * below 0.
     */
    private static byte[] imageRefs;
    /**
     * Group number of each image index, so groupSizes[groupOf[i]] tells whether an image belongs
     * to a multi-image group.
     */
    private static byte[] groupOf;
    private static byte[] groupSizes;
    /**
     * First image index of the group each region belongs to.
     */
    private static byte[] regionGroups;
    private static Animation[] pages;
    private static int count;
    /**
     * True only after readFrames finishes a page's data; load() clears it together with the arrays
     * when refCount is 0.
     */
    private boolean loaded = false;
    private short index;
    private short[][] frameIds;
    private byte[][] offsetsX;
    private byte[][] offsetsY;
    private byte[] flags;
    private byte[][] sequences;
    private byte[][] durations;
    private byte[] loopAt;
    private byte[] chains;
    private int[] frameValues;
    private boolean hasMasks = false;
    private byte[][][] masks;
    private byte[][] maskBits;
    /**
     * Byte length of the page header counted by readHeader; -1 until then, so readFrames skips no
     * header bytes for a page whose header was never read.
     */
    private byte dataSize = -1;
    private byte[] slotCounts;
    /**
     * Users counted by get and lowered by release and releaseFrame; load() keeps a page's frame
     * data only while this is non-zero.
     */
    private byte refCount;
    /**
     * Base image indices the page's slots reference; keyOffsets gives a fixed offset used instead
     * of the slot when the matching keyFlags entry is set.
     */
    private byte[] keys;
    private byte[] keyOffsets;
    private boolean[] keyFlags;
    private boolean hasKeys;

    public static void loadAll() {
        try {
            DataInputStream header;
            (header = new DataInputStream(Main.current.getClass().getResourceAsStream("/sd"))).skipBytes(2);
            count = header.readUnsignedByte();
            pages = new Animation[count];
            // Each page gets only its slot count now; its frame data waits for load().
            for (int i = 0; i < count; i++) {
                pages[i] = new Animation(i, header.readByte());
            }

            int groupCount = header.readUnsignedByte();
            groupSizes = new byte[groupCount];
            int imgCount = 0;
            for (int i = 0; i < groupCount; i++) {
                groupSizes[i] = header.readByte();
                imgCount += groupSizes[i];
            }

            images = new Image[imgCount];
            imageRefs = new byte[imgCount];
            groupOf = new byte[imgCount];
            int idx = 0;
            // Image indices are grouped contiguously, so with group sizes 2 and 3, images 0-1 map
            // to group 0 and images 2-4 to group 1.
            for (int g = 0; g < groupCount; g++) {
                for (int j = 0; j < groupSizes[g]; j++) {
                    groupOf[idx++] = (byte) g;
                }
            }

            int regionCount = header.readUnsignedShort();
            regions = new int[regionCount];
            regionGroups = new byte[regionCount];
            int gi = 0;
            byte base = 0;
            // Regions come in one run per group, in group order, and each region records base, the
            // first image index of its group. With group sizes 2 and 3, regions in the second run
            // get base 2.
            for (int k = 0; k < regionCount; ) {
                int run = header.readUnsignedByte();
                for (int j = 0; j < run; j++) {
                    regionGroups[k] = base;
                    regions[k++] = header.readInt();
                }
                base += groupSizes[gi++];
            }

            header.close();
            // Reopens to start again from byte 0; skipping the header length then lands on the
            // first page block.
            header = new DataInputStream(Main.current.getClass().getResourceAsStream("/sd"));
            header.skipBytes(header.readUnsignedShort());
            for (int i = 0; i < count; i++) {
                try {
                    // Each page block starts with its own length. readHeader returns how many
                    // bytes of the block it consumed, and the rest is skipped to reach the next
                    // block.
                    header.skipBytes(header.readUnsignedShort() - pages[i].readHeader(header));
                } catch (Exception readException) {
                    // ignore
                }
            }

            header.close();
        } catch (Exception loadException) {
            // ignore
        }
    }

    /**
     * Counts a user of the page and adds references to the slot's images. Frame data and images
     * are loaded only by the next load().
     */
    public static Animation get(int pageIndex, int slot) {
        pages[pageIndex].refCount++;
        // With slot -1, loadFrame references the images of every slot.
        pages[pageIndex].loadFrame(slot);
        return pages[pageIndex];
    }

    private Animation(int pageIndex, int slots) {
        index = (short) pageIndex;
        slotCounts = new byte[slots];
    }

    public final void advance(Column col, int animIdx, int frameIdx) {
        byte[] actions = sequences[animIdx];
        col.frameCount++;
        // Stored durations are one more than the file byte, so a step lasts at least one tick; a
        // file byte of 2 holds the step for 3 calls.
        if (col.frameCount >= durations[animIdx][frameIdx]) {
            col.frameCount = 0;
            if (frameIdx < actions.length - 1) {
                col.frame++;
            } else {
                col.loopCount++;
                byte loops = loopAt[animIdx];
                // A loopAt of 0 repeats forever. Otherwise the action restarts until loopCount
                // reaches loopAt, so a loopAt of 2 gives two full passes.
                if (loops == 0 || loops > col.loopCount) {
                    col.frame = 0;
                    return;
                }
                // Once loopCount has passed loopAt, no branch here changes anything, so col stays
                // on the last step.
                if (loops == col.loopCount) {
                    col.animating = false;
                    if (chains[animIdx] == 1) {
                        Battle.events.onFrame(col, index);
                    }
                }
            }
        }
    }

    public final void draw(Graphics g, int x, int y, int animIdx, int frameIdx, int dir, int shift, byte h) {
        // A sequence entry names an action of this page; it is read unsigned so entries 128-255
        // are valid.
        int f = sequences[animIdx][frameIdx] & 0xFF;
        short[] fr = frameIds[f];
        byte[] ox = offsetsX[f];
        byte[] oy = offsetsY[f];
        int count = fr.length;
        byte fl = flags[f];
        int maskPos = 0;
        byte[] maskData = null;
        byte[] maskBitsArr = null;
        int maskLen = 0;
        short nextMask = -1;
        // h selects which mask list of the action to honour; a negative h, or an action without
        // masks, draws every part.
        if (hasMasks && h >= 0 && masks[f] != null) {
            maskData = masks[f][h];
            maskBitsArr = maskBits[f];
            if ((maskLen = maskData.length) > 0) {
                nextMask = maskData[0];
            }
        }
        for (int i = 0; i < count; i++) {
            short imgIdx = fr[i];
            // maskBits marks the parts that belong to any mask list. i >> 3 picks the byte and i -
            // (i >> 3 << 3) picks the bit, so part 10 is bit 2 of byte 1. A marked part is drawn
            // only when it is the next entry of mask h, which relies on each mask list being in
            // ascending part order.
            if (hasMasks && maskLen > 0 && (maskBitsArr[i >> 3] & 1 << i - (i >> 3 << 3)) != 0) {
                if (i != nextMask) {
                    continue;
                }
                if (++maskPos < maskLen) {
                    nextMask = maskData[maskPos];
                }
            }
            int px = ox[i];
            int py = oy[i];
            // packed source region: x, y, width, height (one byte each)
            int packed = regions[imgIdx];
            // Example: packed 0x0A141E28 gives source x 10, y 20, width 30, height 40.
            int sx = (packed & -16777216) >>> 24;
            int sy = packed >> 16 & 255 & 255;
            int sw = packed >> 8 & 255;
            int sh = packed & 255;
            int mirror = 0;
            // The part is reflected about the origin, so offset 5 with width 10 becomes -15.
            if ((fl & 1) != 0 && dir == 4) {
                px = -px - sw;
                mirror = Sprite.TRANS_MIRROR;
            }
            // Read unsigned so group bases up to 255 stay positive.
            int imgIndex = regionGroups[imgIdx] & 0xFF;
            // With a key section, only images listed as keys are redirected, and other images keep
            // their group's first index. Without one, every image is offset by shift. As in
            // loadFrame, shift picks an image only in a multi-image group.
            if (hasKeys) {
                for (int j = keys.length; --j >= 0; ) {
                    if ((keys[j] & 0xFF) == imgIndex) {
                        if (keyFlags[j]) {
                            imgIndex += keyOffsets[j];
                        } else if (groupSizes[groupOf[imgIndex] & 0xFF] > 1) {
                            imgIndex += shift;
                        }
                        break;
                    }
                }
            } else if (groupSizes[groupOf[imgIndex] & 0xFF] > 1) {
                imgIndex += shift;
            }
            // images entries are set only by load, for images with references.
            g.drawRegion(images[imgIndex], sx, sy, sw, sh, mirror, x + px, y + py,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public final int getValue(int animIdx, int frameIdx) {
        // Maps the step to its action and returns the int read after that action's parts.
        return frameValues[sequences[animIdx][frameIdx] & 0xFF];
    }

    /**
     * Reads the page's frame block from src positioned at the block's length. It must consume the
     * whole block so that load() finds the next page's length right after it. Actions come first
     * (parts of id, x and y offsets, then a value, flags and masks), followed by sequences of step
     * action and duration.
     */
    private void readFrames(DataInputStream src) {
        try {
            src.skipBytes(2);
            if (dataSize > -1) {
                src.skipBytes(dataSize);
            }

            int actionCount = src.readUnsignedByte();
            frameIds = new short[actionCount][];
            offsetsX = new byte[actionCount][];
            offsetsY = new byte[actionCount][];
            frameValues = new int[actionCount];
            flags = new byte[actionCount];
            if (hasMasks) {
                masks = new byte[actionCount][][];
                maskBits = new byte[actionCount][];
            }

            for (int i = 0; i < actionCount; i++) {
                int frameCount = src.readUnsignedByte();
                frameIds[i] = new short[frameCount];
                offsetsX[i] = new byte[frameCount];
                offsetsY[i] = new byte[frameCount];
                for (int j = 0; j < frameCount; j++) {
                    frameIds[i][j] = src.readShort();
                    offsetsX[i][j] = src.readByte();
                    offsetsY[i][j] = src.readByte();
                }

                frameValues[i] = src.readInt();
                flags[i] = src.readByte();
                if (hasMasks) {
                    byte maskCount;
                    if ((maskCount = src.readByte()) > 0) {
                        masks[i] = new byte[maskCount][];
                        maskBits[i] = new byte[frameCount];
                        for (int m = 0; m < maskCount; m++) {
                            int len = src.readUnsignedByte();
                            masks[i][m] = new byte[len];
                            for (int k = 0; k < len; k++) {
                                byte b = src.readByte();
                                masks[i][m][k] = b;
                                // Each mask entry also sets its part's bit in maskBits, using the
                                // same layout as draw: entry 10 sets bit 2 of byte 1.
                                maskBits[i][b >> 3] |= 1 << b - (b >> 3 << 3);
                            }
                        }
                    }
                }
            }

            // The second table holds the sequences that advance and draw step through; its steps
            // index the actions read above.
            actionCount = src.readUnsignedByte();
            sequences = new byte[actionCount][];
            durations = new byte[actionCount][];
            loopAt = new byte[actionCount];
            chains = new byte[actionCount];
            for (int i = 0; i < actionCount; i++) {
                int len = src.readUnsignedByte();
                loopAt[i] = src.readByte();
                chains[i] = src.readByte();
                sequences[i] = new byte[len];
                durations[i] = new byte[len];
                for (int j = 0; j < len; j++) {
                    sequences[i][j] = src.readByte();
                    durations[i][j] = (byte) (src.readByte() + 1);
                }
            }

            // Set only when every read succeeds; a page whose read fails stays unloaded and is
            // read again by the next load() that needs it.
            loaded = true;
        } catch (Exception ex) {
            // ignore
        }
    }

    public static void load() {
        boolean needStream = false;
        for (int i = 0; i < count; i++) {
            // A page with no users drops its frame data; refCount & 255 reads the byte count as
            // unsigned, so any non-zero count keeps or requests the page.
            if (pages[i].refCount == 0 && pages[i].loaded) {
                pages[i].loaded = false;
                pages[i].frameIds = null;
                pages[i].offsetsX = null;
                pages[i].offsetsY = null;
                pages[i].flags = null;
                pages[i].sequences = null;
                pages[i].durations = null;
                pages[i].loopAt = null;
                pages[i].chains = null;
                pages[i].frameValues = null;
            } else if ((pages[i].refCount & 255) > 0 && !pages[i].loaded) {
                needStream = true;
            }
        }

        boolean needImages = false;
        // Images with no references are dropped in this pass, and needImages records whether any
        // referenced image still lacks data.
        for (int i = 0; i < imageRefs.length; i++) {
            if (imageRefs[i] == 0 && images[i] != null) {
                images[i] = null;
            }
            if (imageRefs[i] > 0 && images[i] == null) {
                needImages = true;
            }
        }

        if (needStream) {
            try {
                DataInputStream src = new DataInputStream(Main.current.getClass().getResourceAsStream("/sd"));
                // Same walk as loadAll: skip the shared header, then read each block whole or skip
                // it by its length.
                src.skipBytes(src.readUnsignedShort());
                for (int i = 0; i < count; i++) {
                    if ((pages[i].refCount & 255) > 0 && !pages[i].loaded) {
                        pages[i].readFrames(src);
                    } else {
                        src.skipBytes(src.readUnsignedShort());
                    }
                }
                src.close();
            } catch (Exception ex) {
                // ignore
            }
        }

        if (needImages) {
            try {
                DataInputStream src = new DataInputStream(Main.current.getClass().getResourceAsStream("/si"));
                int i = 0;
                // Each entry of "/si" starts with a flag byte. If the bit with value 2 is set, the
                // next byte plus one is the number of images in the span; otherwise the span is
                // one image. Each image then has its own length-prefixed data.
                while (i < imageRefs.length) {
                    int span = 1;
                    if ((src.readByte() & 2) != 0) {
                        span = src.readByte() + 1;
                    }
                    boolean needed = false;
                    for (int j = i; j < i + span; j++) {
                        if (imageRefs[j] > 0 && images[j] == null) {
                            needed = true;
                            break;
                        }
                    }
                    // No image in the span is wanted, so every length-prefixed image in it is
                    // skipped.
                    if (!needed) {
                        for (int j = 0; j < span; j++) {
                            src.skipBytes(src.readUnsignedShort());
                        }
                    } else {
                        // The first image's data is read whole into buf even when only a later
                        // image of the span is wanted.
                        byte[] buf = new byte[src.readUnsignedShort()];
                        src.readFully(buf);
                        for (int j = i; j < i + span; j++) {
                            if (imageRefs[j] > 0 && images[j] == null) {
                                if (j != i) {
                                    // A later image supplies only the bytes from offset 41 on; the
                                    // first 41 bytes and the buffer length come from the span's
                                    // first image.
                                    src.readFully(buf, 41, src.readUnsignedShort());
                                }
                                images[j] = javax.microedition.lcdui.Image.createImage(buf, 0, buf.length);
                            } else if (j != i) {
                                src.skipBytes(src.readUnsignedShort());
                            }
                        }
                    }
                    // Together these advance i by span, to the first image of the next entry.
                    i += span - 1;
                    i++;
                }
                src.close();
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    /**
     * Reads a page header: a flag byte (value 1 for masks, 2 for a key offset section), a key
     * count, the keys, and with the key section one offset byte per key, where 255 means no fixed
     * offset. Returns the bytes read, so 3 keys with offsets give 1 + 1 + 3 + 3 = 8.
     */
    private byte readHeader(DataInputStream src) {
        try {
            byte flags = src.readByte();
            hasMasks = (flags & 1) != 0;
            boolean hasKeySection = (flags & 2) != 0;
            dataSize = 1;
            int keyCount = src.readUnsignedByte();
            keys = new byte[keyCount];
            keyOffsets = new byte[keyCount];
            keyFlags = new boolean[keyCount];
            src.readFully(keys);
            dataSize += 1 + keyCount;
            if (hasKeySection) {
                hasKeys = true;
                for (int i = 0; i < keyCount; i++) {
                    int offset = src.readUnsignedByte();
                    dataSize++;
                    if (offset != 255) {
                        keyFlags[i] = true;
                        keyOffsets[i] = (byte) offset;
                    }
                }
            }
        } catch (Exception ex) {
        }

        return dataSize;
    }

    public final int getLength(int animIdx) {
        return sequences[animIdx].length;
    }

    public final void releaseFrame(int frameIdx) {
        // Drops a user and the slot's image references; release drops only the user, leaving the
        // image references held.
        this.refCount--;
        this.unloadFrame(frameIdx);
    }

    public final void release() {
        this.refCount--;
    }

    public final void unloadFrame(int frameIdx) {
        // s is the slot; a frameIdx of -1 releases every slot.
        for (int s = 0; s < slotCounts.length; s++) {
            if (s == frameIdx || frameIdx == -1) {
                // Each key resolves to an image as in draw. A key with a fixed offset adds that
                // offset; otherwise an image in a multi-image group adds the slot number, so key 5
                // in a group of 3 at slot 2 gives image 7.
                for (int k = 0; k < keys.length; k++) {
                    int idx = keys[k] & 0xFF;
                    if (!keyFlags[k]) {
                        if (groupSizes[groupOf[idx] & 0xFF] > 1) {
                            idx += s;
                        }
                    } else {
                        idx += keyOffsets[k];
                    }
                    // Clamped at 0, so load() treats the image as unreferenced.
                    if (--imageRefs[idx] < 0) {
                        imageRefs[idx] = 0;
                    }
                }
                slotCounts[s]--;
            }
        }
    }

    /**
     * Mirrors unloadFrame: it raises the same image references and the slot count, which the next
     * load() turns into decoded images.
     */
    public final void loadFrame(int frameIdx) {
        for (int s = 0; s < slotCounts.length; s++) {
            if (s == frameIdx || frameIdx == -1) {
                for (int k = 0; k < keys.length; k++) {
                    int idx = keys[k] & 0xFF;
                    if (!keyFlags[k]) {
                        if (groupSizes[groupOf[idx] & 0xFF] > 1) {
                            idx += s;
                        }
                    } else {
                        idx += keyOffsets[k];
                    }
                    imageRefs[idx]++;
                }
                slotCounts[s]++;
            }
        }
    }

    /**
     * Total ticks of an action. The stored durations already include the +1, so file bytes 0 and 2
     * give 1 + 3 = 4.
     */
    public final int getDuration(int animIdx) {
        int total = 0;

        for (int i = this.sequences[animIdx].length; --i >= 0; ) {
            total += this.durations[animIdx][i];
        }

        return total;
    }

    public final short getIndex() {
        return index;
    }
}
