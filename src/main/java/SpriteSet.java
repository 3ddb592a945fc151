/*
 * Loads a packed sprite set from a stream and draws its animation frames by composing cells from
 * image parts. An animation is a run of frame records in edges, starting at tileStart[anim]. Each
 * record holds a frame index with a duration, plus a word of four nibbles. A frame is a list of
 * cells, and each cell places one shape, an image part and its frame number, at a signed offset
 * with a transform. load must read the fields in stream order, and it fills stateCache, which draw
 * depends on.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSet {

	public short partCount;
	private PalettedImageSet[] parts;
	private short shapeCount;
	private short[] shapes;
	private short frameCount;
	private byte[] boxIndex;
	private byte[] frameLen;
	private short[] frameStart;
	private short cellCount;
	private int[] cells;
	public short tileCount;
	private byte[] tileIdxA;
	/**
	 * Per animation, the number of frame records; advanceCursor wraps at this count.
	 */
	public byte[] tileFlags;
	public short[] tileStart;
	private short edgeCount;
	public short[] edges;
	private short animBoxCount;
	private short hitBoxCount;
	private short[] animBoxes;
	private short[] hitBoxes;
	private short pairCount;
	private byte[] extraBytes;

	/**
	 * Shared by every instance: getFrameVectors returns these arrays directly, so a caller must
	 * copy the result before the next call.
	 */
	private static short[] hitBox = new short[4];
	private static short[] animBox = new short[4];
	private short[] stateCache;

	public final void drawWithStates(Graphics graphics, int anim, int frame,
			int x, int y, boolean flip, short[] states) {
		short[] stateArr = states == null ? stateCache : states;
		for (int i = 0; i < partCount; i++) {
			// High byte and low byte of each state are passed separately to the part before
			// drawing.
			parts[i].setFrame(stateArr[i] >> 8 & 255, stateArr[i] & 255);
		}
		drawCells(graphics, anim, frame, x, y, flip);
	}

	public final void draw(Graphics graphics, int anim, int frame, int x, int y,
			boolean flip) {
		drawWithStates(graphics, anim, frame, x, y, flip, stateCache);
	}

	public final void drawCells(Graphics graphics, int anim, int frame, int x,
			int y, boolean flip) {
		// The first short of a frame record holds the frame index in its low 10 bits.
		int shape = edges[tileStart[anim] + (frame << 1)] >> 0 & 1023;
		for (int c = 0; c < frameLen[shape]; c++) {
			int cellIdx = frameStart[shape] + c;
			// packed cell: bits 18-27 shape ref, 9-17 signed dx, 0-8 signed dy, 28-30 transform
			int ref = cells[cellIdx] >> 18 & 1023;
			int dx = cells[cellIdx] >> 9 & 511;
			int dy = cells[cellIdx] & 511;
			int transform = cells[cellIdx] >> 28 & 7;
			// Sign-extends the 9-bit offsets: a raw 510 has bit 8 set and becomes 510 | -512 = -2.
			if ((dx & 256) != 0) {
				dx |= -512;
			}
			if ((dy & 256) != 0) {
				dy |= -512;
			}
			SpriteSet src;
			// References of 700 and above point at shapes in animPacks[0], re-based by subtracting
			// 700.
			if (ref < 700) {
				src = this;
			} else {
				src = Actor.animPacks[0];
				ref -= 700;
			}
			// A shape packs the part index in bits 13 to 15 and the part's frame number in bits 0
			// to 12.
			int partIndex = src.shapes[ref] >> 13 & 7;
			int frameNo = src.shapes[ref] & 8191;
			// Mirroring swaps transforms 0/4 and 2/5 and maps 1 and 3 to 6 and 7. The x offset is
			// negated and shifted back by the image extent, which is read with getFrameY for
			// transforms 6 and 7 instead of getFrameX.
			if (flip) {
				transform = transform == 0 ? 4 : transform == 4 ? 0
						: transform == 2 ? 5 : transform == 5 ? 2
								: transform == 1 ? 6 : transform == 3 ? 7
										: transform;
				if (transform == 6 || transform == 7) {
					dx = -dx - src.parts[partIndex].getFrameY(frameNo);
				} else {
					dx = -dx - src.parts[partIndex].getFrameX(frameNo);
				}
			}
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			src.parts[partIndex].draw(graphics, frameNo, x + dx, y + dy, 20,
					transform);
		}
	}

	public final short[] getStates() {
		if (stateCache == null) {
			stateCache = new short[partCount];
			for (int part = 0; part < partCount; part++) {
				stateCache[part] = parts[part].getState();
			}
		}
		// Callers get a copy, so editing it leaves the cached default states unchanged.
		short[] copy = new short[stateCache.length];
		System.arraycopy(stateCache, 0, copy, 0, stateCache.length);
		return copy;
	}

	public final short[] getFrameVectors(byte box, int anim, int frame) {
		int shape = edges[tileStart[anim] + (frame << 1)] >> 0 & 1023;
		switch (box) {
		case 1:
			// boxIndex holds two bytes per frame: an animation-box index and a hit-box index. Each
			// box is four shorts, so index 3 starts at offset 12.
			int offset = (boxIndex[shape << 1] & 255) << 2;
			System.arraycopy(animBoxes, offset, animBox, 0, 4);
			return animBox;
		case 2:
			int offset2 = (boxIndex[(shape << 1) + 1] & 255) << 2;
			System.arraycopy(hitBoxes, offset2, hitBox, 0, 4);
			return hitBox;
		default:
			return null;
		}
	}

	public final boolean hasEdge(int tile, int index) {
		// A second short with bit 15 set is negative here and counts as no edge.
		if (edges[tileStart[tile] + ((index << 1) + 1)] > 0) {
			return true;
		}
		return false;
	}

	public final int getLowNibble(int tile, int index) {
		return edges[tileStart[tile] + ((index << 1) + 1)] & 15;
	}

	public final int getNibble1(int tile, int index) {
		return (edges[tileStart[tile] + ((index << 1) + 1)] & 240) >> 4;
	}

	public final int getNibble2(int tile, int index) {
		return (edges[tileStart[tile] + ((index << 1) + 1)] & 3840) >> 8;
	}

	public final int getNibble3(int tile, int index) {
		return (edges[tileStart[tile] + ((index << 1) + 1)] & 61440) >> 12;
	}

	public final void advanceCursor(short tile, short[] cursor) {
		cursor[1]++;
		// cursor[0] is the record index and cursor[1] the tick within it, limited by the record's
		// duration in bits 10 to 14. With duration 3 the ticks run 0, 1, 2 before moving to the
		// next record. The record index wraps to 0 after tileFlags[tile] records, and a duration
		// of 0 advances on every call.
		if (cursor[1] < (edges[tileStart[tile] + (cursor[0] << 1)] >> 10 & 31)) {
			return;
		}
		cursor[1] = 0;
		cursor[0]++;
		if (cursor[0] < tileFlags[tile]) {
			return;
		}
		cursor[0] = 0;
	}

	public static final SpriteSet load(DataInputStream stream) throws Exception {
		SpriteSet set;
		(set = new SpriteSet()).partCount = (short) stream.readByte();
		set.parts = new PalettedImageSet[set.partCount];
		for (int i = 0; i < set.partCount; i++) {
			set.parts[i] = PalettedImageSet.load(stream);
		}
		set.shapeCount = stream.readShort();
		set.shapes = new short[set.shapeCount];
		for (int i = 0; i < set.shapeCount; i++) {
			set.shapes[i] = stream.readShort();
		}
		set.frameCount = stream.readShort();
		set.boxIndex = new byte[set.frameCount << 1];
		stream.readFully(set.boxIndex);
		set.frameLen = new byte[set.frameCount];
		stream.readFully(set.frameLen);
		// Frame starts and animation starts each carry one extra entry past their counts.
		set.frameStart = new short[set.frameCount + 1];
		for (int i = 0; i < set.frameStart.length; i++) {
			set.frameStart[i] = stream.readShort();
		}
		set.cellCount = stream.readShort();
		set.cells = new int[set.cellCount];
		for (int i = 0; i < set.cellCount; i++) {
			set.cells[i] = stream.readInt();
		}
		set.tileCount = stream.readShort();
		set.tileIdxA = new byte[set.tileCount];
		stream.readFully(set.tileIdxA);
		set.tileFlags = new byte[set.tileCount];
		stream.readFully(set.tileFlags);
		set.tileStart = new short[set.tileCount + 1];
		for (int i = 0; i < set.tileStart.length; i++) {
			set.tileStart[i] = stream.readShort();
		}
		set.edgeCount = stream.readShort();
		set.edges = new short[set.edgeCount << 1];
		for (int i = 0; i < set.edges.length; i++) {
			set.edges[i] = stream.readShort();
		}
		set.animBoxCount = stream.readShort();
		set.hitBoxCount = stream.readShort();
		set.animBoxes = new short[set.animBoxCount << 2];
		set.hitBoxes = new short[set.hitBoxCount << 2];
		for (int i = 0; i < set.animBoxes.length; i++) {
			set.animBoxes[i] = stream.readShort();
		}
		for (int i = 0; i < set.hitBoxes.length; i++) {
			set.hitBoxes[i] = stream.readShort();
		}
		set.pairCount = stream.readShort();
		// Five bytes per pair are read here; no other method in this class reads them.
		set.extraBytes = new byte[set.pairCount * 5];
		stream.readFully(set.extraBytes);
		// Builds stateCache from the parts' initial states so draw has states to apply.
		set.getStates();
		return set;
	}

	public final void release() {
		// Frees each part, then drops the arrays, so the set must not be drawn after this.
		if (parts != null) {
			for (int i = 0; i < parts.length; i++) {
				parts[i].release();
			}
			parts = null;
		}
		shapes = null;
		boxIndex = null;
		frameLen = null;
		cells = null;
		tileIdxA = null;
		tileFlags = null;
		edges = null;
		animBoxes = null;
		hitBoxes = null;
		extraBytes = null;
	}
}
