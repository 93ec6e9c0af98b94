/**
 * Extra information the game keeps about another player (GameContext.entryMap, keyed by the
 * actor's key); kind 1 draws the badge beside the player's name and HUD.
 */
public final class ExInfo {
    public byte kind;
}
