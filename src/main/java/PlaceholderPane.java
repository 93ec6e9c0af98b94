/*
 * A game object with fixed kind, layer, pool and flag values whose three render passes draw
 * nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class PlaceholderPane extends GameObject2 {
   public PlaceholderPane() {
      this.kind = 5;
      this.layer = 1;
      this.pool = 1;
      this.flags = 6;
   }

   public final void renderFront(Graphics graphics) {
   }

   public final void renderOverlay(Graphics graphics) {
   }

   public final void renderBack(Graphics graphics) {
   }
}
