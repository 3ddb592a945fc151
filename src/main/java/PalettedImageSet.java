/*
 * Holds sprite sheets stored as palette-indexed PNG bytes, each sheet (a set) paired with several
 * packed palettes, and decodes one palette variant at a time into an Image. load reads frame
 * sizes, source offsets and, for each set, its palettes and PNG bytes, then selects set 0, variant
 * 0. setFrame writes the chosen palette into the PNG's palette chunk, rewrites that chunk's CRC,
 * decodes the image and caches it by set and variant. draw then cuts each frame's rectangle out of
 * the current image.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PalettedImageSet {
    private short frameCount;
    private short[] frameBounds;
    private short[] frameOffsets;
    private byte paletteCount;
    private byte[] frameImageCounts;
    private short[] frameDelays;
    private byte[][] frameData;
    private byte[][] paletteData;
    private Image[][] imageCache;
    private Image[][] imageCacheAlt;
    private int currentSet;
    private int currentIndex;
    private byte setImageCount;
    private short currentDelay;
    private byte[] pixelData;
    private byte[] paletteBytes;
    private Image currentImage;
    private Image[] cachedImages;
    private boolean preloaded;
    private static int[] crcTable;

    /**
     * An unchanged selection returns at once. An out-of-range set or variant index throws
     * IllegalArgumentException.
     */
    public final void setFrame(int set, int index) {
        if (set == this.currentSet && index == this.currentIndex) return;
        
        if (set < 0 || set >= this.paletteCount) {
            throw new IllegalArgumentException("ContractionMLG->setImage():Image index is illegal!");
        }
        
        boolean changedSet = false;
        if (set != this.currentSet) {
            changedSet = true;
            this.currentSet = set;
            // Resetting the index forces the variant to be selected again even when it has the
            // same number as in the previous set.
            this.currentIndex = -1;
            this.setImageCount = this.frameImageCounts[this.currentSet];
            if (!this.preloaded) {
                this.currentDelay = this.frameDelays[this.currentSet];
                this.pixelData = this.frameData[this.currentSet];
                this.paletteBytes = this.paletteData[this.currentSet];
            }
        }
        
        if (index < 0 || index >= this.setImageCount) {
            throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
        }
        
        if (index == this.currentIndex && !changedSet) return;

        this.currentIndex = index;
        this.currentImage = null;
        
        // With preloaded images, currentImage stays null and draw takes whole per-frame images
        // from this set's row instead of cutting from one sheet.
        if (this.preloaded) {
            this.cachedImages = this.imageCacheAlt[this.currentSet];
        } else if (this.imageCache[this.currentSet][this.currentIndex] != null) {
            this.currentImage = this.imageCache[this.currentSet][this.currentIndex];
        } else {
            // paletteBytes holds the set's PNG bytes (from paletteData) and pixelData its packed
            // palettes (from frameData). currentDelay is the byte length of one palette.
            this.applyPalette(this.paletteBytes, this.pixelData, this.currentIndex, this.currentDelay);
            // The PNG array is patched in place, so it is decoded right after each patch, before
            // another variant overwrites the palette.
            this.imageCache[this.currentSet][this.currentIndex] = Image.createImage(this.paletteData[this.currentSet], 0, this.paletteData[this.currentSet].length);
            this.currentImage = this.imageCache[this.currentSet][this.currentIndex];
            
            // Source bytes are only needed until every variant of this set has been decoded.
            for (int i = 0; i < this.setImageCount; i++) {
                if (this.imageCache[this.currentSet][i] == null) return;
            }
            this.frameData[this.currentSet] = null;
            this.paletteData[this.currentSet] = null;
        }
    }

    // Overwrites the PNG's PLTE chunk with the selected palette and recomputes the chunk CRC.
    private void applyPalette(byte[] pngData, byte[] paletteBuffer, int paletteIndex, int paletteSize) {
        // Skips the 8-byte PNG signature; each chunk is length, 4 type bytes, data, then a 4-byte
        // CRC.
        int pos = 8;
        while (true) {
            int chunkLen = ((pngData[pos] & 255) << 24) + ((pngData[pos + 1] & 255) << 16) + ((pngData[pos + 2] & 255) << 8) + (pngData[pos + 3] & 255);
            if (pngData[pos + 4] == 80 && pngData[pos + 5] == 76 && pngData[pos + 6] == 84 && pngData[pos + 7] == 69) {
                // Copies chunkLen bytes starting at paletteIndex times paletteSize. With 48-byte
                // palettes, variant 2 starts at offset 96. The PNG must contain this chunk,
                // because the scan has no other exit.
                System.arraycopy(paletteBuffer, paletteIndex * paletteSize, pngData, pos + 4 + 4, chunkLen);
                // The CRC covers the type and data bytes and is written straight after them.
                writeCrc(pngData, pos + 4, 4 + chunkLen);
                return;
            }
            pos += 8 + chunkLen + 4;
        }
    }

    /**
     * Builds the 256-entry lookup table for the reflected CRC-32 used by PNG chunks. It is built
     * lazily on first use.
     */
    private static void buildCrcTable() {
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int j = 0; j < 8; j++) {
                if ((c & 1) == 1) {
                    c = -306674912 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            crcTable[i] = c;
        }
    }

    private static void writeCrc(byte[] data, int start, int len) {
        int c = -1;
        int end = start + len;
        if (crcTable == null) buildCrcTable();
        for (int i = start; i < end; i++) {
            // Masking after the XOR discards the sign extension of negative bytes.
            c = crcTable[(c ^ data[i]) & 255] ^ (c >>> 8);
        }
        c = ~c;
        // The complemented CRC is stored big-endian.
        data[end] = (byte) ((c & -16777216) >> 24);
        data[end + 1] = (byte) ((c & 16711680) >> 16);
        data[end + 2] = (byte) ((c & 65280) >> 8);
        data[end + 3] = (byte) (c & 255);
    }

    public final short getState() {
        // Packs the set into the high byte and the variant into the low byte: set 1, variant 3
        // gives 259.
        return (short) (((this.currentSet & 255) << 8) | (this.currentIndex & 255));
    }

    public final void draw(Graphics g, int frame, int x, int y, int anchor, int transform) {
        // frameBounds holds each frame's width and height, and frameOffsets its source corner in
        // the sheet.
        short w = this.frameBounds[frame << 1];
        short h = this.frameBounds[(frame << 1) + 1];
        
        if (this.currentImage == null) {
            // Preloaded images are laid out per variant: frame 3 of variant 2 with 10 frames is
            // entry 23.
            GameWorld.drawPart(g, this.cachedImages[frame + (this.frameCount * this.currentIndex)], 0, 0, w, h, x, y, anchor, transform);
        } else {
            short u = this.frameOffsets[frame << 1];
            short v = this.frameOffsets[(frame << 1) + 1];
            GameWorld.drawPart(g, this.currentImage, u, v, w, h, x, y, anchor, transform);
        }
    }

    public final int getFrameX(int frame) {
        // Returns the first value of the pair, which draw uses as the frame's width.
        return this.frameBounds[frame << 1];
    }

    public final int getFrameY(int frame) {
        return this.frameBounds[(frame << 1) + 1];
    }

    public static final PalettedImageSet load(DataInputStream dis) throws Exception {
        PalettedImageSet pis = new PalettedImageSet();
        
        pis.frameCount = dis.readShort();
        pis.frameBounds = new short[pis.frameCount << 1];
        for (int i = 0; i < pis.frameCount; i++) {
            pis.frameBounds[i << 1] = dis.readShort();
            pis.frameBounds[(i << 1) + 1] = dis.readShort();
        }
        
        pis.frameOffsets = new short[pis.frameCount << 1];
        for (int i = 0; i < pis.frameCount; i++) {
            pis.frameOffsets[i << 1] = dis.readShort();
            pis.frameOffsets[(i << 1) + 1] = dis.readShort();
        }
        
        pis.paletteCount = dis.readByte();
        pis.frameImageCounts = new byte[pis.paletteCount];
        pis.frameDelays = new short[pis.paletteCount];
        pis.frameData = new byte[pis.paletteCount][];
        pis.paletteData = new byte[pis.paletteCount][];
        pis.imageCache = new Image[pis.paletteCount][];
        pis.imageCacheAlt = new Image[pis.paletteCount][];
        
        for (int i = 0; i < pis.paletteCount; i++) {
            pis.frameImageCounts[i] = dis.readByte();
            pis.imageCache[i] = new Image[pis.frameImageCounts[i]];
            pis.frameDelays[i] = dis.readShort();
            // One packed palette per variant, each frameDelays[i] bytes long.
            pis.frameData[i] = new byte[pis.frameImageCounts[i] * pis.frameDelays[i]];
            dis.readFully(pis.frameData[i]);
            
            int packLen = dis.readInt();
            pis.paletteData[i] = new byte[packLen];
            dis.readFully(pis.paletteData[i]);
            
            pis.imageCacheAlt[i] = new Image[pis.frameCount * pis.frameImageCounts[i]];
        }
        
        pis.currentIndex = -1;
        pis.currentSet = -1;
        // Both fields start at -1 so set 0 counts as a change, which decodes its first variant
        // now. With no sets, this call throws.
        pis.setFrame(0, 0);
        return pis;
    }

    public final void release() {
        // After release, draw fails because the bounds and images are gone.
        this.frameBounds = null;
        this.frameOffsets = null;
        this.frameImageCounts = null;
        this.frameDelays = null;
        this.frameData = null;
        this.paletteData = null;
        this.imageCache = null;
        this.imageCacheAlt = null;
        this.pixelData = null;
        this.paletteBytes = null;
        this.currentImage = null;
        this.cachedImages = null;
    }
}
