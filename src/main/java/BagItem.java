/**
 * An item in the bag (Inventory category 0); it keeps the flags the other kinds don't carry
 * (Inventory.copyItem copies them, copyFields leaves them out).
 */
public final class BagItem extends GameItem {
    public byte tier;
    public byte flag;
    public boolean extraFlag;

    public BagItem() {
        this.type = 0;
    }
}
