/*
 * Holds the cached sprite resources for one drawable figure: a primary EffectTemplate, per-part
 * sprite sheets indexed by part, an optional overlay and a static sprite shared by all instances.
 * Resources come from RecordCache.acquireObject and go back through releaseObject under their
 * resourceName, in releaseFrames and release. draw hands this object to the primary's drawEntry as
 * the SpriteRenderer. drawSprite draws a given sheet, with the flip bits read from its mode
 * argument.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuButton implements SpriteRenderer {

	public byte mode = 0;

	public String cacheKey;

	public byte variant;

	public byte kindIndex;

	public int extraFlags;

	public short slotId;

	public byte slot;

	public String label = "";

	public int roleId;

	public String mapName = "";

	public byte level;

	public byte gender;

	public short country;

	public boolean needsRename;

	public boolean visible;

	public EffectTemplate primary;

	public SpriteSheet[] frames = null;

	public short[] frameIds = null;

	public SpriteSheet overlay = null;

	public boolean forceBase = false;

	public short lastFrameId = -1;

	public int lastLayer = -1;

	/**
	 * Static, so setType on any instance replaces it for all, and release on any instance releases
	 * it for all.
	 */
	protected static SpriteSheet sharedFrame = null;

	public boolean flipped;

	public byte overlayMode;

	int tickCounter = 0;

	/**
	 * The sprite name comes from ColorTable.spriteNames at the new kind index; kindIndex also
	 * selects the default parts that setFrameId uses.
	 */
	public final void setType(byte type) {
		this.kindIndex = type;
		sharedFrame = (SpriteSheet) RecordCache.acquireObject(
				RecordCache.KIND_IMG, ColorTable.spriteNames[this.kindIndex],
				false);

	}

	/**
	 * -1 keeps the current primary, and an equal id does nothing. A different id first releases
	 * the part frames and the old primary, so allocFrames must run again before setFrameId takes
	 * effect.
	 */
	public final void setPrimary(short id) {
		if (id == -1) {
			return;
		}

		if (this.primary != null) {
			if (this.primary.getIdValue() == id) {
				return;
			}

			this.releaseFrames();
			RecordCache.releaseObject(RecordCache.KIND_OBJ,
					this.primary.resourceName);

			this.primary = null;
		}

		this.primary = (EffectTemplate) RecordCache.acquireObject(
				RecordCache.KIND_OBJ, String.valueOf(id), false);
		this.primary.visited = true;
	}

	/**
	 * Allocates only when no array exists, so a second call with another count has no effect until
	 * releaseFrames; every slot starts at -1, meaning empty.
	 */
	public final void allocFrames(int count) {
		if (this.frameIds == null) {
			this.frameIds = new short[count];
			for (int index = 0; index < count; index = index + 1) {
				this.frameIds[index] = -1;
			}
			this.frames = new SpriteSheet[count];
		}
	}

	public final void setFrameId(short id, int index) {
		try {

			if (this.frames == null) {
				return;
			}

			if (index >= this.frames.length) {
				return;
			}

			// When flipped, an empty request for part 0, 1 or 2 is replaced by the default for
			// this kind and variant, so those parts are not left blank.
			if (this.flipped) {
				if ((index == 0 || index == 1 || index == 2) && id == -1) {
					id = ColorTable.defaultParts[this.kindIndex][this.variant][index];
				}
			}

			this.frameIds[index] = id;
			this.frames[index] = null;

			if (id != -1) {
				this.frames[index] = (SpriteSheet) RecordCache.acquireObject(
						RecordCache.KIND_IMG, String.valueOf(id), false);
				this.frames[index].visited = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void draw(Graphics graphics, int x, int y, int flags, int animation) {
		if (this.primary != null && this.primary.isLoaded()) {
			this.primary.drawEntry(graphics, 0, animation, flags, this.tickCounter >> 1, x, y, false, false,
					this, this.mode);
			// Advances only when the primary is drawn; the shift halves the rate, so counters 4
			// and 5 both give animation frame 2.
			this.tickCounter = this.tickCounter + 1;
		}
	}

	protected final void releaseFrames() {
		if (this.frames == null) {
			return;
		}

		for (int length = this.frames.length, i = 0; i < length; ++i) {
			Resource frame;
			if ((frame = this.frames[i]) != null) {
				RecordCache.releaseObject(RecordCache.KIND_IMG, frame.resourceName);
			}
		}

		this.frames = null;
		this.frameIds = null;
	}

	public final void release() {
		this.releaseFrames();
		if (this.primary != null) {
			RecordCache.releaseObject(RecordCache.KIND_OBJ, this.primary.resourceName);
		}
		this.primary = null;
		if (sharedFrame != null) {
			RecordCache.releaseObject(RecordCache.KIND_IMG, sharedFrame.resourceName);
		}
		sharedFrame = null;
		if (this.overlay != null) {
			RecordCache.releaseObject(RecordCache.KIND_IMG, this.overlay.resourceName);
		}
		this.overlay = null;
	}

	public final SpriteSheet[] getSprites() {
		return this.frames;
	}

	public final void drawSprite(Graphics graphics, SpriteSheet sheet, int index, int x, int y,
			int frame, int flags, int depth, byte mode) {
		// the mode argument carries the two flip bits
		boolean flipX = (mode & 2) != 0;
		// Mode 3 sets both flips, and mode 2 sets only flipX.
		boolean flipY = (mode & 1) != 0;

		if (index == 0) {

			// Part 0 draws the overlay in place of the given sheet unless there is no overlay,
			// forceBase is set or overlayMode is nonzero.
			if (this.overlay == null || this.forceBase || this.overlayMode != 0) {
				sheet.drawHitbox(graphics, x, y, frame, flipX, flipY, this.mode);
				return;
			}

			// While the overlay is still loading, part 0 draws nothing rather than falling back to
			// the sheet.
			if (!this.overlay.isLoaded()) {
				return;
			}

			this.overlay.drawHitbox(graphics, x, y, frame, flipX, flipY, this.mode);
			return;
		}

		sheet.drawHitbox(graphics, x, y, frame, flipX, flipY, this.mode);
	}

	public final void setOverlay(int id) {
		if (id == -1) {
			this.overlay = null;
		} else {
			this.overlay = (SpriteSheet) RecordCache.acquireObject(RecordCache.KIND_IMG,
					String.valueOf(id), false);
			this.overlay.visited = true;
		}
	}
}
