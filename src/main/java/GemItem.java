/** A gem item (Inventory category 3). */
public final class GemItem extends GameItem {
    public GemItem() {
        this.type = 3;
    }
}
