/**
 * Breadth-first path search over the cells of the owner's map. A cell is walkable when the
 * owner's checkTile passes at its centre; diagonal steps may not cut a blocked corner.
 */
public final class PathFinder {
    private static final byte[] DX = { 0, -1, 0, 1, -1, -1, 1, 1 };
    private static final byte[] DY = { 1, 0, -1, 0, 1, -1, -1, 1 };

    private Actor owner;
    /** Cells waiting to be expanded (row * cols + col). */
    private int[] pathOpen;
    /** The cell each visited cell was reached from, -1 for unvisited. */
    private int[] pathClosed;

    public PathFinder(Actor owner) {
        this.owner = owner;
    }

    private boolean walkable(TileMap2 map, int col, int row) {
        if (col < 0 || row < 0 || col >= map.mapCols || row >= map.mapRows) {
            return false;
        }
        return owner.checkTile(col * map.cellWidth + (map.cellWidth >> 1), row * map.cellHeight + (map.cellHeight >> 1)) == 0;
    }

    /**
     * Returns the pixel points to walk through from the owner's position to (x, y), the last one
     * being (x, y) itself, or null when the target cell cannot be reached within maxCells cells.
     */
    public final short[][] findPath(int x, int y, int maxCells) {
        TileMap2 map = owner.gameData;
        if (map == null || map.mapCols <= 0 || map.mapRows <= 0) {
            return null;
        }
        int cols = map.mapCols;
        int startCol = owner.tileX / map.cellWidth;
        int startRow = owner.tileY / map.cellHeight;
        int goalCol = x / map.cellWidth;
        int goalRow = y / map.cellHeight;
        if (!walkable(map, goalCol, goalRow)) {
            return null;
        }
        int size = cols * map.mapRows;
        if (pathClosed == null || pathClosed.length != size) {
            pathClosed = new int[size];
            pathOpen = new int[size];
        }
        for (int i = 0; i < size; i++) {
            pathClosed[i] = -1;
        }
        int start = startRow * cols + startCol;
        int goal = goalRow * cols + goalCol;
        int head = 0;
        int tail = 0;
        pathOpen[tail++] = start;
        pathClosed[start] = start;
        while (head < tail && pathClosed[goal] == -1 && head < maxCells) {
            int cell = pathOpen[head++];
            int col = cell % cols;
            int row = cell / cols;
            for (int d = 0; d < 8; d++) {
                int nc = col + DX[d];
                int nr = row + DY[d];
                if (!walkable(map, nc, nr)) {
                    continue;
                }
                if (d >= 4 && (!walkable(map, nc, row) || !walkable(map, col, nr))) {
                    continue;
                }
                int next = nr * cols + nc;
                if (pathClosed[next] == -1) {
                    pathClosed[next] = cell;
                    pathOpen[tail++] = next;
                }
            }
        }
        if (pathClosed[goal] == -1) {
            return null;
        }
        int steps = 0;
        for (int cell = goal; cell != start; cell = pathClosed[cell]) {
            steps++;
        }
        if (steps == 0) {
            return new short[][] { { (short) x, (short) y } };
        }
        short[][] points = new short[steps][2];
        int i = steps - 1;
        for (int cell = goal; cell != start; cell = pathClosed[cell], i--) {
            points[i][0] = (short) ((cell % cols) * map.cellWidth + (map.cellWidth >> 1));
            points[i][1] = (short) ((cell / cols) * map.cellHeight + (map.cellHeight >> 1));
        }
        points[steps - 1][0] = (short) x;
        points[steps - 1][1] = (short) y;
        return points;
    }

    /** Drops the search buffers; the next search allocates them again. */
    public final void reset() {
        pathOpen = null;
        pathClosed = null;
    }

    /** Releases the owner and the buffers when the unit is recycled. */
    public final void clearSprite() {
        reset();
        owner = null;
    }
}
