/**
 * A status entry an actor carries (Actor.entryTable, keyed by id): the item icon drawn under its
 * HUD bar (-1 draws nothing) and how many more of it are stacked beyond the first.
 */
public final class Entry {
    public short id;
    public byte iconIndex = -1;
    public int count;
}
