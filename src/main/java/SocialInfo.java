/**
 * The player's guild and social entries typed in GameInputForm: the guild message, the name and
 * mark a guild is founded with, and the choices of a player search (kind 0: the faction).
 */
public final class SocialInfo {
    private final GameContext context;
    public String socialNote = "";
    public String socialTitle = "";
    public String socialRemark = "";
    public final byte[] socialIndex = new byte[1];

    public SocialInfo(GameContext context) {
        this.context = context;
    }

    /** Sends socialNote to the guild's members (command 715, body the text). */
    public final boolean saveNote() {
        this.context.setNetState(GameContext.STATE_WAITING);
        this.context.packet.rewind();
        this.context.packet.writeString(this.socialNote);
        return this.context.send(715, this.context.packet.toByteArray());
    }

    /** Sends the player name the open social page asks for: whom to invite (command 716). */
    public final boolean addSocialName(String name) {
        this.context.setNetState(GameContext.STATE_WAITING);
        this.context.packet.rewind();
        this.context.packet.writeString(name);
        return this.context.send(716, this.context.packet.toByteArray());
    }

    public final void setSocialIndex(byte kind, byte index) {
        this.socialIndex[kind] = index;
    }
}
