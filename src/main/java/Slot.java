/**
 * Plain data holder; state starts at -1, enabled false, no owner.
 */
public final class Slot
{
    public int code;
    public short level;
    String tag;
    String text;
    byte state = -1;
    byte mode = 1;
    boolean enabled = false;
    public SkillEffect owner = null;

}
