/*
 * A loadable resource for an object graphic. readFrom parses sprite-sheet references, per-frame
 * and per-block byte records, and an optional lookup table or list of data tables; the draw
 * methods then walk those bytes to render. drawEntry maps a slot, entity type and direction to a
 * block through lookupCell, drawCellAt picks one cell of that block, and drawBlock draws the frame
 * that cell names, either as a tile grid (kind 0) or as a list of positioned sprites. setClip
 * stores a rectangle that the tile grid uses to skip off-screen tiles until resetClip zeroes it.
 * update hands the sheets back to RecordCache and drops the parsed data.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class EffectTemplate extends Resource {
	/**
	 * Sheets indexed by sheet number; an entry is null where the stream gave id -1.
	 */
	public SpriteSheet[] frames;
	/**
	 * Start of each frame's record in frameData.
	 */
	public short[] frameOffsets;
	public byte[] frameData;
	/**
	 * Start of each block's record in blockData; the byte at offset + 2 is the block's cell count.
	 */
	public short[] blockOffsets;
	public byte[] blockData;
	/**
	 * Number of slots in lookupTable, used when sizing it.
	 */
	public static int slotCount = 3;
	/**
	 * Set only when dataMode is 1; read by lookupCell.
	 */
	private byte[] lookupTable;
	/**
	 * 0 selects the tile-grid layout in drawBlock; any other value selects the sprite list.
	 */
	public byte kind = 0;
	/**
	 * Selects the trailing section of the stream: 1 for a lookup table, 2 for a list of data
	 * tables.
	 */
	public byte dataMode = 0;
	public short anchorX;
	public short anchorY;
	public short frameWidth;
	public short frameHeight;
	public DataTable[] entries;
	/**
	 * Clip rectangle from setClip; a right or bottom of 0 turns clipping off on that axis.
	 */
	private int clipLeft;
	private int clipTop;
	private int clipRight;
	private int clipBottom;
	/**
	 * Bytes per slot in lookupTable: 20 per scale step, which is 5 groups of 4 action bytes at
	 * scale 1.
	 */
	private static int cellStride = 20 * GameConfig.scale;

	public EffectTemplate() {
		super.folderIndex = RecordCache.KIND_OBJ;
		flags = 8;
	}

	/**
	 * Hands each non-null sheet back to RecordCache by its resource name, then drops the parsed
	 * byte data; the offset arrays stay set.
	 */
	public final void update() {
		super.update();
		if (frames != null) {
			int len = frames.length;
			for (int i = 0; i < len; i++) {
				if (frames[i] != null) {
					RecordCache.releaseObject(RecordCache.KIND_IMG, frames[i].resourceName);
				}
			}
			frames = null;
		}
		frameData = null;
		blockData = null;
		lookupTable = null;
		if (entries != null) {
			entries = null;
		}
	}

	/**
	 * Returns null when no tables were read, which is the case unless dataMode was 2.
	 */
	public final DataTable getEntry(int index) {
		if (entries == null) {
			return null;
		}
		return entries[index];
	}

	/**
	 * Stream layout: kind, dataMode, sheet count, then per sheet a short id (-1 for none) and one
	 * ignored byte, then the anchor and frame size shorts, the frame section, the block section
	 * and the dataMode-specific tail.
	 */
	public final boolean readFrom(InputStream s) throws Exception {
		kind = (byte) s.read();
		dataMode = (byte) s.read();
		int frameCount = s.read();
		frames = new SpriteSheet[frameCount];
		int i;
		for (i = 0; i < frameCount; i++) {
			short frameId;
			if ((frameId = DataReader.readShort(s)) == -1) {
				frames[i] = null;
			} else {
				frames[i] = (SpriteSheet) RecordCache.acquireObject(RecordCache.KIND_IMG, String.valueOf(frameId), false);
			}
			s.read();
		}
		anchorX = DataReader.readShort(s);
		anchorY = DataReader.readShort(s);
		frameWidth = DataReader.readShort(s);
		frameHeight = DataReader.readShort(s);
		int fc;
		// A section count of 0, or -1 at end of stream, leaves that section's offset and data
		// arrays unset.
		if ((fc = s.read()) > 0) {
			frameOffsets = new short[fc];
			// The data length comes before the offsets, and the offsets index into the data that
			// follows them.
			int dataLen = DataReader.readShort(s);
			for (i = 0; i < fc; i++) {
				frameOffsets[i] = DataReader.readShort(s);
			}
			frameData = new byte[dataLen];
			s.read(frameData);
		}
		int bc;
		if ((bc = s.read()) > 0) {
			blockOffsets = new short[bc];
			int dataLen = DataReader.readShort(s);
			for (i = 0; i < bc; i++) {
				blockOffsets[i] = DataReader.readShort(s);
			}
			blockData = new byte[dataLen];
			s.read(blockData);
		}
		if (dataMode == 1) {
			// One byte before the table is skipped.
			s.read();
			// Sized as slotCount slots of cellStride bytes each, e.g. 3 * 20 = 60 bytes when scale
			// is 1.
			lookupTable = new byte[slotCount * 20 * GameConfig.scale];
			s.read(lookupTable);
		} else if (dataMode == 2) {
			int entryCount = DataReader.readInt(s);
			entries = new DataTable[entryCount];
			for (i = 0; i < entryCount; i++) {
				DataTable entry;
				(entry = new DataTable()).readFrom(s);
				entries[i] = entry;
			}
		}
		return true;
	}

	/**
	 * Returns the block's cell count byte, or 0 when no blocks were read, when the index is
	 * negative or when the lookup throws.
	 */
	public final byte getBlockHeader(int index) {
		try {
			if (blockOffsets == null || blockData == null || index < 0) {
				return 0;
			}
			short offset = blockOffsets[index];
			return blockData[offset + 2];
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	/**
	 * -1 means no block and yields 0; other indices are not range-checked.
	 */
	public final byte getBlockValue(int blockIndex, int offset) {
		if (blockIndex == -1) {
			return 0;
		}
		short off = blockOffsets[blockIndex];
		return blockData[off + offset];
	}

	/**
	 * Ready only when this resource's loadState is 3 and every non-null sheet reports loaded; null
	 * sheets are ignored.
	 */
	public final boolean isLoaded() {
		if (loadState != 3) {
			return false;
		}
		int len;
		int i = 0;
		for (len = frames.length; i < len; i++) {
			if (frames[i] != null && !frames[i].isLoaded()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A null canvas keeps the previous clip.
	 */
	public final void setClip(DrawableCanvas clip) {
		if (clip == null) {
			return;
		}
		clipLeft = clip.originX;
		clipTop = clip.originY;
		clipRight = clip.boundsRight;
		clipBottom = clip.boundsBottom;
	}

	public final void resetClip() {
		clipBottom = 0;
		clipRight = 0;
		clipTop = 0;
		clipLeft = 0;
	}


	/**
	 * Draws one frame record from frameData. blockIndex is masked to 0..255, so a byte value of -1
	 * selects frame 255.
	 */
	public final void drawBlock(Graphics g, int blockIndex, int x, int y,
			boolean mirrorX, boolean mirrorY, SpriteRenderer renderer,
			byte hitboxFlags) {
		SpriteSheet sprite = null;
		int offset = frameOffsets[blockIndex & 0xFF];
		if (kind == 0) {
			// Tile grid: each cell holds a flag byte and two packed tile indices
			SpriteSheet frame;
			// Tile grids use only the first sheet, and nothing is drawn until that sheet is
			// loaded.
			if ((frame = frames[0]) == null || !frame.isLoaded()) {
				return;
			}
			// Grid header: column count, row count, and the starting column and row in tiles.
			byte tileCols = frameData[offset++];
			byte tileRows = frameData[offset++];
			byte startCol = frameData[offset++];
			byte startRow = frameData[offset++];
			byte tileWidth = frame.tileWidth;
			byte tileHeight = frame.tileHeight;
			// Each cell takes 3 bytes, so a skipped row advances the offset by cols * 3, e.g. 12
			// bytes for 4 columns.
			int rowBytes = tileCols * 3;
			int tileX = 0;
			int tileY = y + startRow * tileHeight;
			int colX = startCol * tileWidth;
			for (int row = 0; row < tileRows; row++) {
				// Rows wholly above clipTop, or at or below clipBottom, are skipped. With 16-pixel
				// tiles and clipTop 0, a row at -16 is skipped but a row at -15 is drawn.
				if (clipBottom > 0
						&& (tileY <= clipTop - tileHeight || tileY >= clipBottom)) {
					tileY += tileHeight;
					offset += rowBytes;
				} else {
					tileX = colX;
					for (int col = 0; col < tileCols; col++) {
						// Mirroring lays out columns leftward from x instead of rightward.
						int adjX = mirrorX ? (x - tileX) : (x + tileX);
						if (clipRight > 0
								&& (adjX <= clipLeft - tileWidth || adjX >= clipRight)) {
							tileX += tileWidth;
							offset += 3;
						} else {
							// Bits 0 and 1 enable the first and second tile of the cell, and bits
							// 4 and 5 flip them. Each pair byte passes its low and high nibble as
							// the two frame coordinates, e.g. 0x21 passes 1 and 2. A mirrored
							// block inverts each tile's own flip.
							byte transform = frameData[offset++];
							byte pair1 = frameData[offset++];
							byte pair2 = frameData[offset++];
							if ((transform & 1) != 0) {
								boolean flipped = (transform & 16) != 0;
								frame.drawFrame(g, pair1 & 15,
										(pair1 & 240) >> 4, adjX, tileY,
										mirrorX ? !flipped : flipped, false);
							}
							if ((transform & 2) != 0) {
								boolean flipped = (transform & 32) != 0;
								frame.drawFrame(g, pair2 & 15,
										(pair2 & 240) >> 4, adjX, tileY,
										mirrorX ? !flipped : flipped, false);
							}
							tileX += tileWidth;
						}
					}
					tileY += tileHeight;
				}
			}
		} else {
			// Sprite list: sheet, frame, x, y and flip byte per entry
			SpriteSheet[] sheetList = null;
			if (renderer != null) {
				sheetList = renderer.getSprites();
			}
			// Two header bytes are skipped before the sprite count.
			offset++;
			offset++;
			byte spriteCount = frameData[offset++];
			for (int i = 0; i < spriteCount; i++) {
				// Each entry is 5 bytes: a sheet byte (its low 6 bits index the sheet), frame
				// number, x, y and flip bits.
				int bank = frameData[offset++];
				int sheetIdx = bank & 63;
				sprite = null;
				// A sheet from the renderer takes precedence, and the template's own sheets are
				// the fallback.
				if (sheetList != null && sheetIdx < sheetList.length) {
					sprite = sheetList[sheetIdx];
				}
				if (sprite == null) {
					if (sheetIdx < frames.length) {
						sprite = frames[sheetIdx];
					}
				}
				if (sprite == null || !sprite.isLoaded()) {
					// A missing or unloaded sheet skips the remaining 4 entry bytes, so the
					// following entries stay aligned.
					offset += 4;
				} else {
					short frameNum;
					// The mask keeps frameNum in 0..255; values at or past sprite.columns skip the
					// remaining 3 bytes.
					if ((frameNum = (short) (frameData[offset++] & 255)) < 0
							|| frameNum >= sprite.columns) {
						offset += 3;
					} else {
						byte localX = frameData[offset++];
						byte localY = frameData[offset++];
						byte flipByte = frameData[offset++];
						// Mirroring negates the local offset and inverts the entry's flip bit,
						// e.g. localX 5 mirrored draws at x - 5. Bit 1 flips horizontally and bit
						// 0 vertically.
						int drawX = mirrorX ? -localX : localX;
						int drawY = mirrorY ? -localY : localY;
						boolean flipBit1 = (flipByte & 2) != 0;
						boolean flipBit2 = (flipByte & 1) != 0;
						boolean hflip = mirrorX ? !flipBit1 : flipBit1;
						boolean vflip = mirrorY ? !flipBit2 : flipBit2;
						// With a renderer, the sprite is drawn through it with both absolute and
						// local offsets; without one, the sheet's drawHitbox is called with
						// hitboxFlags.
						if (renderer != null) {
							renderer.drawSprite(g, sprite, sheetIdx, frameNum,
									x + drawX, y + drawY, drawX, drawY,
									UiPainter.mirrorFlags(hflip, vflip));
						} else {
							sprite.drawHitbox(g, frameNum, x + drawX,
									y + drawY, hflip, vflip, hitboxFlags);
						}
					}
				}
			}
		}
	}

	/**
	 * Uses the same 5-byte entries as the sprite list in drawBlock, but draws only the entries
	 * whose fifth byte has a high nibble equal to targetHb. That nibble shares its byte with the
	 * flip bits, so one frame can hold several groups drawn in separate calls.
	 */
	public final void drawFrame(Graphics g, int frameIndex, int x, int y,
			boolean mirrorX, boolean mirrorY, SpriteRenderer renderer,
			int targetHb, byte hitboxFlags) {
		SpriteSheet sprite = null;
		int fi = frameIndex & 0xFF;
		SpriteSheet[] sheetList = null;
		if (renderer != null) {
			sheetList = renderer.getSprites();
		}
		int pos = frameOffsets[fi] + 2;
		byte layerCount = frameData[pos++];
		for (int i = 0; i < layerCount; i++) {
			byte attr;
			// Only entries whose upper attribute nibble matches targetHb are drawn
			if (((attr = frameData[pos + 4]) >> 4 & 15) != targetHb) {
				pos += 5;
			} else {
				int bank = frameData[pos++];
				int sheetIdx = bank & 63;
				sprite = null;
				if (sheetList != null && sheetIdx < sheetList.length) {
					sprite = sheetList[sheetIdx];
				}
				if (sprite == null && sheetIdx < frames.length) {
					sprite = frames[sheetIdx];
				}
				if (sprite != null && sprite.isLoaded()) {
					short frameNum;
					if ((frameNum = (short) (frameData[pos++] & 255)) < 0
							|| frameNum >= sprite.columns) {
						pos += 3;
					} else {
						byte localX = frameData[pos++];
						byte localY = frameData[pos++];
						byte flipByte = frameData[pos++];
						int drawX = mirrorX ? -localX : localX;
						int drawY = mirrorY ? -localY : localY;
						boolean flipBit1 = (flipByte & 2) != 0;
						boolean flipBit2 = (flipByte & 1) != 0;
						boolean hflip = mirrorX ? !flipBit1 : flipBit1;
						boolean vflip = mirrorY ? !flipBit2 : flipBit2;
						if (renderer != null) {
							renderer.drawSprite(g, sprite, sheetIdx, frameNum,
									x + drawX, y + drawY, drawX, drawY,
									UiPainter.mirrorFlags(hflip, vflip));
						} else {
							sprite.drawHitbox(g, frameNum, x + drawX,
									y + drawY, hflip, vflip, hitboxFlags);
						}
					}
				} else {
					// A missing or unloaded sheet skips the 4 bytes after the sheet byte.
					pos += 4;
				}
			}
		}
	}

	/**
	 * Reads the block's cell count and brings cellIndex into range, then draws the frame the cell
	 * names, combining the cell's own flips with the caller's mirroring.
	 */
	public final void drawCellAt(Graphics g, int frameIndex, int cellIndex,
			int x, int y, boolean mirrorX, boolean mirrorY,
			SpriteRenderer renderer, byte hitboxFlags) {
		int pos = this.blockOffsets[frameIndex] + 2;
		byte cellCount = blockData[pos++];
		if (cellIndex < 0) {
			cellIndex = 0;
		}
		// Negative indices become 0, and indices past the end wrap, e.g. index 5 of 3 cells draws
		// cell 2.
		if (cellIndex >= cellCount) {
			cellIndex %= cellCount;
		}
		// Each cell is 4 bytes: block index, flags, optional x and y offset
		int cellPos = pos + (cellIndex << 2);
		byte indexAndAttr = blockData[cellPos + 1];
		// Bit 1 flips horizontally and bit 0 vertically; bit 2 enables the signed x and y offset
		// held in the cell's last two bytes.
		boolean flipMirrorX = ((indexAndAttr & 2) > 0);
		boolean flipMirrorY = ((indexAndAttr & 1) > 0);
		boolean finalMirrorX = mirrorX ? !flipMirrorX : flipMirrorX;
		boolean finalMirrorY = mirrorY ? !flipMirrorY : flipMirrorY;
		int posX = x;
		int posY = y;
		if ((indexAndAttr & 4) > 0) {
			posX += blockData[cellPos + 2];
			posY += blockData[cellPos + 3];
		}
		// The block byte is masked to 0..255 before it selects a frame.
		drawBlock(g, blockData[cellPos] & 255, posX, posY, finalMirrorX,
				finalMirrorY, renderer, hitboxFlags);
	}

	/**
	 * Returns -1 when no table was read or entityType is -1; otherwise the result can still be -1
	 * after all fallbacks.
	 */
	public final byte lookupCell(int slot, int entityType, int action) {
		if (lookupTable == null || entityType == -1) {
			return -1;
		}
		// With scale 1, slot 2, entityType 3, action 1: 2 * 20 + 12 + 1 = 53; each entity type
		// owns 4 action bytes.
		int index = slot * cellStride + (entityType << 2) + action;
		byte result;
		// Fall back to slot 0, then to the default entry for the action
		if ((result = lookupTable[index]) == -1) {
			// Fallback order: the same entity in slot 0, then entity 0's byte for the action. With
			// scale 1, slot 2, entity 3 and action 1, this tries index 53, then 13, then 1.
			if ((result = lookupTable[(entityType << 2) + action]) == -1) {
				result = lookupTable[action];
			}
		}
		return result;
	}

	/**
	 * The direction argument goes to lookupCell as its action index, and the action argument
	 * becomes the cell index for drawCellAt; a -1 lookup draws nothing.
	 */
	public final void drawEntry(Graphics g, int slot, int entity,
			int direction, int action, int x, int y, boolean mirrorX,
			boolean mirrorY, SpriteRenderer renderer, byte hitboxFlags) {
		byte block = lookupCell(slot, entity, direction);
		if (block == -1) {
			return;
		}
		drawCellAt(g, block, action, x, y,
				mirrorX, mirrorY, renderer, hitboxFlags);
	}
}
