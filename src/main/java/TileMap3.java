/*
 * Loads and paints a tile map whose only drawn content is a solid background fill. load reads the
 * map size, an optional cell sheet with its cell bytes, an optional list of placed objects whose
 * hit boxes are worked out up front from the object sheet, and optional extra int values. scrollTo
 * clamps the view origin, then recalculates the visible edges and the visible column and row
 * range. paint fills the screen with the first extra value, and release hands both sprite sheets
 * back to RecordCache. load has to run before scrollTo, because scrollTo relies on mapWidth,
 * mapHeight and the column and row counts.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap3 extends DrawableCanvas {
	int[] extraValues = new int[0];
	byte cellHeight = 10;
	byte cellWidth = 30;
	SpriteSheet imgTiles = null;
	/**
	 * Seven shorts per object: x, y, left, top, right, bottom, then the packed frame word read
	 * from the stream.
	 */
	short[] objectData;
    public TileMap3() {
    	setCellSize(16, 16);
    	setBounds(0, 0, 320, 213);
    }
    
    public final void scrollTo(int nx, int ny) {
        if (nx == viewX && ny == viewY) {
            return;
        }
        if (nx < 0) {
            nx = 0;
        } else if (nx >= mapWidth - viewWidth) {
            // Clamps so viewX stays below mapWidth - viewWidth; with mapWidth 640 and viewWidth
            // 320, nx 400 becomes 319.
            nx = mapWidth - viewWidth - 1;
        }
        if (ny < 0) {
            ny = 0;
        } else if (ny >= mapHeight - viewHeight) {
            ny = mapHeight - viewHeight - 1;
        }
        viewX = nx;
        viewY = ny;
        viewRight = ((viewX + viewWidth) > mapWidth ? mapWidth : (viewX + viewWidth));
        viewBottom = ((viewY + viewHeight) > mapHeight ? mapHeight : (viewY + viewHeight));
        clipX = (viewX - originX);
        clipY = (viewY - originY);
        int rx = xToCol(viewX);
        int ry = yToRow(viewY);
        // The column and row range is recomputed only when the first visible cell changes; lastCol
        // and lastRow are capped at the map's column and row counts.
        if (rx == firstCol && ry == firstRow) {
            return;
        }
        firstCol = rx;
        firstRow = ry;
        lastCol = (firstCol + visibleCols > mapCols ? mapCols : (firstCol + visibleCols));
        lastRow = (firstRow + visibleRows > mapRows ? mapRows : (firstRow + visibleRows));
    }
    
    public final boolean load(InputStream is) {
        try {
            mapCols = DataReader.readShort(is);
            mapRows = DataReader.readShort(is);
            mapWidth = colToX(mapCols);
            mapHeight = rowToY(mapRows);
            int imgCount;
            if ((imgCount = is.read()) > 0) {
            	int sheetId = DataReader.readShort(is);
                spriteSheet = (SpriteSheet) RecordCache.acquireObject(RecordCache.KIND_IMG, String.valueOf(sheetId), false);
                // Three bytes per counted entry. This block, like each later block, is skipped
                // when its count byte is zero or the stream has ended and read returns -1.
                cellData = new byte[imgCount * 3];
                is.read(cellData);
            }
            int objCount;
            if ((objCount = is.read()) > 0) {
            	int imageId = DataReader.readShort(is);
                this.imgTiles = (SpriteSheet) RecordCache.acquireObject(RecordCache.KIND_IMG, String.valueOf(imageId), false);
                this.objectData = new short[objCount * 7];
                for (int i = 0; i < objCount; i++) {
                	int offset = i * 7;
                    this.objectData[offset] = DataReader.readShort(is);
                    this.objectData[offset + 1] = DataReader.readShort(is);
                    this.objectData[offset + 6] = DataReader.readShort(is);
                    int frameIndex;
                    // The low 8 bits pick the frame, bit 15 flips horizontally and bit 14
                    // vertically. Each frame has six shorts in hitboxData: width at +2, height at
                    // +3, and the x and y offsets at +4 and +5.
                    int offset2 = (frameIndex = this.objectData[offset + 6] & 255) * 6;
                    boolean flipH = (this.objectData[offset + 6] & 32768) != 0;
                    boolean flipV = (this.objectData[offset + 6] & 16384) != 0;
                    int hitboxX1 = this.imgTiles.hitboxData[offset2 + 2] & 65535;
                    int hitboxY1 = this.imgTiles.hitboxData[offset2 + 3] & 65535;
                    // A flip mirrors the offset about the object point: width 10 and x offset 2
                    // give -(10-1)-2 = -11, so the box runs from x-11 to x-1.
                    int finalHitboxX0 = flipH ? (-(hitboxX1 - 1) - this.imgTiles.hitboxData[offset2 + 4])
                            : this.imgTiles.hitboxData[offset2 + 4];
                    int finalHitboxY0 = flipV ? (-(hitboxY1 - 1) - this.imgTiles.hitboxData[offset2 + 5])
                            : this.imgTiles.hitboxData[offset2 + 5];
                    this.objectData[offset + 2] = (short) (this.objectData[offset] + finalHitboxX0);
                    this.objectData[offset + 3] = (short) (this.objectData[offset + 1] + finalHitboxY0);
                    this.objectData[offset + 4] = (short) (this.objectData[offset + 2] + hitboxX1);
                    this.objectData[offset + 5] = (short) (this.objectData[offset + 3] + hitboxY1);
                }
            }
            int valueCount;
            // The count byte holds the number of values plus one, so a byte of 0 or 1 reads
            // nothing and leaves extraValues empty.
            if ((valueCount = is.read() - 1) > 0) {
                this.extraValues = new int[valueCount];
                for (int i = 0; i < valueCount; i++) {
                    this.extraValues[i] = DataReader.readInt(is);
                }
                // Example: mapHeight 640 with 4 values gives 160, which is capped to 127;
                // cellWidth then becomes viewHeight / 127.
                this.cellHeight = (byte) Math.min(mapHeight / valueCount, Byte.MAX_VALUE);
                this.cellWidth = (byte) (viewHeight / this.cellHeight);
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

	public final void paint(Graphics g) {
		int xStart = 0;
		int yStart = 0;
		int dx = 0;
		int dy = 0;
		// Without extra values there is no colour, and nothing is filled.
		if (this.extraValues.length > 0) {
			g.setColor(this.extraValues[0]);
			g.fillRect(xStart + dx, yStart + dy, 320, 240);
		}
	}

	public final void release() {
        // Runs the base update before the sheets go back through RecordCache.refetch; both
        // references are then set to null, so a second call skips them.
        super.update();
        if (spriteSheet != null) {
            RecordCache.refetch(spriteSheet);
        }
        spriteSheet = null;
        if (imgTiles != null) {
            RecordCache.refetch(imgTiles);
        }
        imgTiles = null;
    }


}
