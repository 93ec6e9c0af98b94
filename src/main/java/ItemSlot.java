/**
 * Mutable record of a row, column, kind, level and item id; row, column and id start at -1.
 */
public class ItemSlot {
    public int rowIndex = -1;
    public int colIndex = -1;
    public short kind = 6;
    public byte level = 0;
    public short itemId = -1;
}
