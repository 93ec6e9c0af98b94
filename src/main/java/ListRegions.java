/**
 * Paging state of the lists and tables UiPainter draws, kept per region id: the screen area of
 * the region, its row window (first row, visible rows, total rows) and the selected row, counted
 * from the first visible row.
 */
public final class ListRegions {
    static final int COUNT = 16;
    /**
     * x, y, width, height, cell width and cell height of each region.
     */
    static final int[][] areas = new int[COUNT][6];
    static final int[] first = new int[COUNT];
    static final int[] visible = new int[COUNT];
    static final int[] total = new int[COUNT];
    static final int[] selected = new int[COUNT];
    static final boolean[] selecting = new boolean[COUNT];

    private ListRegions() {
    }

    public static final void setArea(int id, int x, int y, int width, int height, int cellWidth, int cellHeight) {
        int[] area = areas[id];
        area[0] = x;
        area[1] = y;
        area[2] = width;
        area[3] = height;
        area[4] = cellWidth;
        area[5] = cellHeight;
    }

    /**
     * Sets the window size and the row count, then pulls the first row back so the window does
     * not run past the last row.
     */
    public static final void setRows(int id, int rows, int count) {
        visible[id] = rows;
        total[id] = count;
        if (first[id] + rows > count) {
            first[id] = count - rows;
        }
        if (first[id] < 0) {
            first[id] = 0;
        }
    }

    public static final int firstRow(int id) {
        return first[id];
    }

    /**
     * One past the last visible row.
     */
    public static final int endRow(int id) {
        int end = first[id] + visible[id];
        return end > total[id] ? total[id] : end;
    }

    public static final int selectedRow(int id) {
        return selected[id];
    }

    public static final int visibleRows(int id) {
        return visible[id];
    }

    public static final boolean isSelecting(int id) {
        return selecting[id];
    }
}
