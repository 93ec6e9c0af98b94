/** A potion item (Inventory category 2). */
public final class PotionItem extends GameItem {
    public PotionItem() {
        this.type = 2;
    }
}
