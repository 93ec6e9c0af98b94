/*
 * A scrollable table widget, read from a data stream, that paints rows of MenuItemRow cells under
 * an optional header with per-column widths. Each row is a MenuItemRow array stored in the rows
 * Vector. listTop is the screen y of row 0, and every insert, removal, focus change and key press
 * adjusts it so the selected row stays inside the widget. When a column carries text segments, the
 * focused selected row opens a detail box beneath it that pushes later rows down. At either end of
 * the list, on left or right keys, or when the list empties, focus passes to a neighbour through
 * the owner.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class IconElement extends Widget {
   public short rowHeight;
   private int backgroundColor;
   private int highlightColor;
   short headerHeight;
   private byte columnCount;
   private short[] columnWidths;
   private boolean focused = false;
   private int headerColor;
   private int headerTextColor;
   private String[] headerLabels;
   /**
    * Line count of the open detail box, written by paintDetail and read by paint to push later
    * rows down.
    */
   private byte detailRows = 0;
   /**
    * Already includes the owner's scrollOffset, so paint uses it without subtracting scrollY
    * again.
    */
   short listTop;
   /**
    * -1 means no row is selected.
    */
   short selectedIndex = -1;
   Vector rows;
   /**
    * The last column seen by addRow or insertRow whose cell has segments; -1 means rows have no
    * detail box.
    */
   private byte detailColumn;
   private boolean hasHeader;
   private MenuItemRow[] defaultCells;
   /**
    * Extra y added to rows painted below an open detail box, reset to 0 at the start of each
    * paint.
    */
   private short detailOffset;
   private short cellOffsetX;
   private MenuItemRow currentCell;
   /**
    * When not -1 it replaces highlightColor for the selection bar.
    */
   public int selectionColor = -1;
   /** Key code (down) a screen sends to move a freshly filled list onto its first row. */
   public final int focusKey = -2;

   public IconElement(Screen screen) {
      super(screen);
      super.type = 8;
   }

   public final void load(DataInputStream in) throws IOException {
      // The detail column and row list are reset before the stream is read, so a reload starts
      // empty.
      this.detailColumn = -1;
      this.rows = new Vector();
      super.load(in);
      this.rowHeight = in.readShort();
      byte colorIndex;
      // A color index of zero or less leaves the background unpainted (-1).
      if ((colorIndex = in.readByte()) > 0) {
         this.backgroundColor = UiConstants.colors[colorIndex];
      } else {
         this.backgroundColor = -1;
      }

      this.highlightColor = UiConstants.colors[in.readByte()];
      // One byte is read and discarded to keep the stream position aligned with the fields that
      // follow.
      in.readByte();
      this.headerHeight = in.readShort();
      this.columnCount = in.readByte();
      // All three per-column arrays share columnCount; header labels stay null until setHeader
      // supplies them.
      this.columnWidths = new short[this.columnCount];
      this.headerLabels = new String[this.columnCount];
      this.defaultCells = new MenuItemRow[this.columnCount];

      for(int column = 0; column < this.columnCount; ++column) {
         this.columnWidths[column] = in.readShort();
         this.defaultCells[column] = new MenuItemRow();
      }

      // Row 0 starts right under the header: y 100, scrollOffset 20 and headerHeight 24 give
      // listTop 104. The same formula resets scrolling throughout this class.
      this.listTop = (short)(super.y - super.owner.scrollOffset + this.headerHeight);
      this.selectedIndex = -1;
   }

   /**
    * A null array is ignored. The array is stored as given, not copied. For example, widths {100,
    * 120} with total 220 set width to 220 and columnCount to 2, while the same widths with total
    * 200 change nothing.
    */
   public final void setColumnWidths(short[] widths, short totalWidth) {
      if (widths != null) {
         int sum = 0;

         for(byte column = 0; column < widths.length; ++column) {
            sum += widths[column];
         }

         // widths are only accepted when they add up to the given total
         if (sum != totalWidth) {
            return;
         }

         this.columnCount = (byte)widths.length;
         super.width = totalWidth;
         this.columnWidths = widths;
      }
   }

   public final byte getRowCount() {
      // The size is narrowed to a byte, so the count is exact only up to 127 rows.
      return this.rows == null ? 0 : (byte)this.rows.size();
   }

   public final byte getColumnCount() {
      return this.columnCount;
   }

   public final MenuItemRow[] getRow(int index) {
      if (this.rows == null) {
         return null;
      } else {
         // An index outside 0 to size - 1 returns null rather than throwing.
         return index >= 0 && index < this.rows.size() ? (MenuItemRow[])this.rows.elementAt(index) : null;
      }
   }

   public final void setHeader(String[] labels, int color, int textColor) {
      // A header needs at least 20 pixels of height from load; shorter ones are dropped and take
      // no space.
      if (this.headerHeight < 20) {
         this.hasHeader = false;
         this.headerHeight = 0;
      } else {
         this.headerLabels = labels;
         this.headerColor = color;
         this.headerTextColor = textColor;
         if (this.headerLabels != null) {
            this.hasHeader = true;
            this.listTop = (short)(super.y - super.owner.scrollOffset + this.headerHeight);
         } else {
            this.headerHeight = 0;
            this.hasHeader = false;
            this.listTop = (short)(super.y - super.owner.scrollOffset + this.headerHeight);
         }

      }
   }

   public final void addRow(MenuItemRow[] row) {
      // Rows whose length differs from columnCount are ignored; the selection is not changed.
      if (row != null && row.length == this.columnCount) {
         for(byte column = 0; column < this.columnCount; ++column) {
            if (row[column] != null && row[column].segments != null) {
               this.detailColumn = column;
            }
         }

         if (this.rows == null) {
            this.rows = new Vector();
         }

         this.rows.addElement(row);
      }

   }

   public final void insertRow(MenuItemRow[] row, short index) {
      // Ignored on a null or empty list; index equal to the size appends, a larger one is refused.
      if (row != null && row.length == this.columnCount && this.rows != null && this.rows.size() != 0) {
         if (index > this.rows.size()) {
            return;
         }

         for(byte column = 0; column < this.columnCount; ++column) {
            if (row[column] != null && row[column].segments != null) {
               this.detailColumn = column;
            }
         }

         // The inserted row becomes the selection before scrolling is worked out for it.
         this.selectedIndex = index;
         this.rows.insertElementAt(row, index);
         short detailHeight = 0;
         if (this.detailColumn >= 0 && ((MenuItemRow[])this.rows.elementAt(this.selectedIndex))[this.detailColumn].segments != null) {
            short detailLines;
            // Detail lines are the wrapped lines of segment 0 plus one per further segment. If
            // segment 0 wraps to 3 lines and there are 2 segments, that gives 4 lines, which with
            // rowHeight 20 is 4 * 20 + 4 = 84 pixels.
            detailHeight = (short)((detailLines = (short)(UiPainter.wrapText(((MenuItemRow[])this.rows.elementAt(this.selectedIndex))[this.detailColumn].segments[0], super.width - 15, GameConfig.font).length + ((MenuItemRow[])this.rows.elementAt(this.selectedIndex))[this.detailColumn].segments.length - 1)) * this.rowHeight + 4);
         }

         // If the row is above the visible top, scroll down one row; if its bottom plus detail box
         // passes the lower edge, scroll up by one row plus the box.
         if (this.listTop + this.selectedIndex * this.rowHeight < super.y - super.owner.scrollOffset + this.headerHeight) {
            this.listTop += this.rowHeight;
         } else if (this.listTop + (this.selectedIndex + 1) * this.rowHeight + detailHeight > super.y - super.owner.scrollOffset + this.headerHeight + super.height) {
            this.listTop -= this.rowHeight + detailHeight;
         }

      }
   }

   public final void removeRow(short index) {
      if (this.rows != null && this.rows.size() != 0) {
         // Vector.removeElementAt throws ArrayIndexOutOfBoundsException for an index outside the
         // list.
         this.rows.removeElementAt(index);
         if (this.rows.size() == 0) {
            // selectedIndex is reset before the focus handoff so that setActive(false), reached
            // when no neighbour is set, skips the detail block that would read a row.
            this.selectedIndex = -1;
            this.listTop = (short)(super.y - super.owner.scrollOffset + this.headerHeight);
            this.handleEmptyRows();
         } else {
            // The selection moves to the row above, or stays at 0.
            if (this.selectedIndex > 0) {
               this.selectedIndex = (short)((byte)(this.selectedIndex - 1));
            }

            if (this.detailColumn >= 0 && this.selectedIndex >= 0) {
               MenuItemRow cell;
               if ((cell = ((MenuItemRow[])this.rows.elementAt(this.selectedIndex))[this.detailColumn]).segments != null) {
                  if (cell.layerOne.size() == 0 && cell.layerThree.size() == 0) {
                     // Text layout is cached in the cell's vectors and is only built when both are
                     // empty.
                     cell.setVectors(UiPainter.splitTextSegments(super.x + 5, this.listTop + (this.selectedIndex + 1) * this.rowHeight + 2, super.width - 15, this.rowHeight, cell.segments[0], cell.hints, cell.numericValues));
                  }

                  byte lines = (byte)(UiPainter.wrapText(cell.segments[0], super.width - 15, GameConfig.font).length + cell.segments.length - 1);
                  // Scroll so the whole detail box fits. For example, with y 100, scrollOffset 0,
                  // height 200, rowHeight 20, selection 5 and 3 lines, the bottom is listTop + 9 *
                  // 20 + 4, so listTop becomes 300 - 180 - 4 = 116 when it was larger.
                  if (this.listTop + (this.selectedIndex + 1 + lines) * this.rowHeight + 4 > super.y - super.owner.scrollOffset + super.height) {
                     this.listTop = (short)(super.y - super.owner.scrollOffset + super.height - (this.selectedIndex + 1 + lines) * this.rowHeight - 4);
                  }
               } else if (this.listTop + this.selectedIndex * this.rowHeight < super.y - super.owner.scrollOffset + this.headerHeight) {
                  this.listTop += this.rowHeight;
               }

            }
         }
      }
   }

   /**
    * Neighbours are tried from upId to rightId, passing the codes -1 to -4 that handleKey treats
    * as keys; with none set, the widget unfocuses itself.
    */
   private void handleEmptyRows() {
      if (this.rows == null || this.rows.size() == 0) {
         // Only the first neighbour set, in the order up, down, left, right, is used.
         if (super.upId != -1) {
            super.owner.moveFocus(super.id, -1);
         } else if (super.downId != -1) {
            super.owner.moveFocus(super.id, -2);
         } else if (super.leftId != -1) {
            super.owner.moveFocus(super.id, -3);
         } else if (super.rightId != -1) {
            super.owner.moveFocus(super.id, -4);
         } else {
            this.setActive(false);
         }
      }
   }

   public final void setActive(boolean enabled) {
      // Needs rows to be non-null when enabling, since its size is read.
      this.focused = enabled;
      if (this.focused) {
         // Restarting the owner's frame counter restarts frame-driven cell effects for the newly
         // focused list.
         super.owner.frameCounter = 0;
         if (this.selectedIndex == -1 && this.rows.size() > 0) {
            this.selectedIndex = 0;
         }

         MenuItemRow cell;
         if (this.detailColumn >= 0 && this.selectedIndex >= 0 && (cell = ((MenuItemRow[])this.rows.elementAt(this.selectedIndex))[this.detailColumn]).segments != null) {
            if (cell.layerOne.size() == 0 && cell.layerThree.size() == 0) {
               cell.setVectors(UiPainter.splitTextSegments(super.x + 5, this.listTop + (this.selectedIndex + 1) * this.rowHeight + 2, super.width - 15, this.rowHeight, cell.segments[0], cell.hints, cell.numericValues));
            }

            byte lines = (byte)(UiPainter.wrapText(cell.segments[0], super.width - 15, GameConfig.font).length + cell.segments.length - 1);
            if (this.listTop + (this.selectedIndex + 1 + lines) * this.rowHeight + 4 > super.y - super.owner.scrollOffset + super.height) {
               this.listTop = (short)(super.y - super.owner.scrollOffset + super.height - (this.selectedIndex + 1 + lines) * this.rowHeight - 4);
            }
         }
      } else {
         MenuItemRow cell;
         if (this.detailColumn >= 0 && this.selectedIndex >= 0 && (cell = ((MenuItemRow[])this.rows.elementAt(this.selectedIndex))[this.detailColumn]).segments != null) {
            if (cell.layerOne.size() == 0 && cell.layerThree.size() == 0) {
               cell.setVectors(UiPainter.splitTextSegments(super.x + 5, this.listTop + (this.selectedIndex + 1) * this.rowHeight + 2, super.width - 15, this.rowHeight, cell.segments[0], cell.hints, cell.numericValues));
            }

            // On losing focus, if the last row ends above the widget bottom, the list is pulled
            // down to fill it, but never below its unscrolled top. For example, 3 rows of 20 with
            // y 100, scrollOffset 0, height 200 and header 24 give 240, which is capped to 124.
            if (this.listTop + this.rows.size() * this.rowHeight < super.y - super.owner.scrollOffset + super.height) {
               this.listTop = (short)(super.y - super.owner.scrollOffset + super.height - this.rows.size() * this.rowHeight);
               if (this.listTop > super.y - super.owner.scrollOffset + this.headerHeight) {
                  this.listTop = (short)(super.y - super.owner.scrollOffset + this.headerHeight);
               }
            }
         }
      }

   }

   public final short getSelectedIndex() {
      return this.selectedIndex;
   }

   /**
    * rows must not be null, so this cannot follow release.
    */
   public final void clearRows() {
      this.rows.removeAllElements();
      this.selectedIndex = -1;
      // Resetting selectedIndex before handleEmptyRows keeps setActive(false) from reading a row
      // out of the emptied list.
      this.listTop = (short)(super.y - super.owner.scrollOffset + this.headerHeight);
      this.handleEmptyRows();
   }

   public final void paint(Graphics graphics, short scrollY) {
      if (this.backgroundColor != -1) {
         graphics.setColor(this.backgroundColor);
         graphics.fillRect(super.x, super.y - scrollY, super.width, super.height);
      }

      // detailRows is only cleared when a detail column exists; paintDetail sets it again for the
      // open row.
      this.detailOffset = 0;
      if (this.detailColumn >= 0) {
         this.detailRows = 0;
      }

      this.paintHeader(graphics, scrollY);
      if (this.rows != null && this.rows.size() != 0) {
         if (this.focused && this.selectedIndex != -1) {
            if (this.selectionColor != -1) {
               graphics.setColor(this.selectionColor);
            } else {
               graphics.setColor(this.highlightColor);
            }

            // The bar is drawn before any clip is set and at detailOffset 0, since only rows after
            // the open one are shifted.
            graphics.fillRect(super.x, this.listTop + this.selectedIndex * this.rowHeight + this.detailOffset, super.width - 5, this.rowHeight);
         }

         // The clip covers the list area below the header and leaves the 5-pixel scrollbar strip
         // on the right.
         graphics.setClip(super.x, super.y - scrollY + this.headerHeight, super.width - 5, super.height - this.headerHeight);

         for(int rowIndex = 0; rowIndex < this.rows.size(); ++rowIndex) {
            this.cellOffsetX = 0;

            for(int column = 0; column < this.columnCount; ++column) {
               if (column > 0) {
                  // Column x offsets are running sums of earlier widths: widths {60, 100, 80} give
                  // offsets 0, 60 and 160.
                  this.cellOffsetX += this.columnWidths[column - 1];
               }

               this.currentCell = ((MenuItemRow[])this.rows.elementAt(rowIndex))[column];
               if (this.currentCell != null) {
                  // Each cell is clipped to its own column so long content cannot spill into the
                  // next column, then the list-wide clip is restored.
                  graphics.setClip(super.x + this.cellOffsetX, super.y - scrollY + this.headerHeight, this.columnWidths[column], super.height - this.headerHeight);
                  this.currentCell.draw(graphics, (short)(super.x + this.cellOffsetX), (short)(this.listTop + rowIndex * this.rowHeight + this.detailOffset), this.columnWidths[column], this.rowHeight, super.owner.frameCounter, super.y - scrollY + this.headerHeight + this.selectedIndex * this.rowHeight, this.selectedIndex == rowIndex && this.focused);
                  graphics.setClip(super.x, super.y - scrollY + this.headerHeight, super.width - 5, super.height - this.headerHeight);
               }
            }

            this.paintDetail(graphics, rowIndex);
            // rows below an expanded detail box are shifted down by its height
            if (this.detailRows != 0) {
               this.detailOffset = (short)(this.detailRows * this.rowHeight + 4);
            }
         }

         if (scrollY > 0) {
            // When scrolled, the clip returns to the owner's area; otherwise it returns to the
            // full 320 by 240 screen.
            graphics.setClip(super.owner.screenX, super.owner.originY, super.owner.width, super.owner.height);
         } else {
            graphics.setClip(0, 0, 320, 240);
         }

         // The bar sits in the 4 pixels at the widget's right edge, below the header, and uses
         // position 0 when nothing is selected.
         this.paintScrollbar(graphics, super.x + super.width - 4, super.y - scrollY + this.headerHeight, 4, super.height - this.headerHeight, this.selectedIndex >= 0 ? this.selectedIndex : 0, this.rows.size());
      }
   }

   private void paintHeader(Graphics graphics, short scrollY) {
      if (this.hasHeader) {
         this.cellOffsetX = 0;

         for(int column = 0; column < this.columnCount; ++column) {
            // Without a header color no cell is filled, but the x offsets still advance so the
            // labels stay in their columns.
            if (this.headerColor == -1) {
               if (column > 0) {
                  this.cellOffsetX += this.columnWidths[column - 1];
               }
            } else {
               graphics.setColor(this.headerColor);
               if (column > 0) {
                  this.cellOffsetX += this.columnWidths[column - 1];
                  // Fills are one pixel narrower than the column, leaving a gap between header
                  // cells.
                  graphics.fillRect(super.x + this.cellOffsetX, super.y - scrollY, this.columnWidths[column] - 1, this.headerHeight);
               } else {
                  graphics.fillRect(super.x, super.y - scrollY, this.columnWidths[column] - 1, this.headerHeight);
               }
            }

            // Labels are centred in their column: a 100 pixel column and a 40 pixel label start 30
            // pixels in, and the same halving centres the font in headerHeight.
            UiPainter.drawString(this.headerLabels[column], super.x + this.cellOffsetX + (this.columnWidths[column] - GameConfig.font.stringWidth(this.headerLabels[column]) >> 1), super.y - scrollY + (this.headerHeight - GameConfig.fontHeight >> 1), 20, -1, this.headerTextColor, graphics);
         }

      }
   }

   private void paintDetail(Graphics graphics, int rowIndex) {
      MenuItemRow cell;
      // Only the focused, selected row with segments in the detail column gets a box.
      if (this.detailColumn >= 0 && this.selectedIndex == rowIndex && this.focused && (cell = ((MenuItemRow[])this.rows.elementAt(this.selectedIndex))[this.detailColumn]).segments != null) {
         // This line count is kept in detailRows so paint can shift the rows drawn after this one.
         this.detailRows = (byte)(UiPainter.wrapText(cell.segments[0], super.width - 15, GameConfig.font).length + cell.segments.length - 1);
         UiPainter.drawStatusBox(super.x, this.listTop + (rowIndex + 1) * this.rowHeight, super.width - 5, this.detailRows * this.rowHeight + 4, 0, graphics);

         int n;
         for(n = 0; n < cell.layerThree.size(); ++n) {
            // Strings from layerThree are drawn at the matching layerFour positions in the cell's
            // highlight color.
            UiPainter.drawString((String)cell.layerThree.elementAt(n), ((short[])cell.layerFour.elementAt(n))[0], ((short[])cell.layerFour.elementAt(n))[1], 0, -1, cell.highlightColor, graphics);
         }

         if (cell.layerOne.size() > 0) {
            for(n = 0; n < cell.layerOne.size(); ++n) {
               // Each layerOne string uses its own numericValues color and is underlined one
               // rowHeight below its drawn y.
               UiPainter.drawString((String)cell.layerOne.elementAt(n), ((short[])cell.layerTwo.elementAt(n))[0], ((short[])cell.layerTwo.elementAt(n))[1], 0, -1, cell.numericValues[n], graphics);
               graphics.setColor(16776960);
               graphics.drawLine(((short[])cell.layerTwo.elementAt(n))[0], ((short[])cell.layerTwo.elementAt(n))[1] + this.rowHeight, ((short[])cell.layerTwo.elementAt(n))[0] + GameConfig.font.stringWidth((String)cell.layerOne.elementAt(n)), ((short[])cell.layerTwo.elementAt(n))[1] + this.rowHeight);
            }
         }

         for(n = 1; n < cell.segments.length; ++n) {
            // Extra segments fill the last lines of the box: with 4 lines and 2 segments, segment
            // 1 starts 3 rows below the row's lower edge, plus 2 pixels.
            UiPainter.drawString(cell.segments[n], super.x + 5, this.listTop + (rowIndex + 1) * this.rowHeight + (this.detailRows - cell.segments.length + 1) * this.rowHeight + 2 + (n - 1) * this.rowHeight, 0, -1, cell.highlightColor, graphics);
         }

      }
   }

   private void paintScrollbar(Graphics graphics, int x, int y, int width, int height, int position, int count) {
      // The bar appears only when the rows plus any open detail box are taller than the track.
      if (height < count * this.rowHeight + this.detailOffset) {
         // For example, height 176 and 10 rows give a thumb of 175 / 10 = 17.
         int thumbHeight = (height - 1) / count;
         graphics.setColor(8021322);
         graphics.drawRect(x, y, width, height);
         graphics.setColor(16375552);
         if (position == -1) {
            position = 0;
         }

         if (position < count - 1) {
            graphics.fillRect(x + 1, y + 1 + position * thumbHeight, width - 1, thumbHeight);
         } else {
            // The last position adds the remainder 175 % 10 = 5, so the thumb ends exactly at the
            // track's bottom: y + 1 + 5 + 9 * 17 + 17 = y + 176.
            graphics.fillRect(x + 1, y + 1 + (height - 1) % count + position * thumbHeight, width - 1, thumbHeight);
         }

      }
   }

   public final void handleKey(int key) {
      // All keys are ignored unless the base widget's hasExtra flag is set.
      if (!super.hasExtra) {
         return;
      }

      if (key == -1) {
         super.owner.frameCounter = 0;
         // At the first row or with no selection, up passes focus to the neighbour above.
         if (this.selectedIndex <= 0) {
            super.owner.moveFocus(super.id, key);
            return;
         }

         --this.selectedIndex;
         if (this.listTop + this.selectedIndex * this.rowHeight < super.y - super.owner.scrollOffset + this.headerHeight) {
            this.listTop += this.rowHeight;
            // Reaching row 0 snaps the list back to its unscrolled top.
            if (this.selectedIndex == 0) {
               this.listTop = (short)(super.y - super.owner.scrollOffset + this.headerHeight);
            }
         }

         if (this.detailColumn >= 0) {
            // Cached detail layouts for all rows are cleared because their positions were computed
            // from an older listTop; refreshDetail rebuilds the selected one.
            for(int rowIndex = 0; rowIndex < this.rows.size(); ++rowIndex) {
               MenuItemRow cell;
               if ((cell = ((MenuItemRow[])this.rows.elementAt(rowIndex))[this.detailColumn]).segments != null) {
                  cell.layerOne.removeAllElements();
                  cell.layerThree.removeAllElements();
               }
            }
         }

         if (this.detailColumn >= 0) {
            this.refreshDetail();
            return;
         }
      } else if (key == -2) {
         super.owner.frameCounter = 0;
         // At the last row, down passes focus to the neighbour below; with no selection, down
         // selects row 0.
         if (this.selectedIndex >= this.rows.size() - 1) {
            super.owner.moveFocus(super.id, key);
            return;
         }

         ++this.selectedIndex;
         short detailHeight = 0;
         if (this.detailColumn >= 0 && ((MenuItemRow[])this.rows.elementAt(this.selectedIndex))[this.detailColumn].segments != null) {
            short detailLines;
            detailHeight = (short)((detailLines = (short)(UiPainter.wrapText(((MenuItemRow[])this.rows.elementAt(this.selectedIndex))[this.detailColumn].segments[0], super.width - 15, GameConfig.font).length + ((MenuItemRow[])this.rows.elementAt(this.selectedIndex))[this.detailColumn].segments.length - 1)) * this.rowHeight + 4);
         }

         // Scroll up just enough for the new row and its detail box to end at the widget bottom.
         if (this.listTop + (this.selectedIndex + 1) * this.rowHeight + detailHeight > super.y - super.owner.scrollOffset + super.height) {
            this.listTop = (short)(super.y - super.owner.scrollOffset + super.height - detailHeight - (this.selectedIndex + 1) * this.rowHeight);
         }

         if (this.detailColumn >= 0) {
            for(int rowIndex = 0; rowIndex < this.rows.size(); ++rowIndex) {
               MenuItemRow cell;
               if ((cell = ((MenuItemRow[])this.rows.elementAt(rowIndex))[this.detailColumn]).segments != null) {
                  cell.layerOne.removeAllElements();
                  cell.layerThree.removeAllElements();
               }
            }
         }

         if (this.detailColumn >= 0) {
            this.refreshDetail();
            return;
         }
      } else {
         // Left and right always hand focus to the neighbour in that direction.
         if (key == -3) {
            super.owner.moveFocus(super.id, key);
            return;
         }

         if (key == -4) {
            super.owner.moveFocus(super.id, key);
            return;
         }
      }

   }

   private void refreshDetail() {
      MenuItemRow cell;
      // Layout is built only for a row with segments whose cached vectors are both empty.
      if ((cell = ((MenuItemRow[])this.rows.elementAt(this.selectedIndex))[this.detailColumn]).segments != null && cell.layerOne.size() == 0 && cell.layerThree.size() == 0) {
         cell.setVectors(UiPainter.splitTextSegments(super.x + 5, this.listTop + (this.selectedIndex + 1) * this.rowHeight + 2, super.width - 15, this.rowHeight, cell.segments[0], cell.hints, cell.numericValues));
      }

   }

   /**
    * Runs at most once, since defaultCells is null afterwards, and clearRows and setActive(true)
    * cannot follow it because rows is null.
    */
   public final void release() {
      this.columnWidths = null;
      this.headerLabels = null;
      this.rows = null;

      for(int i = 0; i < this.defaultCells.length; ++i) {
         this.defaultCells[i].reset();
      }

      this.defaultCells = null;
   }
}
