/**
 * Per-skill state record; id starts at 0 and tier starts at 1.
 */
public final class SkillBuffState extends BaseRecord {
   public short cooldown;
   public byte tier = 1;
   public byte state = 0;
   public byte flag = 0;
   public byte kind;
   public boolean locked;
   public boolean visible;

   public SkillBuffState() {
      this.id = 0;
   }
}
