/**
 * Keeps scroll and selection state for six list slots in shared static arrays. For each slot,
 * slots holds a cursor, sub index, offset, limit, page total, visible rows, item total and state
 * code, while stats holds four values and two divisors. The setters store their values and then
 * recompute the page total and the limit. handleCommand moves the cursor or sub index for negative
 * command codes, and setState clears all six states before setting one.
 */
public final class SlotState
{
    public static boolean[] active = new boolean[6];
    /**
     * Index map per slot: 0 cursor, 1 sub, 2 offset, 3 limit set by clampLimit, 4 total from
     * refreshMax, 5 visible rows, 6 item total, 7 state code.
     */
    public static int[][] slots = new int[6][8];
    /**
     * Per slot, 0 to 3 are plain values and 4 and 5 are divisors; stats[s][2] / stats[s][4] is the
     * per-row count that the paging methods use.
     */
    public static int[][] stats = new int[6][6];

    public static final void reset()
    {
        // Clears all six slots, including each state code, so isBusy is false for every slot
        // afterward.
        for (byte s = 0; s < 6; s++)
        {
            active[s] = false;

            for (int i = 0; i < slots[s].length; i++)
            {
                slots[s][i] = 0;
            }

            for (int i = 0; i < SlotState.stats[s].length; i++)
            {
                SlotState.stats[s][i] = 0;
            }
        }
    }

    public static final void setBaseStats(int slot, int value1, int value2, int value3, int value4, int divisor1, int divisor2)
    {
        // Any negative argument drops the whole call and leaves the earlier stats untouched; slot
        // is only checked for sign, so a slot above 5 throws ArrayIndexOutOfBoundsException.
        if (slot < 0 || value1 < 0 || value2 < 0 || value3 < 0 || value4 < 0 || divisor1 < 0 || divisor2 < 0)
        {
            return;
        }

        // Zero divisors become 1, but the paging methods still guard stats[slot][4] <= 0 because
        // reset leaves it at 0.
        if (divisor1 == 0) {
            divisor1 = 1;
        }

        if (divisor2 == 0)
        {
            divisor2 = 1;
        }

        stats[slot][0] = value1;
        stats[slot][1] = value2;
        stats[slot][2] = value3;
        stats[slot][3] = value4;
        stats[slot][4] = divisor1;
        stats[slot][5] = divisor2;
    }

    public static final void refreshMax(int slot)
    {
        if (slot < 0)
        {
            return;
        }

        int total;

        // A total of 0 or -1 keeps the previous value, so this method never lowers slots[slot][4]
        // to zero.
        if ((total = getTotalPages(slot)) > 0)
        {
            slots[slot][4] = total;
        }
    }

    public static final void clampLimit(int slot)
    {
        if (slot < 0)
        {
            return;
        }

        int total = getTotalPages(slot);

        // The limit is offset plus visible rows, capped at the page total: offset 2 and 5 rows
        // give 6 when the total is 6, and 7 when the total is 10.
        if (slots[slot][2] + slots[slot][5] > total)
        {
            slots[slot][3] = total;
        }
        else
        {
            slots[slot][3] = slots[slot][2] + slots[slot][5];
        }
    }

    public static final void setPosition(int slot, int cursor, int sub, int offset)
    {
        if (slot < 0 || cursor < 0 || sub < 0 || offset < 0)
        {
            return;
        }

        slots[slot][0] = cursor;
        slots[slot][1] = sub;
        slots[slot][2] = offset;

        // Both recomputations read the newly stored offset, so they have to follow the stores.
        refreshMax(slot);
        clampLimit(slot);
    }

    public static final void setRange(int slot, int visibleRows, int total)
    {
        if (slot < 0 || visibleRows < 0 || total < 0)
        {
            return;
        }

        slots[slot][5] = visibleRows;
        slots[slot][6] = total;

        refreshMax(slot);
        clampLimit(slot);
    }

    public static final int getVisibleCount(int slot)
    {
        if (slot < 0)
        {
            return -1;
        }

        int count;

        // A negative limit is reported as -1.
        if ((count = slots[slot][3]) > -1)
        {
            return count;
        }

        return -1;
    }

    public static final int getPageCount(int slot)
    {
        if (slot < 0)
        {
            return -1;
        }

        if (stats[slot][4] <= 0)
        {
            return 0;
        }

        int pages;

        // Integer division: stats of 10 and 3 give 3 entries per row.
        if ((pages = stats[slot][2] / stats[slot][4]) > -1)
        {
            return pages;
        }

        return -1;
    }

    public static final int getTotalPages(int slot)
    {
        if (slot < 0)
        {
            return -1;
        }

        if (stats[slot][4] <= 0)
        {
            return 0;
        }

        int index;

        // The per-row count is cast to byte, so only values up to 127 pass unchanged;
        // UiPainter.ceilDiv then divides the item total by it.
        if ((index = UiPainter.ceilDiv(slots[slot][6], (byte)(stats[slot][2] / stats[slot][4]))) > -1)
        {
            return index;
        }

        return -1;
    }

    /**
     * Gets the first item for a slot
     * @return The first item for a slot
     */
    public static final int getFirstItem(int slot)
    {
        if (slot < 0)
        {
            return -1;
        }

        if (stats[slot][4] <= 0)
        {
            return 0;
        }

        int pos;

        // Example: cursor 2, 4 per row and sub 1 give item 9.
        if ((pos = slots[slot][0] * (stats[slot][2] / stats[slot][4]) + slots[slot][1]) > -1)
        {
            return pos;
        }

        return -1;
    }

    public static final int getLastItem(int slot)
    {
        if (slot < 0)
        {
            return -1;
        }

        int base;

        if ((base = getFirstItem(slot)) < 0)
        {
            return -1;
        }

        if (stats[slot][4] <= 0)
        {
            return 0;
        }

        int pos;

        // Adds offset rows to the first item: first 9, offset 1 and 4 per row give 13, which is
        // returned only if it is below the item total, else -1.
        if ((pos = base + slots[slot][2] * (stats[slot][2] / stats[slot][4])) < slots[slot][6])
        {
            return pos;
        }

        return -1;
    }

    public static final boolean handleCommand(int slot, int command)
    {
        if (slot < 0)
        {
            return false;
        }

        boolean handled = false;

        // Up moves the cursor, scrolls the offset back once the cursor reaches 0, and resets both
        // values if the cursor is negative.
        if (command == -1)
        {
            if (slots[slot][0] > 0)
            {
                slots[slot][0]--;
            }
            else if (slots[slot][0] == 0)
            {
                if (slots[slot][2] > 0)
                {
                    slots[slot][2]--;
                }
            }
            else
            {
                slots[slot][0] = 0;
                slots[slot][2] = 0;
            }

            setState(slot, 1);
            handled = true;
        }
        else if (command == -2)
        {
            // Down moves the cursor only while it stays inside both the visible rows and the
            // limit, scrolls on the last visible row while offset plus rows is below the page
            // total, and resets a cursor beyond the rows.
            if (slots[slot][0] < slots[slot][5] - 1)
            {
                if (slots[slot][0] < slots[slot][3] - 1)
                {
                    slots[slot][0]++;
                }
            }
            else if (slots[slot][0] == slots[slot][5] - 1)
            {
                if (slots[slot][2] + slots[slot][5] < getTotalPages(slot))
                {
                    slots[slot][2]++;
                }
            }
            else
            {
                slots[slot][0] = 0;
                slots[slot][2] = 0;
            }

            setState(slot, 1);
            handled = true;
        }
        else if (command == -3)
        {
            // Left steps the sub index down and stops at 0.
            if (slots[slot][1] > 0)
            {
                slots[slot][1]--;
            }

            setState(slot, 1);
            handled = true;
        }
        else if (command == -4)
        {
            // Right steps the sub index up and clamps it to page count minus 1, which is -1 when
            // the page count is 0.
            int pages = getPageCount(slot);

            if (slots[slot][1] < pages - 1)
            {
                slots[slot][1]++;
            }
            else
            {
                slots[slot][1] = pages - 1;
            }

            setState(slot, 1);
            handled = true;
        }
        else if (command == -6 || command == -5)
        {
            // Commands -5 and -6 set state 2 unless the current state is negative, in which case
            // the state becomes 0.
            if (slots[slot][7] >= 0)
            {
                setState(slot, 2);
            }
            else
            {
                setState(slot, 0);
            }

            handled = true;
        }
        else if (command == -7)
        {
            // Command -7 steps back to state 1 only from a state above 1, and otherwise clears it.
            if (slots[slot][7] > 1)
            {
                setState(slot, 1);
            }
            else
            {
                setState(slot, 0);
            }
            handled = true;
        }

        // Any other command returns false and changes nothing.
        return handled;
    }

    public static final boolean isBusy(int slot)
    {
        if (slot < 0)
        {
            return false;
        }

        // Any positive state code, as written by setState, counts as busy.
        if (slots[slot][7] > 0)
        {
            return true;
        }

        return false;
    }

    public static final void setState(int slot, int state)
    {
        if (slot < 0)
        {
            return;
        }

        // Clears every slot's state first, so through this method at most one slot keeps a
        // non-zero state.
        for (byte s = 0; s < 6; s++)
        {
            slots[s][7] = 0;
        }

        slots[slot][7] = state;
    }

    public static final int getOffset(int slot)
    {
        if (slot < 0)
        {
            return -1;
        }

        return slots[slot][2];
    }

    public static final int getPage(int slot)
    {
        if (slot < 0)
        {
            return -1;
        }

        return slots[slot][0];
    }

    public static final void setCursor(int slot, int cursor, int sub)
    {
        if (slot < 0)
        {
            return;
        }

        // Clamps the cursor to the range 0 through limit minus 1: limit 5 and cursor 9 give 4.
        if (cursor < 1)
        {
            slots[slot][0] = 0;
        }
        else if (cursor < slots[slot][3])
        {
            slots[slot][0] = cursor;
        }
        else
        {
            slots[slot][0] = slots[slot][3] - 1;
        }

        // The sub index is clamped the same way against getPageCount.
        if (sub < 1)
        {
            slots[slot][1] = 0;
        }
        else if (sub < getPageCount(slot))
        {
            slots[slot][1] = sub;
        }
        else
        {
            slots[slot][1] = getPageCount(slot) - 1;
        }
    }
}
