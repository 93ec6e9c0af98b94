import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A one-colour background layer: the map data gives its size, and paint only fills the screen with
 * the first extra value.
 */
public final class TileMap3 extends DrawableCanvas {
	int[] extraValues = new int[0];
	byte cellHeight = 10;
	byte cellWidth = 30;
	SpriteSheet imgTiles = null;
	short[] objectData;
    public TileMap3() {
    	setTileSize(16, 16);
    	setViewport(0, 0, 320, 213);
    }
    
    public final void scrollTo(int nx, int ny) {
        if (nx == viewLeft && ny == viewTop) {
            return;
        }
        if (nx < 0) {
            nx = 0;
        } else if (nx >= mapPixelWidth - viewWidth) {
            nx = mapPixelWidth - viewWidth - 1;
        }
        if (ny < 0) {
            ny = 0;
        } else if (ny >= mapPixelHeight - viewHeight) {
            ny = mapPixelHeight - viewHeight - 1;
        }
        viewLeft = nx;
        viewTop = ny;
        viewRight = ((viewLeft + viewWidth) > mapPixelWidth ? mapPixelWidth : (viewLeft + viewWidth));
        viewBottom = ((viewTop + viewHeight) > mapPixelHeight ? mapPixelHeight : (viewTop + viewHeight));
        drawOffsetX = (viewLeft - screenX);
        drawOffsetY = (viewTop - screenY);
        int rx = pixelToColumn(viewLeft);
        int ry = pixelToRow(viewTop);
        // The cell range is rebuilt only when scrolling crosses a tile edge.
        if (rx == firstColumn && ry == firstRow) {
            return;
        }
        firstColumn = rx;
        firstRow = ry;
        lastColumn = (firstColumn + visibleColumns > columns ? columns : (firstColumn + visibleColumns));
        lastRow = (firstRow + visibleRows > rows ? rows : (firstRow + visibleRows));
    }
    
    public final boolean load(InputStream is) {
        try {
            columns = DataReader.readShort(is);
            rows = DataReader.readShort(is);
            mapPixelWidth = tilesToPixels(columns);
            mapPixelHeight = tilesToPixels(rows);
            int imgCount;
            if ((imgCount = is.read()) > 0) {
            	int sheetId = DataReader.readShort(is);
                tileSheet = (SpriteSheet) RecordCache.acquireObject(RecordCache.KIND_IMG, String.valueOf(sheetId), false);
                // Three bytes for each tile image entry.
                tileData = new byte[imgCount * 3];
                is.read(tileData);
            }
            int objCount;
            if ((objCount = is.read()) > 0) {
            	int imageId = DataReader.readShort(is);
                this.imgTiles = (SpriteSheet) RecordCache.acquireObject(RecordCache.KIND_IMG, String.valueOf(imageId), false);
                // Seven shorts for each object: x, y, frame word, then the hit box left, top,
                // right and bottom.
                this.objectData = new short[objCount * 7];
                for (int i = 0; i < objCount; i++) {
                	int offset = i * 7;
                    this.objectData[offset] = DataReader.readShort(is);
                    this.objectData[offset + 1] = DataReader.readShort(is);
                    this.objectData[offset + 6] = DataReader.readShort(is);
                    int frameIndex;
                    // Bits 0-7 of the frame word pick one of the six-short records; bit 15 flips
                    // horizontally and bit 14 vertically.
                    int offset2 = (frameIndex = this.objectData[offset + 6] & 255) * 6;
                    boolean flipH = (this.objectData[offset + 6] & 32768) != 0;
                    boolean flipV = (this.objectData[offset + 6] & 16384) != 0;
                    int hitboxX1 = this.imgTiles.objectData2[offset2 + 2] & 65535;
                    int hitboxY1 = this.imgTiles.objectData2[offset2 + 3] & 65535;
                    // Flipped edges mirror about the anchor: width 10 and offset 2 give -11.
                    int finalHitboxX0 = flipH ? (-(hitboxX1 - 1) - this.imgTiles.objectData2[offset2 + 4])
                            : this.imgTiles.objectData2[offset2 + 4];
                    int finalHitboxY0 = flipV ? (-(hitboxY1 - 1) - this.imgTiles.objectData2[offset2 + 5])
                            : this.imgTiles.objectData2[offset2 + 5];
                    this.objectData[offset + 2] = (short) (this.objectData[offset] + finalHitboxX0);
                    this.objectData[offset + 3] = (short) (this.objectData[offset + 1] + finalHitboxY0);
                    this.objectData[offset + 4] = (short) (this.objectData[offset + 2] + hitboxX1);
                    this.objectData[offset + 5] = (short) (this.objectData[offset + 3] + hitboxY1);
                }
            }
            int valueCount;
            // The count byte includes one extra; a byte of 1 or 0 keeps the empty array and the
            // defaults.
            if ((valueCount = is.read() - 1) > 0) {
                this.extraValues = new int[valueCount];
                for (int i = 0; i < valueCount; i++) {
                    this.extraValues[i] = DataReader.readInt(is);
                }
                // A value count above the map height makes cellHeight 0, and the next line then
                // divides by zero.
                this.cellHeight = (byte) (mapPixelHeight / valueCount);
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
		// Throws if no extra values were loaded.
		g.setColor(this.extraValues[0]);
		g.fillRect(xStart + dx, yStart + dy, 320, 240);
	}

	public final void release() {
        super.release();
        if (tileSheet != null) {
            RecordCache.refetch(tileSheet);
        }
        tileSheet = null;
        if (imgTiles != null) {
            RecordCache.refetch(imgTiles);
        }
        imgTiles = null;
    }


}
