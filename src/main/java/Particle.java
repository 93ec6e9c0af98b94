import javax.microedition.lcdui.Graphics;

/**
 * One particle of a skill effect (RecordCache pool 5), made from one block of an effect frame.
 * Block layout: type (low 4 bits), depth (low 4 bits), life in frames, template block index (-1
 * draws nothing), x, y, and optionally dx, dy added each frame. Type 2 stays in the effect's own
 * lists; types 3, 4 and 5 go to the map's effect slots: 3 shakes the view by x, y pixels (offsetX,
 * offsetY flip sign every frame), 4 blacks out the view and draws over it, 5 draws between the
 * map's tiles and objects.
 */
public final class Particle extends GameObject {
    public Particle next;
    public byte type;
    public byte depth;
    public int posX;
    public int posY;
    public int offsetX;
    public int offsetY;
    private int life;
    private byte cell;
    private byte dx;
    private byte dy;
    private EffectTemplate template;

    public Particle() {
        flags = 5;
    }

    /**
     * Returns false, leaving the particle to be recycled, for a block shorter than 6 bytes or a
     * life of 0.
     */
    public final boolean init(SkillEffect effect, EffectTemplate template, int blockIndex, byte[] block) {
        if (block == null || block.length < 6 || (block[2] & 255) == 0) {
            return false;
        }
        this.type = block[0];
        this.depth = block[1];
        this.life = block[2] & 255;
        this.cell = block[3];
        this.posX = block[4];
        this.posY = block[5];
        if (block.length >= 8) {
            this.dx = block[6];
            this.dy = block[7];
        }
        if ((this.type & 15) == 3) {
            this.offsetX = block[4];
            this.offsetY = block[5];
        }
        this.template = template;
        return true;
    }

    /**
     * Called once a frame: counts one frame of life, moves the particle and flips the shake;
     * false once its life is used up.
     */
    public final boolean isAlive() {
        if (--this.life <= 0) {
            return false;
        }
        this.posX += this.dx;
        this.posY += this.dy;
        this.offsetX = -this.offsetX;
        this.offsetY = -this.offsetY;
        return true;
    }

    public final void paint(Graphics g, int x, int y) {
        if (this.cell >= 0 && this.template != null && this.template.isLoaded()) {
            this.template.drawBlock(g, this.cell, x + this.posX, y + this.posY, false, false, null, (byte) 0);
        }
    }

    /**
     * Draws a map effect slot; true when the view was covered (type 4), so the map itself is not
     * drawn under it.
     */
    public final boolean paintRegion(Graphics g, int x, int y) {
        boolean covered = (this.type & 15) == 4;
        if (covered) {
            g.setColor(0);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
        paint(g, x, y);
        return covered;
    }

    public final void reset() {
        this.next = null;
        this.type = 0;
        this.depth = 0;
        this.posX = this.posY = 0;
        this.offsetX = this.offsetY = 0;
        this.life = 0;
        this.cell = -1;
        this.dx = this.dy = 0;
        this.template = null;
    }

    public final void update() {
        reset();
    }
}
