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
        this.layer = 1;
        this.pool = 0;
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
            RecordCache.releaseObject(RecordCache.KIND_OBJ, this.effect.resourceName);
            this.effect = null;
        }
    }

    /**
     * Load binary object data from InputStream.
     *
     * Format:
     *   short: effect id
     *   byte: layer
     *   byte: tile row
     *   byte: tile column
     *   byte: flags — bit1 = visible (mirror x), bit0 = enabled (mirror y)
     */
    public final void load(InputStream is) throws Exception {
        // Effect id as cache key
        int objectId = DataReader.readShort(is);
        String key = String.valueOf(objectId);
        if (this.effect == null) {
            this.effect = (EffectTemplate) RecordCache.acquireObject(RecordCache.KIND_OBJ, key, false);
        }
        this.layer = (byte) is.read();
        // Tile row is read into posY and tile column into posX, and they are then turned
        // into the pixel position tileY and tileX.
        this.posY = (short) is.read();
        this.posX = (short) is.read();
        // Pixel position from tile coordinates plus map origin
        this.tileX = (short)(gameData.colToX(this.posX) + ((DrawableCanvas) gameData).originX);
        this.tileY = (short)(gameData.rowToY(this.posY) + ((DrawableCanvas) gameData).originY);
        int bits = is.read();
        // Bit 1 mirrors horizontally (visible), bit 0 vertically (enabled); 3 sets both.
        this.visible = (bits & 2) > 0;
        this.enabled = (bits & 1) > 0;
        updateBounds();
    }

    /**
     * Computes the screen-space bounds once the effect is loaded.
     */
    protected final void updateBounds() {
        // Waits until the effect is loaded so the frame size is known; it runs once and then stays
        // done.
        if (this.lifeState == GameObject2.STATE_IDLE && this.effect != null && this.effect.isLoaded()) {
            short frameWidth = this.effect.frameWidth;
            short frameHeight = this.effect.frameHeight;
            // When mirrored the box flips round the anchor: a width of 20 and offset 4 give a left
            // of -24.
            this.speedX = (short) (this.visible ? -frameWidth - this.effect.anchorX : (int) this.effect.anchorX);
            this.speedY = (short) (this.enabled ? -frameHeight - this.effect.anchorY : (int) this.effect.anchorY);
            this.speedX += this.tileX;
            this.speedY += this.tileY;
            this.hitWidth = (short) (this.speedX + frameWidth);
            this.hitHeight = (short) (this.speedY + frameHeight);
            this.lifeState = GameObject2.STATE_DONE;
        }
    }

    /**
     * Simulation tick: adds the item to the view while it overlaps the viewport
     * and removes it once it leaves.
     */
    public final byte syncFromGameData() {
        super.syncFromGameData();
        updateBounds();
        
        if (this.lifeState != GameObject2.STATE_DONE) return 0;
        // The hit box overlaps the view when its right edge reaches viewLeft and its left edge is
        // before viewRight, and the same for the vertical edges.
        if (this.hitWidth >= gameData.viewX && this.speedX < gameData.viewRight
                && this.hitHeight >= gameData.viewY && this.speedY < gameData.viewBottom) {
            if (!this.inLayer) {
                gameData.insertIntoLayer(this, true);
            }
            
        } else if (this.inLayer) {
            gameData.removeFromLayer(this);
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

        int px = this.tileX;
        int py = this.tileY;
        // Mode 0 effects use map-relative coordinates, so the map origin is taken off before the
        // scroll.
        if (this.effect.kind == 0) {
            px -= ((DrawableCanvas) gameData).originX;
            py -= ((DrawableCanvas) gameData).originY;
        }
        px -= gameData.viewX;
        py -= gameData.viewY;

        this.effect.setClip(this.gameData);
        this.effect.drawBlock(g, 0, px, py, this.visible, this.enabled, null, (byte) 0);
        this.effect.resetClip();
    }
}
