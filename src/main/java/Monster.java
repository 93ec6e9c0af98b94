/*
 * Holds one item's stats and display data, plus two shared name tables indexed by rank and
 * quality. getDisplayName() joins the rank name with subtitle and appends any bonus.
 * allocateSlots() creates the five slot arrays together, so one index addresses the same slot in
 * each, and countFilledSlots() counts slotStates entries other than -1. registry is a static
 * Hashtable shared by every instance.
 */
import java.util.Hashtable;

public final class Monster
{
    // Tên các bậc
    public static final String[] rankNames = { "Ba\u0309o khi\u0301", "Linh khi\u0301", "Ti\u00ean khi\u0301", "Ti\u00ean thi\u00ean linh ba\u0309o", "Ti\u00ean thi\u00ean chi\u0301 ba\u0309o" };
    // Tên chất lượng
    public static final String[] qualityNames = { "Ph\u00f4\u0309 th\u00f4ng", "Xu\u00e2\u0301t s\u0103\u0301c", "Tra\u0301c vi\u00ea\u0323t", "Hoa\u0300n my\u0303" };

    public int slotIndex = -1;
    public short level;
    public byte bonus;
    public byte star = 0;
    public String subtitle = "Ch\u00f4\u0303 tr\u00f4\u0301ng pha\u0301p ba\u0309o";
    public byte rank = 0;
    public byte quality = 0;
    public byte type;
    public int price;
    public short attack;
    public int hitPoints;
    public int manaPoints;
    public byte count = 1;
    public byte grade;
    public byte sockets;
    public byte slotCount;

    public String[] effectNames = null;
    /** Trạng thái từng ô: -1 = chưa dùng */
    public byte[] slotStates = null;
    public short[] slotValues = null;
    public byte[] slotLevels = null;
    public short[] slotBonuses = null;

    public static Hashtable registry = new Hashtable();

    public byte flags;

    public boolean loaded = false;
    public boolean dirty = false;

    public byte[] buffer = new byte[2];

    public Monster()
    {
        loaded = false;
        dirty = false;
    }

    public final void allocateSlots(byte size)
    {
        // A non-positive size leaves the arrays as they were, which is null for a new instance;
        // countFilledSlots() then returns 0.
        if (size <= 0)
            return;
        effectNames = new String[size];
        slotStates = new byte[size];
        slotValues = new short[size];
        slotLevels = new byte[size];
        slotBonuses = new short[size];
    }

    /**
     * Lấy tên hiển thị đầy đủ
     * 
     * @return String
     */
    public final String getDisplayName()
    {
        // rank must be 0 to 4 to index rankNames. Example: rank 0 with bonus 3 gives rankNames[0]
        // + subtitle + "(+3)", and bonus 0 adds nothing.
        String name = Monster.rankNames[rank] + subtitle;
        if (bonus > 0)
        {
            // Thêm số cường hóa
            name += "(+" + bonus + ")";
        }
        return name;
    }

    /**
     * Đếm số ô có trạng thái khác -1
     * 
     * @return Byte số ô
     */
    public final byte countFilledSlots()
    {
        byte count = 0;
        if (slotStates != null)
        {
            for (byte i = 0; i < slotStates.length; i++)
            {
                if (slotStates[i] != -1)
                {
                    count++;
                }
            }
        }
        return count;
    }
}
