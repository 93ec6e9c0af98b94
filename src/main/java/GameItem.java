/**
 * One item held by Inventory. type is the Inventory category the item belongs to (0 bag,
 * 1 equipment, 2 potions, 3 gems, 4 scrolls), which Inventory.putItem and cloneItem switch on; id
 * is the item's template id (Inventory.getIds lists these, item grids draw its icon by it).
 */
public class GameItem extends BaseRecord {
    // Unique id of this item.
    public int itemId;
    public String name;
    // Index into ColorTable.levelTable.
    public byte level;
    public short durability;
    public byte quality;
    public String owner;
    public short count;
    public String tag;
    public int extraId;
    public boolean flagged;

    /**
     * Sets the template id to newValue; true when that changed it.
     */
    public final boolean applyValue(short newValue) {
        if (this.id == newValue) {
            return false;
        }
        this.id = newValue;
        return true;
    }
}
