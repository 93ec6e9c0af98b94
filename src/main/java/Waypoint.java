/*
 * Holds one map area of a TileMap. readHeader reads its id fields, label and tile rectangle,
 * converts the rectangle to pixels through the owner and derives the center. readChildren resolves
 * up to four linked cells by index through the owner. drawLabel draws a pulsing corner frame and a
 * label box relative to the owner's clip origin, keeping the box inside a 320 by 213 area.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Waypoint {
  public short index;
  public short globalIndex;
  public String label = "Ch\u01b0a bi\u00ea\u0301t";
  public byte category = 0;
  public short left = 0;
  public short top = 0;
  public short width = 0;
  public short height = 0;
  public Waypoint[] children = new Waypoint[4];
  public short textId;
  public short altTextId;
  public byte parentIndex = -1;
  public short centerX;
  public short centerY;
  private int drawTick = 0;
  public TileMap owner;

  public Waypoint(TileMap owner) {
    this.owner = owner;
  }

  public final void readHeader(InputStream stream) throws Exception {
    this.index = (short) stream.read();
    // Example: index 7 on map 3 gives globalIndex 307.
    this.globalIndex = (short) (this.index + this.owner.mapId * 100);
    this.category = (byte) stream.read();
    this.textId = DataReader.readShort(stream);
    this.label = DataReader.readString(stream);
    this.altTextId = DataReader.readShort(stream);
    // -1 means the alternate text is the same as textId.
    if (this.altTextId == -1) this.altTextId = this.textId;
    this.parentIndex = (byte) stream.read();
    this.left = (short) stream.read();
    this.top = (short) stream.read();
    this.width = (short) stream.read();
    this.height = (short) stream.read();
    // The raw single-byte values are tile columns and rows; width and height are converted the
    // same way as the position.
    this.left = (short) this.owner.colToX(this.left);
    this.top = (short) this.owner.rowToY(this.top);
    this.width = (short) this.owner.colToX(this.width);
    this.height = (short) this.owner.rowToY(this.height);
    this.centerX = (short) (this.left + this.width / 2);
    this.centerY = (short) (this.top + this.height / 2);
  }

  public final void readChildren(InputStream stream) throws Exception {
    for (int i = 0; i < 4; i++) {
      byte childIndex;
      // A read of 255 casts to byte -1, as does end of stream, and leaves that child slot null.
      if ((childIndex = (byte) stream.read()) == -1)
        this.children[i] = null;
      else this.children[i] = this.owner.getCell(childIndex);
    }
  }

  public final void drawLabel(Graphics graphics) {
    short width = this.width;
    short height = this.height;
    int x = this.left - this.owner.clipX;
    int y = this.top - this.owner.clipY;
    graphics.setColor(16776960);
    this.drawTick++;
    // The frame changes every two calls: ticks 2 and 3 draw the wider pair, while ticks 1, 4 and 5
    // draw the tighter pair.
    if ((this.drawTick >> 1 & 1) == 0) {
      UiPainter.drawCornerMarks(x, y, width, height, 3, graphics);
      UiPainter.drawCornerMarks(x - 1, y - 1, width + 2, height + 2, 4, graphics);
    }
    else {
      UiPainter.drawCornerMarks(x - 2, y - 2, width + 4, height + 4, 3, graphics);
      UiPainter.drawCornerMarks(x - 3, y - 3, width + 6, height + 6, 4, graphics);
    }
    String label = this.label;
    int rowH = 4 + GameConfig.lineHeight;
    int labelX = this.centerX - this.owner.clipX;
    // The label row is centered 4 pixels plus half a row below the area's bottom edge.
    int labelY = this.centerY + height / 2 + 4 + rowH / 2 - this.owner.clipY;
    int boxW = GameConfig.font.stringWidth(label) + 16;
    // If the label would pass the bottom limit of 213, it moves to just above the area instead.
    if (labelY + GameConfig.lineHeight > 213)
      labelY = this.top - this.owner.clipY - GameConfig.lineHeight;
    // The box is kept within 0 to 320: with boxW 60, labelX 10 becomes 30.
    if (labelX - boxW / 2 < 0)
      labelX = boxW / 2;
    if (labelX + boxW / 2 > 320)
      labelX = 320 - boxW / 2;
    UiPainter.drawStatusBox(labelX - boxW / 2, labelY - GameConfig.lineHeight / 2, boxW, GameConfig.lineHeight, 2828325, graphics);
    UiPainter.drawString(label, labelX, labelY - GameConfig.lineHeight / 2, GameConfig.centerAnchor, -1, 16762624, graphics);
  }
}
