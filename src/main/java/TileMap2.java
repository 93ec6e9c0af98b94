/*
 * Loads a compressed scene and holds its map state. The stream gives the grid size, tile sheets,
 * animators, 6-byte cell records, map items, labels, scene flags and an optional TileMap3 block,
 * and a one-pixel-per-cell minimap image is built from them. Objects live in two linked structures
 * at once: the objectLists pools, linked through next and prev2, which each update syncs, and the
 * depth-sorted layers, linked through prev and nextInLayer, which painting walks. Actors and
 * troops are kept in Hashtables under decimal string keys. The targeting methods build {squared
 * distance, entityId, type} triples that pickBest or advanceTarget turn into targetId and
 * targetType. load must succeed, and setViewPosition must set firstCol, lastCol and clipX, before
 * paint draws anything useful.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.evvevia.mmorpg.dreamgame.ColorPalette;

/**
 * Tile-based map: loads scene data, scrolls the view, keeps the object
 * layers sorted by depth and draws tiles, objects, labels and the minimap.
 */
public final class TileMap2 extends DrawableCanvas {
    /**
     * Minimap image with one pixel per cell, built by buildBackgroundImage after each load, drawn
     * by drawMinimap and dropped by clear.
     */
    Image backgroundImage = null;
    /**
     * One entry per frame of the combined tile sheet; readTiles passes it to getFrame with each
     * destination index, and buildBackgroundImage reads it as the minimap value of a sheet
     * position.
     */
    int[] tileIds = null;

    /**
     * Static, so each constructed map overwrites it; the constructor sets it to the longer view
     * side scaled by 1414/1000.
     */
    public static int  viewDistance = 400;
    /**
     * Read as an int near the end of load; -1 until a scene has been loaded.
     */
    public int mapId = -1;
    /**
     * Read from the scene stream right after mode; -1 before any load.
     */
    public byte lightLevel = -1;
    /**
     * Attribute-byte bits that turn on horizontal flipping; index i is tested for tile layer i
     * (paintRegion uses 0 to 2, paintTiles uses 3).
     */
    private static byte[] flipXBits = {
        (byte)0x04,
        (byte)0x10,
        (byte)0x40,
        (byte)0x80
    };
    /**
     * Vertical-flip bits in the attribute byte; only indexes 0 and 1 are read, and the layer 2 and
     * layer 3 draws pass false for vertical flip.
     */
    private static byte[] flipYBits = {
        (byte)0x08,
        (byte)0x20,
        (byte)0x00,
        (byte)0x00
    };
    /**
     * High-nibble bits of a cell's flag byte, one per tile layer 0 to 3; each set bit means one
     * tile byte follows the attribute byte, stored in layer order. The low nibble is what
     * getTileFlags returns.
     */
    private static byte[] tileFlagMasks = {
        (byte)0x10,
        (byte)0x20,
        (byte)0x40,
        (byte)0x80
    };
    /**
     * Equals tileFlagMasks[0] | [1] | [2], so paintRegion and renderFrontLayer skip cells whose
     * only tile sits in layer 3.
     */
    private static byte drawMask = 0x70;
    /**
     * The player's own unit; targeting, update, updateActors and drawMinimap dereference it, so
     * setCurrentUnit must run before them.
     */
    public TroopUnit currentUnit;

    /**
     * Heads of the depth-sorted object layers, linked through prev and nextInLayer in ascending tileY,
     * then tileX. Layer 0 is drawn under the tiles, layer 1 holds actors and layer 2 is drawn
     * last.
     */
    public GameObject2[] layers = new GameObject2[3];
    /**
     * Tail of each layer list; insertIntoLayer searching from the tail, relinkUp and
     * removeFromLayer keep it in step with layers.
     */
    public GameObject2[] layerTails = new GameObject2[3];
    /**
     * Two object pools indexed by GameObject2.pool, newest first, linked through next and prev2.
     * Pool 1 is synced on every update, pool 0 only when the first visible cell changes.
     */
    private GameObject2[] objectLists = new GameObject2[2];
    /**
     * Kind 2 actors keyed by Actor.key. getEntity looks them up with String.valueOf(id), so an
     * entry is found by id only when its key is the decimal form of that id.
     */
    public Hashtable actorsById = new Hashtable();
    /**
     * Kind 3 troops keyed by Actor.key, looked up by decimal id in the same way as actorsById.
     */
    public Hashtable troopsByKey = new Hashtable();
    /**
     * ScriptData of type 2 keyed by id. An entry here and an actor under the same key displace
     * each other: addActor drops the script and registerScript drops the actor.
     */
    public Hashtable scriptsA = new Hashtable();
    /**
     * ScriptData of type 3 keyed by id, paired with troopsByKey in the same way scriptsA is paired
     * with actorsById.
     */
    public Hashtable scriptsB = new Hashtable();
    /**
     * Labels read by load; getCell hit-tests them, paintLabels draws their text and drawMinimap
     * plots their points.
     */
    public MapLabel[] labels;
    /**
     * Together with targetType names the selected entity; when it holds the current unit's id with
     * type 3, nothing else is targeted.
     */
    public int targetId;

    public byte targetType;
    /**
     * Refreshed by update from targetId and targetType; null when the lookup fails.
     */
    public Actor hoveredActor = null;
    /**
     * First entry of the troopTarget chain that chooseTarget builds; advanceTarget jumps back to
     * it from the no-target state.
     */
    public Actor bestTarget = null;
    public final GameContext context;
    /**
     * One byte per position of the combined tile sheet, in rows of 16: -1 draws the static frame,
     * any other value indexes animators. A stored 255 reads back as -1 after the byte cast.
     */
    public byte[][] tileSlots;

    /**
     * Animated tiles read by load, indexed by tileSlots values.
     */
    public SpriteAnimator[] animators;
    /**
     * Created on first use by scrollTo; paint needs it, so a view position must be set before
     * painting.
     */
    private TiledMapRenderer renderer;
    /**
     * Loaded from the end of the stream when the scene flags have their high bit set;
     * buildBackgroundImage reads its extraValues.
     */
    public TileMap3 extraMap = null;
    /**
     * 0 when the scene carried an extra map block, -1 otherwise; it also selects the fixed
     * background fill in paintRegion.
     */
    public byte hasExtra = -1;
    /**
     * Minimap cursor that the auto-moving unit sets at a quarter of its pixel position; -1 hides it.
     */
    public byte cursorMode = -1;
    public int cursorX;
    public int cursorY;
    /**
     * Recomputed by updateActors as frameTick shifted left by 8 OR playerIndex; for example
     * frameTick 3 and playerIndex 5 give 0x0305 = 773, and higher bits are lost to the short cast.
     */
    short tickSeed = 0;
    /**
     * Set during one paint call when effect 1 took over the base render or effect 2 exists; it
     * switches the draw order and which object kinds paintObjects draws, and is cleared before
     * paint returns.
     */
    private boolean overlayActive = false;
    /**
     * Three effect slots: slot 0 shifts the view offset while painting, slot 1 may replace the
     * base map render, slot 2 is drawn between tiles and objects. update returns dead ones to the
     * pool and setEffect replaces them.
     */
    private Particle[] effects = new Particle[3];
    /**
     * Counts the cells visited by paintRegion and is back at 0 whenever paintRegion returns.
     */
    private int drawIndex = 0;

    /**
     * Sets up an empty scene holder with 16x16 cells; nothing is drawn until a load succeeds.
     */
    public TileMap2(GameContext context) {
        this.folderIndex = RecordCache.KIND_SCN;
        this.numericId = -1;
        this.context = context;
        setCellSize(16, 16);
        setBounds(0, 0, 320, 213);
        // 1414/1000 is about the square root of two, so this is roughly the view diagonal; with a
        // 320 by 213 view it gives 320 * 1414 / 1000 = 452.
        viewDistance = Math.max(viewWidth, viewHeight) * 1414 / 1000;
    }

    /**
     * Creates the renderer on first call and then resets its buffer to the pixel position;
     * setViewPosition calls this only while no renderer exists.
     */
    public final void scrollTo(int x, int y) {
        if (this.renderer == null) {
            this.renderer = new TiledMapRenderer(this);
        }

        this.renderer.initBuffer(x, y);
    }

    /**
     * Each cell takes 6 bytes and the flag byte comes first; on a 40-column map, column 3 of row 2
     * is read at (2 * 40 + 3) * 6 = 498, and only its low nibble is returned.
     */
    public final int getTileFlags(int col, int row) {
        return this.cellData[(row * mapCols + col) * 6] & 0xf;
    }

    /**
     * Picks the nearest actor that is hostile (side 1 and not faction 4, or faction 4 while the
     * unit's moveState is 1), within 100 of the unit, active, with auxB 1 and visible to the unit.
     * Returns null and leaves the old target in place when none qualifies.
     */
    public final Actor findTarget() {
        Enumeration e = this.actorsById.elements();
        Vector candidates = new Vector();

        while (e.hasMoreElements()) {
            Actor actor = (Actor) e.nextElement();
            if ((actor.side == 1 && actor.faction != 4 || currentUnit.moveState == 1 && actor.faction == 4)
                    && UiPainter.isWithinRadius(actor.tileX, actor.tileY, currentUnit.tileX, ((GameObject2) currentUnit).tileY, 100)
                    && actor.active && actor.auxB == 1
                    && currentUnit.isVisibleTo((int) actor.tileX, (int) actor.tileY)) {
                // Candidate layout shared by every chooser: {squared distance, entityId, type},
                // where type 2 makes getEntity search actorsById.
                int[] val;
                (val = new int[3])[0] = UiPainter.squaredDistance(actor.tileX, actor.tileY, currentUnit.tileX, ((GameObject2) currentUnit).tileY);
                val[1] = actor.entityId;
                val[2] = 2;
                candidates.addElement(val);
            }
        }

        // pickBest has already stored targetId and targetType, so this lookup returns the chosen
        // actor itself.
        return this.pickBest(candidates) ? this.getEntity(this.targetId, this.targetType) : null;
    }

    /**
     * Like findTarget, but the radius of 90 is measured from the unit's startX and startY while
     * the ranking distance still uses its current tile position, and faction rules are applied
     * through isReachable.
     */
    public final Actor findNearbyTarget() {
        Enumeration e = this.actorsById.elements();
        Vector candidates = new Vector();

        while(true) {
            Actor a;
            // Each nested do-while is one filter: it keeps pulling the next element until that
            // element passes, so an element reaching the code after the loops has passed all four.
            do {
                do {
                    do {
                        do {
                            // The only exit; it runs once the enumeration is exhausted, whether or
                            // not any candidate was found.
                            if(!e.hasMoreElements()) {
                                return this.pickBest(candidates)?this.getEntity(this.targetId, this.targetType):null;
                            }
                        } while((a = (Actor)e.nextElement()).side != 1);
                    } while(!UiPainter.isWithinRadius(a.tileX, a.tileY, currentUnit.startX, currentUnit.startY, 90));
                } while(!a.active || a.auxB != 1);
            } while(!currentUnit.isVisibleTo((int)a.tileX, (int)a.tileY) || !this.isReachable(a));

            int[] val;
            (val = new int[3])[0] = UiPainter.squaredDistance(a.tileX, a.tileY, currentUnit.tileX, ((GameObject2) currentUnit).tileY);
            val[1] = a.entityId;
            val[2] = 2;
            candidates.addElement(val);
        }
    }

    /**
     * Faction 4 actors count only while the unit's moveState is 1, the same rule findTarget
     * applies inline.
     */
    private boolean isReachable(Actor a) {
        if(currentUnit.moveState == 1) {
            return true;
        } else {
            return a.faction != 4;
        }
    }

    /**
     * Selects the entry with the smallest distance as the current target.
     */
    public final boolean pickBest(Vector v) {
        // The Vector holds int[3] triples; copying them into an array lets the scan index them
        // directly.
        int[][] vals = new int[v.size()][3];

        for(int l = 0; l < v.size(); ++l) {
            vals[l] = (int[])v.elementAt(l);
        }
        int count = vals.length;

        // Distances of 1000000 or more can never win the comparison; if every entry is that far,
        // index 0 is kept.
        int minDistance = 1000000;
        int bestIndex = 0;

        int j;
        for(j = 0; j < count; ++j) {
            int a;
            // Strict comparison keeps the earliest of equal distances: for distances {50, 20, 20}
            // index 1 is chosen.
            if(minDistance > (a=vals[j][0])) {
                minDistance = a;
                bestIndex = j;
            }
        }

        // An empty input returns false and leaves targetId and targetType untouched.
        if(vals.length > 0) {
            this.targetType = (byte)vals[bestIndex][2];
            this.targetId = vals[bestIndex][1];
            this.getEntity(this.targetId, this.targetType);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sorts nearby troops and actors into priority buckets and targets the
     * closest one of the first non-empty bucket.
     */
    public final boolean selectBestTarget() {
        // Clears the result of any earlier chooseTarget, so advanceTarget has no chain head to
        // return to until chooseTarget runs again.
        this.bestTarget = null;
        boolean flag = false;
        // Buckets are searched in the order 0, 1, 2, 3, 4, 8, 5, 6, 7; only the nearest entry of
        // the first non-empty bucket is chosen.
        Vector[] buckets = new Vector[9];

        for(byte k = 0; k < 9; ++k) {
            buckets[k] = new Vector();
        }

        Enumeration e = this.troopsByKey.elements();

        Actor t;
        int[] val;
        while(e.hasMoreElements()) {
            (t = (Actor)e.nextElement()).troopTarget = null;
            // Troop filter: not the unit itself, active, flagBits[6] clear, auxB 1 and within the
            // unit's range. Every troop's troopTarget was cleared just before, filtered out or
            // not, which breaks any chain built by chooseTarget.
            if(t.entityId != ((Actor)this.currentUnit).entityId && t.active && !t.flagBits[6] && t.auxB == 1 && UiPainter.isWithinRadius(t.tileX, t.tileY, this.currentUnit.tileX, ((GameObject2) this.currentUnit).tileY, this.currentUnit.range)) {
                (val = new int[3])[0] = UiPainter.squaredDistance(t.tileX, t.tileY, this.currentUnit.tileX, ((GameObject2) this.currentUnit).tileY);
                val[1] = t.entityId;
                val[2] = 3;
                // Side 1 troops take the highest priority; other troops go to bucket 5 if their
                // key is in ownedIds and to bucket 6 otherwise.
                if(t.side == 1) {
                    buckets[0].addElement(val);
                } else {
                    if(this.context.ownedIds.containsKey(t.key)) {
                        buckets[5].addElement(val);
                    } else {
                        buckets[6].addElement(val);
                    }
                }
            }
        }

        // Every element of actorsById is cast to NpcCharacter below, so the table must hold only
        // that type here.
        Enumeration actors = this.actorsById.elements();
        while(actors.hasMoreElements()) {
            (t = (Actor)actors.nextElement()).troopTarget = null;
            // Actor filter: in range, active, flagBits[6] clear, auxB 1, and either untagged and
            // not side 0 or within 80 of the unit. A tagged or side 0 actor farther than 80 is
            // skipped even inside the range.
            if(UiPainter.isWithinRadius(t.tileX, t.tileY, this.currentUnit.tileX, ((GameObject2) this.currentUnit).tileY, this.currentUnit.range) && t.active && !t.flagBits[6] && t.auxB == 1 && (((NpcCharacter)t).tags == null && t.side != 0 || UiPainter.isWithinRadius(t.tileX, t.tileY, currentUnit.tileX, ((GameObject2) currentUnit).tileY, 80))) {
                (val = new int[3])[0] = UiPainter.squaredDistance(t.tileX, t.tileY, this.currentUnit.tileX, ((GameObject2) this.currentUnit).tileY);
                val[1] = t.entityId;
                val[2] = 2;
                // Faction 4 goes to bucket 1; tags containing 0 or 1 go to bucket 2, tag 2 to
                // bucket 3, other tags to bucket 4, and untagged actors go to bucket 8 on side 1
                // and to bucket 7 otherwise.
                if(t.faction == 4) {
                    buckets[1].addElement(val);
                } else {
                    NpcCharacter npc = (NpcCharacter)t;
                    if(npc.tags != null) {
                        if(UiPainter.containsByte(npc.tags, (byte) 0)) {
                            buckets[2].addElement(val);
                        } else if(UiPainter.containsByte(npc.tags, (byte) 1)) {
                            buckets[2].addElement(val);
                        } else if(UiPainter.containsByte(npc.tags, (byte) 2)) {
                            buckets[3].addElement(val);
                        } else {
                            buckets[4].addElement(val);
                        }
                    } else {
                        if(npc.side == 1) {
                            buckets[8].addElement(val);
                        } else {
                            buckets[7].addElement(val);
                        }
                    }
                }
            }
        }

        // Worked case: with buckets 5 and 8 both filled and 0 to 4 empty, bucket 8 wins because it
        // is tested before 5.
        if(buckets[0].size() > 0) {
            flag = this.pickBest(buckets[0]);
        } else if(buckets[1].size() > 0) {
            flag = this.pickBest(buckets[1]);
        } else if(buckets[2].size() > 0) {
            flag = this.pickBest(buckets[2]);
        } else if(buckets[3].size() > 0) {
            flag = this.pickBest(buckets[3]);
        } else if(buckets[4].size() > 0) {
            flag = this.pickBest(buckets[4]);
        } else if(buckets[8].size() > 0) {
            flag = this.pickBest(buckets[8]);
        } else if(buckets[5].size() > 0) {
            flag = this.pickBest(buckets[5]);
        } else if(buckets[6].size() > 0) {
            flag = this.pickBest(buckets[6]);
        } else if(buckets[7].size() > 0) {
            flag = this.pickBest(buckets[7]);
        }

        // Cleared whether or not a target was found, so the caller sees the selection as up to
        // date.
        this.context.selectionDirty = false;

        return flag;
    }

    /**
     * Collects candidates for the given mode, sorts them by distance and links
     * them through troopTarget so that advanceTarget can cycle through them.
     */
    public final void chooseTarget(byte mode) {
        // Starts from no chain head; it is set again below when any candidate exists.
        this.bestTarget = null;

        // One bucket is enough since every mode merges troops and actors into the same list.
        Vector[] vTmp = new Vector[1];
        for (byte i = 0; i < 1; i++) {
            vTmp[i] = new Vector();
        }

        Enumeration e = this.troopsByKey.elements();
        while (e.hasMoreElements()) {
            Actor a = (Actor) e.nextElement();
            a.troopTarget = null;
            // mode 2 keeps troops not on side 1, mode 1 keeps troops whose key is in ownedIds, and
            // any other mode keeps every troop that passes the common checks.
            if (a.entityId != ((Actor) this.currentUnit).entityId &&
                    a.active &&
                    !a.flagBits[6] &&
                    a.auxB == 1 &&
                    ((mode == 2) ?
                            (a.side != 1) :
                            (mode != 1 ||
                                    this.context.ownedIds.containsKey(a.key))) &&
                    UiPainter.isWithinRadius(a.tileX, a.tileY,
                            this.currentUnit.tileX, ((GameObject2) this.currentUnit).tileY,
                            this.currentUnit.range)) {
                int[] v = new int[3];
                v[0] = UiPainter.squaredDistance(a.tileX, a.tileY,
                        this.currentUnit.tileX,
                        ((GameObject2) this.currentUnit).tileY);
                v[1] = a.entityId;
                v[2] = 3;
                vTmp[0].addElement(v);
            }
        }
        // Actors join the candidates only in mode 0; their troopTarget is cleared here as the
        // troops' was above.
        if(mode == 0) {
            Enumeration actors = this.actorsById.elements();
            while(actors.hasMoreElements()) {
                Actor a = (Actor)actors.nextElement();
                a.troopTarget = null;
                if(UiPainter.isWithinRadius(a.tileX, a.tileY, this.currentUnit.tileX, ((GameObject2) this.currentUnit).tileY, this.currentUnit.range) && a.active && !a.flagBits[6] && a.auxB == 1) {
                    int[] v1;
                    (v1 = new int[3])[0] = UiPainter.squaredDistance(a.tileX, a.tileY, this.currentUnit.tileX, ((GameObject2) this.currentUnit).tileY);
                    v1[1] = a.entityId;
                    v1[2] = 2;
                    vTmp[0].addElement(v1);
                }
            }
        }

        Vector v2 = new Vector();

        for (byte i = 0; i < 1; i++) {
            int s = vTmp[i].size();
            int[][] sorted = new int[s][3];

            for (int j = 0; j < s; j++) {
                sorted[j] = (int[]) vTmp[i].elementAt(j);
            }
            int sortedLen = sorted.length;
            // insertion sort by distance
            for (int k = 1; k < sortedLen; k++) {
                // Insertion sort ascending by distance that carries id and type along; equal
                // distances keep their enumeration order. Example: [30, 10, 20] becomes [10, 30,
                // 20] and then [10, 20, 30].
                int n = sorted[k][0];
                int m = sorted[k][1];
                int o = sorted[k][2];

                int p = k;
                // Shifts larger entries one place right until the slot for the held entry is
                // found.
                while (sorted[p - 1][0] > n) {
                    sorted[p][0] = sorted[p - 1][0];
                    sorted[p][1] = sorted[p - 1][1];
                    sorted[p][2] = sorted[p - 1][2];
                    // Stopping at p == 0 keeps the next comparison from reading sorted[-1].
                    if (--p <= 0) {
                        break;
                    }
                }

                sorted[p][0] = n;
                sorted[p][1] = m;
                sorted[p][2] = o;
            }

            // mode 2 lists the farthest candidate first, the other modes the nearest.
            if (mode == 2) {
                for (int k = sorted.length - 1; k >= 0; k--) {
                    v2.addElement(sorted[k]);
                }
            } else {
                for (int k = 0; k < sorted.length; k++) {
                    v2.addElement(sorted[k]);
                }
            }
        }

        int totalSize;
        // The first entry of the final order becomes the chain head.
        if ((totalSize = v2.size()) > 0
                && this.bestTarget == null) {
            int[] first = (int[]) v2.elementAt(0);
            this.bestTarget = this.getEntity(first[1], (byte) first[2]);
        }

        // Links each entry to the one after it through troopTarget; for the order A, B, C this
        // gives A to B, B to C and C to null, which advanceTarget follows.
        for (int i = 0; i < totalSize; i++) {
            int[] current = (int[]) v2.elementAt(i);

            if (i == 0) {
                this.getEntity(current[1], (byte) current[2]);
            } else {
                int[] previous = (int[]) v2.elementAt(i - 1);
                this.getEntity(current[1], (byte) current[2]);
                this.getEntity(previous[1], (byte) previous[2]);
            }

            if(i == totalSize - 1) {
                this.getEntity(current[1], (byte) current[2]).troopTarget = null;
            } else {
                int[] following = (int[]) v2.elementAt(i + 1);
                this.getEntity(current[1], (byte) current[2]).troopTarget = this.getEntity(following[1], (byte) following[2]);
            }
        }

        // Marks the selection as refreshed even when no candidate was found.
        this.context.selectionDirty = false;
    }

    /**
     * Types 2 and 6 are looked up in actorsById, type 3 in troopsByKey, any other type returns
     * null; the id is turned into its decimal string key.
     */
    public final Actor getEntity(int id, byte type) {
        return type != 2 && type != 6?(type == 3?(Actor)this.troopsByKey.get(String.valueOf(id)):null):(Actor)this.actorsById.get(String.valueOf(id));
    }

    /**
     * Each call steps one place: from no target to bestTarget (building the chain with
     * chooseTarget if needed), then along troopTarget links, and from the last entry or a vanished
     * one back to no target.
     */
    public final void advanceTarget(byte mode) {
        // The unit's own id with type 3 is the no-target state; any other pair is treated as a
        // position in the chain.
        if (this.targetId != ((Actor) this.currentUnit).entityId || this.targetType != 3) {
            Actor a = this.getEntity(this.targetId, this.targetType);
            // A missing entity or the end of the chain returns to the unit itself and drops the
            // chain head, so the next call rebuilds the candidates.
            if (a == null || a.troopTarget == null) {
                this.targetId = ((Actor) this.currentUnit).entityId;
                this.targetType = this.currentUnit.kind;
                this.bestTarget = null;
            } else {
                this.targetId = a.troopTarget.entityId;
                this.targetType = a.troopTarget.kind;
            }
        } else {
            // Reuses the chain kept from the previous round instead of rescanning.
            if (this.bestTarget != null) {
                this.targetId = this.bestTarget.entityId;
                this.targetType = this.bestTarget.kind;
                return;
            }

            // chooseTarget leaves bestTarget null when no candidate is in range, and the target
            // then stays on the unit.
            this.chooseTarget(mode);
            if (this.bestTarget != null) {
                this.targetId = this.bestTarget.entityId;
                this.targetType = this.bestTarget.kind;
            }
        }

    }

    /**
     * Drops the loaded scene so another can be loaded into the same object; loaded becomes false,
     * so update and paint do nothing until the next successful load.
     */
    public final void clear() {
        this.loadState = 0;

        // The sprite sheet gets update() before its reference is dropped; readTiles creates a new
        // one on the next load.
        if(this.spriteSheet != null) {
            this.spriteSheet.update();
            this.spriteSheet = null;
        }

        this.labels = null;
        this.tileSlots = (byte[][])null;

        int i;
        // Only the list heads and tails are cleared; the objects themselves are handed back to the
        // pool by the loop below.
        for(i = 0; i < 3; ++i) {
            this.layers[i] = null;
            this.layerTails[i] = null;
        }

        // The next link is read before the object is returned to the pool, since a pooled object
        // can be handed out again with new links.
        for(i = 0; i < 2; ++i) {
            GameObject2 o = this.objectLists[i];
            while (o != null) {
                GameObject2 current = o;
                o = o.next;
                // The current unit is released instead of going back to the pool.
                if(current == this.currentUnit) {
                    this.currentUnit.release();
                    continue;
                }
                current.update();
                RecordCache.returnToPool(current);
            }

            this.objectLists[i] = null;
        }

        // Done after the pools are emptied, since each pooled object was reached through
        // objectLists rather than these tables.
        this.actorsById.clear();
        this.troopsByKey.clear();
        this.scriptsA.clear();
        this.scriptsB.clear();
        this.bestTarget = null;
        // Releases cached records of level 3 (the parameter value passed to RecordCache), along
        // with the scene's own objects.
        RecordCache.releaseByLevel(3);
        // The -1 values make the next setViewPosition see a changed position and a changed first
        // cell, so bounds and redraw state are rebuilt.
        this.viewX = -1;
        this.viewY = -1;
        this.firstCol = -1;
        this.firstRow = -1;
        this.bgColor = -1;
        this.loaded = false;
        backgroundImage = null;
        hasExtra = -1;
        // The extra map object is released but kept, and load reuses it when the next scene has an
        // extra block.
        if (extraMap != null) {
            extraMap.release();
        }
    }

    /**
     * Returns the label area containing the given point, or null.
     */
    public final MapLabel getCell(int x, int y) {
        // No labels were read for this scene, or clear ran since the last load.
        if (labels == null) {
            return null;
        } else {
            int tmp = labels.length;
            // Labels are tested in array order, so with overlapping areas the earliest label wins.
            for (int i = 0; i < tmp; ++i) {
                MapLabel cell;
                if ((cell = labels[i]).contains(x, y)) {
                    return cell;
                }
            }
        }

        return null;
    }

    /**
     * The path is resourcePrefix + kind + "/" + name + "." + kind. loadState becomes 3 on success and 2
     * on any failure, exceptions included.
     */
    public final boolean loadFromResource() {
        try {
            String kindPath = RecordCache.kindStoreNames[this.folderIndex];
            // Example: with a kind folder name K and resourceName 12 the file is resourcePrefix +
            // "K/12.K".
            String fileName = DataReader.resourcePrefix+kindPath + "/"+this.resourceName + "."+kindPath;
            byte[] originBytes = DataReader.readResource(fileName);
            // Scene resources are stored compressed; load parses only inflated bytes.
            byte[] decompresseBytes = Inflater.inflate(originBytes);
            if(this.load(new DataInputStream(new ByteArrayInputStream(decompresseBytes)))) {
                this.loadState = 3;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when load returns false or anything above throws, such as a missing resource or
        // a failed inflate.
        this.loadState = 2;
        return false;
    }

    /**
     * Same as loadFromResource, but for bytes already in memory (fetched or stored). The data is
     * inflated first.
     */
    public final boolean loadFromBytes(byte[] originByte) {
        try {
            // Same inflate-then-parse path as loadFromResource, without reading a file.
            byte[] decompresseBytes = Inflater.inflate(originByte);
            if(this.load(new DataInputStream(new ByteArrayInputStream(decompresseBytes)))) {
                this.loadState = 3;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // loadState 2 marks the failure either way, whether load returned false or an exception
        // was caught.
        this.loadState = 2;
        return false;
    }

    /**
     * Reads the tile sheets and copies their frames into a combined sheet of
     * 16 tiles per row.
     */
    private void readTiles(InputStream stream) throws Exception {
        // The tile count decides the size of the combined sheet, which always has 16 columns.
        short tileCount = DataReader.readShort(stream);
        // Rounds up to whole rows of 16: 37 tiles give 37 >> 4 = 2 rows plus one for the remaining
        // 5, so 3 rows and 48 slots.
        int rows = tileCount >> 4;
        if ((tileCount & 15) != 0) {
            ++rows;
        }

        this.spriteSheet = new SpriteSheet();
        this.spriteSheet.resourceName = "0";
        this.spriteSheet.setGrid(16, rows, this.cellWidth, this.cellHeight);
        // Depth values of the combined sheet, indexed by row * 16 + column; positions no copy
        // fills stay 0.
        byte[] tileIndexes = new byte[rows * 16];

        // Filled from the copy records below; positions no record fills stay 0.
        this.tileSlots = new byte[rows][16];

        // Number of source sheets, as one byte.
        int sheetCount = stream.read();

        this.tileIds = new int[this.spriteSheet.frames.length];
        for(int i = 0; i < sheetCount; ++i) {
            // Each source sheet is fetched through RecordCache by its numeric id as a string and
            // handed back with refetch once its frames are copied.
            SpriteSheet imageRes = (SpriteSheet)RecordCache.acquireObject(RecordCache.KIND_IMG, String.valueOf(DataReader.readShort(stream)), false);

            short copyCount = DataReader.readShort(stream);

            for(int j = 0; j < copyCount; ++j) {
                // Source position packs the column in the low nibble and the row in the high
                // nibble; 0x23 is column 3 of row 2.
                int srcPos = stream.read();
                int srcCol = srcPos & 15;
                int srcRow = (srcPos & 240)>>4;
                int dstCol = stream.read();
                int dstRow = stream.read();
                // Destination index in the 16-column sheet: row 2, column 5 gives (2 << 4) + 5 =
                // 37.
                int dstIndex = (dstRow << 4) + dstCol;
                int srcIndex = srcRow * imageRes.columns + srcCol;
                // Depth data is copied only when the source sheet carries it; otherwise the
                // destination keeps 0, which paintRegion draws as an ordinary tile.
                if(imageRes.tileIndexes != null) {
                    tileIndexes[dstIndex] =  imageRes.tileIndexes[srcIndex];
                }

                // The slot byte that follows each copy record decides between the static frame and
                // an animator for this position.
                this.tileSlots[dstRow][dstCol] = (byte)stream.read();
                // tileIds and the destination index go along with the frame request;
                // buildBackgroundImage later reads tileIds by sheet position.
                this.spriteSheet.frames[dstIndex] =  imageRes.getFrame(srcCol, srcRow, this.tileIds, dstIndex);
            }

            // Called for each source sheet right after its copy records are read.
            RecordCache.refetch(imageRes);
        }

        // Attached last, after every copy record has been read.
        this.spriteSheet.tileIndexes = tileIndexes;
    }

    /**
     * Parses the inflated scene in a fixed order: grid size, tiles, animators, cells, items,
     * labels, background colour, flags, mode, light level, a skipped block, map id and the
     * optional extra map. Any read failure sets the context error and returns false.
     */
    public final boolean load(InputStream stream)
            throws Exception {
        try {
            this.mapCols = DataReader.readShort(stream);
            this.mapRows = DataReader.readShort(stream);
            // Pixel size of the map, used to clamp the view and to place labels.
            this.mapWidth = this.colToX(this.mapCols);
            this.mapHeight = this.rowToY(this.mapRows);
            this.readTiles(stream);

            int ansCnt;
            // An animator count of 0 leaves animators as it was; tileSlots values must stay below
            // the count read here.
            if ((ansCnt = stream.read()) > 0) {
                this.animators = new SpriteAnimator[ansCnt];

                for (int i = 0; i < ansCnt; ++i) {
                    SpriteAnimator anim;
                    (anim = new SpriteAnimator()).game = this;
                    anim.readFrom(stream);
                    this.animators[i] = anim;
                }
            }
            // Needs mapCols and mapRows from the start of the stream; every drawing and minimap
            // pass indexes this table in 6-byte steps.
            cellData = decodeCells(stream, mapCols, mapRows);

            short itemCount = DataReader.readShort(stream);
            for (int i = 0; i < itemCount; ++i) {
                // Each item is pooled as record type 1 and linked into its object pool.
                MapItem obj;
                (obj = (MapItem)RecordCache.takeFromPool((byte) 1)).gameData = this;
                obj.load(stream);
                addToPool(obj);
            }

            int labelCount;
            // With a count of 0 labels stays as before; clear sets it to null between loads.
            if ((labelCount = stream.read()) > 0) {
                this.labels = new MapLabel[labelCount];

                for (int ii = 0; ii < labelCount; ++ii) {
                    MapLabel label;
                    (label = new MapLabel(this)).load(stream);
                    this.labels[ii] = label;
                }
            }

            // -1 means no background fill in paintRegion.
            this.bgColor = DataReader.readInt(stream);

            // the high bit marks an extra map block at the end of the stream
            this.sceneFlags = (byte)stream.read();
            // The byte is sign-extended, but masking with 1 still isolates the high bit: 0x85
            // gives hasExtra 0 and sceneFlags 0x05, while 0x05 gives hasExtra -1.
            hasExtra = ((sceneFlags >> 7 & 0x01) == 1)? (byte)0: (byte)-1;
            sceneFlags &= 0x7f;
            // One byte is read and discarded to keep the stream in step.
            stream.read();

            // Mode and light level are single unsigned bytes.
            this.mode = (short)stream.read();
            this.lightLevel = (byte)stream.read();
            // Skips the block DataReader.skipBlock reads from the stream; mapId follows it.
            DataReader.skipBlock(stream);
            mapId = DataReader.readInt(stream);
            // The extra map block can only be read here, after every other field.
            if(hasExtra != -1 ) {
                if (extraMap == null) {
                    extraMap = new TileMap3();
                }

                this.extraMap.load(stream);
            }
            // Closes the stream; load does not read from it again.
            stream.close();
            // Forces the next setViewPosition to recompute the visible cell range for the new
            // grid.
            this.firstCol = -1;
            this.firstRow = -1;
            // Runs after the extra map is loaded because it reads extraValues.
            buildBackgroundImage();

            // Set only on success; update and paint check it before touching any map data.
            this.loaded = true;
            return true;
        } catch (Exception e) {
            // The context error flag is set and the exception is printed; the caller sees only the
            // false result.
            this.context.errorState = GameContext.ERROR_LOAD;
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Moves the view to the given pixel position, clamped to the map.
     */
    public final void setViewPosition(int x, int y) {
        // Repeated calls with the same arguments do nothing; the check runs on the unclamped
        // values.
        if(x == this.viewX && y == this.viewY) {
            return;
        }
        // Clamped to at most mapWidth - viewWidth - 1: on a 640-pixel map with a 320-pixel view, x
        // = 400 becomes 319.
        if(x < 0) {
            x = 0;
        } else  {
            if(x >= this.mapWidth - viewWidth) {
                x = this.mapWidth - viewWidth - 1;
            }
        }

        if(y < 0) {
            // The vertical clamp follows the same rule with mapHeight and viewHeight.
            y = 0;
        } else if(y >= this.mapHeight - this.viewHeight) {
            y = this.mapHeight - this.viewHeight - 1;
        }

        // The first call creates the renderer through scrollTo; later calls only move it.
        if(this.renderer == null) {
            this.scrollTo(x, y);
        } else {
            this.renderer.setPosition(x, y);
        }

        // Stored after clamping, so viewX and viewY hold the position actually used.
        this.viewX = x;
        this.viewY = y;
        // The right and bottom view edges never go past the map edges.
        this.viewRight = this.viewX + viewWidth > this.mapWidth?this.mapWidth:this.viewX + viewWidth;
        this.viewBottom = this.viewY + this.viewHeight > this.mapHeight?this.mapHeight:this.viewY + this.viewHeight;
        // Drawing code subtracts clipX and clipY from map pixels to get screen pixels.
        this.clipX = this.viewX - this.originX;
        this.clipY = this.viewY - this.originY;

        // Cell containing the view's top-left pixel; the cell range and object sync change only
        // when this moves.
        int col = xToCol(this.viewX);
        int row = yToRow(this.viewY);
        // Scrolling within one cell keeps the old range and skips the object sync below.
        if(col != this.firstCol || row != this.firstRow) {
            this.firstCol = col;
            this.firstRow = row;
            this.lastCol = this.firstCol + this.visibleCols > this.mapCols?this.mapCols:this.firstCol + this.visibleCols;
            this.lastRow = this.firstRow + this.visibleRows > this.mapRows?this.mapRows:this.firstRow + this.visibleRows;
            // Lets renderFrontLayer create the depth sprites of the newly visible cells on the
            // next paint.
            this.needsRedraw = true;
            // Pool 0 objects are synced only here, once per change of visible cell.
            this.updateList((byte) 0);
        }

    }

    /**
     * Runs once per frame: advances counters, syncs pool 1, drops a target that is no longer valid
     * and frees dead effects. updateActors runs after the try block, so it still runs when an
     * earlier step throws.
     */
    public final void update() {

        // Before a successful load there are no cells or objects to update.
        if(!loaded) {
            return;
        }

        try {

            // Counts up and goes back to 0 on reaching Integer.MAX_VALUE, so it never overflows.
            if((++this.frameCounter) >= Integer.MAX_VALUE) {
                this.frameCounter = 0;
            }

            // The session frame count goes up once per map update.
            ++this.context.session.frameCount;
            // Syncs pool 1 objects before the target checks, so those checks see current
            // positions.
            this.updateLayer();

            // Skipped when the unit targets itself as a troop; a type 2 target is checked even
            // when its id matches the unit's.
            if (this.targetId != ((Actor) this.currentUnit).entityId || this.targetType == 2) {

                this.hoveredActor = this.getEntity(this.targetId, this.targetType);

                if (this.hoveredActor != null) {

                    // A target that left its layer or became inactive is dropped.
                    if (!this.hoveredActor.inLayer || !this.hoveredActor.active) {
                        this.resetTarget();
                    }

                    // Tagged or side 0 actors stay targeted only within 80 of the unit, the same
                    // limit selectBestTarget applies.
                    if (this.targetType == 2 && (((NpcCharacter) this.hoveredActor).tags != null || this.hoveredActor.side == 0) && !UiPainter.isWithinRadius(this.hoveredActor.tileX, this.hoveredActor.tileY, this.currentUnit.tileX, ((GameObject2) this.currentUnit).tileY, 80)) {
                        this.resetTarget();
                    }

                    // Side 0 troops stay targeted only within 110 of the unit.
                    if (this.targetType == 3 && this.hoveredActor.side == 0 && !UiPainter.isWithinRadius(this.hoveredActor.tileX, this.hoveredActor.tileY, this.currentUnit.tileX, ((GameObject2) this.currentUnit).tileY, 110)) {
                        this.resetTarget();
                    }
                } else {
                    // The target's entry is gone from both tables.
                    this.resetTarget();
                }
            }

            // Dead effects go back to the pool and free their slot for setEffect.
            for(int i = 0; i < 3; ++i) {
                if(this.effects[i] != null && !this.effects[i].isAlive()) {
                    RecordCache.returnToPool(this.effects[i]);
                    this.effects[i] = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Revives or removes inactive layer-1 objects after the target checks.
        this.updateActors();
    }

    /**
     * Walks the actor layer: hidden actors flagged as removed are shown again
     * at their spawn point, the others are dropped once no effect is attached to them (isDetached).
     */
    public final void updateActors() {

        // Only layer 1 is scanned; objects of layers 0 and 2 are not revived or removed here.
        GameObject2 o = this.layers[1];
        // Refreshed once per call.
        this.tickSeed = (short)(Screen2.frameTick << 8 | this.context.session.playerIndex);

        for(GameObject2 next; o != null; o = next) {
            // The successor is read before the checks. Only inactive objects are handled.
            next = o.nextInLayer;
            if(!o.active) {
                // Kind 2 objects are handled as NPC characters.
                if(o.kind == 2) {
                    NpcCharacter c;
                    // Removed NPCs come back active at their spawn point instead of being deleted.
                    if(((Actor)(c = (NpcCharacter)o)).removed) {
                        c.active = true;
                        ((Actor)c).removed = false;
                        // startX and startY are reset to the spawn point, which findNearbyTarget
                        // measures its radius from.
                        c.startX = c.spawnX;
                        c.startY = c.spawnY;
                        continue;
                    }
                    // Detached inactive NPCs leave actorsById, their pool and their layer.
                    if(c.isDetached()) {
                        this.removeActor(((Actor)c).key);
                    }
                    continue;
                }
                TroopUnit tu;
                // The current unit is never revived or removed here, even when inactive.
                if(o.kind == 3 && ((Actor)(tu = (TroopUnit)o)).entityId != ((Actor)this.currentUnit).entityId) {
                    if(((Actor)tu).removed) {
                        tu.active = true;
                        ((Actor)tu).removed = false;
                        tu.startX = ((Actor)tu).spawnX;
                        tu.startY = ((Actor)tu).spawnY;
                        continue;
                    }
                    // removeTroop unlinks the troop through removeFromPool.
                    if(tu.isDetached()) {
                        this.removeTroop(((Actor)tu).key);
                    }
                }
            }
        }

    }

    /**
     * Puts the selection into the no-target state that advanceTarget and update recognise.
     */
    public final void resetTarget() {
        this.targetId = ((Actor) this.currentUnit).entityId;
        this.targetType = this.currentUnit.kind;
        this.bestTarget = null;
    }

    /**
     * Draws the background first even before a load; the rest needs loaded data and a renderer.
     */
    public final void paint(Graphics g) {
        super.paintBackground(g);

        if (!loaded) {
            return;
        }
        try {
            // Saved so the shake offset of effect 0 can be undone after drawing.
            int cX = this.clipX;
            int cY = this.clipY;
            boolean renderDone = false;
            // Effect 0 shifts every later draw by its offset for this frame only.
            if (this.effects[0] != null) {
                this.clipX += effects[0].offsetX;
                this.clipY += effects[0].offsetY;
            }
            // When effect 1 reports that it painted the region, the base map render and the front
            // layer pass are skipped.
            if (this.effects[1] != null) {
                renderDone = this.effects[1].paintRegion(g, 0, 0);
            }
            // Normal path: the renderer draws the base map, then renderFrontLayer creates depth
            // sprites and draws layer 0.
            if (!renderDone) {
                this.renderer.paint(g);
                this.renderFrontLayer(g);
            } else {
                overlayActive = true;
            }
            // Effect 2 switches to the overlay order so it can be drawn between tiles and objects.
            if (this.effects[2] != null) {
                this.overlayActive = true;
            }

            // Overlays are drawn before objects and tiles in both orders.
            this.paintOverlays(g);
            // Overlay order draws the top tiles first, then effect 2, then objects; the normal
            // order draws objects under the top tiles.
            if (this.overlayActive) {
                this.paintTiles(g);
                if (this.effects[2] != null) {
                    effects[2].paintRegion(g, 0, 0);
                }
                this.paintObjects(g);
            } else {
                // Normal order: objects first, so layer 3 tiles and layer 2 objects cover them.
                this.paintObjects(g);
                this.paintTiles(g);
            }
            // Back parts of layer 1 objects are drawn last, after the tiles.
            this.paintBacks(g);
            this.overlayActive = false;
            // Restores the clip saved above; if drawing throws first, the shifted clip stays in
            // place.
            if (this.effects[0] != null) {
                this.clipX = cX;
                this.clipY = cY;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

    }

    /**
     * Places each label by its alignment and draws it only when its anchor is inside a 320 by 240
     * window at the clip position.
     */
    public final void paintLabels(Graphics g) {
        if(this.labels != null) {
            int count = this.labels.length;

            for(int i = 0; i < count; ++i) {
                MapLabel label;
                // Starts from the label's stored anchor before alignment is applied.
                short labelX = (label = this.labels[i]).labelX;
                short labelY = label.labelY;
                byte hAlign = label.hAlign;
                byte vAlign = label.vAlign;
                // The text width is needed to centre the text and to align it to the right edge.
                int textWidth = GameConfig.font.stringWidth(label.text);

                // vAlign 0 pins the label to the top of the map and centres it on labelX: a
                // 40-pixel text at labelX 100 is drawn from x 80, y 0.
                if(vAlign == 0) {
                    labelY = 0;
                    labelX -= textWidth >> 1;
                } else if(vAlign == 2) {
                    // vAlign 2 places it above the bottom edge by the small font height plus 10.
                    labelY = (short)(this.mapHeight - GameConfig.smallHeight - 10);
                    labelX -= textWidth >> 1;
                }

                // hAlign replaces any centred x: 3 puts the text 10 pixels from the left edge, 1
                // against the right edge.
                if(hAlign == 3) {
                    labelX = 10;
                } else if (hAlign == 1) {
                    // Right-aligned text ends exactly at mapWidth.
                    labelX = (short)(this.mapWidth - textWidth);
                }

                // Only the anchor point is tested, so text that starts inside the window is drawn
                // even if it runs past it.
                if (labelX >= clipX && labelY >= clipY && labelX <= clipX + 320 && labelY <= clipY + 240) {
                    UiPainter.drawLabelTag(label.text, labelX - clipX, labelY - clipY, true, g, textWidth);
                }
            }
        }

    }

    /**
     * Draws the top tile layer of the visible cells, then the objects of layer 2.
     */
    public final void paintTiles(Graphics graphics) {
        // Walks the visible cell range set by setViewPosition, one 6-byte record per cell.
        int rowStride = this.mapCols * 6;
        // Byte offset of the top-left visible cell; it moves by rowStride per row and by 6 per
        // column.
        int rowStart = this.firstRow * rowStride + this.firstCol * 6;
        // Screen y of the first visible row; each row adds cellHeight.
        int screenY = this.rowToY(this.firstRow) - this.clipY;

        for(int row = this.firstRow; row < this.lastRow; ++row) {
            int cell = rowStart;

            for(int col = this.firstCol; col < this.lastCol; ++col) {
                byte flags;
                // Only cells with a layer 3 tile are drawn in this pass.
                if(((flags = cellData[cell]) & tileFlagMasks[3]) != 0) {
                    byte attr = cellData[cell + 1];
                    // Skips the tile bytes of lower layers to reach the layer 3 byte: flags 0xB0
                    // (layers 0, 1 and 3) put it at cell + 4.
                    int nextStart = cell + 2;
                    if((flags & tileFlagMasks[0]) != 0) {
                        ++nextStart;
                    }

                    if((flags & tileFlagMasks[1]) != 0) {
                        ++nextStart;
                    }

                    if((flags & tileFlagMasks[2]) != 0) {
                        ++nextStart;
                    }

                    if((flags & tileFlagMasks[3]) != 0) {
                        // Low nibble is the sheet column, high nibble the sheet row.
                        byte tile = cellData[nextStart];
                        int screenX = colToX(col) - clipX;
                        int tileCol = tile & 15;
                        int tileRow = (tile & 240) >> 4;
                        // Decides between the static sheet frame and an animator.
                        byte slot = tileSlots[tileRow][tileCol];
                        // Layer 3 tiles flip only horizontally.
                        boolean flipX = (attr & flipXBits[3]) != 0;

                        // -1 means no animator, so the frame is taken straight from the sheet.
                        if(slot == -1) {
                            spriteSheet.drawFrame(graphics, tileCol, tileRow, screenX, screenY, flipX, false);
                        } else {
                            animators[slot].draw(graphics, screenX, screenY, flipX, false);
                        }
                    }
                }

                // Every cell record is 6 bytes, whatever it holds.
                cell += 6;
            }

            rowStart += rowStride;
            screenY += this.cellHeight;
        }

        // Layer 2 objects go on top of the layer 3 tiles.
        for(GameObject2 o = this.layers[2]; o != null; o = o.nextInLayer) {
            o.renderFront(graphics);
        }
    }

    /**
     * Draws the front of layer 1 objects in depth order; in overlay mode only kinds 5, 2 and 3 are
     * drawn, otherwise troops appear only once their lifeState is STATE_DONE.
     */
    public final void paintObjects(Graphics g) {
        for(GameObject2 o = this.layers[1]; o != null; o = o.nextInLayer) {
            // Other kinds are left out of the overlay order entirely.
            if(this.overlayActive) {
                if(o.kind == 5 || o.kind == 2 || o.kind == 3) {
                    o.renderFront(g);
                }
            } else if(o.kind == 3) {
                if(o.lifeState == GameObject2.STATE_DONE) {
                    o.renderFront(g);
                }
            } else {
                o.renderFront(g);
            }
        }
    }

    /**
     * Draws the back part of each layer 1 object in depth order.
     */
    public final void paintBacks(Graphics g) {
        for(GameObject2 o = this.layers[1]; o != null; o = o.nextInLayer) {
            o.renderBack(g);
        }

    }

    /**
     * Draws overlays of layer 1 objects in depth order; paint calls this before objects and tiles.
     */
    public final void paintOverlays(Graphics g) {
        for(GameObject2 o = this.layers[1]; o != null; o = o.nextInLayer) {
            o.renderOverlay(g);
        }

    }

    /**
     * Draws a 64x64 tile window of the map around the current unit.
     */
    public final void drawMinimap(Graphics g, short x, short y) {
        // The window is 64 cells each way and follows the unit's posX and posY as cell
        // coordinates.
        short top;
        int bottom;
        // Maps shorter than 64 rows are shown whole and centred vertically in the 64-pixel box.
        if(this.mapRows < 64) {
            top = 0;
            bottom = this.mapRows;
            // Subtraction binds before the shift: 40 rows add (64 - 40) >> 1 = 12 to y.
            y += 64 - this.mapRows >> 1;
        } else {
            // Centres on the unit, then pulls back at the bottom edge: posY 90 on a 100-row map
            // gives top 58, then 36, and bottom 100.
            if((top = (short)(this.currentUnit.posY - 32)) + 64 > this.mapRows) {
                top = (short)(this.mapRows - 64);
            }

            // bottom is taken before top is clamped at 0: posY 10 gives top -22, bottom 42, then
            // top 0, so rows 0 to 42 are shown.
            bottom = (short)(top + 64);
            // Near the top edge the window starts at row 0.
            if(top < 0) {
                top = 0;
            }
        }

        short left;
        int right;
        // Columns follow the same rule as rows.
        if(this.mapCols < 64) {
            left = 0;
            right = this.mapCols;
            x += 64 - this.mapCols >> 1;
        } else {
            // Same centring and edge pull-back as top, using posX against mapCols.
            if((left = (short)(this.currentUnit.posX - 32)) + 64 > this.mapCols) {
                left = (short)(this.mapCols - 64);
            }

            right = (short)(left + 64);
            if(left < 0) {
                left = 0;
            }
        }

        // The whole image is shifted so the window's top-left cell lands at x, y; one pixel per
        // cell.
        if(this.backgroundImage != null) {
            g.drawImage(this.backgroundImage, x - left, y - top, GameConfig.anchorTopLeft);
        }

        // Label points are cell positions drawn as single pixels when inside the window.
        if(this.labels != null) {
            int labelCount = this.labels.length;
            for(int i = 0; i < labelCount; i++) {
                short[][] points;
                int pointCount = (points = this.labels[i].points).length;
                for(int j = 0; j < pointCount; j++) {
                    short[] point;
                    if((point = points[j])[0] >= left && point[0] <= right && point[1] >= top && point[1] <= bottom) {
                        // Alternates between two colours, three animFrame ticks each.
                        if(GameContext.animFrame % 6 < 3) {
                            g.setColor(16777215);
                        } else {
                            g.setColor(12584117);
                        }

                        // Cell positions become pixels by offsetting from the window's corner.
                        g.fillRect(x + point[0] - left, y + point[1] - top, 1, 1);
                    }
                }
            }
        }

        // Walks pool 1, the objects synced every update, as the minimap's entity source.
        GameObject2 node = this.objectLists[1];
        while(node != null) {
            if(node.posX >= left && node.posX <= right && node.posY >= top && node.posY <= bottom && node.active) {
                // NPCs appear only if they have poses or are faction 4, coloured by faction.
                if(node.kind == 2) {
                    NpcCharacter npc;
                    // An NPC with no poses and a faction other than 4 is skipped.
                    if((npc = (NpcCharacter)node).poses == null && npc.faction != 4) {
                        node = node.next;
                        continue;
                    }
                    g.setColor(ColorPalette.getColor(npc.faction));
                    if(node.posX >= left && node.posX <= right && node.posY >= top && node.posY <= bottom) {
                        // Dots pulse between 1 and 2 pixels every two animFrame ticks.
                        if(GameContext.animFrame % 4 < 2) {
                            g.fillRect(x + node.posX - left, y + node.posY - top, 1, 1);
                        } else {
                            g.fillRect(x + node.posX - left, y + node.posY - top, 2, 2);
                        }
                    }

                    // A single pose below 4 adds an icon from the NPC icon strip.
                    if(npc.poses != null && npc.poses.length == 1 && npc.poses[0] < 4 && node.posX >= left && node.posX <= right && node.posY >= top && node.posY <= bottom) {
                        // Each icon is 12 by 13 pixels, chosen at x = pose * 12 in the strip and
                        // drawn centred above the dot.
                        UiPainter.drawImageClipped(NpcCharacter.npcIcon, x + node.posX - left - 6, y + node.posY - top - 13, npc.poses[0] * 12, 0, 12, 13, g);
                    }
                } else if(node.kind == 3) {
                    Actor troop = (TroopUnit)node;
                    // The troop dot takes its faction's colour from the palette.
                    if(this.context.ownedIds.containsKey(troop.key)) {
                        g.setColor(ColorPalette.getColor(troop.faction));
                        if(node.posX >= left && node.posX <= right && node.posY >= top && node.posY <= bottom) {
                            if(GameContext.animFrame % 4 < 2) {
                                g.fillRect(x + node.posX - left, y + node.posY - top, 1, 1);
                            } else {
                                g.fillRect(x + node.posX - left, y + node.posY - top, 2, 2);
                            }
                        }
                    }
                }
            }
            node = node.next;
        }

        // Placeholders for actors use width and height as cell coordinates, the values moveScript
        // stores.
        Enumeration scripts = this.scriptsA.elements();
        while(scripts.hasMoreElements()) {
            ScriptData script;
            // Skipped when it has no label and its encoding is not 4, or when it lies outside the
            // window.
            if((script = (ScriptData)scripts.nextElement()).label == null && script.encoding != 4 || script.width < left || script.width > right
                    || script.height < top || script.height > bottom) {
                continue;
            }
            // encoding doubles as the palette index for the dot.
            g.setColor(ColorPalette.getColor(script.encoding));
            if(script.width >= left && script.width <= right && script.height >= top && script.height <= bottom) {
                if(GameContext.animFrame % 4 < 2) {
                    g.fillRect(x + script.width - left, y + script.height - top, 1, 1);
                } else {
                    g.fillRect(x + script.width - left, y + script.height - top, 2, 2);
                }
            }

            // Same icon rule as NPCs, with cachedData[0] in place of the pose.
            if(script.cachedData != null && script.cachedData.length == 1 && script.cachedData[0] < 4 && script.width >= left && script.width <= right && script.height >= top
                    && script.height <= bottom) {
                UiPainter.drawImageClipped(NpcCharacter.npcIcon, x + script.width - left - 6, y + script.height - top - 13, script.cachedData[0] * 12, 0, 12, 13, g);
            }
        }

        // Troop placeholders: encoding 4 ones are always drawn, and owned ones are drawn in their
        // own encoding colour.
        Enumeration troopScripts = this.scriptsB.elements();
        while(troopScripts.hasMoreElements()) {
            ScriptData script;
            // Encoding 4 uses palette colour 4, the same colour as faction 4 troops.
            if((script = (ScriptData)troopScripts.nextElement()).encoding == 4) {
                g.setColor(ColorPalette.getColor((byte)4));
                if(script.width >= left && script.width <= right && script.height >= top && script.height <= bottom) {
                    if(GameContext.animFrame % 4 < 2) {
                        g.fillRect(x + script.width - left, y + script.height - top, 1, 1);
                    } else {
                        g.fillRect(x + script.width - left, y + script.height - top, 2, 2);
                    }
                }
            }

            // An owned placeholder with encoding 4 is drawn a second time, in the colour of its
            // own encoding.
            if(this.context.ownedIds.containsKey(script.id) && script.width >= left && script.width <= right && script.height >= top && script.height <= bottom) {
                g.setColor(ColorPalette.getColor(script.encoding));
                if(GameContext.animFrame % 4 < 2) {
                    g.fillRect(x + script.width - left, y + script.height - top, 1, 1);
                    continue;
                }
                g.fillRect(x + script.width - left, y + script.height - top, 2, 2);
            }
        }

        // Every faction 4 troop in the table is drawn, whether or not it is in pool 1.
        Enumeration troops = this.troopsByKey.elements();
        while(troops.hasMoreElements()) {
            TroopUnit troop = (TroopUnit)troops.nextElement();
            GameObject2 troopNode = troop;
            // Other factions are skipped in this loop.
            if(troop.faction == 4) {
                g.setColor(ColorPalette.getColor((byte)4));
                if(troopNode.posX >= left && troopNode.posX <= right && troopNode.posY >= top && troopNode.posY <= bottom) {
                    if(GameContext.animFrame % 4 < 2) {
                        g.fillRect(x + troopNode.posX - left, y + troopNode.posY - top, 1, 1);
                        continue;
                    }
                    g.fillRect(x + troopNode.posX - left, y + troopNode.posY - top, 2, 2);
                }
            }
        }

        // The unit is drawn last so it stays on top.
        if(this.currentUnit != null && this.currentUnit.active) {
            g.setColor(16777215);
            if(this.currentUnit.posX >= left && this.currentUnit.posX <= right && this.currentUnit.posY >= top && this.currentUnit.posY <= bottom) {
                // The unit pulses between a 2-pixel and a 4-pixel square; the return only ends the
                // method since this is its last step.
                if(GameContext.animFrame % 4 < 2) {
                    g.fillRect(x + this.currentUnit.posX - left, y + this.currentUnit.posY - top, 2, 2);
                    return;
                }
                // The larger square starts one pixel up and left so both sizes share a centre.
                g.fillRect(x + this.currentUnit.posX - left - 1, y + this.currentUnit.posY - top - 1, 4, 4);
            }
        }

    }

    /**
     * Unlinks the object from its layer list, moving the head or tail when it was at either end;
     * the object must be in the layer named by its layer field.
     */
    public final void removeFromLayer(GameObject2 o) {
        byte op = o.layer;
        // With no predecessor the object was the head.
        if(o.prev != null) {
            o.prev.nextInLayer = o.nextInLayer;
        } else {
            layers[op] = o.nextInLayer;
        }

        // With no successor the object was the tail.
        if(o.nextInLayer != null) {
            o.nextInLayer.prev = o.prev;
        } else {
            layerTails[op] = o.prev;
        }

        // Cleared links let insertIntoLayer add the object again later.
        o.nextInLayer = null;
        o.prev = null;
        o.inLayer = false;
    }

    /**
     * Inserts the object into its layer, ordered by tileY then tileX,
     * searching from the head or from the tail.
     */
    public final void insertIntoLayer(GameObject2 object, boolean fromHead) {
        // The target list is chosen by the object's own layer field.
        byte layer = object.layer;
        object.inLayer = true;
        // An empty layer takes the object as both head and tail.
        if(this.layers[layer] == null) {
            this.layers[layer] = layerTails[layer] = object;
            object.prev = null;
            object.nextInLayer = null;
        } else {
            GameObject2 cursor;
            // From the head the object goes before the first node at or after its position, so it
            // precedes equal nodes. Inserting tileY 4 into 1, 3, 5 stops at 5.
            if(fromHead) {
                cursor = this.layers[layer];

                while(true) {
                    // Every node is before the object, so it becomes the new tail.
                    if(cursor == null) {
                        layerTails[layer].nextInLayer = object;
                        object.prev = layerTails[layer];
                        object.nextInLayer = null;
                        layerTails[layer] = object;
                        break;
                    }
                    // Order key: tileY first, tileX breaks ties.
                    if(cursor.tileY > object.tileY || cursor.tileY == object.tileY && cursor.tileX >= object.tileX) {
                        GameObject2 before = cursor.prev;
                        cursor.prev = object;
                        object.nextInLayer = cursor;
                        object.prev = before;
                        if(before == null) {
                            this.layers[layer] = object;
                        } else {
                            before.nextInLayer = object;
                        }
                        break;
                    }

                    cursor = cursor.nextInLayer;
                }
            } else {
                // From the tail the object goes after the last node at or before its position, so
                // it follows equal nodes.
                cursor = layerTails[layer];

                while(true) {
                    // Every node is after the object, so it becomes the new head.
                    if(cursor == null) {
                        this.layers[layer].prev = object;
                        object.nextInLayer = this.layers[layer];
                        object.prev = null;
                        this.layers[layer] = object;
                        break;
                    }

                    // Mirror of the head search, with the comparisons reversed.
                    if(cursor.tileY < object.tileY || cursor.tileY == object.tileY && cursor.tileX <= object.tileX) {
                        GameObject2 after = cursor.nextInLayer;
                        cursor.nextInLayer = object;
                        object.prev = cursor;
                        object.nextInLayer = after;
                        if(after == null) {
                            layerTails[layer] = object;
                        } else {
                            after.prev = object;
                        }
                        break;
                    }

                    cursor = cursor.prev;
                }
            }

        }
    }

    /**
     * Moves the object towards the tail until the layer order holds again.
     */
    public final boolean relinkUp(GameObject2 object) {
        // For an object whose key grew: it is moved forward past every node that now sorts before
        // it. Returns true only when it moved.
        byte layer = object.layer;
        // The tail has nothing after it.
        if(layerTails[layer] == object) {
            return false;
        }
        // Scanning starts from the current successor; the rest of the list must already be sorted.
        GameObject2 cursor = object.nextInLayer;

        GameObject2 before;
        while(true) {
            // No later node sorts at or after the object, so it moves to the tail; its successor
            // exists because it was not the tail.
            if(cursor == null) {
                object.nextInLayer.prev = object.prev;
                if(object == this.layers[layer]) {
                    this.layers[layer] = object.nextInLayer;
                } else {
                    object.prev.nextInLayer = object.nextInLayer;
                }

                object.prev = layerTails[layer];
                cursor = layerTails[layer];
                cursor.nextInLayer = object;
                object.nextInLayer = null;
                layerTails[layer] = object;
                return true;
            }

            // First node at or after the object in tileY, then tileX order; the object belongs
            // just before it.
            if(cursor.tileY > object.tileY || cursor.tileY == object.tileY && cursor.tileX >= object.tileX) {
                // Example: in A(1) O(6) B(3) C(5) D(8) the scan stops at D, and O is moved between
                // C and D.
                if(cursor != object.nextInLayer) {
                    object.nextInLayer.prev = object.prev;
                    if(object == this.layers[layer]) {
                        this.layers[layer] = object.nextInLayer;
                    } else {
                        object.prev.nextInLayer = object.nextInLayer;
                    }

                    before = cursor.prev;
                    before.nextInLayer = object;
                    cursor.prev = object;
                    object.prev = before;
                    object.nextInLayer = cursor;
                    return true;
                }

                // The successor already sorts after the object, so the order holds and nothing
                // changes.
                return false;
            }
            cursor = cursor.nextInLayer;
        }
    }

    /**
     * Moves the object towards the head until the layer order holds again.
     */
    public final boolean relinkDown(GameObject2 object) {
        // For an object whose key shrank: it is moved back past every node that now sorts after
        // it. Returns true only when it moved.
        byte layer = object.layer;
        // The head has nothing before it.
        if(this.layers[layer] == object) {
            return false;
        } else {
            GameObject2 cursor = object.prev;

            GameObject2 after;
            while(true) {
                // No earlier node sorts at or before the object, so it becomes the new head.
                if(cursor == null) {
                    object.prev.nextInLayer = object.nextInLayer;
                    if(object == layerTails[layer]) {
                        layerTails[layer] = object.prev;
                    } else {
                        object.nextInLayer.prev = object.prev;
                    }

                    object.nextInLayer = this.layers[layer];
                    this.layers[layer].prev = object;
                    object.prev = null;
                    this.layers[layer] = object;
                    return true;
                }

                // First node, scanning backwards, at or before the object; the object belongs just
                // after it.
                if(cursor.tileY < object.tileY || cursor.tileY == object.tileY && cursor.tileX <= object.tileX) {
                    if(cursor != object.prev) {
                        object.prev.nextInLayer = object.nextInLayer;
                        if(object == layerTails[layer]) {
                            layerTails[layer] = object.prev;
                        } else {
                            object.nextInLayer.prev = object.prev;
                        }

                        after = cursor.nextInLayer;
                        after.prev = object;
                        cursor.nextInLayer = object;
                        object.nextInLayer = after;
                        object.prev = cursor;
                        return true;
                    }

                    // The predecessor already sorts before the object, so the order is unchanged.
                    return false;
                }
                cursor = cursor.prev;
            }

        }
    }

    /**
     * Kind 2 goes to actorsById and kind 3 to troopsByKey, each dropping a placeholder under the
     * same key; every kind is added to its pool, since addToPool runs for all of them.
     */
    public final void addActor(Actor a) {
        if(a.kind == 2) {
            actorsById.put(a.key, a);
            // A live actor replaces its placeholder script.
            if (scriptsA.containsKey(a.key)) {
                removeScript(a.kind, a.key);
            }
        } else if(a.kind == 3) {
            troopsByKey.put(a.key, a);
            if (scriptsB.containsKey(a.key)) {
                removeScript(a.kind, a.key);
            }
        }
        // Pools the object by its pool field even for kinds that go into neither table.
        addToPool(a);
    }

    /**
     * The reverse of addActor: a placeholder replaces any live actor or troop of the same id,
     * removing it through removeActor or removeTroop.
     */
    public final void registerScript(ScriptData data) {
        if (data.type == 2) {
            this.scriptsA.put(data.id, data);
            // The actor is removed after the script is stored, so the minimap keeps showing the id
            // as a placeholder.
            if (this.actorsById.containsKey(data.id)) {
                this.removeActor(data.id);
                return;
            }
        } else if (data.type == 3) {
            this.scriptsB.put(data.id, data);
            // Troops follow the same rule with scriptsB.
            if (this.troopsByKey.containsKey(data.id)) {
                this.removeTroop(data.id);
            }
        }
    }

    /**
     * Unknown kinds and missing keys are ignored.
     */
    public final void removeScript(byte kind, String key) {
        ScriptData script;
        if (kind == 2) {
            if ((script = (ScriptData) this.scriptsA.get(key)) != null) {
                // update runs before the script leaves the table and returns to the pool.
                script.update();
                this.scriptsA.remove(key);
                RecordCache.returnToPool(script);
                return;
            }
        } else if (kind == 3 && (script = (ScriptData) this.scriptsB.get(key)) != null) {
            script.update();
            this.scriptsB.remove(key);
            RecordCache.returnToPool(script);
        }

    }

    /**
     * Only the stored position changes; ids with no placeholder are ignored.
     */
    public final void moveScript(int clientId, byte type, short x, short y) {
        ScriptData script = null;
        if (type == 2) {
            script = (ScriptData) this.scriptsA.get(String.valueOf(clientId));
        } else if (type == 3) {
            script = (ScriptData) this.scriptsB.get(String.valueOf(clientId));
        }

        if (script != null) {
            // width and height hold the cell x and y that drawMinimap reads.
            script.width = x;
            script.height = y;
        }
    }

    /**
     * Missing keys are ignored.
     */
    public final void removeActor(String key) {
        Actor a;
        if ((a = (Actor) actorsById.get(key)) == null) {
            return;
        }
        // Clearing removed as well stops updateActors from reviving the actor at its spawn point.
        a.active = a.removed = false;
        actorsById.remove(key);

        // Also unlinks the actor from its layer, calls update and returns it to the pool.
        removeFromPool(a);

        // Checked again in case the actor is still linked into a layer.
        if (a.inLayer) {
            this.removeFromLayer(a);
        }
        a.update();
    }

    /**
     * Like removeActor for troopsByKey; the layer unlink happens inside removeFromPool.
     */
    public final void removeTroop(String key) {
        Actor a;
        if ((a = (Actor) troopsByKey.get(key)) == null) {
            return;
        }
        a.active = a.removed = false;
        troopsByKey.remove(key);

        removeFromPool(a);

        a.update();
    }

    /**
     * The unit goes through addActor, so it is filed by its kind and pooled like any actor.
     */
    public final void setCurrentUnit(TroopUnit o) {
        this.currentUnit = o;
        this.addActor(o);
    }

    /**
     * Pool 1 is synced on every update.
     */
    private final void updateLayer() {
        updateList((byte)1);
    }

    /**
     * Pushes the object onto the front of its pool list, so newer objects are visited first.
     */
    public final void addToPool(GameObject2 object) {
        byte pool = object.pool;
        GameObject2 head = this.objectLists[pool];
        // prev2 is the back link; the head has none.
        object.next = head;
        object.prev2 = null;
        if(head != null) {
            head.prev2 = object;
        }

        this.objectLists[pool] = object;
    }

    /**
     * Unlinks the object from its pool, takes it out of its layer, calls update and returns it to
     * RecordCache; callers must not use it afterwards.
     */
    public final void removeFromPool(GameObject2 object) {
        byte pool;
        GameObject2 head = this.objectLists[pool = object.pool];
        // A predecessor gets the object's successor; otherwise the successor becomes the new head.
        if(object.prev2 != null) {
            object.prev2.next = object.next;
        } else {
            // Only a local copy changes here; it is written back below.
            head = object.next;
        }

        if(object.next != null) {
            object.next.prev2 = object.prev2;
        }

        object.next = null;
        object.prev2 = null;
        // Stores the head whether or not it changed.
        this.objectLists[pool] = head;
        // Layer membership is dropped before the object returns to the pool.
        if(object.inLayer) {
            this.removeFromLayer(object);
        }

        // Called before pooling so the object finishes its own cleanup first.
        object.update();
        RecordCache.returnToPool(object);
    }

    /**
     * Calls syncFromGameData on every object of one pool, newest first.
     */
    public final void updateList(byte pool) {
        GameObject2 object = this.objectLists[pool];
        GameObject2 next;

        // the successor is read first because update may unlink the object
        for(; object != null; object = next) {
            next = object.next;
            object.syncFromGameData();
        }
    }

    /**
     * The old effect in the slot goes back to the pool before being replaced; idx must be 0 to 2.
     */
    public final void setEffect(Particle pi, int idx) {
        if(this.effects[idx] != null) {
            RecordCache.returnToPool(this.effects[idx]);
        }

        this.effects[idx] = pi;
    }

    /**
     * Reads the cell table. Each cell takes 6 bytes: flag bits, attribute bits
     * and one tile byte for each layer flag that is set.
     */
    public final static byte[] decodeCells(InputStream stream, int cols, int rows)
    throws Exception {
        int total;
        // A fixed 6 bytes per cell lets any cell be found at index * 6 without scanning.
        byte[] cellBytes = new byte[(total = rows * cols) * 6];

        int aryIndex = 0;
        for (int i = 0; i < total; i++) {

            // Every cell starts with its flag byte.
            int topCell = stream.read();
            cellBytes[aryIndex] = (byte) topCell;
            // Cells with no layer bit take one stream byte; their other five bytes stay 0.
            if ((topCell & 0xF0) != 0) {
                cellBytes[(aryIndex + 1)] = (byte) stream.read();

                // Count of bytes filled: flag and attribute plus one per set layer bit, at most 6.
                // Flags 0x50 (layers 0 and 2) fill offsets 1 to 3 and leave 4 and 5 at 0.
                int bytesToRead = 2;
                if ((topCell & tileFlagMasks[0]) != 0) {
                    ++bytesToRead;
                }
                if ((topCell & tileFlagMasks[1]) != 0) {
                    ++bytesToRead;
                }

                if ((topCell & tileFlagMasks[2]) != 0) {
                    ++bytesToRead;
                }

                if ((topCell & tileFlagMasks[3]) != 0) {
                    ++bytesToRead;
                }

                // Tile bytes are stored in layer order, which is how the draw passes find each
                // layer by skipping the lower ones.
                for (int byteOffset = 2; byteOffset < bytesToRead; ++byteOffset) {
                    cellBytes[(aryIndex + byteOffset)] = (byte) stream.read();

                }
            }

            // Advances a full record whether or not all six bytes were used.
            aryIndex += 6;
        }

        return cellBytes;
    }

    /**
     * Builds the minimap image with one pixel per cell, taken from the
     * colour of the first tile layer present in the cell.
     */
    private void buildBackgroundImage() {

        int[] mapIds;
        int count;
        // Walks cells row by row with the same 6-byte records as the draw passes.
        int rowStride = mapCols * 6;
        int rowStart = 0;
        int imageRgb = 0;

        // One value per cell; -1 marks a cell no layer has filled yet.
        mapIds = new int[count = mapCols * mapRows];
        for (int i = 0; i < count; i++) {
            mapIds[i] = -1;
        }

        for (int rows = 0; rows < mapRows; rows++) {

            int idx = rowStart;
            for (int cols = 0; cols < mapCols; cols++) {
                byte flags = cellData[idx];
                byte typeDown = cellData[(idx + 1)];
                int topPointIdx = idx + 2;

                // Only the lowest layer present sets the value; the else-if chain ignores higher
                // layers.
                if ((flags & tileFlagMasks[0]) != 0) {
                    byte tilePos = cellData[topPointIdx];
                    int col = tilePos & 15;
                    int row = (tilePos & 240) >> 4;
                    byte srcPix;
                    // Static tiles read tileIds at their sheet position; animated ones at the
                    // column and row held in frameData[0] and frameData[1].
                    if ((srcPix = tileSlots[row][col]) == -1) {
                        if (mapIds[rows * mapCols + cols] == -1) {
                            mapIds[rows * mapCols + cols] = tileIds[row * spriteSheet.columns + col];
                        }
                    } else if (mapIds[rows * mapCols + cols] == -1) {
                        // The sheet column comes from frameData[0] and the row from frameData[1]:
                        // column 3 of row 2 on a 16-column sheet reads index 35.
                        mapIds[rows * mapCols + cols] = tileIds[animators[srcPix].frameData[0] + animators[srcPix].frameData[1] * spriteSheet.columns];
                    }

                } else if ((flags & tileFlagMasks[1]) != 0) {
                    byte tilePos = cellData[topPointIdx];
                    int col = tilePos & 15;
                    int row = (tilePos & 240) >> 4;
                    byte srcPix;
                    if ((srcPix = tileSlots[row][col]) == -1) {
                        if (mapIds[rows * mapCols + cols] == -1) {
                            mapIds[rows * mapCols + cols] = tileIds[row * spriteSheet.columns + col];
                        }
                    } else if (mapIds[rows * mapCols + cols] == -1) {
                        mapIds[rows * mapCols + cols] = tileIds[animators[srcPix].frameData[0] + animators[srcPix].frameData[1] * spriteSheet.columns];
                    }

                } else if ((flags & tileFlagMasks[2]) != 0) {
                    // bit 0 of the attributes selects the upper half of the sheet
                    byte tilePos = cellData[topPointIdx];
                    // Bit 0 moves the row down 16, so tile byte 0x12 with the bit set reads sheet
                    // column 2 of row 17.
                    int high = typeDown & 1;
                    int col = tilePos & 15;
                    int row = ((tilePos & 240) >> 4) + (high << 4);
                    byte srcPix;
                    if ((srcPix = tileSlots[row][col]) == -1) {
                        if (mapIds[rows * mapCols + cols] == -1) {
                            mapIds[rows * mapCols + cols] = tileIds[row * spriteSheet.columns + col];
                        }
                    } else if (mapIds[rows * mapCols + cols] == -1) {
                        mapIds[rows * mapCols + cols] = tileIds[animators[srcPix].frameData[0] + animators[srcPix].frameData[1] * spriteSheet.columns];
                    }

                } else if ((flags & tileFlagMasks[3]) != 0) {
                    byte tilePos = cellData[topPointIdx];
                    int col = tilePos & 15;
                    int row = (tilePos & 240) >> 4;
                    byte srcPix;
                    if ((srcPix = tileSlots[row][col]) == -1) {
                        if (mapIds[rows * mapCols + cols] == -1) {
                            mapIds[rows * mapCols + cols] = tileIds[row * spriteSheet.columns + col];
                        }
                    } else if (mapIds[rows * mapCols + cols] == -1) {
                        mapIds[rows * mapCols + cols] = tileIds[animators[srcPix].frameData[0] + animators[srcPix].frameData[1] * spriteSheet.columns];
                    }
                }

                idx += 6;
            }

            rowStart += rowStride;
        }

        // The first filled value, in cell order, stands in when cell 0 has nothing of its own.
        for (int i = 0; i < count; i++) {
            if (mapIds[i] != -1) {
                imageRgb = mapIds[i];
                break;
            }

        }
        for (int i = 0; i < count; i++) {
            // Without an extra map or its values, empty or 0 cells copy the previous pixel. With
            // them, empty cells take extraValues per 3 map rows.
            if (hasExtra == -1 || extraMap.extraValues.length == 0) {
                // Copying the previous value spreads each colour rightwards through empty cells
                // and on into the start of the next row.
                if (mapIds[i] == -1 || mapIds[i] == 0) {

                    if (i == 0) {
                        mapIds[i] = imageRgb;
                    } else {
                        mapIds[i] = mapIds[i - 1];
                    }
                }
            } else {
                // Each extra value covers three map rows: cell row 7 reads extraValues[2].
                int rows = i / mapCols;
                if (mapIds[i] == -1) {
                    mapIds[i] = extraMap.extraValues[rows / 3];
                } else if (mapIds[i] == 0) {

                    if (i == 0) {
                        mapIds[i] = imageRgb;
                    } else {
                        mapIds[i] = mapIds[i - 1];
                    }
                }
            }

            // Keeps the low 24 bits and sets the alpha byte to 0xdd, so 0x00336699 becomes
            // 0xdd336699.
            mapIds[i] = (0xdd << 24) + (((mapIds[i] & 0x00ff0000) >> 16) << 16) + (((mapIds[i] & 0x0000ff00) >> 8) << 8) + (mapIds[i] & 0x000000ff);
        }
        // One pixel per cell, with the alpha channel used.
        backgroundImage = Image.createRGBImage(mapIds, mapCols, mapRows, true);
    }

    /**
     * Draws the tile layers of a map region at the given position, without
     * the view offset.
     */
    public final void paintRegion(Graphics graphics, int x, int y, int screenX, int screenY, int width, int heightCnt) {
        // Reset before and after, so the count only covers this call.
        this.drawIndex = 0;
        // Pixel region to cell range; the end cells are exclusive.
        int col = xToCol(screenX);
        int endCol = xToCol(screenX + width);
        int row = yToRow(screenY);
        int endRow = yToRow(screenY + heightCnt);
        // The range is clamped to the grid so out-of-map regions draw nothing beyond the fill.
        if (row < 0) {
            row = 0;
        }
        if (col < 0) {
            col = 0;
        }
        if (endCol > mapCols) {
            endCol = mapCols;
        }
        if (endRow > mapRows) {
            endRow = mapRows;
        }

        // With an extra map the region gets a fixed fill colour; otherwise bgColor is used unless
        // it is -1.
        if (hasExtra != - 1) {
            graphics.setColor(14545139);
            graphics.fillRect(x, y, width, heightCnt);
        } else {
            if (this.bgColor != -1) {
                graphics.setColor(this.bgColor);
                graphics.fillRect(x, y, width, heightCnt);
            }
        }

        // Depth values per sheet position, read for layer 2 tiles.
        byte[] tiles = this.spriteSheet.tileIndexes;
        int rdx = mapCols * 6;
        // Byte offset of the first cell in the range.
        int imageYOffset = row * rdx + col * 6;
        int drawY = 0;

        for (int startRow = row; startRow < endRow; ++startRow) {

            int dx2 = imageYOffset;
            int drawX = 0;

            for (int startCol = col; startCol < endCol; ++startCol) {
                byte topPoint;
                // Only cells with a tile in layers 0 to 2 are drawn; layer 3 is left to
                // paintTiles.
                if (((topPoint = cellData[dx2]) & drawMask) != 0) {
                    byte attr = cellData[dx2 + 1];
                    int ptidx = dx2 + 2;

                    if((topPoint & tileFlagMasks[0]) != 0) {
                        // Each present layer consumes one tile byte, so later layers read the next
                        // offset.
                        byte tilePos = cellData[ptidx++];
                        int tileCol = tilePos & 15;
                        int tileRow = (tilePos & 240) >> 4;
                        byte frame = tileSlots[tileRow][tileCol];
                        // Layers 0 and 1 can flip on both axes, each with its own bit.
                        boolean flipX = (attr & flipXBits[0]) != 0;
                        boolean flipY = (attr & flipYBits[0]) != 0;

                        if (frame == -1) {
                            this.spriteSheet.drawFrame(
                                    graphics,
                                    tileCol,
                                    tileRow,
                                    drawX + x,
                                    drawY + y,
                                    flipX,
                                    flipY);
                        } else {
                            this.animators[frame].draw(
                                    graphics,
                                    drawX + x,
                                    drawY + y,
                                    flipX,
                                    flipY);
                        }
                    }

                    if((topPoint & tileFlagMasks[1]) != 0) {
                        byte tilePos = cellData[ptidx++];
                        int tileCol = tilePos & 15;
                        int tileRow = (tilePos & 240) >> 4;
                        byte frame = tileSlots[tileRow][tileCol];
                        boolean flipX = (attr & flipXBits[1]) != 0;
                        boolean flipY = (attr & flipYBits[1]) != 0;

                        if (frame == -1) {
                            this.spriteSheet.drawFrame(
                                    graphics,
                                    tileCol,
                                    tileRow,
                                    drawX + x,
                                    drawY + y,
                                    flipX,
                                    flipY);
                        } else {
                            this.animators[frame].draw(
                                    graphics,
                                    drawX + x,
                                    drawY + y,
                                    flipX,
                                    flipY);
                        }
                    }

                    if((topPoint & tileFlagMasks[2]) != 0) {
                        // bit 0 of the attributes selects the upper half of the sheet
                        byte tilePos = cellData[ptidx];
                        int high = attr & 1;
                        int tileCol = tilePos & 15;
                        int tileRow = ((tilePos & 240) >> 4) + (high << 4);
                        byte frame = tileSlots[tileRow][tileCol];
                        // Depth is indexed by the tile byte alone, without the 16-row offset from
                        // bit 0.
                        byte depth = tiles[tilePos & 255];
                        boolean flipX = (attr & flipXBits[2]) != 0;

                        // tiles with a depth are drawn as sprites instead
                        if (depth == 0) {
                            if (frame == -1) {
                                this.spriteSheet.drawFrame(
                                        graphics,
                                        tileCol,
                                        tileRow,
                                        drawX + x,
                                        drawY + y,
                                        flipX,
                                        false);
                            } else {
                                this.animators[frame].draw(
                                        graphics,
                                        drawX + x,
                                        drawY + y,
                                        flipX,
                                        false);
                            }
                        }
                    }
                }

                // Counts every cell visited, drawn or not.
                ++drawIndex;
                dx2 += 6;
                // Drawing starts at x, y with the first cell's left edge, so any offset of screenX
                // inside that cell is not applied.
                drawX += cellWidth;
            }

            imageYOffset += rdx;
            drawY += cellHeight;
        }
        // Leaves the counter at 0 for the next call.
        this.drawIndex = 0;
    }

    /**
     * Turns visible layer-2 tiles that have a depth into map sprites while a
     * redraw is pending, then draws the objects of layer 0.
     */
    private void renderFrontLayer(Graphics graphics) {
        // Same depth table that paintRegion uses to skip these tiles.
        byte[] tiles = this.spriteSheet.tileIndexes;
        int rdx = mapCols * 6;
        // Covers only the visible range set by setViewPosition.
        int dy = this.firstRow * rdx + this.firstCol * 6;

        for(int startRow = this.firstRow; startRow < this.lastRow; ++startRow) {
            int dx2 = dy;
            for(int startCol = this.firstCol; startCol < this.lastCol; ++startCol) {
                byte topPoint;
                // The same layer 0 to 2 filter as paintRegion.
                if(((topPoint = this.cellData[dx2]) & drawMask) != 0) {
                    byte attr = this.cellData[dx2 + 1];
                    // Skips the tile bytes of layers 0 and 1 to reach layer 2.
                    int fy = dx2 + 2;
                    if((topPoint & tileFlagMasks[0]) != 0) {
                        ++fy;
                    }
                    if((topPoint & tileFlagMasks[1]) != 0) {
                        ++fy;
                    }
                    // Only layer 2 tiles can become depth sprites.
                    if((topPoint & tileFlagMasks[2]) != 0) {
                        byte tilePos = this.cellData[fy];
                        int high = attr & 1;
                        int tileCol = tilePos & 15;
                        int tileRow = ((tilePos & 240) >> 4) + (high << 4);
                        byte tileIdx = tileSlots[tileRow][tileCol];
                        byte depth = tiles[tilePos & 255];
                        boolean flipX = (attr & flipXBits[2]) != 0;

                        // A sprite is made only while a redraw is pending and only for tiles with
                        // a depth and attribute bit 1 clear; paint calls this every frame, so
                        // needsRedraw gates how often sprites are made.
                        if (depth != 0 && this.needsRedraw && (attr & 2) == 0) {
                            SpriteAnimator anim;
                            // A static tile gets no animator; an animated one gets its animator.
                            if(tileIdx == -1) {
                                anim = null;
                            } else {
                                anim = this.animators[tileIdx];
                            }
                            MapSprite sprite;
                            (sprite = (MapSprite) RecordCache.takeFromPool((byte) 0)).gameData = this;
                            // The sprite gets the offset of the cell's attribute byte and the
                            // depth minus one.
                            sprite.place(startCol, startRow, tileCol, tileRow, flipX, false, dx2 + 1, depth - 1, anim);

                            // Pooling makes the sprite part of the syncs that updateList runs.
                            this.addToPool(sprite);
                            // Inserted from the head, so it precedes objects with the same tile
                            // position.
                            this.insertIntoLayer(sprite, true);
                        }
                    }
                }
                dx2 += 6;
            }
            dy += rdx;
        }

        // Layer 0 objects are drawn right after the base map, under everything else.
        for(GameObject2 o = this.layers[0]; o != null; o = o.nextInLayer) {
            o.renderFront(graphics);
        }

    }

}
