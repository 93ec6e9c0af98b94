/*
 * Abstract base for map objects. It holds pixel and tile position, speed, hit size, two pairs of
 * object links and a life state, and subclasses supply three render passes. update returns all
 * position, link and life fields to their defaults rather than advancing anything.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameObject2 extends GameObject {

    public byte kind;

    public byte layer = 0;

    public byte pool = 0;

    public boolean visible = false;

    public boolean enabled = false;

    public short posX;

    public short posY;

    public short tileX;

    public short tileY;

    public TileMap2 gameData;

    /**
     * Two independent prev/next link pairs, so one object can carry two separate chains.
     */
    public GameObject2 prev = null;

    public GameObject2 nextInLayer = null;

    public GameObject2 prev2 = null;

    public GameObject2 next = null;

    public short speedX;

    public short speedY;

    public short hitWidth;

    public short hitHeight;

    public boolean inLayer = false;

    public boolean active = true;

    public int lastSyncFrame;

    public byte lifeState = 0;

    public static byte STATE_IDLE = 0;
    public static byte STATE_ACTIVE = 1;
    public static byte STATE_DONE = 4;

    public GameObject2() {
        active = true;
    }

    /**
     * Copies the frame counter of the attached map.
     *
     * @return always 1
     */
    public byte syncFromGameData() {
        lastSyncFrame = gameData.frameCounter;
        return 1;
    }

    public abstract void renderFront(Graphics g);

    public abstract void renderBack(Graphics g);

    public abstract void renderOverlay(Graphics g);

    public void update() {
        tileX = tileY = posY = posX = 0;
        prev2 = next = prev = nextInLayer = null;
        inLayer = false;
        lifeState = 0;
    }
}
