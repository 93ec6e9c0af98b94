import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Map object that draws an EffectTemplate taken from the record cache.
 */
public final class MapItem extends GameObject2 {

    /** The visual effect template to display */
    public EffectTemplate effect;

    /**
     * The default flags are set before load so a new item is seen as a plain drawable.
     */
    public MapItem() {
        this.kind = 1;
        this.xFlip = 1;
        this.status = 0;
        this.flags = 1;
    }

    /**
     * After the base update, hands the effect back to the cache.
     */
    public final void update() {
        // The effect is released once after the base update; renderFront later needs an effect, so
        // drawing after this would fail.
        super.update();
        if (this.effect != null) {
            RecordCache.releaseObject(RecordCache.KIND_OBJ, this.effect.resourceKey);
            this.effect = null;
        }
    }

    /**
     * Load binary object data from InputStream.
     *
     * Format:
     *   short: effect id
     *   byte: xFlip
     *   byte: tile row
     *   byte: tile column
     *   byte: flags — bit1 = abs, bit0 = vFlip
     */
    public final void load(InputStream is) throws Exception {
        // Effect id as cache key
        int objectId = DataReader.readShort(is);
        String key = String.valueOf(objectId);
        if (this.effect == null) {
            this.effect = (EffectTemplate) RecordCache.acquireObject(RecordCache.KIND_OBJ, key, false);
        }
        this.xFlip = (byte) is.read();
        // Tile row is read into canvasY and tile column into canvasX, and they are then turned
        // into pixel height and width.
        this.canvasY = (short) is.read();
        this.canvasX = (short) is.read();
        // Pixel position from tile coordinates plus map origin
        this.width = (short)(gameData.tilesToPixels(this.canvasX) + ((DrawableCanvas) gameData).originX);
        this.height = (short)(gameData.rowToPixels(this.canvasY) + ((DrawableCanvas) gameData).originY);
        int bits = is.read();
        // Bit 1 mirrors horizontally (abs), bit 0 vertically; 3 sets both.
        this.abs = (bits & 2) > 0;
        this.vFlip = (bits & 1) > 0;
        updateBounds();
    }

    /**
     * Computes the screen-space bounds once the effect is loaded.
     */
    protected final void updateBounds() {
        // Waits until the effect is loaded so the frame size is known; it runs once and then stays
        // done.
        if (this.boundsState == GameObject2.STATE_PENDING && this.effect != null && this.effect.isLoaded()) {
            short frameWidth = this.effect.frameWidth;
            short frameHeight = this.effect.frameHeight;
            // When mirrored the box flips round the anchor: a width of 20 and offset 4 give a left
            // of -24.
            this.speedX = (short) (this.abs ? -frameWidth - this.effect.offsetX : (int) this.effect.offsetX);
            this.speedY = (short) (this.vFlip ? -frameHeight - this.effect.offsetY : (int) this.effect.offsetY);
            this.speedX += this.width;
            this.speedY += this.height;
            this.hitWidth = (short) (this.speedX + frameWidth);
            this.hitHeight = (short) (this.speedY + frameHeight);
            this.boundsState = GameObject2.STATE_DONE;
        }
    }

    /**
     * Simulation tick: adds the item to the view while it overlaps the viewport
     * and removes it once it leaves.
     */
    public final byte tick() {
        super.tick();
        updateBounds();
        
        if (this.boundsState != GameObject2.STATE_DONE) return 0;
        // The hit box overlaps the view when its right edge reaches viewLeft and its left edge is
        // before viewRight, and the same for the vertical edges.
        if (this.hitWidth >= gameData.viewLeft && this.speedX < gameData.viewRight
                && this.hitHeight >= gameData.viewTop && this.speedY < gameData.viewBottom) {
            if (!this.removed) {
                gameData.addToView(this, true);
            }
            
        } else if (this.removed) {
            gameData.removeFromView(this);
        }
        return 1;
    }

    /**
     * Back layer: empty for map items.
     */
    public final void renderBack(Graphics g) {}

    /**
     * Overlay: empty for map items.
     */
    public final void renderOverlay(Graphics g) {}

    /**
     * Front layer rendering of the EffectTemplate.
     */
    public final void renderFront(Graphics g) {
        // Throws if update has already released the effect.
        if (!this.effect.isLoaded()) return;

        int px = this.width;
        int py = this.height;
        // Mode 0 effects use map-relative coordinates, so the map origin is taken off before the
        // scroll.
        if (this.effect.coordMode == 0) {
            px -= ((DrawableCanvas) gameData).originX;
            py -= ((DrawableCanvas) gameData).originY;
        }
        px -= gameData.drawOffsetX;
        py -= gameData.drawOffsetY;

        this.effect.attach(this.gameData);
        this.effect.draw(g, 0, px, py, this.abs, this.vFlip, null, (byte) 0);
        this.effect.detach();
    }
}
