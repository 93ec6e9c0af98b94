import javax.microedition.lcdui.Graphics;

/**
 * Simple vertical option menu for selecting between a fixed set of items.
 * Displays up to {@code items.length} rows, with arrow-key navigation and
 * action keys.
 */
final class OptionMenu
{
    /**
     * One pixel taller than the configured line spacing so rows do not touch.
     */
    private final int rowHeight;
    protected String[] items;
    protected int selectedIndex;
    protected short x;
    protected short y;
    protected short width;
    protected int pageIndex;
    protected int lastIndex;
    TransformPanel owner;
    
    public OptionMenu(final TransformPanel owner) {
        this.rowHeight = GameConfig.lineSpacing + 1;
        this.owner = owner;
    }
    
    /**
     * height is accepted but not used; each row takes rowHeight and all items are drawn.
     */
    public final void setItems(final short x, final short y, final short width, final short height, final String[] items) {
        this.selectedIndex = 0;
        this.x = x;
        this.y = y;
        this.width = width;
        this.items = items;
        if (items != null) {
            // For a null list, lastIndex keeps its previous value. pageIndex is not reset here.
            this.lastIndex = items.length - 1;
        }
    }
    
    public final void paint(final Graphics graphics) {
        if (this.items != null && this.items.length > 0) {
            for (int i = 0; i < this.items.length; ++i) {
                if (this.selectedIndex != i) {
                    graphics.setColor(0);
                }
                else {
                    graphics.setColor(7753216);
                }
                graphics.fillRect(this.x, this.y + i * this.rowHeight, this.width, this.rowHeight);
                // owner.ids is indexed in parallel with items and must be at least as long. The
                // current choice is greyed out and tagged.
                if (this.owner.ids[i] == this.owner.selectedId) {
                    graphics.setColor(8421504);
                    graphics.drawString(new StringBuffer().append(this.items[i]).append("(Hiện tại)").toString(), this.x, this.y + i * this.rowHeight, GameConfig.anchorTopLeft);
                }
                else {
                    graphics.setColor(-1);
                    graphics.drawString(this.items[i], this.x, this.y + i * this.rowHeight, GameConfig.anchorTopLeft);
                }
            }
        }
    }
    
    /**
     * Handles navigation key input. Returns {@code true} when the menu
     * should be closed after navigating above the top.
     */
    public final boolean handleKey(final int key) {
        switch (key) {
            case -5:
            case -6: {
                // Both action keys send the same request with argument 0 and keep the menu open.
                this.owner.sendRequest(590, (byte)0);
                return false;
            }
            case -1: {
                --this.selectedIndex;
                // pageIndex goes down on every up press, as it went up on every down press;
                // returning true once it falls below 0 (up from the top row) closes the menu, which
                // opens again at the top.
                --this.pageIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                }
                if (this.pageIndex < 0) {
                    this.pageIndex = 0;
                    return true;
                }
                break;
            }
            case -2: {
                if (this.selectedIndex < this.items.length - 1) {
                    ++this.selectedIndex;
                }
                // pageIndex counts down presses. After lastIndex presses both counters reset to
                // the top, so the selection wraps.
                if (this.pageIndex >= this.lastIndex) {
                    this.pageIndex = 0;
                    this.selectedIndex = 0;
                    break;
                }
                ++this.pageIndex;
                break;
            }
        }
        return false;
    }
}
