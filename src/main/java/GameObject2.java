import javax.microedition.lcdui.Graphics;

public abstract class GameObject2 extends GraphicsRenderer {

    public byte objectId;

    public byte typeFlags = 0;

    public byte condition = 0;

    public boolean visible = false;

    public boolean enabled = false;

    public short x;

    public short y;

    public short width;

    public short height;

    public TileMap2 gameInputController;

    public GameObject2 prevSibling = null;

    public GameObject2 nextSibling = null;

    public GameObject2 parentNode = null;

    public GameObject2 childNode = null;

    public short velocityX;

    public short velocityY;

    public short renderOffsetX;

    public short renderOffsetY;

    public boolean isBeingRemoved = false;

    public boolean canMove = true;

    public int lastSyncFrame;

    public byte lifeState = 0;

    public static byte STATE_IDLE = 0;
    public static byte STATE_ACTIVE = 1;
    public static byte STATE_DONE = 4;

    public GameObject2() {
        canMove = true;
    }

    /**
     * Copies the frame counter of the attached map.
     *
     * @return always 1
     */
    public byte syncFromGameData() {
        lastSyncFrame = gameInputController.frameCounter;
        return 1;
    }

    public abstract void renderFront(Graphics g);

    public abstract void renderBack(Graphics g);

    public abstract void renderOverlay(Graphics g);

    public void update() {
        width = height = y = x = 0;
        parentNode = childNode = prevSibling = nextSibling = null;
        isBeingRemoved = false;
        lifeState = 0;
    }
}
