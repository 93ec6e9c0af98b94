/*
 * Loads a tile map with its Waypoint cells from a stream and draws the part under a scrolling
 * view. readFrom fills cellData and the waypoints, selects the first waypoint and centres the view
 * on it. clampView keeps the view inside the map and recomputes the visible cell window, and
 * render walks that window to draw each layer's tile from the sprite sheet. startScroll begins an
 * eased move that updateScroll advances once per call; moveToNeighbor and the selectCell methods
 * change the current waypoint.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class TileMap extends DrawableCanvas {
  /**
   * Looks up a Waypoint by its index, keyed as a decimal string; returns null when absent.
   */
  public final Waypoint getCell(int i) {
    return (Waypoint)cellMap.get(String.valueOf(i));
  }

  /**
   * Releases the sprite sheet back to RecordCache by name and drops the waypoints.
   */
  public final void update() {
    super.update();
    cells = null;
    currentCell = null;
    if (spriteSheet != null) {
      RecordCache.releaseObject(RecordCache.KIND_IMG, spriteSheet.resourceName);
      spriteSheet = null;
    }
  }

  public TileMap() {
    scrolling = false;
    targetX = 0;
    targetY = 0;
    startX = 0;
    startY = 0;
    velX = 0;
    velY = 0;
    accelX = 0;
    accelY = 0;
    frame = 0;
    tick = 0;
    folderIndex = RecordCache.KIND_WMP;
    flags = 10;
    setCellSize(8, 8);
    // The view covers 320 by 188 pixels starting 25 pixels down; render's filler bars use the same
    // edges, 25 and 213.
    setBounds(0, 25, 320, 188);
  }

  public final boolean readFrom(InputStream inputstream) {
    try {
        DataReader.skipBlock(inputstream);
        // After the skipped block come scene flags, a skipped byte, mode, a skipped byte and the
        // map id, then column and row counts as shorts.
        sceneFlags = (byte)inputstream.read();
        inputstream.read();
        mode = (short)inputstream.read();
        inputstream.read();
        mapId = (short)inputstream.read();
        mapCols = DataReader.readShort(inputstream);
        mapRows = DataReader.readShort(inputstream);
        mapWidth = colToX(mapCols);
        mapHeight = rowToY(mapRows);
        tileSet = DataReader.readTable(inputstream);
        // Four bytes per cell: a header byte whose top two bits hold the layer count, then one tile byte per layer
        cellData = new byte[mapCols * mapRows * 4];
        int i = 0;
        for(int j = 0; j < mapRows; j++) {
            for(int k = 0; k < mapCols; k++) {
                byte header = (byte)inputstream.read();
                // A zero header marks an empty cell: no layer bytes follow and its four bytes stay
                // zero.
                if (header != 0) {
                    cellData[i] = header;
                    // Reads up to three layer bytes into the slots after the header.
                    inputstream.read(cellData, i + 1, (header & 0xff) >> 6);
                }
                i += 4;
            }
        }
        int l;
        // A count of 0, or -1 at end of stream, leaves cells null.
        if ((l = inputstream.read()) > 0) {
            cells = new Waypoint[l];
            cellMap = new Hashtable();
            for(int idx = 0; idx < l; idx++) {
                Waypoint cell;
                (cell = new Waypoint(this)).readHeader(inputstream);
                cells[idx] = cell;
                cellMap.put(String.valueOf(cell.index), cell);
            }
            // All headers come before any children in the stream, so children are read in a second
            // pass over the same array.
            for(int idx = 0; idx < l; idx++) {
                Waypoint cell2;
                (cell2 = cells[idx]).readChildren(inputstream);
            }

        }
        inputstream.close();
        // Resetting the window origin to -1 makes the next clampView that moves the view recompute
        // the visible cells.
        firstCol = -1;
        firstRow = -1;
        loaded = true;
        // The sprite sheet is always image resource 1001.
        spriteSheet = (SpriteSheet)RecordCache.acquireObject(RecordCache.KIND_IMG, String.valueOf(1001), false);
        if (cells != null && cells.length > 0) {
            currentCell = cells[0];
            clampView(currentCell.centerX - anchorX, currentCell.centerY - anchorY);
        }
        return true;
    } catch (Exception exception) {
        exception.printStackTrace();
    }
    return false;
  }

  // Starts an eased scroll that reaches the target over 10 frames
  public final void startScroll(int i, int j) {
    // The target is clamped to 0 through mapWidth - viewWidth - 1 horizontally, and likewise
    // vertically.
    if (i < 0) i = 0;
    if (j < 0) j = 0;
    if (i >= mapWidth - viewWidth) i = mapWidth - viewWidth - 1;
    if (j >= mapHeight - viewHeight) j = mapHeight - viewHeight - 1;
    
    int k = i - viewX;
    int l = j - viewY;
    if (k != 0 || l != 0) {
        targetX = i;
        targetY = j;
        startX = viewX;
        startY = viewY;
        // Velocity and acceleration are in thousandths of a pixel per frame. After 10 frames the
        // distance is v*10 + a*50 = 5v = d*1000, exactly the requested distance d. For example, d
        // = 100 gives v = 20000 and a = -2000, so frame 5 is at 75 pixels.
        velX = 2 * k * 1000 / 10;
        velY = 2 * l * 1000 / 10;
        accelX = -velX / 10;
        accelY = -velY / 10;
        scrolling = true;
        frame = 0;
    }
  }

  public final void clampView(int i, int j) {
    // Unchanged coordinates return early, without recomputing the window or clip values.
    if (i == viewX && j == viewY) return;
    if (i < 0) i = 0;
    if (j < 0) j = 0;
    // A map narrower than the view pins the view at 0, and clipX is later set so the map is
    // centred with equal margins.
    if (viewWidth > mapWidth) i = 0;
    else if (i >= mapWidth - viewWidth) i = mapWidth - viewWidth - 1;
    if (viewHeight > mapHeight) j = 0;
    else if (j >= mapHeight - viewHeight) j = mapHeight - viewHeight - 1;
    
    viewX = (short)i;
    viewY = (short)j;
    viewRight = (short)(viewX + viewWidth);
    viewBottom = (short)(viewY + viewHeight);
    clipX = viewX - originX;
    clipY = viewY - originY;
    if (viewWidth > mapWidth) clipX = -((viewWidth - mapWidth) / 2 + originX);
    if (viewHeight > mapHeight) clipY = -((viewHeight - mapHeight) / 2 + originY);
    
    // Visible cell window in cells; with 8-pixel cells, a viewX of 37 starts at column 4.
    // needsRedraw is set only when the window moves.
    int k = viewX / cellWidth;
    int l = viewY / cellHeight;
    if (k != firstCol || l != firstRow) {
        firstCol = (short)k;
        firstRow = (short)l;
        lastCol = (short)(firstCol + visibleCols);
        lastRow = (short)(firstRow + visibleRows);
        needsRedraw = true;
    }
  }

  public final void updateScroll() {
    if (!loaded) return;
    try {
        tick++;
        // Wraps the tick counter to 0 before it can overflow.
        if (tick >= 0x7fffffff) tick = 0;
        if (scrolling) {
            frame++;
            // Frame 10 snaps exactly to the target, removing any rounding left by the integer
            // formula.
            if (frame >= 10) {
                scrolling = false;
                frame = 0;
                clampView(targetX, targetY);
            } else {
                int i = startX + (velX * frame + accelX * frame * frame / 2) / 1000;
                int j = startY + (velY * frame + accelY * frame * frame / 2) / 1000;
                clampView(i, j);
            }
        }
    } catch (Exception exception) {}
  }

  public final void render(Graphics graphics) {
    super.paintBackground(graphics);
    if (!loaded) return;
    try {
        int rowStride = mapCols * 4;
        int k = firstRow * rowStride + firstCol * 4;
        int j = colToX(firstCol) - clipX;
        int y = rowToY(firstRow) - clipY;
        if (viewWidth > mapWidth) {
            // Subtraction binds before the shift, so each side bar is half the spare width plus
            // originX.
            int sideWidth = (viewWidth - mapWidth >> 1) + originX;
            graphics.setColor(0);
            graphics.fillRect(0, 0, sideWidth, 240);
            graphics.fillRect(320 - sideWidth, 0, sideWidth, 240);
        }
        if (viewHeight > mapHeight) {
            int invisibleHeight = viewHeight - mapHeight >> 1;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 25 + invisibleHeight);
            graphics.fillRect(0, 213 - invisibleHeight, 320, invisibleHeight);
        }
        for(int row = firstRow; row < lastRow; row++) {
            // Rows and columns outside the map are skipped but still advance the cell offset and
            // pixel position, keeping cellPos aligned with the grid.
            if (row < 0 || row >= mapRows) {
                k += rowStride;
                y += cellHeight;
                continue;
            }
            int cellPos = k;
            int x = j;
            for(int col = firstCol; col < lastCol; col++) {
                if (col < 0 || col >= mapCols) {
                    cellPos += 4;
                    x += cellWidth;
                    continue;
                }
                byte header;
                if ((header = cellData[cellPos]) != 0) {
                    int layers = (header & 0xff) >> 6;
                    for(int layer = 0; layer < layers; layer++) {
                        // Layer n's two flip flags are header bits 2n and 2n+1, so the first layer
                        // uses bits 0 and 1.
                        boolean mirrorH = (header & dirBits[layer]) > 0;
                        boolean mirrorV = (header & dirMasks[layer]) > 0;
                        // The tile byte splits into nibbles: the low nibble is the first frame
                        // coordinate and the high nibble the second, so 0x23 draws frame (3, 2).
                        int high = (cellData[cellPos + layer + 1] & 0xf0) >> 4;
                        int low = cellData[cellPos + layer + 1] & 0xf;
                        spriteSheet.drawFrame(graphics, low, high, x, y, mirrorH, mirrorV);
                    }
                }
                cellPos += 4;
                x += cellWidth;
            }
            k += rowStride;
            y += cellHeight;
        }
        if (currentCell != null) currentCell.drawLabel(graphics);
        return;
    } catch (Exception exception) { exception.printStackTrace(); }
    
  }

  /**
   * Moves to child i of the current waypoint with an eased scroll. Returns false while a scroll
   * runs, when there is no current waypoint, or when that child is null.
   */
  public final boolean moveToNeighbor(int i) {
    if (scrolling) return false;
    if (currentCell == null) return false;
    Waypoint cell;
    if ((cell = currentCell.children[i]) == null) return false;
    currentCell = cell;
    startScroll(currentCell.centerX - anchorX, currentCell.centerY - anchorY);
    return true;
  }

  public final void selectCell(int i) {
    if (cells == null || cells.length == 0) return;
    if (currentCell != null && i == currentCell.index) return;
    if (i != -1) 
    {
        // The loop does not stop on a match, so the last waypoint with this index wins.
        for(int j = 0; j < cells.length; j++) {
            if (cells[j].index == i) {
                currentCell = cells[j];
                clampView(currentCell.centerX - anchorX, currentCell.centerY - anchorY);
            }
        }
    }
    // An index that matches nothing keeps the current waypoint, or falls back to the first one
    // when none is set.
    if (currentCell == null) {
        currentCell = cells[0];
        clampView(currentCell.centerX - anchorX, currentCell.centerY - anchorY);
    }
  }

  /**
   * Works like selectCell but matches on category and textId; a textId of -1 only applies the
   * first-waypoint fallback.
   */
  public final void selectCellAt(int i, int j) {
    if (cells == null || cells.length == 0) return;
    if (currentCell != null && i == currentCell.category && j == currentCell.textId) return;
    if (j != -1) {
        for(int k = 0; k < cells.length; k++) 
            if (i == cells[k].category && cells[k].textId == j) {
                currentCell = cells[k];
                clampView(currentCell.centerX - anchorX, currentCell.centerY - anchorY);
            }
        
    }
    if (currentCell == null) {
        currentCell = cells[0];
        clampView(currentCell.centerX - anchorX, currentCell.centerY - anchorY);
    }
  }

  public boolean scrolling;
  private int targetX;
  private int targetY;
  private int startX;
  private int startY;
  private int velX;
  private int velY;
  private int accelX;
  private int accelY;
  private int frame;
  /**
   * Flip masks per layer: dirBits holds each layer's first flag and dirMasks its second, for up to
   * three layers.
   */
  private static final byte[] dirBits = { 1, 4, 16 };
  private static final byte[] dirMasks = { 2, 8, 32 };
  public int tick;
  public Waypoint cells[];
  public Hashtable cellMap;
  public Waypoint currentCell;
  public short[] tileSet;
}
