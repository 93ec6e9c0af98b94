import java.util.Hashtable;

/**
 * The rows of the skill list screen (PetPanel state -40, GameContext.petList): per skill its name,
 * type (0 active, 1 passive, 2 aura), icon id, key and [level, level cap], and the icons by id.
 */
public final class PetSkillList {
    public String[] petNames;
    public byte[] petTypes;
    public short[] petIds;
    public short[] petKeys;
    public short[][] petLevels;
    public Hashtable petImages = new Hashtable();

    public final void release() {
        this.petImages.clear();
        this.petNames = null;
        this.petTypes = null;
        this.petIds = null;
        this.petKeys = null;
        this.petLevels = null;
    }
}
