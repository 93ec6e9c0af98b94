/**
 * A unit's path state, as TroopUnit keeps it: reset when the unit stops, released with the unit
 * (the unit's own walk is Actor.startMoveTo and Actor.findPath).
 */
public final class PathFinder {
    private Actor owner;
    private int[] pathOpen;
    private int[] pathClosed;

    public PathFinder(Actor owner) {
        this.owner = owner;
    }

    /** Drops the search buffers; the next search allocates them again. */
    public final void reset() {
        pathOpen = null;
        pathClosed = null;
    }

    /** Releases the owner and the buffers when the unit is recycled. */
    public final void clearSprite() {
        reset();
        owner = null;
    }
}
