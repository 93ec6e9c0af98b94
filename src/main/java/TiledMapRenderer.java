/*
 * Keeps an off-screen image of the map around the view and scrolls it as a ring, so moving only
 * repaints the newly exposed strips. setPosition tracks a tile-aligned anchor and a wrap point
 * inside the buffer: a small move shifts the wrap point and refills the edge strips, corner last,
 * while a new map or a jump larger than the buffer repaints everything. paint draws the buffer in
 * four pieces around the wrap point, shifted by the sub-tile remainder, so the screen sees one
 * continuous picture. Buffer sizes and scroll state are static and shared by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledMapRenderer {

    private TileMap2 canvas;

    /**
     * Map numericId the buffer was last filled for; -1 forces a full repaint.
     */
    private int lastVersion = -1;

    private int tileWidth = 16;

    private int tileHeight = 16;

    private Image buffer;

    private Graphics bufferGraphics;

    private static int bufferWidth = 0;

    private static int bufferHeight = 0;

    /**
     * Tile-aligned map position the buffer contents start from; -1 on both axes means not yet set.
     */
    private static int anchorX = -1;

    private static int anchorY = -1;

    /**
     * Buffer column and row where the anchor's left and top edges currently sit; content before
     * them has wrapped around.
     */
    private static int offsetX = 0;

    private static int offsetY = 0;

    private static int prevOffsetX = 0;

    private static int prevOffsetY = 0;

    /**
     * Zero or negative sub-tile remainder applied when drawing to the screen.
     */
    private static int shiftX = 0;

    private static int shiftY = 0;

    public TiledMapRenderer(TileMap2 source) {
        canvas = source;
        lastVersion = -1;
        tileWidth = source.cellWidth;
        tileHeight = source.cellHeight;
    }

    /**
     * Sizes the buffer once from the fixed 320 and 213 plus spare tiles: with 16-pixel tiles, 320
     * divides evenly and gives 336, while 213 does not and gives (13 + 2) * 16 = 240. Then forces
     * a full repaint at the given position; nothing is drawn until this has run.
     */
    public final void initBuffer(int bufW, int bufH) {
        if (null == buffer) {
            if (320 % tileWidth == 0) {
                bufferWidth = 320 + tileWidth;
            } else {
                bufferWidth = 320 / tileWidth;
                bufferWidth += 2;
                bufferWidth *= tileWidth;
            }

            if (213 % tileHeight == 0) {
                bufferHeight = 213 + tileHeight;
            } else {
                bufferHeight = 213 / tileHeight;
                bufferHeight += 2;
                bufferHeight *= tileHeight;
            }

            buffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
        }
        lastVersion = -1;
        setPosition(bufW, bufH);
    }

    private int distanceX(int x) {
        return x - TiledMapRenderer.anchorX;
    }

    private int distanceY(int y) {
        return y - TiledMapRenderer.anchorY;
    }

    /**
     * Draws the four quadrants around the wrap point so the part after it comes first. With
     * bufferWidth 336 and offsetX 32, columns 32 to 335 go to shiftX and columns 0 to 31 to shiftX
     * + 304; rows split the same way.
     */
    public final void paint(Graphics graphics) {
        if (null == buffer)
            return;

        int bgX = offsetX;
        int bgY = bufferWidth - bgX;
        int topY = offsetY;
        int right = bufferHeight - topY;
        int bottomY = shiftX;
        int top = shiftY;
        drawRegion(graphics, buffer, 0, 0, bgX, topY, bottomY + bgY,
                top + right);
        drawRegion(graphics, buffer, bgX, 0, bgY, topY, bottomY, top + right);
        drawRegion(graphics, buffer, 0, topY, bgX, right, bottomY + bgY, top);
        drawRegion(graphics, buffer, bgX, topY, bgY, right, bottomY, top);
    }

    private void drawRegion(Graphics graphics, Image src, int x, int y,
            int w, int h, int screenX, int screenY) {
        // Empty pieces occur whenever a wrap point is 0 and are skipped.
        if (w == 0 || h == 0) {
            return;
        }

        DataReader.drawPart(graphics, src, x, y, w, h, 0, screenX,
                screenY, GameConfig.drawFlag);
    }

    /**
     * A full repaint is needed when the anchor is unset or the move on either axis exceeds the
     * buffer's size.
     */
    private boolean isOutOfRange(int nx, int ny) {
        if ((anchorX == -1 && anchorY == -1)
                || Math.abs(nx - anchorX) > bufferWidth
                || Math.abs(ny - anchorY) > bufferHeight) {
            return true;
        }
        return false;
    }

    /**
     * Moves the wrap point by the distance from the anchor, modulo the buffer size: with
     * bufferWidth 336 and offsetX 0, a 16-pixel move left gives (0 - 16 + 336) % 336 = 320 and a
     * move right gives 16.
     */
    private void updateOffset(int nx, int ny) {
        int dx;
        if ((dx = distanceX(nx)) < 0 || dx > 0) {
            prevOffsetX = offsetX;
            offsetX = (prevOffsetX + dx + bufferWidth) % bufferWidth;
        }
        int dy;
        if ((dy = distanceY(ny)) < 0 || dy > 0) {
            prevOffsetY = offsetY;
            offsetY = (prevOffsetY + dy + bufferHeight) % bufferHeight;
        }
    }

    /**
     * Codes combine as bits in drawTiles: 4 left and 8 right here, 1 up and 2 down in axisCodeY, 0
     * for no move.
     */
    private int axisCodeX(int nx) {
        int dx;
        if ((dx = distanceX(nx)) < 0) {
            return 4;
        }
        if (dx > 0) {
            return 8;
        }
        return 0;
    }

    private int axisCodeY(int ny) {
        int dy;
        if ((dy = distanceY(ny)) < 0) {
            return 1;
        }
        if (dy > 0) {
            return 2;
        }
        return 0;
    }

    private void computeShift(int nx, int ny) {
        // Java's remainder keeps the dividend's sign, so nx 37 with 16-pixel tiles gives -5 and
        // the tile at 32 is drawn 5 pixels before the screen edge.
        shiftX = -nx % tileWidth;
        shiftY = -ny % tileHeight;
    }

    /**
     * Resets the wrap point to 0, snaps the anchor to the tile grid (37 becomes 32 with 16-pixel
     * tiles) and repaints the whole buffer from the requested position.
     */
    private void resetView(int nx, int ny) {
        prevOffsetY = 0;
        offsetY = 0;
        prevOffsetX = 0;
        offsetX = 0;
        anchorX = nx / tileWidth * tileWidth;
        anchorY = ny / tileHeight * tileHeight;
        computeShift(nx, ny);
        canvas.paintRegion(bufferGraphics, 0, 0, nx, ny, bufferWidth,
                bufferHeight);
    }

    /**
     * Must follow the strip drawing, which measures distances from the old anchor.
     */
    private void updateAnchor(int nx, int ny) {
        if (axisCodeX(nx) != 0) {
            anchorX = nx;
        }
        if (axisCodeY(ny) != 0) {
            anchorY = ny;
        }
    }

    /**
     * Refills the column strip, absX wide, exposed by a horizontal move. When y also moved, its
     * height leaves out the absY rows the corner covers and starts absY lower when moving up.
     * Moving left, tileX is the strip's start in the buffer; moving right it is the strip's end,
     * and a wrap point of 0 is read as bufferWidth so the strip lands at the buffer's far end.
     */
    private void drawHorizontalEdge(int nx, int ny) {
        int axisX;
        if ((axisX = axisCodeX(nx)) == 0) {
            return;
        }
        int axisY = axisCodeY(ny);
        int absX = Math.abs(distanceX(nx));
        int absY = Math.abs(distanceY(ny));
        int x = 4 == axisX ? nx : nx + bufferWidth - absX;
        int y = 1 == axisY ? ny + absY : ny;
        int flags = axisX | 0;
        int width = absX;
        int height = 0 == axisY ? bufferHeight : bufferHeight - absY;
        int tileX = (8 == axisX && offsetX == 0) ? bufferWidth
                : offsetX;
        int tileY = 1 == axisY ? (offsetY + absY) % bufferHeight : offsetY;
        drawTiles(x, y, flags, width, height, tileX, tileY);
    }

    /**
     * Row-strip counterpart, absY high: narrowed by absX when x also moved (absX is 0 otherwise,
     * giving bufferWidth) and starting absX further right when moving left; moving down, tileY is
     * the strip's end, with 0 read as bufferHeight.
     */
    private void drawVerticalEdge(int nx, int ny) {
        int axisY;
        if ((axisY = axisCodeY(ny)) == 0) {
            return;
        }
        int axisX = axisCodeX(nx);
        int absX = Math.abs(distanceX(nx));
        int absY = Math.abs(distanceY(ny));
        int x = 4 == axisX ? nx + absX : nx;
        int y = 1 == axisY ? ny : ny + bufferHeight - absY;
        int flags = 0 | axisY;
        int width = 0 == axisY ? bufferWidth : bufferWidth - absX;
        int height = absY;
        int tileX = 4 == axisX ? (offsetX + absX) % bufferWidth : offsetX;
        int tileY = (2 == axisY && offsetY == 0) ? bufferHeight
                : offsetY;
        drawTiles(x, y, flags, width, height, tileX, tileY);
    }

    /**
     * Fills the absX by absY block at the new corner, only when both axes moved.
     */
    private void drawCorner(int nx, int ny) {
        int axisX = axisCodeX(nx);
        int axisY = axisCodeY(ny);
        if (axisX == 0 || axisY == 0) {
            return;
        }
        int absX = Math.abs(distanceX(nx));
        int absY = Math.abs(distanceY(ny));
        int x = 4 == axisX ? nx : nx + bufferWidth - absX;
        int y = 1 == axisY ? ny : ny + bufferHeight - absY;
        int flags = axisX | axisY;
        int width = absX;
        int height = absY;
        int tileX = (8 == axisX && offsetX == 0) ? bufferWidth
                : offsetX;
        int tileY = (2 == axisY && offsetY == 0) ? bufferHeight
                : offsetY;
        drawTiles(x, y, flags, width, height, tileX, tileY);
    }

    /**
     * Copies a map strip into the ring buffer, splitting it where it crosses the buffer's edge
     * into up to four paints: the part that fits, then the wrapped remainder across, down and
     * both. Bit 8 or 2 in flags marks tileX or tileY as the strip's end instead of its start.
     */
    private void drawTiles(int screenX, int screenY, int flags, int width,
            int height, int tileX, int tileY) {
        if (width == 0 || height == 0) {
            return;
        }
        boolean flagA = (2 & flags) != 0;
        boolean flagB = (8 & flags) != 0;
        int drawW = clipWidth(flagB, tileX, width);
        int drawH = clipHeight(flagA, tileY, height);
        int srcX = clipSourceX(flagB, tileX, width, drawW);
        int srcY = clipSourceY(flagA, tileY, height, drawH);
        canvas.paintRegion(bufferGraphics, srcX, srcY, screenX, screenY,
                drawW, drawH);
        // A rightward strip 16 wide ending at tileX 6 with bufferWidth 336 gets drawW 10 at buffer
        // x 326, and the other 6 columns go to buffer x 0 from map x + 10.
        if (width > drawW) {
            canvas.paintRegion(bufferGraphics, 0, srcY, screenX + drawW,
                    screenY, width - drawW, drawH);
        }
        if (height > drawH) {
            canvas.paintRegion(bufferGraphics, srcX, 0, screenX, screenY
                    + drawH, drawW, height - drawH);
        }
        if (width > drawW && height > drawH) {
            canvas.paintRegion(bufferGraphics, 0, 0, screenX + drawW,
                    screenY + drawH, width - drawW, height - drawH);
        }
    }

    /**
     * A changed map id repaints everything and returns, resetView having already set the shift.
     * Otherwise the position is snapped to tiles and the wrap point moves first, because the
     * strips are placed by the new offsets.
     */
    public final void setPosition(int nx, int ny) {
        if (lastVersion != canvas.numericId) {
            resetView(nx, ny);
            lastVersion = canvas.numericId;
            return;
        } else {
            if (isOutOfRange(nx, ny)) {
                resetView(nx, ny);
            } else {
                int tileX = nx / tileWidth * tileWidth;
                int tileY = ny / tileHeight * tileHeight;
                updateOffset(tileX, tileY);
                drawHorizontalEdge(tileX, tileY);
                drawVerticalEdge(tileX, tileY);
                drawCorner(tileX, tileY);
                updateAnchor(tileX, tileY);
            }
        }
        computeShift(nx, ny);
    }

    /**
     * With flag clear, space is the columns from nx to the buffer's right edge; with flag set, nx
     * is an end point and space is the nx columns before it. A strip that fits keeps its width;
     * otherwise the clear case returns the space and the set case the part landing at the buffer's
     * far end, e.g. nx 6 and width 16 give 10.
     */
    private int clipWidth(boolean flag, int nx, int ny) {
        int avail = flag ? nx : bufferWidth - nx;
        if (ny <= avail) {
            return ny;
        }
        if (flag) {
            return ny - avail;
        }
        return avail;
    }

    /**
     * Same rule as clipWidth, applied to rows against bufferHeight.
     */
    private int clipHeight(boolean flag, int nx, int ny) {
        int avail = flag ? nx : bufferHeight - nx;
        if (ny <= avail) {
            return ny;
        }
        if (flag) {
            return ny - avail;
        }
        return avail;
    }

    /**
     * Buffer x for the first paint: the start itself when flag is clear; when set, end minus width
     * if it fit, else bufferWidth minus the clipped width (326 for a 10-column piece).
     */
    private int clipSourceX(boolean flag, int nx, int ny, int nz) {
        if (flag) {
            if (nz == ny) {
                return nx - nz;
            }
            return bufferWidth - nz;
        }
        return nx;
    }

    /**
     * Row counterpart of clipSourceX, using bufferHeight.
     */
    private int clipSourceY(boolean flag, int nx, int ny, int nz) {
        if (flag) {
            if (nz == ny) {
                return nx - nz;
            }
            return bufferHeight - nz;
        }
        return nx;
    }
}
