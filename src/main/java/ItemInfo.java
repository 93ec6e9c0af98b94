/**
 * Holds one item's kind, level, code, label, count, text and position.
 */
public final class ItemInfo {
   public byte kind;
   public byte level;
   public short code;
   public String label;
   public short count;
   String text = "";
   public short posX;
   public short posY;
}
