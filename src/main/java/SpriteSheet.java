/*
 * Loads a tile or sprite sheet from a binary stream and draws single tiles or rectangular regions
 * of it. readFrom picks a layout by the first byte: format 0 keeps a tile-index grid, and format 1
 * keeps animation entries and six-byte region records. Any other format keeps only the grid size,
 * and format 2 also cuts the sheet into per-tile images. The draw methods do nothing until
 * loadState is 3, which only setGrid sets here. update() clears the loaded data and drops
 * loadState back to 0.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet extends Resource {
	public Image sheetImage;
	public int cellWidth = 0;
	public int cellHeight = 0;
	public Image[] frames = null;
	/**
	 * Six bytes per region, read by drawHitbox and drawTile as: source y, source x, height, width,
	 * signed x offset, signed y offset.
	 */
	public byte[] tileIndexes;
	public short columns;
	public byte rows;
	public byte tileWidth;
	public byte tileHeight;
	public byte[] hitboxData;
	public byte[] hitboxIndexes;
	/**
	 * One entry per animation: index 0 is left zero, bytes 1 to 3 are as read, byte 4 is the point
	 * count, then two bytes per point from index 5.
	 */
	public byte[][] animationData;
	public byte sheetFormat;

	public SpriteSheet() {
		super();
		this.folderIndex = RecordCache.KIND_IMG;
        flags = 7;
	}

    @Override
	public final void update() {
		// Resets after the superclass update. With loadState 0, every draw method returns at once
		// until the sheet is loaded again.
		super.update();
		this.loadState = 0;
		this.sheetImage = null;
		this.tileIndexes = null;
		this.hitboxData = null;
		if (this.frames != null) {
			for (int i = 0; i < this.frames.length; ++i) {
				this.frames[i] = null;
			}
		}
		this.frames = null;
	}

	/**
	 * Đã dựng image trong ram, loại 0.
	 * @param columns horizontal
	 * @param rows vertical
	 * @param tileWidth bredd
	 * @param tileHeight höjd
	 */
	public final void setGrid(int columns, int rows, byte tileWidth, byte tileHeight) {
		this.sheetFormat = 0;
        // The byte cast means columns keeps its value only within 0 to 127.
        this.columns = (short)(byte)columns;
        this.rows = (byte)rows;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        // cellWidth and cellHeight become the full grid size; for example, 4 columns of 16-pixel
        // tiles give 64.
        this.cellWidth = columns * tileWidth;
        this.cellHeight = rows * tileHeight;
        this.loadState = 3;
        // Slots start empty; drawFrame draws nothing for an empty slot.
        this.frames = new Image[this.rows * this.columns];
	}

	/**
	 * Returns the tile at column x, row y. With no cached frames, it copies the tile out of
	 * sheetImage, makes every opaque white pixel (-1) fully transparent and builds an alpha image.
	 * Otherwise it returns the cached frame. When outPixels is given, outPixels[state] receives
	 * the pixel at index length >> 1; in a 16 by 16 tile that is index 128, the first pixel of row
	 * 8.
	 */
	public final Image getFrame(int x, int y, int[] outPixels, int state) {
		if (this.frames == null) {
			int[] inPixels = new int[this.tileWidth * this.tileHeight];
			Image img = Image.createImage(this.tileWidth, this.tileHeight);
			Graphics graphics = img.getGraphics();
			DataReader.drawPart(graphics, this.sheetImage, x * this.tileWidth, y * this.tileHeight, this.tileWidth, this.tileHeight, 0, 0, 0, 20);
			img.getRGB(inPixels, 0, this.tileWidth, 0, 0, this.tileWidth, this.tileHeight);
			for (int i = 0; i < inPixels.length; ++i) {
				if (inPixels[i] == -1) {
					inPixels[i] = 0;
				}
			}
			if (outPixels != null) {
				outPixels[state] = inPixels[inPixels.length >> 1];
			}
			return Image.createRGBImage(inPixels, this.tileWidth, this.tileHeight, true);
		}
		if (outPixels != null) {
			int[] inPixels = new int[this.frames[y * this.columns + x].getWidth() * this.frames[y * this.columns + x].getHeight()];
			this.frames[y * this.columns + x].getRGB(inPixels, 0, this.frames[y * this.columns + x].getWidth(), 0, 0, this.frames[y * this.columns + x].getWidth(), this.frames[y * this.columns + x].getHeight());
			outPixels[state] = inPixels[inPixels.length >> 1];
		}
		return this.frames[y * this.columns + x];
	}

	private void buildFrames() {
		// Fills a local array and assigns frames only afterwards, because getFrame slices from
		// sheetImage only while frames is still null. sheetImage is then dropped, so later draws
		// use the cached tiles.
		Image[] imgArray = new Image[this.rows * this.columns];
		for (byte row = 0; row < this.rows; ++row) {
			for (byte col = 0; col < this.columns; ++col) {
				imgArray[row * this.columns + col] = this.getFrame(col, row, null, 0);
			}
		}
		this.frames = imgArray;
		this.sheetImage = null;
	}

	/**
	 * Reads grid data, sprite data and an image from the stream and
	 * builds the sheet. The layout depends on the declared format-code.
	 *
	 * @param inputStream the opened stream for an individual GFX resource
	 * @return true hvis bilden blev laddad sucessfully
	 */
	public final boolean readFrom(InputStream inputStream) {
		try {
			this.sheetFormat = (byte)inputStream.read();
			if (this.sheetFormat == 0) {
                this.columns = (short)(byte)inputStream.read();
                this.rows = (byte)inputStream.read();
                this.tileIndexes = null;
                // rows * columns bytes of tile indexes follow; for example, 3 rows of 5 give 15.
                this.tileIndexes = new byte[this.rows * this.columns];
                inputStream.read(this.tileIndexes);
			} else if (this.sheetFormat == 1) {
				int animationCount;
				if ((animationCount = inputStream.read()) > 0) {
					this.animationData = new byte[animationCount][];
					for (int i = 0; i < animationCount; ++i) {
                        byte firstByte = (byte)inputStream.read();
                        byte secondByte = (byte)inputStream.read();
                        byte thirdByte = (byte)inputStream.read();
                        byte pointCount = (byte)inputStream.read();
                        // Sized for five header bytes plus two bytes per point, so 3 points make
                        // 11 bytes. The points are read first into index 5 onward, and the header
                        // is filled in after.
                        byte[] entry = new byte[pointCount * 2 + 5];
                        inputStream.read(entry, 5, pointCount * 2);
                        entry[1] = firstByte;
                        entry[2] = secondByte;
                        entry[3] = thirdByte;
                        entry[4] = pointCount;
						this.animationData[i] = entry;
					}
				}
				int hitboxCount = inputStream.read();
                // In format 1, columns holds the region count. The index bound checks in
                // drawHitbox and drawTile are skipped for this format.
                this.columns = (short)hitboxCount;
				if (hitboxCount > 0) {
					this.hitboxData = new byte[hitboxCount * 6];
					inputStream.read(this.hitboxData);
					this.hitboxIndexes = new byte[hitboxCount];
					inputStream.read(this.hitboxIndexes);
				}
			} else {
                this.columns = (short)(byte)inputStream.read();
                this.rows = (byte)inputStream.read();
			}
			int length;
			// The image bytes follow, prefixed by a length that DataReader.readLength decodes.
			byte[] imageData = new byte[length = DataReader.readLength(inputStream)];
			inputStream.read(imageData);
			this.sheetImage = null;
			this.sheetImage = Image.createImage(imageData, 0, length);
			this.cellWidth = this.sheetImage.getWidth();
			this.cellHeight = this.sheetImage.getHeight();
			if (this.sheetFormat != 1) {
                // Tile size is the image size split evenly; a 128 by 64 image with 8 columns and 4
                // rows gives 16 by 16 tiles. A zero column or row count throws here and ends in
                // the catch, which returns false.
                this.tileWidth = (byte)(this.cellWidth / this.columns);
                this.tileHeight = (byte)(this.cellHeight / this.rows);
				if (this.sheetFormat == 2) {
					this.buildFrames();
				}
			}
			inputStream.close();
			return true;
		} catch (Exception e) {
            Exception cause = e;
			e.printStackTrace();
			return false;
		}
	}

	public final void drawFrame(Graphics graphics, int frameX, int frameY, int x, int y, boolean mirrorH, boolean mirrorV) {
		if (this.loadState != 3) {
			return;
		}
		// Format 1 sheets hold regions, not a grid, so only drawHitbox and drawTile draw them.
		if (this.sheetFormat == 1) {
			return;
		}
		// Cached frames are indexed row by row, so column 3 of row 2 with 8 columns is entry 19.
		if (this.frames != null) {
			Image image;
			if ((image = this.frames[frameY * this.columns + frameX]) == null) {
				return;
			}
			UiPainter.drawImageRegion(graphics, image, x, y, mirrorH, mirrorV);
			return;
		}
        if (this.sheetImage == null) {
            return;
        }
        // The mirror flags add up to a transform from 0 to 3: horizontal adds 2 and vertical adds
        // 1.
        int transform = mirrorH ? 2 : 0;
        DataReader.drawPart(graphics, this.sheetImage, frameX * this.tileWidth, frameY * this.tileHeight, this.tileWidth, this.tileHeight, transform + (mirrorV ? 1 : 0), x, y, GameConfig.anchor);
	}

	public final void drawHitbox(Graphics graphics, int tileIndex, int x, int y, boolean mirrorH, boolean mirrorV, byte tintMode) {
		if (this.loadState != 3) {
			return;
		}
		if (this.sheetImage == null) {
			return;
		}
		if (this.sheetFormat != 1 && tileIndex >= this.columns) {
			return;
		}
		if (this.hitboxData == null) {
			return;
		}
		int base = tileIndex * 6;
		int hh = this.hitboxData[base + 2] & 255;
		int hw;
		// Regions no larger than 2 by 2 pixels are skipped.
		if ((hw = this.hitboxData[base + 3] & 255) <= 2 && hh <= 2) {
			return;
		}
        int transform = (mirrorH ? 2 : 0) + (mirrorV ? 1 : 0);
		int srcY = this.hitboxData[base] & 255;
		int srcX = this.hitboxData[base + 1] & 255;
		// Mirroring flips the offset around the anchor. With width 10 and offset 3, the region
		// covers x+3 to x+12 unmirrored and x-12 to x-3 mirrored.
		int offsetX = mirrorH ? -(hw - 1) - this.hitboxData[base + 4] : (int)this.hitboxData[base + 4];
		int offsetY = mirrorV ? -(hh - 1) - this.hitboxData[base + 5] : (int)this.hitboxData[base + 5];
		// Tint mode 0 draws plainly with anchor 20 (TOP | LEFT); any other mode goes through
		// UiPainter.drawTintedImage.
		if (tintMode == 0) {
			DataReader.drawPart(graphics, this.sheetImage, srcX, srcY, hw, hh, transform, x + offsetX, y + offsetY, 20);
			return;
		}
		UiPainter.drawTintedImage(1073741824, graphics, this.sheetImage, x + offsetX, y + offsetY, srcX, srcY, hw, hh, transform);
	}

	public final void drawTile(Graphics graphics, int srcTileIdx, int dstTileX, int dstTileY, byte transform) {
		if (this.loadState != 3) {
			return;
		}
		if (this.sheetImage == null) {
			return;
		}
		if (this.sheetFormat != 1 && srcTileIdx >= this.columns) {
			return;
		}
		if (this.hitboxData == null) {
			return;
		}
		int base = srcTileIdx * 6;
		int hh = this.hitboxData[base + 2] & 255;
		int hw;
		if ((hw = this.hitboxData[base + 3] & 255) <= 2 && hh <= 2) {
			return;
		}
		int srcY = this.hitboxData[base] & 255;
		int srcX = this.hitboxData[base + 1] & 255;
		// Same region lookup as drawHitbox, but the mirror flags come from the transform byte: bit
		// 2 for horizontal and bit 1 for vertical. The byte itself is passed on as the draw
		// transform.
		int offsetX = (transform & 2) == 2 ? -(hw - 1) - this.hitboxData[base + 4] : (int)this.hitboxData[base + 4];
		int offsetY = (transform & 1) == 1 ? -(hh - 1) - this.hitboxData[base + 5] : (int)this.hitboxData[base + 5];
		DataReader.drawPart(graphics, this.sheetImage, srcX, srcY, hw, hh, transform, dstTileX + offsetX, dstTileY + offsetY, 20);
	}
}
