import java.io.InputStream;

/**
 * A named area of a scene (an exit the auto-moving unit opens by id): the text is drawn at
 * (labelX, labelY) in map pixels unless the alignment pins it to an edge, and the area's cells
 * (points, {col, row}) blink on the minimap.
 */
public final class MapLabel {
    public final TileMap2 scene;
    public short id;
    public String text;
    public short labelX;
    public short labelY;
    public byte hAlign;
    public byte vAlign;
    public short[][] points;

    public MapLabel(TileMap2 scene) {
        this.scene = scene;
    }

    /**
     * Stream order: id (short), text (DataReader.readString), labelX, labelY (shorts), hAlign, vAlign (bytes),
     * a point count byte, then col and row (shorts) for each point.
     */
    public final void load(InputStream stream) throws Exception {
        this.id = DataReader.readShort(stream);
        this.text = DataReader.readString(stream);
        this.labelX = DataReader.readShort(stream);
        this.labelY = DataReader.readShort(stream);
        this.hAlign = (byte) stream.read();
        this.vAlign = (byte) stream.read();
        int count = stream.read();
        this.points = new short[count < 0 ? 0 : count][2];
        for (int i = 0; i < this.points.length; i++) {
            this.points[i][0] = DataReader.readShort(stream);
            this.points[i][1] = DataReader.readShort(stream);
        }
    }

    /**
     * True when the cell under the map pixel (x, y) is one of the area's points.
     */
    public final boolean contains(int x, int y) {
        int col = this.scene.xToCol(x);
        int row = this.scene.yToRow(y);
        for (int i = 0; i < this.points.length; i++) {
            if (this.points[i][0] == col && this.points[i][1] == row) {
                return true;
            }
        }
        return false;
    }
}
