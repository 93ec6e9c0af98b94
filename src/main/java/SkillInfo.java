/**
 * Description of one skill; category -1 means unset.
 */
public final class SkillInfo {
   public String title;
   public byte category = -1;
   public byte quality;
   public byte slot;
   public byte flags;
   public int price;
   public int level;
   public String description;
}
