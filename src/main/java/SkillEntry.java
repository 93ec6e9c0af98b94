/**
 * One learned skill (PetPanel.skills, keyed by keyString): its key, name, type (0 goes into the
 * shortcut grid), level and level cap, the player level it needs, and its icon id.
 */
public final class SkillEntry {
    public short key;
    public String keyString;
    public String name;
    public byte type;
    public byte level;
    public short levelCap;
    public short requiredLevel;
    public short skillId;
}
