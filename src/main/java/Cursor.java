/*
 * Draws a cursor widget each frame and forwards key presses to its owner as focus moves. load
 * reads the base widget fields, then the visible and highlighted flags, and consumes one more
 * byte. paint first advances the blink timer, then asks the renderer to draw the target, an empty
 * slot or the idle state. While visible, it also draws the pulsing frame, and during the first 40
 * painted frames after setActive(true) it draws the target details.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A selection cursor widget that draws one of three renderer states and, while visible, a pulsing
 * yellow frame; type is fixed at 7.
 */
public final class Cursor extends Widget {
  /**
   * Drawn by the renderer only while highlighted; null selects the empty-slot drawing, and release
   * sets it back to null.
   */
  BaseRecord target = null;

  boolean visible = false;

  /** Selects how the renderer draws the widget. */
  boolean highlighted = false;

  /**
   * Each base renderer call is skipped while this is null.
   */
  Screen2 renderer = null;

  /** Frames counted since the cursor became visible, capped at 42. */
  private byte blinkTimer = 0;

  public Cursor(Screen screen) {
    super(screen);
    super.type = 7;
  }

  public final void setRenderer(Screen2 renderer) {
    this.renderer = renderer;
  }

  public final void load(DataInputStream stream) {
    try {
      super.load(stream);
      visible = stream.readBoolean();
      highlighted = stream.readBoolean();
      // Consumes a byte whose value this widget does not keep.
      stream.readByte();
      return;
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  public final void paint(Graphics graphics, short offset) {
    // Runs before any drawing, so the timer counts painted frames rather than elapsed time.
    tick();
    if (highlighted) {
      if (target != null) {
        // The x is shifted right by 2 for the target only, and every y subtracts offset to scroll
        // the widget.
        if (renderer != null)
          renderer.drawTarget(super.x + 2, y - offset, graphics, target);
      }
      else {
        if (renderer != null)
          renderer.drawEmptySlot(super.x, y - offset, graphics);
      }
    }
    else {
      if (renderer != null)
        renderer.drawIdle(super.x, y - offset, graphics);
    }
    if (visible) {
      drawBox(super.x, y - offset, width, height, graphics);
      if (isBlinking())
        renderer.drawTargetDetails(target, super.x + 20, y - offset, graphics);
    }
  }

  public final void handleKey(int step) {
    // The owner decides where focus goes, given this widget's id and the step.
    owner.moveFocus(id, step);
  }

  public final void release() {
    target = null;
  }

  public final void setActive(boolean visible) {
    this.visible = visible;
    // The timer restarts only when turning on, so the details show again for frames 1 to 40 each
    // time the cursor appears.
    if (this.visible) blinkTimer = 0;
  }

  private void tick() {
    // Stopping at 42 keeps the byte far from overflow and leaves isBlinking false once frame 40
    // has passed.
    if (blinkTimer < 42) blinkTimer++;
  }

  /** True during frames 1 to 40 after the cursor became visible. */
  private boolean isBlinking() {
    boolean z = false;
    if (blinkTimer >= 1 && blinkTimer <= 40) z = true;
    return z;
  }

  /**
   * paint passes width and height as x2 and y2.
   */
  public final void drawBox(int x, int y, int x2, int y2, Graphics graphics) {
    graphics.setColor(255, 255, 0);
    // The frame alternates every three owner frames: counters 0 to 2 draw the outer pair, and 3 to
    // 5 draw the pair inset by 1 to 2 pixels.
    if (owner.frameCounter % 6 < 3) {
      UiPainter.drawCornerMarks(x, y, x2 - 1, y2 - 1, 3, graphics);
      UiPainter.drawCornerMarks(x - 1, y - 1, x2 + 1, y2 + 1, 4, graphics);
    }
    else {
      UiPainter.drawCornerMarks(x + 2, y + 2, x2 - 5, y2 - 5, 4, graphics);
      UiPainter.drawCornerMarks(x + 1, y + 1, x2 - 3, y2 - 3, 3, graphics);
    }
  }
}
