/**
 * Paging state of the lists and tables UiPainter draws, kept per region id: the regions are
 * SlotState's slots (the screens move the same ids with SlotState.handleCommand, e.g.
 * WuxingScreen's table 1 and VipAttributeScreen's description list 0). A region's area is the
 * slot's stats, its first row the slot's offset, its end row the slot's limit, its selected row
 * the slot's cursor (counted from the first visible row).
 */
public final class ListRegions {
    private ListRegions() {
    }

    public static final void setArea(int id, int x, int y, int width, int height, int cellWidth, int cellHeight) {
        SlotState.setBaseStats(id, x, y, width, height, cellWidth, cellHeight);
    }

    /** Sets the window size and the row count; the end row follows (first row plus the window). */
    public static final void setRows(int id, int rows, int count) {
        SlotState.setRange(id, rows, count);
        SlotState.refreshMax(id);
        SlotState.clampLimit(id);
    }

    public static final int firstRow(int id) {
        return SlotState.slots[id][2];
    }

    /**
     * One past the last visible row.
     */
    public static final int endRow(int id) {
        return SlotState.slots[id][3];
    }

    public static final int selectedRow(int id) {
        return SlotState.slots[id][0];
    }

    public static final int visibleRows(int id) {
        return SlotState.slots[id][5];
    }

    public static final boolean isSelecting(int id) {
        return SlotState.isBusy(id);
    }
}
