/** A scroll item (Inventory category 4). */
public final class ScrollItem extends GameItem {
    public ScrollItem() {
        this.type = 4;
    }
}
