/*
 * Draws a horizontal row of equal-width options, moves the selection with left and right keys, and
 * confirms it with the down key. Once confirmed, every key is ignored until reset clears the
 * confirmation. paint draws each option through paintItem, which frames the selected one and
 * animates its corner marks until the choice is confirmed.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionSelector {
   protected int selectedIndex = 0;
   protected boolean confirmed = false;
   protected int itemCount = 3;
   protected int totalWidth = 320;
   /**
    * With the defaults this is 320 / 3 = 106, so 2 pixels at the right stay unused.
    */
   protected int itemWidth = this.totalWidth / this.itemCount;
   protected int startX = 0;
   protected int startY = 37;
   protected int itemHeight = 20;
   private String[] items = null;

   public OptionSelector(String[] items, int x, int y, int width, int height) {
      this.items = items;
      // An empty items array makes the width division throw ArithmeticException.
      this.itemCount = items.length;
      this.startX = x;
      this.startY = y;
      this.totalWidth = width;
      this.itemHeight = height;
      // Integer division: 300 pixels over 4 items gives 75 each, while 320 over 3 gives 106.
      this.itemWidth = width / this.itemCount;
   }

   public final int getSelectedIndex() {
      return this.selectedIndex;
   }

   public final void reset() {
      this.selectedIndex = 0;
      this.confirmed = false;
   }

   public final void paint(Graphics graphics) {
      for(int index = 0; index < this.itemCount; ++index) {
         int itemX = this.startX + index * this.itemWidth;
         if (index == this.selectedIndex) {
            this.paintItem(this.items[index], graphics, itemX, this.startY, this.itemWidth, this.itemHeight, true);
         } else {
            this.paintItem(this.items[index], graphics, itemX, this.startY, this.itemWidth, this.itemHeight, false);
         }
      }

   }

   public final void handleKey(int key) {
      // After confirmation, all keys are ignored until reset.
      if (!this.confirmed) {
         if (key == -3) {
            --this.selectedIndex;
            // Left from index 0 wraps to the last item; right from the last wraps to 0.
            if (this.selectedIndex <= -1) {
               this.selectedIndex = this.itemCount - 1;
            }
         } else if (key == -4) {
            ++this.selectedIndex;
            if (this.selectedIndex >= this.itemCount) {
               this.selectedIndex = 0;
            }
         } else if (key == -2 && !this.confirmed) {
            this.confirmed = true;
         }

      }
   }

   private void paintItem(String label, Graphics graphics, int x, int y, int width, int height, boolean selected) {
      short top = (short)y;
      if (selected) {
         graphics.setColor(8021322);
         // The rounded frame starts 4 pixels above the item and extends one pixel past its bottom.
         graphics.drawRoundRect(x - 1, top - 4, width, height + 5, 8, 8);
         UiPainter.drawString(label, x + 3, top + 2, GameConfig.anchorLeft, -1, 16762624, graphics);
         graphics.setColor(1184274);
         // Two double lines are drawn, one along the bottom edge and one along the top edge of the
         // selected item.
         graphics.drawLine(x + 1, top + height, x + width - 2, top + height);
         graphics.drawLine(x + 1, top + height + 1, x + width - 2, top + height + 1);
         graphics.drawLine(x + 1, top, x + width - 2, top);
         graphics.drawLine(x + 1, top - 1, x + width - 2, top - 1);
         if (!this.confirmed) {
            graphics.setColor(16776960);
            // corner marks pulse between two sizes
            if (GameContext.frameTick % 4 < 2) {
               UiPainter.drawCornerMarks(x + 1, top + 1, width - 2, height - 2, 3, graphics);
            } else {
               UiPainter.drawCornerMarks(x + 2, top + 2, width - 4, height - 4, 3, graphics);
            }
         }
      } else {
         // Unselected items get an outline and a label in a different color instead of the frame.
         UiPainter.drawOutline(x, top, width, height, 2499361, graphics);
         UiPainter.drawString(label, x + 3, top + 2, GameConfig.anchorLeft, -1, 16777215, graphics);
      }

   }
}
