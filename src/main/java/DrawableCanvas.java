/*
 * An abstract resource that holds the cell grid and viewport geometry for a canvas drawn in
 * fixed-size cells, and converts between pixel and cell coordinates. setCellSize sets the cell
 * dimensions. setBounds then places the view rectangle and derives the visible cell counts from
 * the cell size in force at that moment, so cell size should be set first. paintBackground fills
 * that rectangle when a background color is set, and update drops the cell data.
 */
import javax.microedition.lcdui.Graphics;

public abstract  class  DrawableCanvas extends Resource {
   public byte sceneFlags;
   public short mode = 1;
   public short mapId = -1;
   /**
    * -1 means no background fill in paintBackground.
    */
   public int bgColor = -1;
   public byte cellWidth = 8;
   public byte halfCellWidth = 4;
   public byte cellHeight = 8;
   public byte halfCellHeight = 4;
   private byte cellWidthShift = 3;
   private byte cellHeightShift = 3;
   public int mapCols;
   public int mapRows;
   public int mapWidth;
   public int mapHeight;
   public int originX = 0;
   public int originY = 0;
   public int boundsRight = 0;
   public int boundsBottom = 0;
   public int viewWidth = 320;
   public int anchorX = 160;
   public int viewHeight = 240;
   public int anchorY = 120;
   /**
    * With the defaults this gives (320 >> 3) + 1 = 41 columns and (240 >> 3) + 1 = 31 rows; the
    * extra one covers a partly visible cell.
    */
   public int visibleCols = (this.viewWidth >> this.cellWidthShift) + 1;
   public int visibleRows = (this.viewHeight >> this.cellHeightShift) + 1;
   public int viewX = 0;
   public int viewY = 0;
   public int viewRight = -1;
   public int viewBottom = -1;
   public int clipX;
   public int clipY;
   public int firstCol = -1;
   public int firstRow = -1;
   public int lastCol;
   public int lastRow;
   public int frameCounter = 0;
   public boolean needsRedraw = false;
   public boolean loaded = false;
   public byte[] cellData;
   public SpriteSheet spriteSheet;

   public void update() {
      super.update();
      // The base update runs first, then the cell bytes are released and the redraw request is
      // cleared.
      this.cellData = null;
      this.needsRedraw = false;
   }

   public final void setCellSize(int width, int height) {
      this.cellWidth = (byte)width;
      this.cellHeight = (byte)height;
      this.halfCellWidth = (byte)(this.cellWidth >> 1);
      this.halfCellHeight = (byte)(this.cellHeight >> 1);
      byte widthShift = this.sizeToShift(width);
      byte heightShift = this.sizeToShift(height);
      // The shifts change only when both sizes are 8 or 16; a 12 by 16 cell keeps the previous
      // shifts while cellWidth still becomes 12.
      if (widthShift != -1 && heightShift != -1) {
         this.cellWidthShift = widthShift;
         this.cellHeightShift = heightShift;
      }
   }

   // only the power-of-two cell sizes 8 and 16 have a shift
   private final byte sizeToShift(int size) {
      if (size == 8) {
         return 3;
      } else {
         return (byte)(size == 16 ? 4 : -1);
      }
   }

   public final void setBounds(int x, int y, int width, int height) {
      this.originX = x;
      this.originY = y;
      this.viewWidth = width;
      this.viewHeight = height;
      this.anchorX = width / 2;
      this.anchorY = height / 2;
      this.boundsRight = this.originX + this.viewWidth;
      this.boundsBottom = this.originY + this.viewHeight;
      // Plain division by the cell size is used here, so non-power-of-two cells also work: a 200
      // pixel wide view with 12 pixel cells gives 16 + 1 = 17 columns.
      this.visibleCols = this.viewWidth / this.cellWidth + 1;
      this.visibleRows = this.viewHeight / this.cellHeight + 1;
   }

   public void paintBackground(Graphics graphics) {
      if (this.bgColor != -1) {
         graphics.setColor(this.bgColor);
         graphics.fillRect(this.originX, this.originY, this.viewWidth, this.viewHeight);
      }

   }

   public final int colToX(int col) {
      return col * this.cellWidth;
   }

   public final int rowToY(int row) {
      return row * this.cellHeight;
   }

   /**
    * Java division truncates toward zero, so x 20 with 8 pixel cells gives column 2 and remainder
    * 4, while x -3 gives column 0 and remainder -3.
    */
   public final int xToCol(int x) {
      return x / this.cellWidth;
   }

   public final int yToRow(int y) {
      return y / this.cellHeight;
   }

   public final int xRemainder(int x) {
      return x % this.cellWidth;
   }

   public final int yRemainder(int y) {
      return y % this.cellHeight;
   }

   /**
    * Each of these four returns its argument unchanged.
    */
   public static final int identityFirst(int value) {
      return value;
   }

   public static final int identitySecond(int value) {
      return value;
   }

   public static final int identityThird(int value) {
      return value;
   }

   public static final int identityFourth(int value) {
      return value;
   }
}
