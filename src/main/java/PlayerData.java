/**
 * Bare holder for a player's position, movement, rank, map and online status.
 */
final class PlayerData {
    protected byte rank = 0;
    /**
     * Built while rank is still 0, so later rank changes leave title unchanged.
     */
    protected String title = "\u0054\u0069\u00ea\u006e\u0020\u0050\u0068\u1ee7"
            + rank;
    protected byte stage = 0;
    protected byte subStage = 0;
    protected int mapId = -1;
    protected String nickname = "N";
    public boolean isOnline = false;
    protected byte faction = 0;
    protected short x;
    protected short y;
    protected byte direction;
    protected byte speed;
    protected byte count;
    protected byte timer;
}
