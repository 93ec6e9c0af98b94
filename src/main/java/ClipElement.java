/*
 * A widget that reads column positions and colour indices from a stream and paints one text per
 * column, optionally over a filled, bordered box. load must run before paint, because paint reads
 * columnX, lines and colors. load allocates lines with one slot per column, but its strings are
 * set from outside this class. With centred alignment each text is centred in its column span;
 * with left alignment each text is wrapped to the column width and drawn line by line.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ClipElement extends Widget {
	public String[] lines;

	short[] columnX;

	byte[] colors;

	byte fillColor;

	byte borderColor;

	short textY;

	int alignment;

	public ClipElement(Screen screen) {
		super(screen);
		type = 5;
		alignment = GameConfig.anchorCenter;
	}

	/**
	 * Stream order: base widget fields, column count, border colour, then per column an x offset
	 * (short) and a colour index (byte), then the fill colour and the text y. An IOException is
	 * printed and leaves the fields partly set.
	 */
	public final void load(DataInputStream s) {
		try {
			super.load(s);
			byte num = s.readByte();
			borderColor = s.readByte();
			lines = new String[num];
			columnX = new short[num];
			colors = new byte[num];
			for (int i = 0; i < num; i++) {
				columnX[i] = s.readShort();
				colors[i] = s.readByte();
			}
			fillColor = s.readByte();
			textY = s.readShort();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public final void paint(Graphics g, short scrollOffset) {
		// A negative index for either colour skips the box; both values index UiConstants.colors.
		if (fillColor > -1 && borderColor > -1) {
			g.setColor(UiConstants.colors[fillColor]);
			g.fillRect(super.x, y - scrollOffset, width, height);
			g.setColor(UiConstants.colors[borderColor]);
			g.drawRect(super.x, y - scrollOffset, width, height);
		}
		int drawX;
		if (columnX.length > 0) {
			String[] wrapped;
			for (int i = 0; i < lines.length; i++) {
				int col = 0;
				if (alignment == GameConfig.anchorCenter) {
					// Centre each text between its column and the next one
					if (i != lines.length - 1) {
						// Columns at 0 and 40 centre the text at x + 20.
						drawX = super.x
								+ (columnX[i + 1] - columnX[i] >> 1)
								+ columnX[i];
					} else {
						// The last column spans to the widget's right edge, e.g. width 100 with
						// the last column at 60 centres the text at x + 80.
						drawX = super.x + columnX[lines.length - 1]
								+ (width - columnX[lines.length - 1] >> 1);
					}
					col = UiConstants.colors[colors[i]];
					UiPainter.drawString(lines[i], drawX, textY
							- scrollOffset, alignment, -1, col, g);
				} else if (alignment == GameConfig.anchorLeft) {
					// Here drawX is the available column width for wrapping
					if (i != lines.length - 1) {
						drawX = columnX[i + 1] - columnX[i];
					} else {
						drawX = super.x + width - columnX[i];
					}
					wrapped = UiPainter.wrapText(lines[i], drawX, GameConfig.font);
					for (int j = 0; j < wrapped.length; j++) {
						col = UiConstants.colors[colors[i]];
						// Wrapped lines start at the column offset and step down by lineHeight,
						// e.g. the third line sits 2 * lineHeight below textY.
						UiPainter.drawString(wrapped[j], columnX[i], textY
								- scrollOffset + GameConfig.lineHeight * j, alignment,
								-1, col, g);
					}
				}
			}
		}
	}

	public final void setActive(boolean enabled) {
	}

	public final void handleKey(int state) {
	}

	/**
	 * Only the texts are dropped; the column and colour arrays stay.
	 */
	public final void release() {
		lines = null;
	}
}
