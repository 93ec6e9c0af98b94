/*
 * Keeps a scrolling window over a list of strings with a selected row, drawing a highlight bar and
 * one colour per row. Callers set the items with setItems or setItemsWithColor, place the list
 * with setBounds, and then must call layout, which derives itemCount, visibleCount and the text
 * offset that paint and handleKey rely on. handleKey moves the selection, returns -5 or -6
 * unchanged for the caller to act on, and returns -1000 otherwise.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollList
{
    public int x = 0;
    public int y = 0;
    public int width = 100;
    public int height = 100;
    public int visibleCount = 1;
    private int itemCount = 1;
    public int rowHeight = GameConfig.lineHeight;
    public int scrollTop = 0;
    public int selectedRow = 0;
    public int textOffset = 0;
    public boolean visible = true;
    public boolean richRows = false;
    public String[] items = null;
    /**
     * One colour per item, indexed like items.
     */
    private int[] itemColors = null;

    public final void paint(Graphics g)
    {
        if (visible)
        {
            g.setColor(7753216);
            // The bar is placed relative to scrollTop, so selectedRow must stay inside the visible
            // window.
            g.fillRect(x, y + (selectedRow - scrollTop) * rowHeight, width, rowHeight);
        }

        for (int i = 0; i < visibleCount; ++i)
        {
            int idx = i + scrollTop;
            if (richRows)
            {
                TextRenderer.drawRichText(items[idx], g, x, y + textOffset + i * rowHeight, i, itemColors[idx]);
            }
            else
            {
                UiPainter.drawString(items[idx], x, y + textOffset + i * rowHeight, 20, itemColors[idx], itemColors[idx], g);
            }
        }
    }

    public final int handleKey(int key)
    {
        switch(key)
        {
            case -2:
                if (!visible)
                {
                    visible = true;
                    return -1000;
                }

                // Scrolls one row when moving down from the bottom visible row while more items
                // remain; moving past the last item wraps back to the top.
                if (selectedRow - scrollTop == visibleCount - 1 && scrollTop + visibleCount < itemCount)
                    ++scrollTop;

                if (selectedRow < itemCount - 1)
                {
                    ++selectedRow;
                }
                else if (selectedRow == itemCount - 1)
                {
                    selectedRow = 0;
                    scrollTop = 0;
                }
                break;
            case -1:
                if (selectedRow == scrollTop && scrollTop > 0)
                    --scrollTop;

                if (selectedRow > 0)
                {
                    --selectedRow;
                }
                else
                {
                    // Moving up from row 0 hides the highlight; the next down key only shows it
                    // again, without moving.
                    visible = false;
                }
                break;
            case -5:
            case -6:
                return key;
            default:
                break;
        }
        return -1000;
    }

    public final void setItemsWithColor(String[] labels, int color) {
        items = labels;
        itemColors = new int[labels.length];

        for (int idx = 0; idx < labels.length; ++idx)
            itemColors[idx] = color;
    }

    public final void setItems(String[] labels, int[] colors)
    {
        items = labels;
        itemColors = colors;
    }

    public final void setBounds(int left, int top, int w, int h, int rowH)
    {
        x = left;
        y = top;
        width = w;
        height = h;
        rowHeight = rowH;
    }

    public final void layout()
    {
        itemCount = items.length;
        // height is trimmed to whole rows: height 100 with rowHeight 30 gives 3 rows and height
        // 90. visibleCount is then capped at the item count.
        visibleCount = height / rowHeight;
        height = visibleCount * rowHeight;

        if (items.length < visibleCount) {
            visibleCount = items.length;
        }

        if (rowHeight < GameConfig.lineHeight) {
            rowHeight = GameConfig.lineHeight;
        }

        // textOffset centres a line of text in a taller row: rowHeight 30 with lineHeight 20 gives
        // (30 - 20) >> 1 = 5.
        textOffset = rowHeight - GameConfig.lineHeight >> 1;
    }

    public final void clear()
    {
        items = null;
        itemColors = null;
    }
}
