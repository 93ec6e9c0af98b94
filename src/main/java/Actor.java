/*
 * Holds and drives a map character: its stats, a position in whole pixels (tileX, tileY) plus a
 * 1/16-pixel copy used for smooth walking, an action and facing that pick animation cells from a
 * body template and an optional overlay, per-slot equipment sheets, a linked list of skill effects
 * and queues of floating numbers and icons. syncFromGameData is the per-frame tick: it feeds
 * walks, loads resources while moving lifeState from IDLE through ACTIVE to DONE, joins or leaves
 * the draw layer with the view, and steps the animation. renderOverlay, renderFront and renderBack
 * draw shadow, body and name layers; update releases everything.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses can override handleTurn, getDisplayName, drawAboveName and setSlot. The actor passes
 * itself as the SpriteRenderer argument to its templates' drawFrame, drawCellAt and drawBlock
 * calls.
 */
public abstract class Actor extends GameObject2 implements SpriteRenderer {
	protected byte tag = 0;
	/**
	 * While -1, renderFront checks hit points each frame: the current unit may consume
	 * pendingEnter, and any other actor with hp at or below zero outside action state 2 is
	 * deactivated.
	 */
	public byte slot = -1;
	/**
	 * Optional extra animation created by setAnimation; setAction and refreshBinding keep its
	 * action in step, syncFromGameData advances it, and renderFront draws it on top unless
	 * hideSpritePlayer is set.
	 */
	protected SpritePlayer spritePlayer;
	/**
	 * Alternative sheet set by setSprite; for slot 0 of a kind 3 actor, drawSprite draws it
	 * instead of the slot's own sheet while flagBit1 is 0.
	 */
	public SpriteSheet spriteSheet;
	public String label;
	/**
	 * Key that kind 3 actors look up in gameData.context.entryMap to choose badges, mark placement
	 * and name visibility.
	 */
	public String key = "";
	public int entityId;
	public int maxHp = 10000;
	public int maxMp = 10000;
	public short iconId;
	public byte actorType;
	/**
	 * 5 means no class icon (renderBackSprite draws nothing); a negative value or 6 selects icon
	 * column 5 and corner row offset 150.
	 */
	public byte classCode = 5;
	/**
	 * 1 draws GameConfig.iconUp and 2 draws GameConfig.iconDown beside the name tag; other values
	 * draw neither.
	 */
	public byte markType = -1;
	public byte skinIndex = 0;
	public byte bubbleState = 0; // 1 while the speech bubble is shown
	/**
	 * Value of UiPainter.currentTime() when the bubble appeared; drawBubble sets bubbleState back
	 * to 0 once more than 5000 has passed since.
	 */
	public long bubbleStart = 0L;
	public String bubbleText = "";
	public boolean showBubble = true;

	public boolean dirty = false;
	/**
	 * Counts completed idle cycles of a kind 3 actor; setActionState resets it on any change to a
	 * non-zero state.
	 */
	private byte idleCounter = 0;
	/**
	 * Static, so one threshold is shared by every actor; re-rolled to UiPainter.randomInt(10) + 6
	 * each time a random idle action fires.
	 */
	private static int randomThreshold = 6;
	private byte randomAction = 0;
	/**
	 * Idle cycles are only counted while this is 0.
	 */
	public byte pendingKind;
	public boolean flagBit0;
	public byte flagBit1;
	/**
	 * 0 after clearState, 6 while walking the patrol ring, 1 when set by applyFlags bit 5; with 1
	 * the focused hero takes moveQueue points and moveStep skips its tile check.
	 */
	public byte moveMode = 0;
	public byte lastMoveDir = -1;
	/**
	 * Filled by applyFlags from a bit mask. Index 4 runs the patrol ring, 6 hides the body and
	 * equipment and shifts targeting, 8 draws the body enlarged to 3/2 and 9 shrinks it to 3/4.
	 */
	public boolean[] flagBits = new boolean[30];
	/**
	 * Five x, y pairs built by initRing: home, then 10 pixels left, right, +y and -y of it.
	 */
	public short[] ringCoords = new short[10];
	public int ringIndex = 1;
	/**
	 * -1 when idle; syncFromGameData decrements a positive value each call, and when it reaches 0
	 * with flagBits[4] set the ring advances and it goes back to -1.
	 */
	int countdown = -1;
	protected boolean needsRedraw = true;

	public byte auxA = 0;
	public byte auxB = 1;
	public byte auxC = 0;

	/**
	 * When above 0, the name tag is drawn only while this actor is the selected target.
	 */
	public byte chainCount = -1;
	Selection selection = null;

	/**
	 * Passed to ColorPalette.getColor for name and HUD colours; factions 4 and 5 make the name
	 * always visible for some kinds (see isNameVisible).
	 */
	public byte faction = 3;

	/**
	 * Live entries, each int[6] {value, x, y, age, type, effect template id or -1}; tickFloatTexts
	 * moves and ages them and drops them at age 14.
	 */
	protected Vector floatTexts = new Vector();
	/**
	 * Entries waiting to enter floatTexts; syncFromGameData moves at most one per call, only on
	 * two of every four frames, so bursts of numbers appear spaced out.
	 */
	protected Vector actionQueue = new Vector();
	/**
	 * Keyed by the decimal string of each Entry's id, so adding an entry with an existing id
	 * replaces it.
	 */
	public Hashtable entryTable = new Hashtable();
	Actor leaderRef = null;
	/**
	 * One-frame nudge: renderFront shifts the body 4 pixels for facing DIR_0 to DIR_3, then clears
	 * it.
	 */
	public boolean turnedFlag = false;
	public String displayName = "";
	public EffectTemplate bodyTemplate;
	public short bodyId = -1;
	public SpriteSheet[][] frameSheets = null; // [0] = shown, [1] = loading replacement
	/**
	 * Resource id per equipment slot, -1 for empty; its length always matches the second dimension
	 * of frameSheets, both being created together by allocFrames.
	 */
	protected short[] slotIds = null;
	protected SpriteSheet spareSheet = null;
	public int hp = 10000;
	public int mp = 10000;
	/**
	 * State 2 hides the floating texts while the actor is not yet fully loaded.
	 */
	protected byte layerState = 0;
	/**
	 * -1 after update; 0 idle and 1 walking, while 2 and 5 are one-shot states that run one
	 * animation cycle. setActionState cannot leave 2, and 5 cannot become 1 through it.
	 */
	protected byte actionState = -1;
	protected byte actionType = 0;
	/**
	 * Frame counter inside the current action; setAction sets it to -1 so the next tick's
	 * increment starts the cycle at 0.
	 */
	protected byte actionStep = 0;
	public byte facing = 0;
	public static byte MAX_STEP = 4;
	public static byte DIR_0 = 0;
	public static byte DIR_1 = 1;
	public static byte DIR_2 = 2;
	public static byte DIR_3 = 3;
	public static byte DIR_4 = 4;
	public static byte DIR_5 = 5;
	public static byte DIR_6 = 6;
	public static byte DIR_7 = 7;
	protected static byte[] dirCycle = {
			DIR_2, DIR_3, DIR_0, DIR_1
	};

	protected static byte[][] dirRing = {
			{ DIR_0, DIR_4, DIR_7, DIR_1, DIR_3 },
			{ DIR_1, DIR_5, DIR_4, DIR_2, DIR_0 },
			{ DIR_2, DIR_6, DIR_5, DIR_3, DIR_1 },
			{ DIR_3, DIR_7, DIR_6, DIR_0, DIR_2 },
			{ DIR_4, DIR_1, DIR_0, DIR_5, DIR_7 },
			{ DIR_5, DIR_2, DIR_1, DIR_6, DIR_4 },
			{ DIR_6, DIR_3, DIR_2, DIR_7, DIR_5 },
			{ DIR_7, DIR_0, DIR_3, DIR_4, DIR_6 }
	};
	/**
	 * With the default 40 the derived values below are stepDist 64 (four pixels in 1/16 units),
	 * stepDistSq 4096 and reachDistSq 262144, the square of eight steps.
	 */
	public int rangeTiles = 40;
	public int rangeDefault = 40;
	protected int stepDist = (rangeTiles << 4) / 10;
	protected int stepDistSq = stepDist * stepDist;
	/**
	 * 64 times the squared step, so a target eight or more steps away makes startPath use a fixed
	 * step count instead of one derived from distance.
	 */
	protected int reachDistSq = stepDistSq * 8 * 8;
	/**
	 * Per-step delta in 1/16 pixels from the last moveStep; zeroed when the actor goes idle.
	 */
	protected int stepX;
	protected int stepY;
	/**
	 * Position in 1/16 pixels. It must equal tileX/tileY << 4 whenever the actor is placed
	 * directly, which is why moveTo resyncs it.
	 */
	public int curX16;
	public int curY16;
	/**
	 * Walk target in 1/16 pixels, set by startPath and startMoveTo and approached by moveStep.
	 */
	protected int targetX16;
	protected int targetY16;
	public boolean moving = false;
	/**
	 * Body cell for the current action and facing, or -1 when none; renderFront draws nothing
	 * while it is -1.
	 */
	protected byte bodyFrame = -1;
	protected int walkTicks = 0;
	/**
	 * Bounding box offsets relative to tileX/tileY; recalcBox and setPosition turn them into the
	 * absolute box stored in speedX (left), speedY (top), hitWidth (right) and hitHeight (bottom).
	 */
	protected int boxLeft;
	protected int boxTop;
	protected int boxRight;
	protected int boxBottom;
	/**
	 * Head of a singly linked list chained through parent4; addEffect appends at the tail, so
	 * effects draw in the order they were added.
	 */
	protected SkillEffect effectHead = null;
	/**
	 * Layer index passed to bodyTemplate.lookupCell: 0 with no overlay, layerBase + 1 once an
	 * overlay is linked, and 1 or 2 while the placeholder overlay stands in.
	 */
	protected int bodyLayer;
	protected int layerBase;
	protected EffectTemplate overlayTemplate;
	/**
	 * Overlay requested by setOverlay but not yet loaded; syncFromGameData keeps trying to link it
	 * each tick.
	 */
	protected EffectTemplate pendingOverlay;
	protected byte overlayFrame = -1;
	/**
	 * Static copy of the last body set on the player's own kind 3 actor.
	 */
	static short savedBodyId;
	/**
	 * Advanced by drawBody, which uses half of it as the frame, so the preview animates at half
	 * the call rate.
	 */
	int animTick = 0;
	protected boolean hideSpritePlayer = false;
	protected byte defaultDir = 7;
	protected byte defaultStep = 4;
	/**
	 * Offset from the overlay anchor to the body in the last drawBodyPart call, 0 when drawn
	 * without an overlay.
	 */
	int offsetDX;
	int offsetDY;
	protected int pathStepsLeft;
	/**
	 * Steps left in the current walk; 0 means no walk is in progress, and moveStep divides the
	 * remaining distance by it.
	 */
	protected int pathRemaining = 0;
	/**
	 * Queued int[2] points in unscaled coordinates; advanceQueue starts a walk to the next one
	 * only once pathRemaining reaches 0.
	 */
	public Vector moveQueue = new Vector();
	/**
	 * Per sheet resourceName, a byte array of animation counters indexed by the sheet's hitbox
	 * animation index; see drawSprite.
	 */
	protected Hashtable frameCounters = new Hashtable();
	/**
	 * Destination [x, y] applied on frame 6 of action 14.
	 */
	public short[] pendingCoords = null;
	/**
	 * Points stepped through one per frame during action 13.
	 */
	public short[][] pathCoords = null;
	/**
	 * Set while a step had to go round a blocked direction, so the side steps are tried too.
	 */
	protected boolean pathBlocked = false;
	/**
	 * Point a move started from (TroopUnit walks back to it), and the spawn point a dead actor
	 * comes back at when removed is set.
	 */
	public short startX, startY;
	public short spawnX, spawnY;
	public boolean removed = false;
	/** 0 friendly, 1 hostile to the hero. */
	public byte side = 0;
	/** Next actor in the troop's target chain. */
	public Actor troopTarget = null;

	/**
	 * Lowering the cap below current mp pulls mp down to it; raising it leaves mp alone. Example:
	 * mp 800, setMaxMp(500) gives maxMp 500 and mp 500.
	 */
	public final void setMaxMp(int value) {
		if (mp > value) {
			maxMp = value;
			mp = value;
		} else {
			maxMp = value;
		}
	}

	/**
	 * Same clamping as setMaxMp for hit points.
	 */
	public final void setMaxHp(int value) {
		if (hp > value) {
			maxHp = value;
			hp = value;
		} else {
			maxHp = value;
		}
	}

	public final void setFullStats(int maxHp, int maxMp) {
		this.maxHp = maxHp;
		this.hp = maxHp;
		this.maxMp = maxMp;
		this.mp = maxMp;
	}

	/**
	 * Rebuilds flagBits from scratch, copying bits 0 to 6, 8 and 9; any other bit is ignored. The
	 * steps run in a fixed order, so later bits override earlier ones. Example: bits 0x31 sets
	 * flags 0, 4 and 5: the actor resets to idle, initRing starts the patrol and sets moveMode 6,
	 * then bit 5 overwrites moveMode with 1.
	 */
	public final void applyFlags(int bits) {
		flagBits = new boolean[30];
		flagBits[0] = (bits & 1) == 1;
		flagBits[1] = ((bits >> 1) & 1) == 1;
		flagBits[2] = ((bits >> 2) & 1) == 1;
		flagBits[3] = ((bits >> 3) & 1) == 1;
		flagBits[4] = ((bits >> 4) & 1) == 1;
		flagBits[5] = ((bits >> 5) & 1) == 1;
		flagBits[6] = ((bits >> 6) & 1) == 1;
		flagBits[8] = ((bits >> 8) & 1) == 1;
		flagBits[9] = ((bits >> 9) & 1) == 1;

		// Bits 1 and 2 switch the context mode only for the focused actor; when both are set, mode
		// 1 wins because it is applied second.
		if (gameData.context.isFocused(this)) {
			if (flagBits[1]) {
				gameData.context.setMode((byte) 0);
			}
			if (flagBits[2]) {
				gameData.context.setMode((byte) 1);
			}
		}

		if (flagBits[0]) {
			clearState();
			setActionState((byte) 0);
			setAction((byte) 0, facing);
		}

		// Without bit 4 clearState runs, so every call that lacks it cancels any walk, countdown
		// and moveMode; bit 5 is applied afterwards and survives.
		if (flagBits[4]) {
			initRing();
		} else {
			clearState();
		}

		if (flagBits[5]) {
			moveMode = 1;
		}

		// A hidden actor that is the current target, and not focused, hands the target over to the
		// current unit.
		if (flagBits[6]) {
			if (!gameData.context.isFocused(this)) {
				if (gameData.targetId == entityId && gameData.targetType == kind) {
					gameData.targetId = ((Actor) gameData.currentUnit).entityId;
					gameData.targetType = gameData.currentUnit.kind;
				}
			}
		}

		if (flagBits[1] || flagBits[2]) {
			if (gameData.context.isFocused(this)) {
				gameData.context.resetFlag = false;
			}
		}
	}

	/**
	 * Builds the patrol ring around the current pixel and starts walking to its first outer point
	 * with action 3; ringIndex 1 matches that point so advanceRing continues from it.
	 */
	public final void initRing() {
		ringCoords[0] = tileX;
		ringCoords[1] = tileY;
		ringCoords[2] = (short) (tileX - 10);
		ringCoords[3] = tileY;
		ringCoords[4] = (short) (tileX + 10);
		ringCoords[5] = tileY;
		ringCoords[6] = tileX;
		ringCoords[7] = (short) (tileY + 10);
		ringCoords[8] = tileX;
		ringCoords[9] = (short) (tileY - 10);
		startMoveTo(ringCoords[2], ringCoords[3], (byte) 3);
		ringIndex = 1;
		moveMode = 6;
	}

	/**
	 * Cycles the pair index 2, 3, 4, 0, 1, 2...: after the left point come right, +y, -y and home.
	 * absValue keeps the index non-negative if ringIndex ever wraps past Integer.MAX_VALUE.
	 */
	public final void advanceRing() {
		int idx = UiPainter.absValue(++ringIndex % 5);
		startMoveTo(ringCoords[idx * 2], ringCoords[idx * 2 + 1], (byte) 3);
		moveMode = 6;
	}

	/**
	 * Back to the idle pose; a countdown set just before keeps running.
	 */
	public final void startIdle() {
		setActionState((byte) 0);
		setAction((byte) 0, facing);
	}

	/**
	 * A turn's move: walks to (x, y) in unscaled pixels. The type is read by subclasses.
	 */
	public void handleTurn(short type, short x, short y) {
		startPath(x, y, true);
	}

	/**
	 * Cancels movement and patrol (moveMode 0, countdown -1, no steps left) and returns to the
	 * idle action, keeping the facing.
	 */
	public final void clearState() {
		moveMode = (byte) 0;
		countdown = -1;
		pathRemaining = 0;
		setActionState((byte) 0);
		setAction((byte) 0, facing);
	}

	public final void addEntry(Entry entry) {
		entryTable.put(String.valueOf(entry.id), entry);
	}

	/**
	 * The short id is widened to int before String.valueOf, giving the same key form that addEntry
	 * stores.
	 */
	public final Entry getEntry(short id) {
		return (Entry) entryTable.get(String.valueOf((int) id));
	}

	public final void removeEntry(short id) {
		entryTable.remove(String.valueOf((int) id));
	}

	/**
	 * True when no skill effect is attached.
	 */
	public final boolean isDetached() {
		if (effectHead == null) {
			return true;
		}
		return false;
	}

	/**
	 * Adds a new skill effect to the end of the character's effect list.
	 *
	 * @param templateId Resource ID of the effect template
	 * @param tableIndex Index into the template's data tables
	 * @param initArg    Initial argument passed to the effect
	 * @param mode       Effect mode
	 * @param loop       Effect loop value
	 * @return The created SkillEffect instance, or null if creation failed
	 */
	public final SkillEffect addEffect(int templateId, int tableIndex, int initArg, int mode, int loop) {
		// -1 means no effect; a template that is missing or still loading also yields null, so the
		// caller has to request again later.
		if (templateId == -1) {
			return null;
		}

		EffectTemplate template = (EffectTemplate) RecordCache.acquireObject(RecordCache.KIND_OBJ, String.valueOf(templateId), false);
		if (template == null || !template.isLoaded()) {
			return null;
		}

		DataTable table = template.getEntry(tableIndex);
		if (table == null) {
			return null;
		}

		// Effects come from RecordCache pool 4 and go back there when removed.
		SkillEffect newEffect = (SkillEffect) RecordCache.takeFromPool((byte) 4);
		newEffect.init(this, table, template, initArg);
		newEffect.mode = mode;
		newEffect.loopCounter = loop;

		// Enabled tables are placed 20 pixels above the top of the bounding box.
		if (table.enabled) {
			newEffect.setRange(-2, boxTop - 20, 4, 4);
		}

		if (effectHead == null) {
			effectHead = newEffect;
			return newEffect;
		}

		// Walks to the tail so the new effect is drawn after existing ones.
		SkillEffect last = effectHead;
		while (last.parent4 != null) {
			last = last.parent4;
		}
		last.parent4 = newEffect;

		return newEffect;
	}

	/**
	 * Unlinks the effect by identity, tears it down with update and returns it to the pool; an
	 * effect not in the list is left alone.
	 */
	public final void removeEffect(SkillEffect target) {
		SkillEffect cur = effectHead;
		SkillEffect prev = null;

		while (cur != null) {
			SkillEffect next = cur.parent4;
			if (cur == target) {
				if (prev == null) {
					effectHead = next;
				} else {
					prev.parent4 = next;
				}
				cur.update();
				RecordCache.returnToPool(cur);
				return;
			}
			prev = cur;
			cur = next;
		}
	}

	/**
	 * Ticks every effect; any whose syncFromGameData returns anything but 1 is unlinked, torn down
	 * and pooled. prev only advances past kept effects, so consecutive removals relink correctly.
	 */
	private void pruneEffects() {
		SkillEffect cur = effectHead;
		SkillEffect prev = null;

		while (cur != null) {
			SkillEffect next = cur.parent4;

			if (cur.syncFromGameData() != 1) {
				if (prev == null) {
					effectHead = next;
				} else {
					prev.parent4 = next;
				}
				cur.update();
				RecordCache.returnToPool(cur);
			} else {
				prev = cur;
			}

			cur = next;
		}
	}

	/**
	 * Draws visual effects attached to this character.
	 *
	 * @param graphics    Target graphics context
	 * @param renderPass  Render pass passed on to each effect
	 * @param x           Screen x-coordinate
	 * @param y           Screen y-coordinate
	 * @param phaseFilter Phase to draw, or -1 for all
	 */
	private final void drawEffects(Graphics graphics, int renderPass, int x, int y, int phaseFilter) {
		if (Screen2.screenMode == 2) {
			return;
		}

		if (kind == 3) {
			if (Screen2.screenMode == 2) {
				if (!gameData.context.entryMap.containsKey(key)) {
					return;
				}
			}
		} else if (Screen2.screenMode == 2) {
			return;
		}

		// Effects draw only once lifeState is DONE, meaning body and equipment sheets have all
		// loaded.
		if (lifeState != GameObject2.STATE_DONE) {
			return;
		}

		SkillEffect cur = effectHead;
		while (cur != null) {
			// -1 draws every effect; otherwise only those whose phase matches.
			if (phaseFilter == -1 || cur.phase == phaseFilter) {
				cur.paintLayer(graphics, renderPass, x, y);
			}
			cur = cur.parent4;
		}
	}

	/**
	 * Reads each next link before pooling the node, so it is not read from an object that has
	 * already been returned.
	 */
	protected final void clearEffects() {
		SkillEffect cur = effectHead;
		while (cur != null) {
			SkillEffect next = cur.parent4;
			cur.update();
			RecordCache.returnToPool(cur);
			cur = next;
		}
		effectHead = null;
	}

	public Actor() {
		// Every actor starts as kind 2; much of the code below branches on kind 2 versus kind 3.
		kind = 2;
		super.layer = 1;
		super.pool = 1;
		classCode = 5;
	}

	/**
	 * Releases every cache entry the actor holds (frame sheets, body and overlay templates, sprite
	 * sheet), pools its effects, stops its sprite player and clears its queues and tables. hp
	 * becomes 0 and actionState -1.
	 */
	public void update() {
		super.update();
		leaderRef = null;
		releaseFrames();
		if (bodyTemplate != null) {
			RecordCache.releaseObject(RecordCache.KIND_OBJ, bodyTemplate.resourceName);
			bodyTemplate = null;
		}
		clearEffects();
		bodyFrame = -1;
		if (overlayTemplate != null) {
			RecordCache.releaseObject(RecordCache.KIND_OBJ, overlayTemplate.resourceName);
			overlayTemplate = null;
		}
		overlayFrame = -1;
		floatTexts.removeAllElements();
		actionState = -1;
		actionType = 0;
		hp = 0;
		entryTable.clear();
		frameCounters.clear();
		moving = false;
		skinIndex = 0;
		moveQueue.removeAllElements();
		pathRemaining = 0;
		auxC = 0;
		chainCount = -1;
		selection = null;
		pathCoords = null;
		pendingCoords = null;
		if (spritePlayer != null) {
			spritePlayer.releaseSprite();
		}
		spritePlayer = null;
		dirty = false;
		if (spriteSheet != null) {
			RecordCache.releaseObject(RecordCache.KIND_IMG, spriteSheet.resourceName);
			spriteSheet = null;
		}
	}

	/**
	 * Sets the walking speed. Example: range 40 unscaled gives stepDist 640 / 10 = 64, stepDistSq
	 * 4096 and reachDistSq 262144. rangeDefault is only overwritten when keepDefault is false.
	 */
	public final void setRange(int range, boolean scaled, boolean keepDefault) {
		rangeTiles = range;
		if (!keepDefault) {
			rangeDefault = rangeTiles;
		}
		if (scaled) {
			stepDist = (DrawableCanvas.identityFirst(rangeTiles << 4)) / 10;
		} else {
			stepDist = (rangeTiles << 4) / 10;
		}
		stepDistSq = stepDist * stepDist;
		reachDistSq = stepDistSq * 8 * 8;
	}

	public final void setLayerState(byte state) {
		if (layerState == state) {
			return;
		}
		layerState = state;
	}

	/**
	 * Does nothing until gameData is set. Returning a focused actor to 0 closes the context menu
	 * even if it was already idle. State 2 cannot be left here, which is why syncFromGameData
	 * writes actionState directly when a state 2 cycle ends.
	 */
	public final void setActionState(byte state) {
		if (gameData == null) {
			return;
		}
		if (gameData.context.isFocused(this)) {
			if (state == 0) {
				gameData.context.menuOpen = false;
			}
		}
		if (actionState != state) {
			if (actionState == 2) {
				return;
			}
			if (actionState == 5) {
				if (state == 1) {
					return;
				}
			}
			actionState = state;
			// Going idle cancels the step deltas and remaining steps; any other change restarts
			// the idle counter.
			if (actionState == 0) {
				walkTicks = 0;
				stepY = 0;
				stepX = 0;
				pathRemaining = 0;
				return;
			}
			idleCounter = 0;
		}
	}

	/**
	 * Blocked in state 2, and state 5 refuses the walk action 3. Repeating the same action and
	 * facing does nothing, so a running cycle is not restarted; -1 is ignored.
	 */
	public final void setAction(byte action, byte dir) {
		if (actionState == 2) {
			return;
		}
		if (actionState == 5) {
			if (action == 3) {
				return;
			}
		}
		if (actionType == action) {
			if (facing == dir) {
				return;
			}
		}
		if (action == -1) {
			return;
		}
		// -1 so the next tick's increment starts the new action at frame 0.
		actionStep = -1;
		if (facing != dir) {
			needsRedraw = true;
			facing = dir;
		}
		actionType = action;
		if (bodyTemplate != null) {
			if (bodyTemplate.isLoaded()) {
				bodyFrame = bodyTemplate.lookupCell(bodyLayer, actionType, facing);
			}
		}
		if (overlayTemplate != null && overlayTemplate.isLoaded()) {
			overlayFrame = overlayTemplate.lookupCell(0, actionType, facing);
		}
		if (spritePlayer != null) {
			spritePlayer.setAction(actionType, facing, false);
		}
	}

	/**
	 * Repeats setAction's cell lookups for the current action, used when templates or layers
	 * change without a new action.
	 */
	protected final void refreshBinding() {
		if (bodyTemplate != null) {
			if (bodyTemplate.isLoaded()) {
				bodyFrame = bodyTemplate.lookupCell(bodyLayer, actionType, facing);
			}
		}
		if (overlayTemplate != null && overlayTemplate.isLoaded()) {
			overlayFrame = overlayTemplate.lookupCell(0, actionType, facing);
		}
		if (spritePlayer != null) {
			spritePlayer.setAction(actionType, facing, false);
		}
	}

	/**
	 * -1 and the already-loaded id are ignored. Changing body releases equipment frames and the
	 * old template, and lifeState goes back to IDLE so syncFromGameData waits for the new template
	 * before drawing.
	 */
	public final void setBody(short modelId) {
		if (modelId == -1) {
			return;
		}
		UiPainter.currentTime();
		if (bodyTemplate != null) {
			int oldModelId = bodyTemplate.getIdValue();
			if (oldModelId == modelId) {
				return;
			}
			releaseFrames();
			RecordCache.releaseObject(RecordCache.KIND_OBJ, bodyTemplate.resourceName);
			bodyTemplate = null;
		}
		bodyId = modelId;
		lifeState = GameObject2.STATE_IDLE;
		bodyTemplate = (EffectTemplate) RecordCache.acquireObject(RecordCache.KIND_OBJ, String.valueOf(modelId), true);
		((Resource) bodyTemplate).visited = true;
		if (kind == 3) {
			if (entityId == GameContext.playerEntityId) {
				savedBodyId = modelId;
			}
		}
	}

	/**
	 * Releases both rows, shown and loading; slotIds.length gives the row width because
	 * allocFrames creates both together.
	 */
	protected final void releaseFrames() {
		if (frameSheets == null) {
			return;
		}
		int length = slotIds.length;
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < length; j++) {
				Resource res = frameSheets[i][j];
				if (res != null) {
					RecordCache.releaseObject(RecordCache.KIND_IMG, res.resourceName);
				}
			}
		}
		frameSheets = null;
		slotIds = null;
	}

	/**
	 * Keeps existing arrays when the count is unchanged; otherwise allocates fresh ones with every
	 * slot id -1.
	 */
	public final void allocFrames(int count) {
		if (slotIds == null || slotIds.length != count) {
			slotIds = new short[count];
			for (int i = 0; i < count; i++) {
				slotIds[i] = -1;
			}
			frameSheets = new SpriteSheet[2][count];
		}
	}

	/**
	 * Drops both the shown and the loading sheet for the slot, with the animation counters kept
	 * for them.
	 */
	protected final void releaseSlot(int index) {
		for (int i = 0; i < 2; i++) {
			Resource res = frameSheets[i][index];
			if (res != null) {
				frameCounters.remove(res.resourceName);
				RecordCache.releaseObject(RecordCache.KIND_IMG, res.resourceName);
				frameSheets[i][index] = null;
			}
		}
	}

	/**
	 * Records the id even while off the layer; sheets are only acquired while inLayer, and
	 * syncFromGameData acquires them when the actor comes into view.
	 */
	protected final void setSlotId(short slotId, int index) {
		short castId = slotId;
		slotIds[index] = castId;
		if (castId == -1) {
			releaseSlot(index);
			return;
		}
		if (inLayer) {
			SpriteSheet sheet = (SpriteSheet) RecordCache.acquireObject(RecordCache.KIND_IMG, String.valueOf((int) castId), true);
			((Resource) sheet).visited = true;
			// A loaded sheet replaces the slot at once. One still loading is shown directly only
			// if the slot is empty (drawSprite skips unloaded sheets); otherwise it waits in row 1
			// until syncFromGameData swaps it in.
			if (sheet.isLoaded()) {
				releaseSlot(index);
				frameSheets[0][index] = sheet;
			} else {
				if (frameSheets[0][index] == null) {
					frameSheets[0][index] = sheet;
				} else {
					frameSheets[1][index] = sheet;
				}
			}
		}
	}

	public void setSlot(short slotId, int index) {
		// Ignored before allocFrames and for an index past the slot count.
		if (this.frameSheets == null) {
			return;
		}
		if (index >= this.slotIds.length) {
			return;
		}
		setSlotId(slotId, index);
	}

	private final void tryLinkOverlay() {
		if (!pendingOverlay.isLoaded()) {
			return;
		}
		linkOverlay();
	}

	/**
	 * Once linked, the body uses the layer above the requested base, and the box is widened to
	 * cover the overlay.
	 */
	private final void linkOverlay() {
		overlayTemplate = pendingOverlay;
		bodyLayer = layerBase + 1;
		pendingOverlay = null;
		overlayFrame = overlayTemplate.lookupCell(0, actionType, facing);
		recalcBox();
	}

	/**
	 * Needs bodyTemplate set. The box spans both templates horizontally, takes its top from the
	 * body and its bottom from the overlay. Example: body anchorX -10 width 20 and overlay anchorX
	 * -15 width 30 give boxLeft -15 and boxRight 15.
	 */
	private void recalcBox() {
		boxLeft = bodyTemplate.anchorX;
		boxTop = bodyTemplate.anchorY;
		boxRight = bodyTemplate.frameWidth + bodyTemplate.anchorX;
		boxBottom = bodyTemplate.frameHeight + bodyTemplate.anchorY;
		if (overlayTemplate != null) {
			short overlayLeft = overlayTemplate.anchorX;
			int overlayRight = overlayTemplate.frameWidth + overlayTemplate.anchorX;
			int overlayBottom = overlayTemplate.frameHeight + overlayTemplate.anchorY;
			if (boxLeft > overlayLeft) {
				boxLeft = overlayLeft;
			}
			if (boxRight < overlayRight) {
				boxRight = overlayRight;
			}
			boxBottom = overlayBottom;
		}
		speedX = (short) (tileX + boxLeft);
		super.hitWidth = (short) (tileX + boxRight);
		speedY = (short) (tileY + boxTop);
		super.hitHeight = (short) (tileY + boxBottom);
	}

	public byte syncFromGameData() {
		// Queue, countdown and patrol run on every call, before the once-per-frame guard below.
		advanceQueue();

		if (countdown > 0) {
			countdown--;
		}

		if (flagBits[4]) {
			if (countdown == 0) {
				advanceRing();
				countdown = -1;
			}
		}

		// The rest runs at most once per game frame.
		if (lastSyncFrame == gameData.frameCounter) {
			return 0;
		}
		// Frames whose counter is 0 or 1 mod 4 release one queued entry.
		if (GameContext.frameCounter % 4 < 2) {
			if (actionQueue.size() > 0) {
				floatTexts.addElement(actionQueue.elementAt(0));
				actionQueue.removeElementAt(0);
			}
		}
		super.syncFromGameData();
		// IDLE becomes ACTIVE once the body template has loaded, fixing the box and body cell at
		// that moment.
		if (lifeState == GameObject2.STATE_IDLE) {
			if (bodyTemplate != null) {
				if (bodyTemplate.isLoaded()) {
					recalcBox();
					bodyFrame = bodyTemplate.lookupCell(bodyLayer, actionType, facing);
					lifeState = GameObject2.STATE_ACTIVE;
				}
			}
		}
		if (lifeState == GameObject2.STATE_IDLE) {
			return (byte) 0;
		}
		// The box lies wholly outside the view: the actor leaves the layer, frees its equipment
		// sheets and effects, and is forced idle (bypassing the state 2 lock).
		if (super.hitWidth < gameData.viewX || speedX >= gameData.viewRight || super.hitHeight < gameData.viewY
				|| speedY >= gameData.viewBottom) {
			if (inLayer) {
				gameData.removeFromLayer(this);
				if (slotIds != null) {
					int length = slotIds.length;
					for (int i = 0; i < length; i++) {
						short slotValue = slotIds[i];
						if (slotValue != -1) {
							releaseSlot(i);
						}
					}
				}
				clearEffects();
				actionState = 0;
				setAction((byte) 0, facing);
			}
		} else if (!inLayer) {
			gameData.insertIntoLayer(this, true);
			if (slotIds != null) {
				int length = slotIds.length;
				for (int i = 0; i < length; i++) {
					short slotValue = slotIds[i];
					if (slotValue != -1) {
						if (frameSheets[0][i] == null) {
							frameSheets[0][i] = (SpriteSheet) RecordCache.acquireObject(RecordCache.KIND_IMG,
									String.valueOf((int) slotValue), true);
							((Resource) frameSheets[0][i]).visited = true;
						}
					}
				}
			}
		}
		if (!inLayer) {
			return (byte) 0;
		}
		// Needs allocFrames to have run. ACTIVE becomes DONE when every filled slot's shown sheet
		// has loaded.
		if (lifeState == GameObject2.STATE_ACTIVE) {
			boolean ready = true;
			int length = slotIds.length;
			loop: for (int i = 0; i < length; i++) {
				if (slotIds[i] != -1) {
					if (frameSheets[0][i] == null || !frameSheets[0][i].isLoaded()) {
						ready = false;
						break loop;
					}
				}
			}
			if (ready) {
				lifeState = GameObject2.STATE_DONE;
			}
		} else {
			// Once DONE, any replacement sheet that has finished loading takes over its slot and
			// the old one is released.
			int length = slotIds.length;
			for (int i = 0; i < length; i++) {
				short slotValue = slotIds[i];
				if (slotValue != -1) {
					if (frameSheets[1][i] != null && frameSheets[1][i].isLoaded()) {
						if (frameSheets[0][i] != null) {
							RecordCache.releaseObject(RecordCache.KIND_IMG, frameSheets[0][i].resourceName);
						}
						frameSheets[0][i] = frameSheets[1][i];
						frameSheets[1][i] = null;
					}
				}
			}
		}
		if (pendingOverlay != null) {
			tryLinkOverlay();
		}
		if (lifeState != GameObject2.STATE_DONE) {
			return (byte) 0;
		}
		// A cycle lasts as many frames as the longer of body and overlay block.
		byte frameCount = bodyTemplate.getBlockHeader(bodyFrame);
		if (overlayTemplate != null) {
			if (overlayTemplate.isLoaded()) {
				byte overlayCount = overlayTemplate.getBlockHeader(overlayFrame);
				if (frameCount < overlayCount) {
					frameCount = overlayCount;
				}
			}
		}
		if (active) {
			actionStep += 1;
			if (actionState == 5) {
				if (actionType == 14) {
					// jump to the queued destination on frame 6
					if (actionStep == 6 && pendingCoords != null) {
						moveTo((int) pendingCoords[0], (int) pendingCoords[1], false);
						pendingCoords = null;
					}
				} else if (actionType == 13 && pathCoords != null) {
					// Action 13 jumps to one path point per frame, actionStep indexing pathCoords.
					// When the points run out the actor is forced idle, then plays action 9 once
					// as a state 5 one-shot.
					if (actionStep < pathCoords.length) {
						moveTo((int) pathCoords[actionStep][0], (int) pathCoords[actionStep][1], false);
					} else {
						// path finished
						actionStep = (byte) (frameCount - 1);
						pathCoords = null;
						actionState = 0;
						setAction((byte) 0, facing);

						setActionState((byte) 5);
						setAction((byte) 9, facing);
					}
				}
			}

			// Completing the cycle ends a one-shot state. State 5 returns to idle. State 2 either
			// notifies the navigator for the focused actor or freezes the actor by clearing
			// active, then returns to idle.
			if (actionStep >= frameCount) {
				if (actionState == 5) {
					actionState = 0;
					setAction((byte) 0, facing);
				} else if (actionState == 2) {
					if (gameData.context.isFocused(this)) {
						gameData.context.finishAction();
					} else {
						active = false;
						if (entityId == gameData.targetId) {
							if (kind == gameData.targetType) {
								gameData.context.resetFlag = false;
							}
						}
					}
					setActionState((byte) 0);
					actionState = 0;
					setAction((byte) 0, facing);
				} else if (actionState == 0 && kind == 3) {
					if (actionType == 0 && bodyLayer == 0) {
						if (pendingKind == 0) {
							idleCounter += 1;
						}
						if (idleCounter > randomThreshold) {
							randomThreshold = UiPainter.randomInt(10) + 6;
							idleCounter = 0;
							randomAction = UiPainter.defaultCode(randomAction);
							actionState = 0;
							setAction(randomAction, facing);
						}
					} else {
						idleCounter = 0;
						actionState = 0;
						setAction((byte) 0, facing);
					}
				}
				actionStep = 0;
			}
			if (spritePlayer != null) {
				spritePlayer.advanceFrame();
			}
		}
		// Floating texts and effects are only ticked once the actor is fully loaded and on the
		// layer.
		tickFloatTexts();
		pruneEffects();
		return (byte) 1;
	}

	/**
	 * Draws the cell for a given direction and step rather than the current action, with only
	 * phase 1 effects, using half of animTick as the frame.
	 */
	public final void drawBody(Graphics graphics, int x, int y, int dirIndex, int stepIndex) {
		if (bodyTemplate != null) {
			if (bodyTemplate.isLoaded()) {
				int halfTick = animTick >> 1;
				byte bodyFrameValue = bodyTemplate.lookupCell(bodyLayer, stepIndex, dirIndex);
				if (bodyFrameValue == -1) {
					return;
				}
				byte overlayFrameValue = -1;
				if (overlayTemplate != null && overlayTemplate.isLoaded()) {
					overlayFrameValue = overlayTemplate.lookupCell(0, stepIndex, dirIndex);
				}

				drawEffects(graphics, 0, x, y, 1);
				drawBodyPart(graphics, x, y, halfTick, overlayFrameValue, bodyFrameValue);
				drawEffects(graphics, 1, x, y, 1);

				animTick += 1;
			}
		}
	}

	/**
	 * Draws the name tag, floating numbers and speech bubble.
	 *
	 * @param graphics Target graphics context
	 */
	public void renderBack(Graphics graphics) {
		// Before everything has loaded only floating texts are drawn, and not while in state 2, in
		// layer state 2 or with hp at or below 0.
		if (lifeState != GameObject2.STATE_DONE) {
			boolean hidden = (actionState == 2 || layerState == 2);
			if (!hidden) {
				if (hp > 0) {
					drawFloatTexts(graphics);
				}
			}
			return;
		}
		int visibleFlag = 1;
		if (chainCount > 0) {
			if (gameData.targetId != entityId || gameData.targetType != kind) {
				visibleFlag = 0;
			}
		}
		if (active) {
			if (visibleFlag != 0) {
				if (gameData.targetId == entityId) {
					if (gameData.targetType == kind) {
						// nameTagMode is 1 only while the target's own tag is drawn, and reset to
						// 0 afterwards.
						GameConfig.nameTagMode = 1;
					}
				}
				int screenX = tileX - gameData.viewX;
				// An enlarged actor (flag 8) lifts its name by the box height.
				int screenY = tileY - gameData.viewY - (flagBits[8] ? (super.hitHeight - speedY) : 0);
				if (isNameVisible()) {
					// Kind 2 actors with a class move the name 10 pixels right and put the class
					// icon to its left.
					int offsetX = 0;
					if (kind == 2) {
						if (classCode != 5) {
							offsetX = 10;
						}
					}
					// Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the name is centred on the
					// actor.
					UiPainter.drawString(getDisplayName(), screenX + 1 + offsetX, screenY - GameConfig.fontHeight + boxTop, 17, 0,
							com.evvevia.mmorpg.dreamgame.ColorPalette.getColor(faction), graphics);
					if (kind == 3) {
						if (gameData.context.entryMap.containsKey(key)) {
							ExInfo info = (ExInfo) gameData.context.entryMap.get(String.valueOf(key));
							// With a kind 1 entry a badge takes the spot left of the name and the
							// mark icons move 10 pixels further out. Example: font height 15 puts
							// the icons at screenY - 9 + boxTop.
							if (info.kind == 1) {
								int halfW = GameConfig.font.stringWidth(getDisplayName()) >> 1;
								UiPainter.drawImageClipped(GameConfig.badgeSheet, screenX - halfW - 10,
										screenY - (2 * GameConfig.fontHeight - 7) / 2 + 2 + boxTop, 66, 0, 9, 7, graphics);
								if (markType == 1) {
									graphics.drawImage(GameConfig.iconUp, screenX - halfW - 20,
											screenY - (2 * GameConfig.fontHeight - 7) / 2 + 2 + boxTop, 0);
								}
								if (markType == 2) {
									graphics.drawImage(GameConfig.iconDown, screenX - halfW - 20,
											screenY - (2 * GameConfig.fontHeight - 7) / 2 + 2 + boxTop, 0);
								}
							} else {
								if (markType == 1) {
									int halfW = GameConfig.font.stringWidth(getDisplayName()) >> 1;
									graphics.drawImage(GameConfig.iconUp, screenX - halfW - 10,
											screenY - (2 * GameConfig.fontHeight - 7) / 2 + 2 + boxTop, 0);
								}
								if (markType == 2) {
									int halfW = GameConfig.font.stringWidth(getDisplayName()) >> 1;
									graphics.drawImage(GameConfig.iconDown, screenX - halfW - 10,
											screenY - (2 * GameConfig.fontHeight - 7) / 2 + 2 + boxTop, 0);
								}
							}
						} else {
							if (markType == 1) {
								int halfW = GameConfig.font.stringWidth(getDisplayName()) >> 1;
								graphics.drawImage(GameConfig.iconUp, screenX - halfW - 10,
										screenY - (2 * GameConfig.fontHeight - 7) / 2 + 2 + boxTop, 0);
							}
							if (markType == 2) {
								int halfW = GameConfig.font.stringWidth(getDisplayName()) >> 1;
								graphics.drawImage(GameConfig.iconDown, screenX - halfW - 10,
										screenY - (2 * GameConfig.fontHeight - 7) / 2 + 2 + boxTop, 0);
							}
						}
						drawAboveName(graphics, screenX + 1, screenY - 2 * GameConfig.fontHeight + boxTop, 17);
					}
					if (kind == 2) {
						renderBackSprite(graphics, 20, screenX + 1 - offsetX - (GameConfig.font.stringWidth(getDisplayName()) >> 1),
								screenY - GameConfig.fontHeight + boxTop);
					}
				}
				GameConfig.nameTagMode = 0;
			}
		}
		drawFloatTexts(graphics);
		// Only kind 3 actors get speech bubbles.
		if (kind == 3) {
			drawBubble(graphics, bubbleText);
		}
	}

	/**
	 * The selected target always shows its name. Kind 2 shows in screen mode 0 or for faction 4 or
	 * 5. Kind 3 shows for faction 4; the current unit, actors in entryMap and marked actors show
	 * up to mode 1; other kind 3 actors only in mode 0.
	 */
	protected final boolean isNameVisible() {
		if (entityId == gameData.targetId && kind == gameData.targetType) {
			return true;
		}
		if (kind == 2) {
			if (Screen2.screenMode < 1) {
				return true;
			}
			if (faction == 5 || faction == 4) {
				return true;
			}
		} else if (kind == 3) {
			if (faction == 4) {
				return true;
			}
			if (entityId != ((Actor) gameData.currentUnit).entityId) {
				if (!gameData.context.entryMap.containsKey(key)) {
					if (markType != 1 && markType != 2) {
						if (Screen2.screenMode == 0) {
							return true;
						}
					} else if (Screen2.screenMode <= 1) {
						return true;
					}
				} else if (Screen2.screenMode <= 1) {
					return true;
				}
			} else if (Screen2.screenMode <= 1) {
				return true;
			}
		}
		return false;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Hook for subclasses, called above the name tag of players.
	 */
	public void drawAboveName(Graphics graphics, int x, int y, int anchor) {
	}

	/**
	 * Hidden actors (flag 6) get a shadow only when focused. The shadow is an ellipse as wide as
	 * the box and half as tall, centred on the foot point, darker when an overlay is linked.
	 */
	public final void renderOverlay(Graphics graphics) {
		if (flagBits[6]) {
			if (!gameData.context.isFocused(this)) {
				return;
			}
		}
		if (active) {
			int screenX = tileX - gameData.viewX;
			int screenY = tileY - gameData.viewY;
			short radius = (short) (super.hitWidth - speedX);
			if (bodyLayer > 0) {
				graphics.setColor(4473924);
			} else {
				graphics.setColor(3881787);
			}
			graphics.fillArc(speedX - gameData.viewX, screenY - (radius >> 2), radius, radius >> 1, 0, 360);
			if (entityId == gameData.targetId && kind == gameData.targetType) {
				drawSelectionCorners(graphics, radius, screenX, screenY);
			}
		}
	}

	/**
	 * Picks the icon column from classCode. Example: classCode 2 with size 20 reads from x offset
	 * 40; a negative classCode or 6 reads column 5.
	 */
	public final void renderBackSprite(Graphics graphics, int size, int x, int y) {
		if (classCode == 5) {
			return;
		}
		int offset = 0;
		if (classCode < 0 || classCode == 6) {
			offset = 5 * size;
		} else {
			offset = classCode * size;
		}
		UiPainter.drawImageClipped(GameConfig.stateIcons, x, y, offset, 0, size, size, graphics);
	}

	/**
	 * Sizes below 26 are raised to 26, and the box is 10 pixels larger. On frames 0 and 1 of every
	 * four, four marks sit at the edge midpoints; otherwise four corners are pulled in by a third
	 * of the spare room. Example: size 50 gives boxSize 60, insetX 4 and insetY 2.
	 */
	public final void drawSelectionCorners(Graphics graphics, short size, int cx, int cy) {
		int baseOffset = 0;
		if (classCode < 0 || classCode == 6) {
			baseOffset = 150;
		} else {
			baseOffset = 30 * classCode;
		}
		if (size < 26) {
			size = 26;
		}
		short boxSize = (short) (size + 10);
		if (GameContext.frameCounter % 4 < 2) {
			UiPainter.drawImageClipped(GameConfig.barSheet, cx - 10,
					cy - (boxSize >> 2),
					7, baseOffset, 20, 5, graphics);
			UiPainter.drawImageClipped(GameConfig.barSheet, cx + (boxSize >> 1) - 7,
					cy - 6, 27, baseOffset, 7, 13, graphics);
			UiPainter.drawImageClipped(GameConfig.barSheet, cx - 10,
					cy + (boxSize >> 2) - 6, 7, baseOffset + 5, 20, 6, graphics);
			UiPainter.drawImageClipped(GameConfig.barSheet, cx - (boxSize >> 1),
					cy - 6, 0, baseOffset, 7, 13, graphics);
		} else {
			int insetX = ((boxSize >> 1) - 17) / 3;
			int insetY = ((boxSize >> 2) - 8) / 3;
			int insetY2 = ((boxSize >> 2) - 9) / 3;
			UiPainter.drawImageClipped(GameConfig.barSheet, cx - (boxSize >> 1) + insetX,
					cy - (boxSize >> 2) + insetY, 0, baseOffset + 13, 17,
					8, graphics);
			UiPainter.drawImageClipped(GameConfig.barSheet, cx + (boxSize >> 1) - insetX - 17,
					cy - (boxSize >> 2) + insetY, 17, baseOffset + 13, 17, 8, graphics);
			UiPainter.drawImageClipped(GameConfig.barSheet, cx - (boxSize >> 1) + insetX,
					cy + (boxSize >> 2) - insetY2 - 9, 0, baseOffset + 13 + 8, 17, 9, graphics);
			UiPainter.drawImageClipped(GameConfig.barSheet, cx + (boxSize >> 1) - insetX - 17,
					cy + (boxSize >> 2) - insetY2 - 9, 17, baseOffset + 13 + 8, 17, 9, graphics);
		}
	}

	/**
	 * Draws the body together with its attached effects.
	 *
	 * @param graphics Target graphics context
	 */
	public void renderFront(Graphics graphics) {
		if (bodyTemplate != null) {
			if (bodyTemplate.isLoaded()) {
				// No cell for this action and facing, so nothing is drawn.
				if (bodyFrame == -1) {
					return;
				}
				int screenX = tileX - gameData.viewX;
				int screenY = tileY - gameData.viewY;
				if (active) {
					if (slot == -1) {
						if (kind != 2 && entityId == ((Actor) gameData.currentUnit).entityId) {
							// The current unit consumes a pending enter request while alive.
							if (gameData.context.pendingEnter) {
								if (hp > 0) {
									gameData.context.pendingEnter = false;
									active = true;
								}
							}
						} else if (actionState != 2) {
							// Any other actor with hp at or below 0, outside state 2, is
							// deactivated and skips this frame.
							if (hp <= 0) {
								active = false;
								return;
							}
						}
					}
					// Phase 0 effects go behind the body and phase 1 in front.
					drawEffects(graphics, 0, screenX, screenY, -1);
					int offX = 0;
					int offY = 0;
					if (turnedFlag) {
						if (facing == DIR_0) {
							offX = 0;
							offY = 4;
						} else if (facing == DIR_1) {
							offX = -4;
							offY = 0;
						} else if (facing == DIR_2) {
							offX = 0;
							offY = -4;
						} else if (facing == DIR_3) {
							offX = 4;
							offY = 0;
						}
						turnedFlag = false;
					}
					int drawX = screenX + offX;
					int drawY = screenY + offY;
					if (!flagBits[6]) {
						// Enlarged draw: the body is drawn into an image with a 40 pixel margin,
						// foot point centred 15 pixels above the bottom, then scaled by 3/2.
						// Example: a 30 by 50 box gives a 70 by 90 image with its foot at (35,
						// 75); scaled it is 105 by 135 and drawn at drawX - 52, drawY - 112 so the
						// foot stays in place.
						if (flagBits[8]) {
							int fullW = super.hitWidth - speedX + 40;
							int fullH = super.hitHeight - speedY + 40;
							Image image = Image.createImage(fullW, fullH);
							Graphics off = image.getGraphics();
							drawBodyPart(off, fullW >> 1, fullH - 15, actionStep, overlayFrame, bodyFrame);
							image = UiPainter.scaleImageNearest(image, fullW * 3 >> 1, fullH * 3 >> 1);
							graphics.drawImage(image, drawX - (fullW * 3 >> 2), drawY - ((fullH - 15) * 3 >> 1), GameConfig.anchorTopLeft);
						} else if (flagBits[9]) {
							int fullW = super.hitWidth - speedX + 40;
							int fullH = super.hitHeight - speedY + 40;
							Image image = Image.createImage(fullW, fullH);
							Graphics off = image.getGraphics();
							drawBodyPart(off, fullW >> 1, fullH - 5, actionStep, overlayFrame, bodyFrame);
							image = UiPainter.scaleImageNearest(image, fullW * 3 >> 2, fullH * 3 >> 2);
							graphics.drawImage(image, drawX - (fullW * 3 >> 3), drawY - ((fullH - 5) * 3 >> 2), GameConfig.anchorTopLeft);
						} else {
							drawBodyPart(graphics, drawX, drawY, actionStep, overlayFrame, bodyFrame);
						}
					}
					drawEffects(graphics, 1, screenX, screenY, -1);
					// The sprite player is drawn last, over the body and effects.
					if (spritePlayer != null) {
						if (!hideSpritePlayer) {
							spritePlayer.draw(graphics, drawX, drawY);
							return;
						}
					}
				} else {
					// Inactive actors still show their effects.
					drawEffects(graphics, 0, screenX, screenY, -1);
					drawEffects(graphics, 1, screenX, screenY, -1);
				}
			}
		}
	}

	/**
	 * Draws the body, stacked on the overlay when one is given.
	 *
	 * @param graphics     Target graphics context
	 * @param x            X position
	 * @param y            Y position
	 * @param animValue    Animation frame counter
	 * @param overlayValue Overlay sequence index, or -1 for none
	 * @param bodyValue    Body sequence index
	 */
	protected final void drawBodyPart(Graphics graphics, int x, int y, int animValue, int overlayValue, int bodyValue) {
		int overlayIndex;
		// Each block begins, two bytes past its offset, with a frame count followed by four bytes
		// per frame: sequence index, flags (2 flips x, 1 flips y, 4 adds the next two bytes as an
		// offset), dx, dy. Negative frames clamp to 0 and frames past the count wrap modulo it.
		if (overlayValue != -1) {
			int overlayBase = overlayTemplate.blockOffsets[overlayValue] + 2;
			byte overlayCount = overlayTemplate.blockData[overlayBase++];
			overlayIndex = animValue;
			if (animValue < 0) {
				overlayIndex = 0;
			}
			if (overlayIndex >= overlayCount) {
				overlayIndex %= overlayCount;
			}
			int overlayPos = overlayBase + (overlayIndex << 2);
			byte overlaySeq = overlayTemplate.blockData[overlayPos];
			int overlayTable = overlayTemplate.frameOffsets[overlaySeq];
			// The overlay frame's size bytes give where the body attaches, mirrored when the
			// overlay is flipped.
			byte overlaySizeX = overlayTemplate.frameData[overlayTable++];
			byte overlaySizeY = overlayTemplate.frameData[overlayTable];
			byte overlayFlags = overlayTemplate.blockData[overlayPos + 1];
			boolean overlayFlipX;
			boolean overlayFlipY;
			int overlayX;
			int overlayY;
			int overlayDX;
			int overlayDY;
			int bodyBase;
			byte bodyCount;
			int bodyIndex;
			int bodyPos;
			byte bodySeq;
			byte bodyFlags;
			boolean bodyFlipX;
			boolean bodyFlipY;
			int bodyPosX;
			int bodyPosY;
			overlayFlipX = (overlayFlags & 2) > 0;
			overlayFlipY = (overlayFlags & 1) > 0;
			overlayX = x;
			overlayY = y;
			overlayDX = overlayFlipX ? -overlaySizeX : (int) overlaySizeX;
			overlayDY = overlayFlipY ? -overlaySizeY : (int) overlaySizeY;
			if ((overlayFlags & 4) > 0) {
				overlayX += overlayTemplate.blockData[overlayPos + 2];
				overlayY += overlayTemplate.blockData[overlayPos + 3];
				overlayDX += overlayTemplate.blockData[overlayPos + 2];
				overlayDY += overlayTemplate.blockData[overlayPos + 3];
			}
			bodyBase = bodyTemplate.blockOffsets[bodyValue] + 2;
			bodyCount = bodyTemplate.blockData[bodyBase++];
			bodyIndex = animValue;
			if (animValue < 0) {
				bodyIndex = 0;
			}
			if (bodyIndex >= bodyCount) {
				bodyIndex %= bodyCount;
			}
			bodyPos = bodyBase + (bodyIndex << 2);
			bodySeq = bodyTemplate.blockData[bodyPos];
			bodyFlags = bodyTemplate.blockData[bodyPos + 1];
			bodyFlipX = (bodyFlags & 2) > 0;
			bodyFlipY = (bodyFlags & 1) > 0;
			bodyPosX = x + overlayDX;
			bodyPosY = y + overlayDY;
			offsetDX = overlayDX;
			offsetDY = overlayDY;
			if ((bodyFlags & 4) > 0) {
				bodyPosX += bodyTemplate.blockData[bodyPos + 2];
				bodyPosY += bodyTemplate.blockData[bodyPos + 3];
			}
			// Four passes alternate overlay then body, so each pass of both is stacked before the
			// next pass starts.
			for (int pass = 0; pass < 4; pass++) {
				overlayTemplate.setClip(gameData);
				overlayTemplate.drawFrame(graphics, overlaySeq, overlayX, overlayY, overlayFlipX, overlayFlipY, null, pass, (byte) 0);
				overlayTemplate.resetClip();
				bodyTemplate.setClip(gameData);
				bodyTemplate.drawFrame(graphics, bodySeq, bodyPosX, bodyPosY, bodyFlipX, bodyFlipY, this, pass, (byte) 0);
				bodyTemplate.resetClip();
			}
			// Lifts the box top by how far the body sits above the overlay, so name tags follow a
			// raised body.
			boxTop = bodyTemplate.anchorY - (overlayY - bodyPosY);
		} else {
			offsetDX = 0;
			offsetDY = 0;
			bodyTemplate.setClip(gameData);
			bodyTemplate.drawCellAt(graphics, bodyValue, animValue, x, y, false, false, this, skinIndex);
			bodyTemplate.resetClip();
		}
	}

	/**
	 * Icons run left to right 10 pixels apart, but Hashtable enumeration order is unspecified, so
	 * their order is too. A count is drawn as count + 1 at the icon's position.
	 */
	private void drawEntries(short x, short y, Graphics graphics) {
		Enumeration enumeration = entryTable.elements();
		byte index = 0;
		while (enumeration.hasMoreElements()) {
			Entry entry = (Entry) enumeration.nextElement();
			if (entry.iconIndex != -1) {
				UiPainter.drawItemIcon(x + index * 10, y, entry.iconIndex, graphics);
				index += 1;
				if (entry.count > 0) {
					UiPainter.drawDigitsValue(x - 10 + index * 10, y, entry.count + 1, graphics);
				}
			}
		}
	}

	/**
	 * A 20 by 20 portrait at (x, y) with hp and mp bars to its right, each 50 pixels at full.
	 * Example: hp 2500 of 10000 fills 12 pixels. The clip is narrowed to the 16 by 16 portrait,
	 * then restored to the whole 320 by 240 screen.
	 */
	public final void drawHud(short x, short y, Graphics graphics) {
		if (lifeState != GameObject2.STATE_DONE) {
			return;
		}
		graphics.setColor(0);
		graphics.fillRect(x + 20, y + 7, 52, 13);
		if (((Actor) gameData.currentUnit).entityId == entityId) {
			if (kind != 2) {
				graphics.setColor(13936384);
			} else {
				graphics.setColor(com.evvevia.mmorpg.dreamgame.ColorPalette.getColor(faction));
			}
		} else {
			graphics.setColor(com.evvevia.mmorpg.dreamgame.ColorPalette.getColor(faction));
		}
		graphics.fillRect(x + 20, y + 8, 50, 11);
		graphics.setColor(54, 37, 43);
		graphics.fillRect(x + 20, y + 9, 50, 9);
		graphics.setColor(985349);
		graphics.fillRect(x + 20, y + 13, 50, 1);
		if (((Actor) gameData.currentUnit).entityId == entityId) {
			if (kind != 2) {
				graphics.setColor(13936384);
			} else {
				graphics.setColor(com.evvevia.mmorpg.dreamgame.ColorPalette.getColor(faction));
			}
		} else {
			graphics.setColor(com.evvevia.mmorpg.dreamgame.ColorPalette.getColor(faction));
		}
		graphics.fillRect(x + 70, y + 9, 1, 9);
		graphics.setColor(230, 0, 17);
		graphics.fillRect(x + 20, y + 9, hp * 50 / maxHp, 4);
		graphics.setColor(0, 104, 183);
		graphics.fillRect(x + 20, y + 14, mp * 50 / maxMp, 4);
		UiPainter.drawIconSlot(x, y, graphics);
		graphics.setClip(x + 2, y + 2, 16, 16);
		bodyTemplate.drawBlock(graphics, 0, x + 10, y + 10, false, false, this, skinIndex);
		graphics.setClip(0, 0, 320, 240);
		// Kind 2 actors are read as NpcCharacter here; tagged ones get a yellow frame.
		if (kind == 2 && ((NpcCharacter) this).tags != null) {
			graphics.setColor(16771584);
			graphics.drawRect(x, y, 20, 20);
		} else {
			if (((Actor) gameData.currentUnit).entityId == entityId) {
				if (kind != 2) {
					UiPainter.drawStatusBox(x, y, 20, 20, -1, graphics);
				} else {
					graphics.setColor(com.evvevia.mmorpg.dreamgame.ColorPalette.getColor(faction));
					graphics.drawRect(x, y, 20, 20);
				}
			} else {
				graphics.setColor(com.evvevia.mmorpg.dreamgame.ColorPalette.getColor(faction));
				graphics.drawRect(x, y, 20, 20);
			}
		}
		if (kind == 3 && entityId == ((Actor) gameData.currentUnit).entityId) {
			UiPainter.drawDigitsValue(x + 21, y, iconId, graphics);
		} else if (iconId - gameData.currentUnit.iconId > 20) {
			UiPainter.drawImageClipped(GameConfig.arrowSheet, x + 21, y, 50, 0, 5, 7, graphics);
			UiPainter.drawImageClipped(GameConfig.arrowSheet, x + 27, y, 50, 0, 5, 7, graphics);
		} else {
			UiPainter.drawDigitsValue(x + 21, y, iconId, graphics);
		}
		drawEntries(x, (short) (y + 20), graphics);
		if (kind == 3) {
			ExInfo info = (ExInfo) gameData.context.entryMap.get(String.valueOf(entityId));
			if (info != null) {
				if (info.kind == 1) {
					UiPainter.drawImageClipped(GameConfig.badgeSheet, x, y, 66, 0, 9, 7, graphics);
				}
			}
		}
	}

	/**
	 * Places the actor at once: the 1/16 position is resynced and any walk in progress is
	 * cancelled.
	 */
	public final void moveTo(int x, int y, boolean scaled) {
		if (scaled) {
			x = DrawableCanvas.identityFirst(x);
			y = DrawableCanvas.identitySecond(y);
		}
		setPosition(x, y);
		curX16 = tileX << 4;
		curY16 = tileY << 4;
		pathRemaining = 0;
	}

	/**
	 * While the actor is registered with gameData (inLayer true), the draw list is kept in
	 * y-then-x order. Moving lower, or further right on the same row, shifts it down the list;
	 * anything else shifts it up.
	 */
	protected void setPosition(int x, int y) {
		// posX/posY become the map cell; the box offsets are converted to absolute edges.
		if (gameData != null && inLayer) {
			// keep the draw order sorted by position
			if (y >= tileY && (y != tileY || x > tileX)) {
				gameData.relinkUp(this);
			} else {
				gameData.relinkDown(this);
			}
		}
		tileX = (short) x;
		tileY = (short) y;
		posX = (short) gameData.xToCol(tileX);
		posY = (short) gameData.yToRow(tileY);
		speedX = (short) (tileX + boxLeft);
		super.hitWidth = (short) (tileX + boxRight);
		speedY = (short) (tileY + boxTop);
		super.hitHeight = (short) (tileY + boxBottom);
	}

	/**
	 * Returns 2 off the map, 1 when blocked, 0 when free. Flag 13 blocks a whole cell and 0 leaves
	 * it open; other flags index blockTable, one byte per sub-row, with each mask bit covering a
	 * pair of sub-columns. Example: cellWidth 16 and remainder 11 give subX 5, tested with
	 * directionMasks[2].
	 */
	protected int checkTile(int x, int y) {
		if (x < 0 || x >= this.gameData.mapWidth) {
			return 2;
		}
		if (y < 0 || y >= this.gameData.mapHeight) {
			return 2;
		}
		int cellX = this.gameData.xToCol(x);
		int cellY = this.gameData.yToRow(y);
		int tile = 0;
		if ((tile = this.gameData.getTileFlags(cellX, cellY)) == 13) {
			return 1;
		}
		// The 8 by 8 sub-cells of blockTable, whatever the cell size (scenes use 16-pixel cells).
		int subX = this.gameData.xRemainder(x) * 8 / this.gameData.cellWidth;
		int subY = this.gameData.yRemainder(y) * 8 / this.gameData.cellHeight;
		if (tile == 0) {
			return 0;
		}
		tile--;
		byte mask;
		if (((mask = DataReader.blockTable[tile][subY]) & DataReader.directionMasks[subX >> 1]) != 0) {
			return 1;
		}
		return 0;
	}

	public final void addPathPoint(int x, int y) {
		int[] point = new int[2];
		point[0] = x;
		point[1] = y;
		moveQueue.addElement(point);
	}

	/**
	 * One-shot states hold the queue. A pending walk is forced into state 1. The current kind 3
	 * unit only follows queued points in moveMode 1 and otherwise discards them; others start at
	 * most one point per call, once the previous walk has finished.
	 */
	protected final void advanceQueue() {
		if (actionState == 5 || actionState == 2) {
			return;
		}
		if (pathRemaining != 0) {
			actionState = (byte) 1;
		}
		if (kind == 3 && entityId == ((Actor) gameData.currentUnit).entityId) {
			if (moveMode != 1) {
				if (moveQueue.size() > 0) {
					moveQueue.removeAllElements();
					pathRemaining = 0;
				}
				return;
			}
			int size = moveQueue.size();
			if (size > 0 && pathRemaining == 0) {
				int[] point = (int[]) moveQueue.elementAt(0);
				moveQueue.removeElementAt(0);
				startPath(point[0], point[1], true);
			}
		} else {
			int size = moveQueue.size();
			if (size > 0 && pathRemaining == 0) {
				int[] point = (int[]) moveQueue.elementAt(0);
				moveQueue.removeElementAt(0);
				startPath(point[0], point[1], true);
			}
		}
	}

	/**
	 * Standing on the target goes idle. From reachDistSq on, the step count is
	 * Screen2.maxPathSteps, shortened by 2 per point still queued but never below 1 (maxPathSteps
	 * 10 with three queued gives 4) so a backlog catches up. Nearer targets derive the count from
	 * the squared distance, at least 1.
	 */
	public final void startPath(int x, int y, boolean scaled) {
		if (scaled) {
			x = DrawableCanvas.identityFirst(x);
			y = DrawableCanvas.identitySecond(y);
		}
		if (tileX == x && tileY == y) {
			setActionState((byte) 0);
			setAction((byte) 0, facing);
			pathRemaining = 0;
			return;
		}
		targetX16 = x << 4;
		targetY16 = y << 4;
		int dx = targetX16 - curX16;
		int dy = targetY16 - curY16;
		int distSq = dx * dx + dy * dy;
		if (distSq >= reachDistSq) {
			if (moveQueue.size() > 0) {
				int remain = Screen2.maxPathSteps - moveQueue.size() * 2;
				if (remain <= 0) {
					pathStepsLeft = 1;
				} else {
					pathStepsLeft = remain;
				}
			} else {
				pathStepsLeft = Screen2.maxPathSteps;
			}
		} else {
			pathStepsLeft = distSq * DataReader.stepScale / (stepDistSq * Screen2.pathSpeed);
			pathStepsLeft = UiPainter.sqrtIndex(pathStepsLeft);
			if (pathStepsLeft == 0) {
				pathStepsLeft = 1;
			}
		}
		pathRemaining = pathStepsLeft;
		int dir = UiPainter.directionOf(dx, dy);
		setActionState((byte) 1);
		setAction((byte) 3, (byte) dir);
	}

	/**
	 * Steps come from squared distance over stepDistSq. Example: 10 pixels along x gives dx 160,
	 * 25600 / 4096 = 6, then sqrtIndex(6). When that is 0, tileX/tileY take the target directly.
	 * The caller chooses the action, here the dirHint.
	 */
	public final void startMoveTo(int x, int y, byte dirHint) {
		if (tileX == x && tileY == y) {
			setActionState((byte) 0);
			setAction((byte) 0, facing);
			pathRemaining = 0;
			return;
		}
		targetX16 = x << 4;
		targetY16 = y << 4;
		int dx = targetX16 - curX16;
		int dy = targetY16 - curY16;
		int steps = (dx * dx + dy * dy) / stepDistSq;

		int remaining = UiPainter.sqrtIndex(steps);
		if (remaining == 0) {
			tileX = (short) x;
			tileY = (short) y;
		}
		pathRemaining = remaining;
		int dir = UiPainter.directionOf(dx, dy);
		setActionState((byte) 1);
		setAction(dirHint, (byte) dir);
	}

	/**
	 * Divides the remaining distance by the remaining steps, so rounding never leaves the walk
	 * short: dx 100 over 3 steps moves 33, 33 then 34. The focused actor outside moveMode 1 checks
	 * each step's tile and stops its walk when blocked; others do not check tiles.
	 */
	protected final void moveStep() {
		if (pathRemaining == 0) {
			moving = false;
		} else {
			int dx = targetX16 - curX16;
			int dy = targetY16 - curY16;
			stepX = dx / pathRemaining;
			stepY = dy / pathRemaining;
			int nextX = curX16 + stepX;
			int nextY = curY16 + stepY;
			pathRemaining--;
			moving = true;
			if (gameData.context.isFocused(this)) {
				if (moveMode != 1) {
					if (checkTile(nextX >> 4, nextY >> 4) == 0) {
						curX16 = nextX;
						curY16 = nextY;
						setPosition(curX16 >> 4, curY16 >> 4);
						return;
					} else {
						moving = false;
						pathRemaining = 0;
						return;
					}
				}
				curX16 = nextX;
				curY16 = nextY;
				setPosition(curX16 >> 4, curY16 >> 4);
			} else {
				curX16 = nextX;
				curY16 = nextY;
				setPosition(curX16 >> 4, curY16 >> 4);
			}
		}
	}

	public final void queueEffect(int value, short x, short y, byte type, byte subType, int extra) {
		int[] entry = new int[6];
		entry[0] = value;
		entry[1] = x;
		entry[2] = y;
		entry[3] = 0;
		entry[5] = extra;
		// subType 1, 2 and 3 map to types 5, 6 and 11; any other subType leaves type 0, which
		// drawFloatTexts draws nothing for.
		if (subType == 0) {
			entry[4] = type;
		} else if (subType == 1) {
			entry[4] = 5;
		} else if (subType == 2) {
			entry[4] = 6;
		} else if (subType == 3) {
			entry[4] = 11;
		}
		actionQueue.addElement(entry);
	}

	/**
	 * Only for the current kind 3 unit, and only when config flag (1, 5) is on, a text block with
	 * the amount goes to the context; x and y are not read.
	 */
	public final void showExpGain(int amount, short x, short y) {
		if (kind == 3) {
			if (entityId == ((Actor) gameData.currentUnit).entityId) {
				if (GameConfig.checkFlag((byte) 1, (byte) 5)) {
					TextBlock block = new TextBlock();
					block.colorIndex = 7;
					block.prefix = "";
					block.allocate(0, 0);
					block.layoutText(new StringBuffer().append("Ba\u0323n nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c").append(amount)
							.append("\u0111i\u00ea\u0309m kinh nghi\u00ea\u0323m").toString());
					gameData.context.addTextBlock(block);
				}
			}
		}
	}

	/**
	 * Type 2 draws positive and negative values in different styles and nothing for 0.
	 */
	public final void queueFloatText(int value, short x, short y, int extra) {
		int[] entry = new int[6];
		entry[0] = value;
		entry[1] = x;
		entry[2] = y;
		entry[3] = 0;
		entry[4] = 2;
		entry[5] = extra;
		actionQueue.addElement(entry);
	}

	/**
	 * Type 3, drawn as GameConfig.iconAlert.
	 */
	public final void queueSpark(short x, short y, int extra) {
		int[] entry = new int[6];
		entry[0] = 0;
		entry[1] = x;
		entry[2] = y;
		entry[3] = 0;
		entry[4] = 3;
		entry[5] = extra;
		actionQueue.addElement(entry);
	}

	/**
	 * Type 7, drawn as GameConfig.iconHeal.
	 */
	public final void queueSmoke(short x, short y, int extra) {
		int[] entry = new int[6];
		entry[0] = 0;
		entry[1] = x;
		entry[2] = y;
		entry[3] = 0;
		entry[4] = 7;
		entry[5] = extra;
		actionQueue.addElement(entry);
	}

	/**
	 * Type 8, drawn as GameConfig.iconMagic.
	 */
	public final void queueBurst(short x, short y, int extra) {
		int[] entry = new int[6];
		entry[0] = 0;
		entry[1] = x;
		entry[2] = y;
		entry[3] = 0;
		entry[4] = 8;
		entry[5] = extra;
		actionQueue.addElement(entry);
	}

	/**
	 * Type 9, drawn as GameConfig.iconAttack.
	 */
	public final void queueRing(short x, short y, int extra) {
		int[] entry = new int[6];
		entry[0] = 0;
		entry[1] = x;
		entry[2] = y;
		entry[3] = 0;
		entry[4] = 9;
		entry[5] = extra;
		actionQueue.addElement(entry);
	}

	/**
	 * Type 10, drawn as GameConfig.iconDefend.
	 */
	public final void queueFlash(short x, short y, int extra) {
		int[] entry = new int[6];
		entry[0] = 0;
		entry[1] = x;
		entry[2] = y;
		entry[3] = 0;
		entry[4] = 10;
		entry[5] = extra;
		actionQueue.addElement(entry);
	}

	/**
	 * Type 12, drawn as GameConfig.iconBlock.
	 */
	public final void queueDust(short x, short y, int extra) {
		int[] entry = new int[6];
		entry[0] = 0;
		entry[1] = x;
		entry[2] = y;
		entry[3] = 0;
		entry[4] = 12;
		entry[5] = extra;
		actionQueue.addElement(entry);
	}

	/**
	 * Type 13, drawn as GameConfig.iconStun.
	 */
	public final void queueStar(short x, short y, int extra) {
		int[] entry = new int[6];
		entry[0] = 0;
		entry[1] = x;
		entry[2] = y;
		entry[3] = 0;
		entry[4] = 13;
		entry[5] = extra;
		actionQueue.addElement(entry);
	}

	/**
	 * Type 14, drawn as GameConfig.iconBuff.
	 */
	public final void queueSweep(short x, short y, int extra) {
		int[] entry = new int[6];
		entry[0] = 0;
		entry[1] = x;
		entry[2] = y;
		entry[3] = 0;
		entry[4] = 14;
		entry[5] = extra;
		actionQueue.addElement(entry);
	}

	/**
	 * Goes straight into floatTexts, bypassing actionQueue pacing, as type 4
	 * (GameConfig.iconHelp), and attaches effect template 9000, table 100.
	 */
	public void queueFloatAt(short value, short x, short y) {
		int[] entry = new int[6];
		entry[0] = value;
		entry[1] = x;
		entry[2] = y;
		entry[3] = 0;
		entry[4] = 4;
		entry[5] = -1;
		floatTexts.addElement(entry);
		addEffect(9000, 100, 0, 0, 0);
	}

	/**
	 * Moves, then ages, every entry by one tick; the second loop drops those reaching 14, so each
	 * entry lives 14 ticks. Other actors' entries rise 6 pixels on even ages. Example: starting at
	 * y 100 one ends at 58 after seven moves. The current kind 3 unit's entries drift by type as
	 * below.
	 */
	public final void tickFloatTexts() {
		int index = 0;
		while (index < floatTexts.size()) {
			int[] entry = (int[]) floatTexts.elementAt(index);
			if (kind == 3 && entityId == ((Actor) gameData.currentUnit).entityId) {
				// Types 1, 5 and 6 first move right 6 and up 10, then right 6 on even ages, and
				// down 10 once past age 9.
				if (entry[4] != 1 && entry[4] != 5 && entry[4] != 6) {
					if (entry[4] == -1 || entry[4] == 11) {
						if (entry[3] > 2) {
							if (entry[3] % 2 == 0) {
								entry[1] -= 2;
								if (entry[3] > 9) {
									entry[2] += 10;
								}
							}
						} else {
							entry[1] -= 2;
							entry[2] += 10;
						}
					} else if (entry[4] == 2 || entry[4] == 3 || entry[4] >= 7 && entry[4] <= 10 || entry[4] == 12
							|| entry[4] == 13) {
						if (entry[3] > 2) {
							if (entry[3] % 2 == 0) {
								entry[1] -= 2;
								if (entry[3] > 9) {
									entry[2] += 10;
								}
							}
						} else {
							entry[1] -= 2;
							entry[2] += 10;
						}
					} else if (entry[3] % 2 == 0) {
						entry[1] += 1;
						entry[2] += 10;
					}
				} else if (entry[3] > 2) {
					if (entry[3] % 2 == 0) {
						entry[1] += 6;
						if (entry[3] > 9) {
							entry[2] += 10;
						}
					}
				} else {
					entry[1] += 6;
					entry[2] -= 10;
				}
			} else if (entry[3] % 2 == 0) {
				entry[2] -= 6;
			}
			entry[3] += 1;
			floatTexts.setElementAt(entry, index);
			index++;
		}
		index = 0;
		while (index < floatTexts.size()) {
			int[] entry = (int[]) floatTexts.elementAt(index);
			if (entry[3] >= 14) {
				floatTexts.removeElementAt(index);
			} else {
				index++;
			}
		}
	}

	/**
	 * An entry's effect template is drawn 15 pixels left of it, then the value or icon chosen by
	 * its type; types without a branch draw only the template.
	 */
	private void drawFloatTexts(Graphics graphics) {
		int camX = gameData.viewX;
		int camY = gameData.viewY;
		int index = 0;
		while (index < floatTexts.size()) {
			int[] entry = (int[]) floatTexts.elementAt(index);
			if (entry[5] != -1) {
				EffectTemplate effect = (EffectTemplate) RecordCache.acquireObject(RecordCache.KIND_OBJ, String.valueOf(entry[5]), false);
				effect.drawBlock(graphics, 0, entry[1] - camX - 15, entry[2] - camY, false, false, null, skinIndex);
			}
			if (entry[4] == 1) {
				UiPainter.drawCounter(entry[1] - camX, entry[2] - camY, entry[0], true, (byte) 0, graphics, kind);
			} else if (entry[4] == -1) {
				UiPainter.drawCounter(entry[1] - camX, entry[2] - camY, entry[0], false, (byte) 0, graphics, kind);
			} else if (entry[4] == 2) {
				if (entry[0] > 0) {
					UiPainter.drawCounter(entry[1] - camX, entry[2] - camY, entry[0], false, (byte) 3, graphics, kind);
				} else if (entry[0] < 0) {
					UiPainter.drawCounter(entry[1] - camX, entry[2] - camY, entry[0], true, (byte) 3, graphics, kind);
				}
			} else if (entry[4] == 3) {
				graphics.drawImage(GameConfig.iconAlert, entry[1] - camX, entry[2] - camY, GameConfig.anchorFlags);
			} else if (entry[4] == 4) {
				graphics.drawImage(GameConfig.iconHelp, entry[1] - camX, entry[2] - camY, GameConfig.anchorFlags);
			} else if (entry[4] == 5) {
				UiPainter.drawCounter(entry[1] - camX, entry[2] - camY, entry[0], true, (byte) 1, graphics, kind);
			} else if (entry[4] == 11) {
				UiPainter.drawCounter(entry[1] - camX, entry[2] - camY, entry[0], false, (byte) 1, graphics, kind);
			} else if (entry[4] == 6) {
				UiPainter.drawCounter(entry[1] - camX, entry[2] - camY, entry[0], true, (byte) 2, graphics, kind);
			} else if (entry[4] == 7) {
				graphics.drawImage(GameConfig.iconHeal, entry[1] - camX, entry[2] - camY, GameConfig.anchorFlags);
			} else if (entry[4] == 8) {
				graphics.drawImage(GameConfig.iconMagic, entry[1] - camX, entry[2] - camY, GameConfig.anchorFlags);
			} else if (entry[4] == 9) {
				graphics.drawImage(GameConfig.iconAttack, entry[1] - camX, entry[2] - camY, GameConfig.anchorFlags);
			} else if (entry[4] == 10) {
				graphics.drawImage(GameConfig.iconDefend, entry[1] - camX, entry[2] - camY, GameConfig.anchorFlags);
			} else if (entry[4] == 12) {
				graphics.drawImage(GameConfig.iconBlock, entry[1] - camX, entry[2] - camY, GameConfig.anchorFlags);
			} else if (entry[4] == 13) {
				graphics.drawImage(GameConfig.iconStun, entry[1] - camX, entry[2] - camY, GameConfig.anchorFlags);
			} else if (entry[4] == 14) {
				graphics.drawImage(GameConfig.iconBuff, entry[1] - camX, entry[2] - camY, GameConfig.anchorFlags);
			}
			index++;
		}
	}

	/**
	 * Re-requesting the linked overlay is a no-op; -1 removes it. A loaded overlay is linked at
	 * once; otherwise template 1104 stands in (bodyLayer 1, or 2 for base layer 1) while
	 * syncFromGameData waits for the real one.
	 */
	public final void setOverlay(byte layer, int templateId) {
		if (overlayTemplate != null) {
			if (overlayTemplate.getIdValue() == templateId) {
				return;
			}
			RecordCache.releaseObject(RecordCache.KIND_OBJ, overlayTemplate.resourceName);
			overlayTemplate = null;
			overlayFrame = -1;
			bodyLayer = 0;
		}
		if (templateId == -1) {
			pendingOverlay = null;
			bodyLayer = 0;
			refreshBinding();
			// Needs bodyTemplate, as recalcBox reads it.
			recalcBox();
		} else {
			pendingOverlay = (EffectTemplate) RecordCache.acquireObject(RecordCache.KIND_OBJ, String.valueOf(templateId), true);
			((Resource) pendingOverlay).visited = true;
			layerBase = layer;
			if (pendingOverlay != null) {
				if (pendingOverlay.isLoaded()) {
					linkOverlay();
				} else {
					// placeholder overlay while the real one loads
					bodyLayer = 1;
					overlayTemplate = (EffectTemplate) RecordCache.acquireObject(RecordCache.KIND_OBJ, String.valueOf(1104), true);
					overlayFrame = overlayTemplate.lookupCell(0, actionType, facing);
					if (layerBase == 1) {
						bodyLayer = 2;
					}
				}
				refreshBinding();
			} else {
				bodyLayer = 1;
				overlayTemplate = (EffectTemplate) RecordCache.acquireObject(RecordCache.KIND_OBJ, String.valueOf(1104), true);
				overlayFrame = overlayTemplate.lookupCell(0, actionType, facing);
				if (layerBase == 1) {
					bodyLayer = 2;
				}
				refreshBinding();
			}
		}
	}

	/**
	 * Always drops the old player; -1 leaves none. A new player starts from the current state,
	 * action and facing.
	 */
	public final void setAnimation(byte action, short animId) {
		if (spritePlayer != null) {
			spritePlayer.releaseSprite();
			spritePlayer = null;
		}
		if (animId == -1) {
			return;
		}
		spritePlayer = new SpritePlayer();
		spritePlayer.actor = this;
		spritePlayer.setSpriteId(animId);
		spritePlayer.setState(actionState, false);
		spritePlayer.setAction(actionType, facing, false);
	}

	/**
	 * Bit 0 becomes flagBit0 and bit 1 flagBit1; other bits are ignored.
	 */
	public final void setFlags(byte bits) {
		flagBit0 = (bits & 1) != 0;
		flagBit1 = (byte) ((bits >> 1) & 1);
	}

	/**
	 * Reads a value from the current body cell's block; needs bodyTemplate loaded and bodyFrame
	 * set.
	 */
	public final byte frameValue(int index) {
		return bodyTemplate.getBlockValue(bodyFrame, index);
	}

	/**
	 * The shown row of equipment sheets; null before allocFrames.
	 */
	public final SpriteSheet[] getSprites() {
		return frameSheets[0];
	}

	/**
	 * Draws one frame of a sprite sheet, stepping its per-frame animation counter.
	 *
	 * @param graphics   Target graphics context
	 * @param sheet      Source sprite sheet
	 * @param slotValue  Equipment slot being drawn
	 * @param frameIndex Frame index within the sheet
	 * @param x          X position
	 * @param y          Y position
	 * @param unusedX    Not used
	 * @param unusedY    Not used
	 * @param flags      Bitmask containing reflection flags (&2=horiz, &1=vert)
	 */
	public void drawSprite(Graphics graphics, SpriteSheet sheet, int slotValue, int frameIndex, int x, int y, int unusedX, int unusedY,
			byte flags) {
		// Unloaded sheets are skipped, and so is the whole call for hidden actors (flag 6). Any
		// exception thrown while drawing is caught and the frame is left undrawn.
		if (!sheet.isLoaded()) {
			return;
		}
		try {
			if (flagBits[6]) {
				return;
			}
			boolean flipX = (flags & 2) != 0;
			boolean flipY = (flags & 1) != 0;
			// -1 marks a still frame. Otherwise the frame is animated: bytes from offset 5 of its
			// animation data hold two per step, a frame number and flags (0x80 hides the step, 2
			// and 1 toggle the flips).
			byte hitIndex = sheet.hitboxIndexes[frameIndex];
			if (hitIndex != -1 && sheet.animationData != null) {
				int animStep = 0;
				byte[] animData = sheet.animationData[hitIndex];
				byte[] counterArr;
				// The first draw creates the sheet's counters and shows step 0. Later draws
				// advance; on reaching animData[4] the counter jumps to a negative random delay
				// between animData[2] and animData[3], shown as step 0, giving a pause between
				// loops.
				if ((counterArr = (byte[]) frameCounters.get(sheet.resourceName)) != null) {
					animStep = counterArr[hitIndex];
					animStep += 1;
					if (animStep >= animData[4]) {
						animStep = -DataReader.randomRange(animData[2], animData[3]);
					}
					counterArr[hitIndex] = (byte) animStep;
				} else {
					byte[] newCounter = new byte[sheet.animationData.length];
					frameCounters.put(sheet.resourceName, newCounter);
				}
				if (animStep < 0) {
					animStep = 0;
				}
				int animOffset = 5 + animStep * 2;
				byte frameNo = animData[animOffset];
				byte flagsByte = animData[animOffset + 1];
				int hidden = ((flagsByte & 0x80) != 0 ? 1 : 0);
				if (hidden == 0) {
					sheet.drawHitbox(graphics, frameNo, x, y, (flagsByte & 2) != 0 ? !flipX : flipX,
							(flagsByte & 1) != 0 ? !flipY : flipY, skinIndex);
				}
			} else {
				// Slot 0 of a kind 3 actor, read as a TroopUnit, may use spriteSheet instead of
				// the slot sheet; when config flag (2, 6) is off, autoMove always uses the slot
				// sheet.
				if (kind == 3 && slotValue == 0) {
					if (!GameConfig.checkFlag((byte) 2, (byte) 6)) {
						if (((TroopUnit) this).autoMove) {
							sheet.drawHitbox(graphics, frameIndex, x, y + 0, flipX, flipY, skinIndex);
						} else {
							if (spriteSheet != null) {
								if (flagBit1 == 0) {
									if (spriteSheet.isLoaded()) {
										spriteSheet.drawHitbox(graphics, frameIndex, x, y + 0, flipX, flipY, skinIndex);
									}
								} else {
									sheet.drawHitbox(graphics, frameIndex, x, y + 0, flipX, flipY, skinIndex);
								}
							} else {
								sheet.drawHitbox(graphics, frameIndex, x, y + 0, flipX, flipY, skinIndex);
							}
						}
					} else {
						if (spriteSheet != null) {
							if (flagBit1 == 0) {
								if (spriteSheet.isLoaded()) {
									spriteSheet.drawHitbox(graphics, frameIndex, x, y + 0, flipX, flipY, skinIndex);
								}
							} else {
								sheet.drawHitbox(graphics, frameIndex, x, y + 0, flipX, flipY, skinIndex);
							}
						} else {
							sheet.drawHitbox(graphics, frameIndex, x, y + 0, flipX, flipY, skinIndex);
						}
					}
				} else {
					sheet.drawHitbox(graphics, frameIndex, x, y, flipX, flipY, skinIndex);
				}
			}
			return;
		} catch (Exception err) {
			return;
		}
	}

	public final String toString() {
		return new StringBuffer().append("[").append(key).append(",").append(displayName).append("]").toString();
	}

	/**
	 * Walks the same steps moveStep would from the current 1/16 position, checking each step's
	 * tile; any blocked or off-map step gives false. A target under one step away is accepted
	 * without checks.
	 */
	public final boolean canReach(int x, int y) {
		if (tileX == x && tileY == y) {
			return true;
		}
		int tx = x << 4;
		int ty = y << 4;
		int cx = curX16;
		int cy = curY16;
		int dx = tx - cx;
		int dy = ty - cy;
		int distSq = dx * dx + dy * dy;
		int stepCount = distSq / stepDistSq;
		int steps = UiPainter.sqrtIndex(stepCount);
		if (steps == 0) {
			return true;
		}
		for(;steps > 0;) {
			int rx = tx - cx;
			int ry = ty - cy;
			int sx = rx / steps;
			int sy = ry / steps;
			int nx = cx + sx;
			int ny = cy + sy;
			steps -= 1;
			int result = checkTile(nx >> 4, ny >> 4);
			if (result != 0) {
				return false;
			}
			cx = nx;
			cy = ny;
		}
		return true;
	}

	/**
	 * Steps toward the target like canReach, but a blocked step is skipped: the cursor stays and
	 * the next step divides the remaining distance by fewer steps, so it aims further. shortest
	 * uses stepDistSq as the step size and returns only the last free point; otherwise divisor
	 * 123904 gives coarser steps and every free point is returned. With no free point the result
	 * is the current pixel alone.
	 */
	public final short[][] findPath(int x, int y, boolean shortest) {
		Vector points = new Vector();
		int divisor = shortest ? stepDistSq : 123904;
		short[][] result = null;
		result = new short[1][2];
		result[0][0] = tileX;
		result[0][1] = tileY;
		if (tileX == x && tileY == y) {
			return result;
		}
		int tx = x << 4;
		int ty = y << 4;
		int cx = curX16;
		int cy = curY16;
		int dx = tx - cx;
		int dy = ty - cy;
		int stepCount = (dx * dx + dy * dy) / divisor;
		int stepLimit = UiPainter.sqrtIndex(stepCount);
		for(;stepLimit > 0;) {
			int rx = tx - cx;
			int ry = ty - cy;
			int sx = rx / stepLimit;
			int sy = ry / stepLimit;
			int nx = cx + sx;
			int ny = cy + sy;
			stepLimit -= 1;
			int result2 = checkTile(nx >> 4, ny >> 4);
			if (result2 == 0) {
				points.addElement(new int[] {
						nx, ny
				});
				cx = nx;
				cy = ny;
			}
		}
		int size = points.size();
		if (size > 0) {
			if (shortest) {
				result = new short[1][2];
				int[] last = (int[]) points.lastElement();
				result[0][0] = (short) (last[0] >> 4);
				result[0][1] = (short) (last[1] >> 4);
			} else {
				result = new short[size][2];
				for (int i = 0; i < size; i++) {
					int[] point = (int[]) points.elementAt(i);
					result[i][0] = (short) (point[0] >> 4);
					result[i][1] = (short) (point[1] >> 4);
				}
			}
		}
		return result;
	}

	public final void drawBubble(Graphics graphics, String text) {
		// The bubble shows until more than 5000 has passed since bubbleStart.
		if (bubbleState == 1 && showBubble) {
			if (5000L < UiPainter.currentTime() - bubbleStart) {
				bubbleState = 0;
			} else {
				int bubbleW;
				// Width is the text plus 10, at most 150; text wraps at 10 less. Height is lines
				// times font height plus 10, at most 70, and only lines that fit are drawn: font
				// height 15 and six lines cap at 70, showing four.
				if ((bubbleW = GameConfig.font.stringWidth(text) + 10) > 150) {
					bubbleW = 150;
				}
				String[] lines = null;
				lines = UiPainter.repairSplitCodes(UiPainter.wrapText(text, bubbleW - 10, GameConfig.font));
				int bubbleH;
				if ((bubbleH = lines.length * GameConfig.fontHeight + 10) > 70) {
					bubbleH = 70;
				}
				int baseX = tileX - gameData.viewX;
				int baseY = tileY - gameData.viewY - (flagBits[8] ? (super.hitHeight - speedY) : 0);
				int bx = baseX + 1;
				int by = baseY - GameConfig.fontHeight + boxTop;
				// Placed up and left of the name so the tail at the bottom points toward the
				// actor.
				int left = bx - (bubbleW - 30);
				int top = by - (bubbleH - 20);
				// Kept on the screen: the host's drawRGB does not clip (it throws off the screen).
				left = Math.max(0, Math.min(left, 320 - bubbleW));
				top = Math.max(0, Math.min(top, 240 - bubbleH));
				// One ARGB value fills the bubble; drawRGB with processAlpha true blends it over
				// the scene.
				int[] pixels = new int[bubbleW * bubbleH];
				for (int p = 0; p < pixels.length; p++) {
					pixels[p] = -2010372846;
				}
				graphics.drawRGB(pixels, 0, bubbleW, left, top, bubbleW, bubbleH, true);
				graphics.setColor(1184274);
				graphics.drawRect(left + 1, top + 1, bubbleW - 3, bubbleH - 3);
				graphics.setColor(14090039);
				graphics.drawRect(left, top, bubbleW - 1, bubbleH - 1);
				graphics.fillTriangle(left + bubbleW - 60, top + bubbleH, left + bubbleW - 30, top + bubbleH + 10,
						left + bubbleW - 40, top + bubbleH);
				graphics.drawRegion(GameConfig.cornerImage, 0, 0, 3, 3, 0, left, top, 0);
				graphics.drawRegion(GameConfig.cornerImage, 3, 0, 3, 3, 0, left - 3 + bubbleW, top, 0);
				graphics.drawRegion(GameConfig.cornerImage, 0, 3, 3, 3, 0, left, top + bubbleH - 3, 0);
				graphics.drawRegion(GameConfig.cornerImage, 3, 3, 3, 3, 0, left - 3 + bubbleW, top + bubbleH - 3, 0);
				if (kind == 2) {
					graphics.setColor(16375552);
				} else {
					graphics.setColor(16777215);
				}
				for (int line = 0; line < (bubbleH - 10) / GameConfig.fontHeight; line++) {
					UiPainter.drawRichText(graphics, lines[line], left + 5, top + 5 + line * GameConfig.fontHeight);
				}
			}
		}
	}

	/**
	 * The label is stored even for -1, which clears spriteSheet; other ids are fetched from the
	 * image cache.
	 */
	public final void setSprite(int spriteId, String text) {
		label = text;
		if (spriteId == -1) {
			spriteSheet = null;
			return;
		}
		spriteSheet = (SpriteSheet) RecordCache.acquireObject(RecordCache.KIND_IMG, String.valueOf(spriteId), false);
		((Resource) spriteSheet).visited = true;
	}

}
