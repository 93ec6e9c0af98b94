/*
 * Paints one list row: an optional highlight bar, a status icon, an attachment icon, a subject cut
 * to fit, and a right-aligned date, all in a text color picked by statusType. The static block
 * loads shared icon images once for every instance and sets the three text colors. paintRow draws
 * the highlight first so that paintContents draws over it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Icons {
   int highlightColor = 7753216;
   int rowWidth = 320;
   int state = 0;
   int statusType = -1;
   String subjectText = "[H\u00ea\u0323] Kh\u00f4ng th\u00f4ng tin";
   String dateText = "00/00";
   boolean showAttachment = true;
   boolean isOpened = false;
   Image attachmentIcon;
   Image statusIcon;
   static Image iconAttachment;
   static Image iconUnread;
   static Image iconRead;
   static Image iconFlag;
   /**
    * The clock drawn left of UiPainter.drawTimer's digits, and the lock drawn over a locked skill
    * slot.
    */
   static Image timerIcon;
   static Image lockIcon;
   int textColor = 0;
   static int colorFlagged;
   static int colorUnset;
   static int colorDefault;

   static {
      // The sheet is cut into four 8 by 8 icons side by side at x 0, 8, 16 and 24.
      Image sheet = UiPainter.loadImage("/ui/email_icon.png");
      iconUnread = Image.createImage(sheet, 0, 0, 8, 8, 0);
      iconRead = Image.createImage(sheet, 8, 0, 8, 8, 0);
      iconAttachment = Image.createImage(sheet, 16, 0, 8, 8, 0);
      iconFlag = Image.createImage(sheet, 24, 0, 8, 8, 0);
      timerIcon = UiPainter.loadImage("/ui/timer_icon.png");
      lockIcon = UiPainter.loadImage("/ui/lock_icon.png");
      colorFlagged = 16776960;
      colorUnset = -1;
      colorDefault = 16777215;
   }

   final void paintRow(Graphics graphics, int x, int y, boolean highlighted) {
      if (highlighted) {
         graphics.setColor(this.highlightColor);
         // The bar is inset 5 pixels on each side and is one font line tall.
         graphics.fillRect(x + 5, y, this.rowWidth - 10, GameConfig.fontHeight);
      }

      this.paintContents(graphics, x, y);
   }

   private void paintContents(Graphics graphics, int x, int y) {
      // isOpened true picks iconUnread; otherwise iconRead is used.
      if (this.isOpened) {
         this.statusIcon = iconUnread;
      } else {
         this.statusIcon = iconRead;
      }

      graphics.drawImage(this.statusIcon, this.rowWidth - this.statusIcon.getWidth() - 7, y, 0);
      if (this.showAttachment) {
         this.attachmentIcon = iconAttachment;
         graphics.drawImage(this.attachmentIcon, this.rowWidth - 2, y + 5, GameConfig.anchorRight);
      }

      // statusType 4 picks colorFlagged, 5 picks colorUnset, and every other value picks
      // colorDefault.
      if (this.statusType == 4) {
         this.textColor = colorFlagged;
      } else if (this.statusType == 5) {
         this.textColor = colorUnset;
      } else {
         this.textColor = colorDefault;
      }

      // The subject is clipped to a 158 by 23 box, and the full-screen clip is restored before the
      // date is drawn.
      graphics.setClip(x, y, 158, 23);
      // long subjects are cut to 7 characters
      if (this.subjectText.length() > 7) {
         UiPainter.drawString((new StringBuffer()).append(this.subjectText.substring(0, 7)).append("..").toString(), x + 3, y, 0, -1, this.textColor, graphics);
      } else {
         UiPainter.drawString(this.subjectText, x + 3, y, 0, -1, this.textColor, graphics);
      }

      graphics.setClip(0, 0, 320, 240);
      // The date's right edge sits 10 pixels left of the status icon's width from the row's right
      // end.
      UiPainter.drawString(this.dateText, this.rowWidth - this.statusIcon.getWidth() - 10, y, GameConfig.anchorRight, -1, this.textColor, graphics);
   }
}
