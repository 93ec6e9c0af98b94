/*
 * Places a static map object on a grid cell and draws it at that cell's pixel position, either
 * through an animator or as one frame of the map's sprite sheet. place sets bit value 2 in the
 * cell's data byte. syncFromGameData clears that bit and drops the sprite from its pool once the
 * cell leaves the visible window.
 */
import javax.microedition.lcdui.Graphics;

public final class MapSprite extends GameObject2 {
    public final void update() {
        super.update();
        animator = null;
    }

    public final byte syncFromGameData() {
        // The window is half-open: firstCol and firstRow are inside it, while lastCol and lastRow
        // are not.
        if(posX < gameData.firstCol || posX >= gameData.lastCol || posY < gameData.firstRow || posY >= gameData.lastRow) {
            gameData.cellData[slot] &= 0xfd;
            gameData.removeFromPool(this);
        }
        return 1;
    }

    public MapSprite() {
        kind = 0;
        layer = 1;
        pool = 0;
        super.flags = 0;
    }

    public final void place(int i, int j, int k, int l, boolean flipX, boolean flipY, int cellOffset, int depth, SpriteAnimator animator) {
        posX = (short)i;
        posY = (short)j;
        slot = cellOffset;
        gameData.cellData[slot] |= 2;
        speedX = (short)gameData.colToX(posX);
        speedY = (short)gameData.rowToY(posY);
        // The screen-space position adds the map origin, and tileY is also lowered by half the
        // pixel height of depth rows.
        tileX = (short)(speedX + ((DrawableCanvas) (gameData)).originX);
        tileY = (short)(speedY + ((DrawableCanvas) (gameData)).originY + gameData.rowToY(depth) / 2);
        frameX = (byte)k;
        frameY = (byte)l;
        visible = flipX;
        enabled = flipY;
        this.animator = animator;
    }

    public final void renderBack(Graphics g) {
    }

    public final void renderOverlay(Graphics g) {
    }

    public final void renderFront(Graphics g) {
        if(animator != null)
            animator.draw(g, speedX - gameData.clipX, speedY - gameData.clipY, visible, enabled);
        else
            gameData.spriteSheet.drawFrame(g, frameX, frameY, speedX - gameData.clipX, speedY - gameData.clipY, visible, enabled);
    }

    private byte frameX;
    private byte frameY;
    private SpriteAnimator animator;
    private int slot;
}
