/** An equipment item (Inventory category 1). */
public final class EquipItem extends GameItem {
    public EquipItem() {
        this.type = 1;
    }
}
