/*
 * Lays out a list of records as a grid of square cells, draws the rows that fit with a blinking
 * cursor, and moves that cursor by key code. load reads the grid limits after the base widget data
 * and works out how many rows fit. paint picks a window of rows that keeps the cursor row in view,
 * draws each cell as an item or an empty frame, then shows the cursor's item beside its cell while
 * the blink timer allows. handleKey and isAtEdge share the row/col cursor, and when a move leaves
 * the grid with no selection pending, focus goes to owner.moveFocus. paint draws nothing while
 * items is null.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ItemGrid extends Widget
{
    BaseRecord[] items = null;
    /**
     * Per-cell flags: when present, a cell draws its item only while its flag is false, and paint
     * sets the flag to true for any null item.
     */
    boolean[] revealed = null;
    boolean showCursor = false;
    /**
     * -1 means no selection; otherwise the cell at selectedCell gets a flashing yellow outline,
     * and cursor moves off an edge no longer hand focus away.
     */
    byte selectionPending = -1;
    byte selectedCell;
    /**
     * Kept from the last paint call so paintCursorItem can place its drawing without being passed
     * the offset.
     */
    int scrollY;
    static byte cellSize;
    boolean showEmptySlots = false;
    /**
     * The cursor is stored as column and row; the item index is always row * columns + col.
     */
    byte col;
    byte row;
    byte visibleRows;
    /**
     * A right move stops and counts as an edge once the cursor index reaches maxIndex - 1.
     */
    byte maxIndex;
    byte columns;
    boolean showLabels = false;
    String[] labels;
    byte[] iconIds;
    Screen2 renderer = null;
    /**
     * Indexed by column, not by cell, to pick a border colour from GameConfig.borderColors.
     */
    byte[] colorIndices;
    /**
     * Counts paint calls up to 42; resetting it restarts the window in which the cursor's item is
     * shown.
     */
    private byte blinkTimer = 0;
    
    public final void setRenderer(final Screen2 renderer) {
        this.renderer = renderer;
    }
    
    public ItemGrid(final Screen screen) {
        super(screen);
        super.type = 12;
    }
    
    public final void load(final DataInputStream dataInputStream) {
        try {
            super.load(dataInputStream);
            this.maxIndex = dataInputStream.readByte();
            this.columns = dataInputStream.readByte();
            // Whole rows only: a height of 70 with 20-pixel cells gives 70 / 20 = 3 visible rows.
            this.visibleRows = (byte)(this.height / ItemGrid.cellSize);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    public final void paint(final Graphics graphics, final short scrollY) {
        if (this.items == null) {
            return;
        }
        this.scrollY = scrollY;
        this.tickBlink();
        final byte rowCount;
        byte firstRow;
        byte endRow;
        // With 10 items and 3 columns there are 4 rows; if only 3 fit and the cursor is on row 3,
        // firstRow = 3 + 1 - 3 = 1 and endRow = 4.
        if ((rowCount = (byte)UiPainter.ceilDiv(this.items.length, (int)this.columns)) > this.visibleRows) {
            if (this.row + 1 > this.visibleRows) {
                // scroll so that the cursor row is the last visible one
                endRow = (byte)((firstRow = (byte)(this.row + 1 - this.visibleRows)) + this.visibleRows);
            }
            else {
                firstRow = 0;
                endRow = this.visibleRows;
            }
        }
        else {
            firstRow = 0;
            endRow = rowCount;
        }
        for (byte r = firstRow; r < endRow; ++r) {
            for (byte c = 0; c < this.columns; ++c) {
                byte index;
                // In a short last row, indexes past items.length have no item and only draw an
                // empty slot when showEmptySlots is set.
                if ((index = (byte)(r * this.columns + c)) < this.items.length) {
                    int filled = 0;
                    decide: {
                        // Without revealed flags, any non-null item is drawn; with them, an item
                        // is drawn only while its flag is still false.
                        if (this.revealed == null) {
                            if (this.items[index] != null) {
                                filled = 1;
                                break decide;
                            }
                        }
                        else {
                            if (this.items[index] == null) {
                                this.revealed[index] = true;
                            }
                            if (!this.revealed[index]) {
                                filled = 1;
                                break decide;
                            }
                        }
                        filled = 0;
                    }
                    if (filled != 0) {
                        this.renderer.drawItem(this.x + c * ItemGrid.cellSize + 2, this.y - scrollY + (r - firstRow) * ItemGrid.cellSize + 2, graphics, this.items[index]);
                        if (this.colorIndices != null) {
                            graphics.setColor(GameConfig.borderColors[this.colorIndices[c]]);
                            graphics.drawRect(this.x + c * ItemGrid.cellSize + 1, this.y - scrollY + 1, ItemGrid.cellSize - 3, ItemGrid.cellSize - 3);
                        }
                    }
                    else {
                        this.renderer.drawEmptyFrame(this.x + c * ItemGrid.cellSize, this.y - scrollY + (r - firstRow) * ItemGrid.cellSize, graphics);
                        if (this.showLabels) {
                            this.renderer.drawIcon(this.x + c * ItemGrid.cellSize + 2, this.y - scrollY + (r - firstRow) * ItemGrid.cellSize + 2, this.iconIds[index], graphics);
                        }
                        if (this.colorIndices != null) {
                            graphics.setColor(GameConfig.borderColors[this.colorIndices[c]]);
                            graphics.drawRect(this.x + c * ItemGrid.cellSize + 2, this.y - scrollY + 2, ItemGrid.cellSize - 4, ItemGrid.cellSize - 4);
                            graphics.drawRect(this.x + c * ItemGrid.cellSize + 1, this.y - scrollY + 1, ItemGrid.cellSize - 4, ItemGrid.cellSize - 4);
                        }
                    }
                    // The outline switches every two frames between an 18-pixel square at the cell
                    // corner and a 22-pixel square 2 pixels further out, so it appears to pulse.
                    if (this.selectionPending != -1 && this.selectedCell == index) {
                        graphics.setColor(16776960);
                        if (owner.frameCounter % 4 < 2) {
                            graphics.drawRect(this.x + c * ItemGrid.cellSize, this.y - scrollY + (r - firstRow) * ItemGrid.cellSize, 18, 18);
                        }
                        else {
                            graphics.drawRect(this.x + c * ItemGrid.cellSize - 2, this.y - scrollY + (r - firstRow) * ItemGrid.cellSize - 2, 22, 22);
                        }
                    }
                }
                else if (this.showEmptySlots) {
                    this.renderer.drawEmptySlot(this.x + c * ItemGrid.cellSize, this.y - scrollY + (r - firstRow) * ItemGrid.cellSize, graphics);
                }
            }
        }
        if (this.showCursor) {
            // The cursor frame is shifted by firstRow so it lines up with the scrolled rows.
            this.drawFrame(this.x + this.col * ItemGrid.cellSize, (this.row - firstRow) * ItemGrid.cellSize + this.y - scrollY, ItemGrid.cellSize, ItemGrid.cellSize, graphics);
        }
        // The same reveal test as the cell loop decides whether the cursor cell's item details are
        // drawn, and only for cells that hold an index below items.length.
        if (this.row * this.columns + this.col < this.items.length) {
            int showDetails = 0;
            decideCursor: {
                if (this.revealed == null) {
                    showDetails = 1;
                    break decideCursor;
                }
                else {
                    if (this.items[this.row * this.columns + this.col] == null) {
                        this.revealed[this.row * this.columns + this.col] = true;
                    }
                    if (!this.revealed[this.row * this.columns + this.col]) {
                        showDetails = 1;
                        break decideCursor;
                    }
                }
                showDetails = 0;
            }
            if (showDetails != 0) {
                this.paintCursorItem(graphics, firstRow);
            }
        }
    }
    
    public final void paintCursorItem(final Graphics graphics, final int firstRow) {
        if (this.isBlinkOn() && this.showCursor) {
            // Details are drawn one cell right of and one cell below the cursor cell, so they sit
            // next to it rather than over it.
            this.renderer.drawItem(this.items[this.row * this.columns + this.col], this.x + this.col * ItemGrid.cellSize + ItemGrid.cellSize, (this.row - firstRow + 1) * ItemGrid.cellSize + this.y - this.scrollY, graphics);
            // A label is drawn only for an empty slot, giving a name to a cell that has no item to
            // show.
            if (this.items[this.row * this.columns + this.col] == null && this.showLabels) {
                this.renderer.drawLabel(this.labels[this.row * this.columns + this.col], this.x + this.col * ItemGrid.cellSize + ItemGrid.cellSize, (this.row - firstRow + 1) * ItemGrid.cellSize + this.y - this.scrollY, graphics, 16762624);
            }
        }
    }
    
    public final void handleKey(final int key) {
        final int length = this.items.length;
        final int rowCount = UiPainter.ceilDiv(this.items.length, (int)this.columns);
        // Key codes -1 to -4 are taken as up, down, left and right, the same mapping isAtEdge
        // uses; each one resets the blink timer.
        if (key == -1) {
            this.blinkTimer = 0;
            if (this.row != 0) {
                --this.row;
                return;
            }
            if (this.selectionPending == -1) {
                // At the top edge, focus passes to a neighbour only when no selection is pending.
                owner.moveFocus(this.id, key);
                return;
            }
        }
        else if (key == -2) {
            this.blinkTimer = 0;
            if (this.row == rowCount - 1) {
                if (this.selectionPending == -1) {
                    owner.moveFocus(this.id, key);
                    return;
                }
            }
            else {
                // If the cell straight below does not exist, the cursor drops to column 0 of the
                // next row; with 10 items and 3 columns, row 2 col 2 checks 2 + 9 = 11 >= 10 and
                // moves to index 9.
                if (this.col + (this.row + 1) * this.columns >= length) {
                    this.col = 0;
                    ++this.row;
                    return;
                }
                if (this.col + (this.row + 1) * this.columns < length) {
                    ++this.row;
                    return;
                }
            }
        }
        else if (key == -3) {
            this.blinkTimer = 0;
            if (this.col != 0) {
                --this.col;
                return;
            }
            // Focus may move away here, yet the wrap below still runs unless owner.lastKeyCode is
            // -1000.
            if (this.selectionPending == -1) {
                owner.moveFocus(this.id, key);
            }
            if (owner.lastKeyCode != -1000) {
                if (this.row > 0) {
                    --this.row;
                    this.col = (byte)(this.columns - 1);
                    return;
                }
                // From the top-left cell the cursor wraps to the last item; with 10 items and 3
                // columns, row = 9 / 3 = 3 and col = 9 % 12 % 3 = 0.
                this.row = (byte)((length - 1) / this.columns);
                this.col = (byte)((length - 1) % (this.columns * (this.row + 1)) % this.columns);
            }
        }
        else if (key == -4) {
            this.blinkTimer = 0;
            // A move within the row happens only when the cursor is neither in the last column nor
            // on index maxIndex - 1; if the next cell is past the end, the cursor returns to 0, 0.
            if (this.col != this.columns - 1 && this.getCursorIndex() != this.maxIndex - 1) {
                if (this.col + 1 + this.row * this.columns < length) {
                    ++this.col;
                    return;
                }
                this.row = 0;
                this.col = 0;
            }
            else {
                if (this.selectionPending == -1) {
                    owner.moveFocus(this.id, key);
                }
                if (owner.lastKeyCode != -1000) {
                    // At the row end the cursor goes to the start of the next row, or back to 0, 0
                    // if that row would be empty.
                    if ((this.row + 1) * this.columns < length) {
                        ++this.row;
                        this.col = 0;
                        return;
                    }
                    this.row = 0;
                    this.col = 0;
                    return;
                }
            }
        }
    }
    
    /**
     * Mirrors the edge tests in handleKey without moving the cursor.
     */
    public final boolean isAtEdge(final int key) {
        final int rowCount = UiPainter.ceilDiv(this.items.length, (int)this.columns);
        if (key == -1) {
            if (this.row == 0) {
                return true;
            }
        }
        else if (key == -2) {
            if (this.row == rowCount - 1) {
                return true;
            }
        }
        else if (key == -3) {
            if (this.col == 0) {
                return true;
            }
        }
        else if (key == -4 && (this.col == this.columns - 1 || this.getCursorIndex() == this.maxIndex - 1)) {
            return true;
        }
        return false;
    }
    
    public final byte getCursorIndex() {
        return (byte)(this.row * this.columns + this.col);
    }
    
    public final BaseRecord getCurrentItem() {
        return this.items[this.row * this.columns + this.col];
    }
    
    /**
     * Dropping items makes paint draw nothing until a new list is set.
     */
    public final void release() {
        this.items = null;
    }
    
    /**
     * Turning the cursor on restarts the blink window, so the cursor's item shows on the next
     * paints.
     */
    public final void setActive(final boolean showCursor) {
        this.showCursor = showCursor;
        if (this.showCursor) {
            this.blinkTimer = 0;
        }
    }
    
    private void tickBlink() {
        // The cap at 42 keeps the counter past the 1–40 window, so details stay hidden until a key
        // or setActive resets it.
        if (this.blinkTimer < 42) {
            ++this.blinkTimer;
        }
    }
    
    private boolean isBlinkOn() {
        // Details show while the renderer reports it is active, or during paint ticks 1 to 40
        // after a reset.
        return this.renderer.isActive() || (this.blinkTimer >= 1 && this.blinkTimer <= 40);
    }
    
    public final void drawFrame(final int x, final int y, final int w, final int h, final Graphics graphics) {
        graphics.setColor(255, 255, 0);
        // Every three frames the frame switches between an outer pair and an inner pair of corner
        // marks, so it seems to pulse.
        if (owner.frameCounter % 6 < 3) {
            UiPainter.drawCornerMarks(x, y, w - 1, h - 1, 3, graphics);
            UiPainter.drawCornerMarks(x - 1, y - 1, w + 1, h + 1, 4, graphics);
        }
        else {
            UiPainter.drawCornerMarks(x + 2, y + 2, w - 5, h - 5, 4, graphics);
            UiPainter.drawCornerMarks(x + 1, y + 1, w - 3, h - 3, 3, graphics);
        }
    }
    
    static {
        // Side of every cell in pixels, shared by all grids; load divides the widget height by it.
        ItemGrid.cellSize = 20;
    }
}
