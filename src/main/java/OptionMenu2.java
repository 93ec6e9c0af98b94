/*
 * A centred, numbered pick list that reports a choice through a one-shot result instead of a
 * callback. The constructors build labelled lines, size the box to the widest line with its height
 * capped at 240, and centre it on the point (160, 120). handleKey maps digit, hash and star keys
 * to rows, moves the selection and sets pendingResult, which the caller reads and resets with
 * takeResult. paint draws optional header lines, scrolls the item rows so the selection stays
 * visible, and adds a scroll bar when the rows overflow.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionMenu2
{
    int x;
    int y;
    int width;
    int height;
    String[] lines;
    String[] extraLines = null;
    byte[] choiceValues = null;
    byte selectedIndex;
    byte itemCount;
    byte extraCount = 0;
    byte drawMode = 1;
    byte highlightColor = 4;
    byte textColor = 5;
    byte normalColor = 6;
    byte dimColor = 2;
    byte visibleRows;
    byte[] lockedItems = null;
    /**
     * -1 means no result yet, -2 means back or the last row was chosen, and any other value is the
     * chosen row index; locked rows yield -1.
     */
    private byte pendingResult = -1;

    public OptionMenu2(String[] items)
    {
        this.buildLines(items);
        int maxWidth = 0;

        for (int i = 0; i < itemCount; ++i)
        {
            int w;
            if ((w = UiPainter.textWidth(lines[i])) > maxWidth)
            {
                maxWidth = w;
            }
        }

        // Width adds two line heights of padding to the widest line; height is one line per item
        // plus 10, capped at 240. For example, 5 items at lineHeight 20 give height 110, so y is
        // 65 and visibleRows is 5.
        width = (GameConfig.lineHeight << 1) + maxWidth;
        height = itemCount * GameConfig.lineHeight + 10 > 240 ? 240 : itemCount * GameConfig.lineHeight + 10;
        x = 160 - (width >> 1);
        y = 120 - (height >> 1);
        visibleRows = (byte)((height - 10) / GameConfig.lineHeight);
    }

    public OptionMenu2(String[] items, String[] extras)
    {
        extraLines = extras;
        buildLines(items);
        int maxWidth = 0;

        for (int i = 0; i < itemCount; ++i)
        {
            int w;
            if ((w = UiPainter.textWidth(lines[i])) > maxWidth) {
                maxWidth = w;
            }
        }

        for (int i = 0; i < extras.length; ++i)
        {
            int w;
            if ((w = UiPainter.textWidth(extras[i])) > maxWidth) {
                maxWidth = w;
            }
        }

        width = (GameConfig.lineHeight << 1) + maxWidth;
        // Header lines count toward height and visibleRows, and paint subtracts extraCount again
        // to get the number of item rows that fit.
        height = (itemCount + extras.length) * GameConfig.lineHeight + 10 > 240 ? 240 : (itemCount + extras.length) * GameConfig.lineHeight + 10;
        x = 160 - (width >> 1);
        y = 120 - (height >> 1);
        visibleRows = (byte)((height - 10) / GameConfig.lineHeight);
    }

    /**
     * extraLines must be assigned before this call for extraCount to pick it up, which is why the
     * second constructor sets it first.
     */
    private void buildLines(String[] items) {
        if (extraLines != null) {
            extraCount = (byte) extraLines.length;
        }

        // One extra slot holds the fixed back row, appended last.
        itemCount = (byte) (items.length + 1);
        lines = new String[itemCount];

        for (int i = 0; i < items.length; ++i)
        {
            // Items 0 to 8 get the prefixes 1 to 9, item 9 gets '#' and item 10 gets '*', matching
            // the shortcut keys in handleKey; later items have no prefix.
            if (i <= 8)
                lines[i] = (i + 1) + "." + items[i];
            else if (i == 9)
                lines[i] = "#." + items[i];
            else if (i == 10)
                lines[i] = "*." + items[i];
            else
                lines[i] = items[i];
        }

        lines[itemCount - 1] = "0.Quay la\u0323i";
        // Rebuilding lines discards any per-row colours, since their indexes would no longer match
        // the rows.
        choiceValues = null;
    }

    public final void setChoiceValues(byte[] values)
    {
        // The extra trailing entry, set to 0, covers the back row so paint can index choiceValues
        // by any row.
        choiceValues = new byte[values.length + 1];

        for (byte idx = 0; idx < values.length; ++idx)
            choiceValues[idx] = values[idx];

        choiceValues[values.length] = 0;
    }

    public final void setLockedItems(byte[] items) {
        lockedItems = items;
    }

    public final byte takeResult()
    {
        byte result = pendingResult;
        pendingResult = -1;
        return result;
    }

    public final void clearResult() {
        pendingResult = -1;
    }

    public final void handleKey(int key)
    {
        // last is the back row; the shortcut keys only reach rows before it.
        byte last = (byte)(itemCount - 1);

        // Keys 49 to 57 are the characters '1' to '9' and select rows 0 to 8, then carry on as the
        // confirm key -5. For example, key 51 with 6 rows selects row 2; a digit past the item
        // rows is ignored.
        if (key >= 49 && key <= 57)
        {
            if (key - 49 <= last - 1)
            {
                selectedIndex = (byte)(key - 49);
                key = -5;
            }
        }
        else if (key == 35)
        {
            if (9 <= last - 1)
            {
                selectedIndex = 9;
                key = -5;
            }
        }
        else if (key == 42)
        {
            if (10 <= last - 1)
            {
                selectedIndex = 10;
                key = -5;
            }
        }
        else if (key == 48)
        {
            // Key 48 ('0') acts like the back key, matching the '0.' prefix of the back row.
            key = -7;
        }

        // Up and down wrap around between row 0 and the back row.
        if (key == -1)
        {
            if (selectedIndex == 0)
            {
                selectedIndex = last;
                return;
            }

            --selectedIndex;
        }
        else if (key == -2)
        {
            if (selectedIndex == last)
            {
                selectedIndex = 0;
                return;
            }

            ++selectedIndex;
        }
        else if (key == -5 || key == -6)
        {
            // The check fails only if selectedIndex has gone past the back row, in which case no
            // result is reported.
            if (selectedIndex <= last)
            {
                if (selectedIndex == last)
                {
                    pendingResult = -2;
                    return;
                }

                // Locked rows report -1, so the caller sees no selection at all.
                pendingResult = filterItem(selectedIndex);
                return;
            }
            else
            {
                pendingResult = -1;
            }
        }
        else if (key == -7)
        {
            pendingResult = -2;
        }
    }

    private byte filterItem(byte index)
    {
        if (isLocked(index)) {
            return -1;
        }
        return index;
    }

    private boolean isLocked(byte item) {
        boolean locked = false;

        if (lockedItems != null)
        {
            for (byte idx = 0; idx < lockedItems.length; ++idx)
            {
                if (item == lockedItems[idx])
                    return true;
            }
            return locked;
        }

        return locked;
    }

    public final void paint(Graphics g)
    {
        if (drawMode == 0)
        {
            UiPainter.drawShadowBox(x, y, width, height, -2, g);
        }
        else if (drawMode == 1)
        {
            UiPainter.drawStatusBox(x, y, width, height, 0, g);
        }

        for (int i = 0; i < extraCount; ++i)
            UiPainter.drawString(extraLines[i], x + 5, y + 5 + i * GameConfig.lineHeight, GameConfig.anchorTopLeft, UiConstants.colors[normalColor], UiConstants.colors[textColor], g);

        // baseY moves the item rows below the header lines, and the number of visible item rows is
        // visibleRows minus the headers.
        int baseY = y + extraCount * GameConfig.lineHeight;
        byte count = (byte)(visibleRows - extraCount);
        byte first;
        byte last;

        // When rows overflow, the window ends at the selected row once it passes the first page.
        // For example, with count 4 and selectedIndex 6 the rows drawn are 3 to 6.
        if (itemCount > count)
        {
            if (selectedIndex + 1 > count)
            {
                first = (byte)(selectedIndex + 1 - count);
                last = (byte)(first + count);
            }
            else
            {
                first = 0;
                last = count;
            }
        }
        else
        {
            first = 0;
            last = itemCount;
        }

        for (byte row = first; row < last; ++row)
        {
            if (selectedIndex == row)
            {
                if (highlightColor >= 0 && highlightColor < UiConstants.colors.length)
                {
                    g.setColor(UiConstants.colors[highlightColor]);
                    g.fillRect(x + 5, baseY + 5 + (row - first) * GameConfig.lineHeight, width - 10, GameConfig.lineHeight);
                }

                // Row colour comes from choiceValues via ColorPalette when set; otherwise locked
                // rows use colour 10, the selected row uses textColor and the other rows dimColor.
                UiPainter.drawString(lines[row], 160, baseY + 5 + (row - first) * GameConfig.lineHeight, GameConfig.anchorTopCenter, UiConstants.colors[normalColor], choiceValues == null ? (!isLocked(row) ? UiConstants.colors[textColor] : UiConstants.colors[10]) : com.evvevia.mmorpg.dreamgame.ColorPalette.colors[choiceValues[row]], g);
            }
            else
            {
                UiPainter.drawString(lines[row], 160, baseY + 5 + (row - first) * GameConfig.lineHeight, GameConfig.anchorTopCenter, UiConstants.colors[normalColor], choiceValues == null ? (!isLocked(row) ? UiConstants.colors[dimColor] : UiConstants.colors[10]) : com.evvevia.mmorpg.dreamgame.ColorPalette.colors[choiceValues[row]], g);
            }
        }

        if (itemCount > count)
        {
            int trackHeight = height - extraCount * GameConfig.lineHeight;
            g.setColor(8021322);
            g.drawRect(x + width - 4, baseY, 4, trackHeight);
            g.setColor(16375552);
            // The track is split into one slot per possible window start, itemCount - count + 1,
            // and the bar sits at the slot of the first drawn row, or at the bottom on the last
            // row. For example, track 100, 8 items and count 4 give 5 slots of 20, and
            // selectedIndex 5 puts the bar at offset 40.
            int barSize = trackHeight / (itemCount - count + 1);

            if (selectedIndex > count - 1)
            {
                if (selectedIndex == itemCount - 1)
                {
                    g.fillRect(x + width - 3, baseY + trackHeight - barSize, 2, barSize);
                }
                else
                {
                    g.fillRect(x + width - 3, baseY + (selectedIndex - count + 1) * barSize, 2, barSize);
                }
            }
            else
            {
                g.fillRect(x + width - 3, baseY, 2, barSize);
            }
        }
    }
}
