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
		kind = 5;
		alignment = GameConstants.ALIGN_CENTER;
	}

	/**
	 * lines is sized here but not filled from the stream; callers must set each text before paint.
	 */
	public final void readFrom(DataInputStream s) {
		try {
			super.readFrom(s);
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
		// A fill or border index of -1 or lower means no box is drawn.
		if (fillColor > -1 && borderColor > -1) {
			g.setColor(UiConstants.colors[fillColor]);
			g.fillRect(super.posX, posY - scrollOffset, width, height);
			g.setColor(UiConstants.colors[borderColor]);
			g.drawRect(super.posX, posY - scrollOffset, width, height);
		}
		int drawX;
		if (columnX.length > 0) {
			String[] wrapped;
			for (int i = 0; i < lines.length; i++) {
				int col = 0;
				if (alignment == GameConstants.ALIGN_CENTER) {
					// Centre each text between its column and the next one
					if (i != lines.length - 1) {
						// Columns at 0 and 40 centre the text at posX + 20.
						drawX = super.posX
								+ (columnX[i + 1] - columnX[i] >> 1)
								+ columnX[i];
					} else {
						drawX = super.posX + columnX[lines.length - 1]
								+ (width >> 1);
					}
					col = UiConstants.colors[colors[i]];
					UiPainter.drawString(lines[i], drawX, textY
							- scrollOffset, alignment, -1, col, g);
				} else if (alignment == GameConstants.ALIGN_LEFT) {
					// Here drawX is the available column width for wrapping
					if (i != lines.length - 1) {
						// Columns at 10 and 50 give 40 pixels for wrapping; the last column wraps
						// to the right edge.
						drawX = columnX[i + 1] - columnX[i];
					} else {
						drawX = super.posX + width - columnX[i];
					}
					wrapped = UiPainter.wrapText(lines[i], drawX, GameConstants.FONT);
					for (int j = 0; j < wrapped.length; j++) {
						col = UiConstants.colors[colors[i]];
						UiPainter.drawString(wrapped[j], columnX[i], textY
								- scrollOffset + GameConstants.LINE_HEIGHT * j, alignment,
								-1, col, g);
					}
				}
			}
		}
	}

	public final void setEnabled(boolean enabled) {
	}

	public final void setState(int state) {
	}

	public final void update() {
		lines = null;
	}
}
