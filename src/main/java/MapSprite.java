import javax.microedition.lcdui.Graphics;

public final class MapSprite extends GameObject2 {
    public final void update() {
        super.update();
        animator = null;
    }

    public final byte syncFromGameData() {
        if(posX < gameData.firstCol || posX >= gameData.endCol || posY < gameData.firstRow || posY >= gameData.endRow) {
            gameData.cellData[slot] &= 0xfd;
            gameData.removeSprite(this);
        }
        return 1;
    }

    public MapSprite() {
        kind = 0;
        flags2 = 1;
        status = 0;
        super.flags = 0;
    }

    public final void place(int i, int j, int k, int l, boolean flag, boolean flag1, int i1, int j1, SpriteAnimator animator) {
        posX = (short)i;
        posY = (short)j;
        slot = i1;
        gameData.cellData[slot] |= 2;
        speedX = (short)gameData.columnToX(posX);
        speedY = (short)gameData.rowToY(posY);
        width = (short)(speedX + ((DrawableCanvas) (gameData)).originX);
        height = (short)(speedY + ((DrawableCanvas) (gameData)).originY + gameData.rowToY(j1) / 2);
        frameX = (byte)k;
        frameY = (byte)l;
        visible = flag;
        active = flag1;
        this.animator = animator;
    }

    public final void renderBack(Graphics g) {
    }

    public final void renderOverlay(Graphics g) {
    }

    public final void renderFront(Graphics g) {
        if(animator != null)
            animator.draw(g, speedX - gameData.offsetX, speedY - gameData.offsetY, visible, active);
        else
            gameData.spriteSheet.drawFrame(g, frameX, frameY, speedX - gameData.offsetX, speedY - gameData.offsetY, visible, active);
    }

    private byte frameX;
    private byte frameY;
    private SpriteAnimator animator;
    private int slot;
}
