/*
 * Draws a field of falling, side-to-side swaying particles from a SpriteSheet. It uses two
 * alternating layers of particle positions, so a fresh layer starts while the previous one is
 * still falling. configure sizes the arrays and seeds the first layer, loadSheet fetches the sheet
 * from RecordCache, and each render call draws one frame and advances positions, phases and layer
 * lifetimes. Both layers share the count, the random source and the sheet. Nothing is drawn until
 * mode is 0 and the sheet reports it is loaded, and the effect stops itself once completedLoops
 * reaches totalLoops.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ParticleEffect
{

    public final void loadSheet(byte group, int id) {
        // Only mode 0 uses a sheet, and a sheet already fetched is kept, so repeated calls do not
        // fetch again.
        if(0== mode && this.sheet==null)
        {
            this.sheet= (SpriteSheet) RecordCache.acquireObject(group, String.valueOf(id),false);
        }

    }

    public final void setMode(byte mode)
    {
        this.mode=mode;
    }
    Random random = new Random();
    private byte mode = 0;
    public byte totalLoops = 0;
    public byte completedLoops = 0;
    SpriteSheet sheet = null;
    boolean running = true;
    int[] xs;
    int[] ys;
    int[] phases;
    int count;
    short life = 250;
    byte[] frames;
    int[] secondXs;
    int[] secondYs;
    int[] secondPhases;
    byte[] secondFrames;
    short secondLife = 250;
    private boolean[] layerActive = new boolean[2];

    public final void configure(int count, int lifetime, boolean startRunning) {
        this.count = count;
        // Each loop is 125 rendered frames, half of a layer's 250-frame life. For example,
        // lifetime 500 gives 4 loops, while anything under 125 gives 0, and then the first render
        // call draws once and stops.
        this.totalLoops = (byte) (lifetime / 125);
        this.completedLoops = 0;

        this.xs = new int[this.count];
        this.ys = new int[this.count];
        this.phases = new int[this.count];
        this.frames = new byte[this.count];

        // The second layer's arrays exist only when totalLoops is above 0, which is also the only
        // case in which renderLayers can reach seedSecondLayer.
        if (this.totalLoops > 0) {
            this.secondXs = new int[this.count];
            this.secondYs = new int[this.count];
            this.secondPhases = new int[this.count];
            this.secondFrames = new byte[this.count];
        }

        this.seedFirstLayer();
        this.running = startRunning;
    }



    private void seedFirstLayer() {
        this.layerActive[0] = true;
        this.life = 250;

        for (int i = 0; i < this.count; ++i) {
            // Java's remainder keeps the sign of nextInt, so x falls in -59..259 and y in
            // -219..39.
            this.xs[i] = this.random.nextInt() % 160 + 100;
            this.ys[i] = this.random.nextInt() % 130 - 90;
            this.phases[i] = UiPainter.absValue(this.random.nextInt() % this.life);
            this.frames[i] = (byte) UiPainter.absValue(this.random.nextInt() % 4);
        }

    }

    private void seedSecondLayer() {
        this.layerActive[1] = true;
        this.secondLife = 250;

        for (int i = 0; i < this.count; ++i) {
            this.secondXs[i] = this.random.nextInt() % 160 + 100;
            this.secondYs[i] = this.random.nextInt() % 130 - 90;
            this.secondPhases[i] = UiPainter.absValue(this.random.nextInt() % this.life);
            this.secondFrames[i] = (byte) UiPainter.absValue(this.random.nextInt() % 4);
        }

    }

    /**
     * A 46-step ramp from -21 to 21 and back, indexed by each particle's phase modulo its length
     * to give the horizontal sway.
     */
    private byte[] waveOffsets = new byte[]{
            -21, -19, -17, -15, -13, -11, -9, -7, -5, -3,
            -1, 0, 1, 3, 5, 7, 9, 11, 13, 15,
            17, 19, 21, 21, 19, 17, 15, 13, 11, 9,
            7, 5, 3, 1, 0, -1, -3, -5, -7, -9,
            -11, -13, -15, -17, -19, -21
    };
    int waveLength = waveOffsets.length;

    public final void render(Graphics g) {
        if(mode == 0 && sheet != null)
        {
            if (sheet.isLoaded()) {
                renderLayers(g);
            }
        }
    }
    private void renderLayers(Graphics g)
    {
        if (running) {
            for (int i = 0; i < count; i++) {
                if (this.layerActive[0]) {
                    // Frame 0 always uses tile 0, while other frames alternate between tiles 1 and
                    // 2 every two ticks of life.
                    if (this.frames[i] == 0) {
                        this.sheet.drawTile(g, 0, this.xs[i] + this.waveOffsets[this.phases[i] % this.waveLength], this.ys[i], this.frames[i]);
                    } else {
                        if (this.life % 4 < 2) {
                            this.sheet.drawTile(g, 1, this.xs[i] + this.waveOffsets[this.phases[i] % this.waveLength], this.ys[i], this.frames[i]);
                        } else {
                            this.sheet.drawTile(g, 2, this.xs[i] + this.waveOffsets[this.phases[i] % this.waveLength], this.ys[i], this.frames[i]);
                        }

                        // Nonzero frames cycle within 1..4, for example 1 to 3 to 1, and 2 to 4 to
                        // 2, while frame 0 is never changed.
                        this.frames[i] = (byte) ((this.frames[i] + 1) % 4 + 1);
                    }

                    // Each rendered frame moves the particle 2 along y and one step along the sway
                    // table.
                    this.ys[i] += 2;
                    this.phases[i] = (short) UiPainter.absValue(this.phases[i] + 1);
                }

                if (this.layerActive[1]) {
                    if (this.secondFrames[i] == 0) {
                        this.sheet.drawTile(g, 0, this.secondXs[i] + this.waveOffsets[this.secondPhases[i] % this.waveLength], this.secondYs[i], this.frames[i]);
                    } else {
                        if (this.life % 4 < 2) {
                            this.sheet.drawTile(g, 1, this.secondXs[i] + this.waveOffsets[this.secondPhases[i] % this.waveLength], this.secondYs[i], this.frames[i]);
                        } else {
                            this.sheet.drawTile(g, 2, this.secondXs[i] + this.waveOffsets[this.secondPhases[i] % this.waveLength], this.secondYs[i], this.frames[i]);
                        }

                        this.secondFrames[i] = (byte) ((this.secondFrames[i] + 1) % 4 + 1);
                    }

                    this.secondYs[i] += 2;
                    this.secondPhases[i] = (short) UiPainter.absValue(this.secondPhases[i] + 1);
                }
            }

            // halfway through one layer's life the other layer is reseeded
            if (this.layerActive[0]) {
                --this.life;
                // A layer expiring and each reseed of the other layer both count as one completed
                // loop.
                if (this.life <= 0) {
                    ++this.completedLoops;
                    this.layerActive[0] = false;
                } else if (this.life == 125 && this.completedLoops < this.totalLoops) {
                    this.seedSecondLayer();
                    ++this.completedLoops;
                }
            }

            if (this.layerActive[1]) {
                --this.secondLife;
                if (this.secondLife <= 0) {
                    ++this.completedLoops;
                    this.layerActive[1] = false;
                } else if (this.secondLife == 125 && this.completedLoops < this.totalLoops) {
                    this.seedFirstLayer();
                    ++this.completedLoops;
                }
            }
        }

        // This check runs even when not running, so a finished effect keeps both layers off.
        if (this.completedLoops >= this.totalLoops) {
            this.running = false;
            boolean[] layers = this.layerActive;
            this.layerActive[1] = false;
            layers[0] = false;
        }

    }

}
