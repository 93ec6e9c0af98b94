/**
 * Base of the small record classes (ConfigState, DataRecord2, Marker, MainMenu, SkillBuffState,
 * TwoStateWidget): each subclass sets its type, state or enabled flag in its constructor; id is the
 * record's id (AvatarRenderer lists its parts by it).
 */
public class BaseRecord {
    public short id;
    public byte type;
    public byte state;
    public boolean enabled;
}
