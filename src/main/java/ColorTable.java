/**
 * The game's fixed lookup tables that neither UiConstants (colours and images by id) nor
 * ColorPalette holds: resource names of the shared sprite sheets, default body parts, effect
 * slots, equipment tiers, caption colours and chat tag labels.
 */
public final class ColorTable {
    /**
     * Sheets RecordCache.createDefaults keeps loaded for the whole run.
     */
    public static final String[] colorNames = { "1100" };

    /**
     * Body sheet of each kind (profession) 0 to 5, as TroopUnit and the character list's
     * MenuButton load it.
     */
    public static final String[] spriteNames = { "1001", "1002", "1003", "1004", "1005", "1006" };

    /**
     * Image id worn in part slots 0 to 2 (head, body, weapon) when a slot is empty, by kind 0 to 5
     * and gender 0 to 1: 2000 + kind * 100 + gender * 10 + slot.
     */
    public static final short[][][] defaultParts = {
        { { 2000, 2001, 2002 }, { 2010, 2011, 2012 } },
        { { 2100, 2101, 2102 }, { 2110, 2111, 2112 } },
        { { 2200, 2201, 2202 }, { 2210, 2211, 2212 } },
        { { 2300, 2301, 2302 }, { 2310, 2311, 2312 } },
        { { 2400, 2401, 2402 }, { 2410, 2411, 2412 } },
        { { 2500, 2501, 2502 }, { 2510, 2511, 2512 } }
    };

    /**
     * Effect queue (TroopUnit.effectQueues, one per part slot) of each drawn part 0 to 13; -1 would
     * mark a part that carries no effect.
     */
    public static final byte[] effectIndex = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };

    /**
     * Tier of an equipment level 0 to 150: one tier per ten levels.
     */
    public static final byte[] levelTable = new byte[151];

    /**
     * Caption colours of a unit by its label kind: normal, yellow, red, green and blue; the
     * outline is black for each.
     */
    public static final int[] textColors = { 16777215, 16776960, 16711680, 65280, 28893 };
    public static final int[] outlineColors = { 0, 0, 0, 0, 0 };

    /**
     * Chat tag put before each message, by channel, one per GameConfig.tagColors entry: world,
     * country, guild, team, private, speaker, announcement, 7 for system lines (NPC speech and
     * gains), and region.
     */
    public static final String[] tagLabels = { "[Th\u00ea\u0301 gi\u01a1\u0301i]", "[Qu\u00f4\u0301c gia]", "[Bang]",
            "[\u0110\u00f4\u0323i]", "[Ri\u00eang]", "[Loa]", "[Th\u00f4ng ba\u0301o]", "[H\u00ea\u0323 th\u00f4\u0301ng]",
            "[Khu v\u01b0\u0323c]" };

    static {
        for (int i = 0; i < levelTable.length; i++) {
            levelTable[i] = (byte) (i / 10);
        }
    }

    private ColorTable() {
    }
}
