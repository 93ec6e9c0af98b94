/*
 * Shows a logo on a black full-screen canvas while its own thread runs a paced frame loop. The
 * constructor loads the image and starts the thread. The first pass of run draws one frame, clears
 * running, calls the MIDlet's normalStart and drops the logo, so the loop ends after that pass's
 * timed wait. Each pass lasts about 100 ms: the thread waits on the canvas monitor for whatever
 * time the frame did not use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SplashCanvas extends GameCanvas implements Runnable {
    GameMIDlet midlet;
    Graphics graphics;
    private boolean running;
    private int frameCount;
    private Image logo;

    protected SplashCanvas(final GameMIDlet midlet, final ScreenManager screenManager) {
        super(false);
        this.running = false;
        this.frameCount = 0;
        this.logo = null;
        this.setFullScreenMode(true);
        this.midlet = midlet;
        if (this.logo == null) {
            this.logo = UiPainter.loadImage("/logo.png");
        }
        this.graphics = this.getGraphics();
        this.running = true;
        new Thread(this).start();
    }

    public final void drawSplash() {
        this.graphics.setColor(0);
        // Covers a fixed 320 by 240 area and centres the logo horizontally at x 160.
        this.graphics.fillRect(0, 0, 320, 240);
        this.graphics.drawImage(this.logo, 160, 100, GameConfig.anchorTopCenter);
    }

    @Override
    public final void run() {
        while (this.running) {
            final long currentTime = UiPainter.currentTime();
            if (this.frameCount < 20) {
                if (this.running) {
                    this.drawSplash();
                    this.flushGraphics();
                }
                ++this.frameCount;
                if (this.frameCount == 1) {
                    this.running = false;
                    this.midlet.normalStart();
                    this.logo = null;
                }
            }
            final long elapsed = UiPainter.currentTime() - currentTime;
            try {
                // A 30 ms frame waits 70 ms; a frame of 100 ms or more skips the wait and only
                // yields.
                if (elapsed < 100L) {
                    synchronized (this) {
                        this.wait(100L - elapsed);
                    }
                }
                else {
                    Thread.yield();
                    continue;
                }
            }
            catch (InterruptedException ex) {}
        }
    }
}
