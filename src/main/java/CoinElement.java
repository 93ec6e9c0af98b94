/*
 * Draws a money amount as a widget. Layout 0 splits it into units of 10000, 100 and 1, layouts 2
 * and 3 into whole hundreds and a remainder, and layout 4 shows it unsplit; each number is
 * followed by a 12-pixel icon cut from one horizontal strip, while layout 1 draws plain text rows
 * instead. load reads the layout and colour and marks the widget dirty, so the next paint reruns
 * updateLayout against the current width to choose one or two rows. paint then moves an x cursor
 * across each row, adding each string's width and 12 for each icon. Keys are handed back to the
 * owning Screen to move focus.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CoinElement extends Widget
{
	/**
	 * Rendering style 0 to 4, read from the stream; any other value draws nothing.
	 */
	byte	layout;
	/**
	 * Index into UiConstants.colors, used for all text of this widget.
	 */
	byte	colorIndex;
	/**
	 * Value in the smallest unit; the getters split it, e.g. 123456 gives high 12, mid 34, low 56
	 * and whole 1234.
	 */
	long	amount;
	/**
	 * Set by load so the first paint recomputes the layout with the loaded layout and size.
	 */
	boolean	dirty;
	/**
	 * Text rows, used only by layout 1.
	 */
	String	lines[] = new String[1];
	/**
	 * 1 draws everything on one row; 2 breaks after the first number and its icon. Only
	 * updateLayout sets it.
	 */
	byte	layoutMode;
	/**
	 * Icon strip; each icon is a 12 by 12 cell at source x 0, 12, up to 84, and y 0.
	 */
	private Image icons;

	public CoinElement(Screen screen)
	{
		super(screen);
		type = 6;
		GameConfig.loadCoinIcon(true);
		icons = GameConfig.coinIcon;

		// Runs while layout is still 0, so this first pass measures the three-unit form; load
		// later sets dirty so paint measures again.
		updateLayout();
	}

	// Decides whether the amount fits on one line or needs two
	final void updateLayout()
	{
		switch (layout)
		{
		case 0:
			// 36 leaves room for the three 12-pixel icons; e.g. amount 123456 measures "123456"
			// plus 36 against the width minus 2.
			if (GameConfig.font.stringWidth(getHigh() + getMid() + getLow()) + 36 < width - 2)
			{
				layoutMode = 0x1;
			}
			else
			{
				layoutMode = 0x2;
			}

			break;
		case 1:
			// Text mode writes into lines rather than setting layoutMode; lines holds one entry
			// when the text fits and two when it does not.
			if (GameConfig.font.stringWidth(getHigh() + "Va\u0300ng" + getMid() + "Ba\u0323c" + getLow() + "\u0110\u00f4\u0300ng") < width - 2)
			{
				lines = new String[] { getHigh() + "Va\u0300ng" + getMid() + "Ba\u0323c" + getLow() + "\u0110\u00f4\u0300ng" };
			}
			else
			{
				lines = UiPainter.withElement(lines, 0, getHigh() + "Va\u0300ng");
				lines = UiPainter.withElement(lines, 1, getMid() + "Ba\u0323c" + getLow() + "\u0110\u00f4\u0300ng");
			}

			break;
		case 2:
			// Only two icons follow in layouts 2 and 3, hence 24; the width is measured on the
			// high and mid strings.
			if (GameConfig.font.stringWidth(getHigh() + getMid()) + 24 < width - 2)
			{
				layoutMode = 0x1;
			}
			else
			{
				layoutMode = 0x2;
			}

			break;
		case 3:
			if (GameConfig.font.stringWidth(getHigh() + getMid()) + 24 < width - 2)
			{
				layoutMode = 0x1;
			}
			else
			{
				layoutMode = 0x2;
			}

			break;
		case 4:

			// A single number and one icon, so no break is considered.
			layoutMode = 0x1;
		}
	}

	public final void load(DataInputStream dis)
	{
		try
		{
			super.load(dis);

			layout = dis.readByte();
			colorIndex = dis.readByte();
			// The third byte is read only to keep the stream aligned and is discarded.
			dis.readByte();

			dirty = true;
		}
		catch (IOException ioexception)
		{
			// Read errors are printed and swallowed, keeping whatever fields were already read.
			ioexception.printStackTrace();
		}
	}

	final String getHigh()
	{
		return Long.toString(amount / 10000L);
	}

	final String getMid()
	{
		return Long.toString(amount % 10000L / 100L);
	}

	final String getLow()
	{
		return Long.toString(amount % 100L);
	}

	final String getWhole()
	{
		return Long.toString(amount / 100L);
	}

	public final void paint(Graphics g, short offsetY)
	{
		if (dirty)
		{
			updateLayout();

			dirty = false;
		}

		switch (layout)
		{
		case 0:
			short x = super.x;
			// The Screen's scroll offset shifts the widget up by that many pixels.
			int y = super.y - offsetY;
			String s;

			switch (layoutMode)
			{
			case 0x1:
				UiPainter.drawString(s = getHigh(), x, y, GameConfig.anchorLeft, -1, UiConstants.colors[colorIndex], g);

				x += GameConfig.font.stringWidth(s);

				// Icons sit 3 pixels below the text top; the source x picks the unit icon, 0 for
				// the high unit.
				UiPainter.drawImageClipped(icons, x, y + 3, 0, 0, 12, 12, g);

				x += 12;

				UiPainter.drawString(s = getMid(), x, y, GameConfig.anchorLeft, -1, UiConstants.colors[colorIndex], g);

				x += GameConfig.font.stringWidth(s);

				UiPainter.drawImageClipped(icons, x, y + 3, 12, 0, 12, 12, g);

				x += 12;

				UiPainter.drawString(s = getLow(), x, y, GameConfig.anchorLeft, -1, UiConstants.colors[colorIndex], g);

				x += GameConfig.font.stringWidth(s);

				UiPainter.drawImageClipped(icons, x, y + 3, 24, 0, 12, 12, g);

				break;
			default:

				UiPainter.drawString(s = getHigh(), x, y, GameConfig.anchorLeft, -1, UiConstants.colors[colorIndex], g);

				x += GameConfig.font.stringWidth(s);

				UiPainter.drawImageClipped(icons, x, y + 3, 0, 0, 12, 12, g);

				// The two-row form puts the high number on the first row and mid and low on the
				// second, both starting at the widget's x.
				y += GameConfig.lineHeight;
				x = super.x;

				UiPainter.drawString(s = getMid(), x, y, GameConfig.anchorLeft, -1, UiConstants.colors[colorIndex], g);

				x += GameConfig.font.stringWidth(s);

				UiPainter.drawImageClipped(icons, x, y + 3, 12, 0, 12, 12, g);

				x += 12;

				UiPainter.drawString(s = getLow(), x, y, GameConfig.anchorLeft, -1, UiConstants.colors[colorIndex], g);

				x += GameConfig.font.stringWidth(s);

				UiPainter.drawImageClipped(icons, x, y + 3, 24, 0, 12, 12, g);

				break;
			}
			break;
		case 1:
			for (int i = 0; i < lines.length; i++)
			{
				// Each row is one lineHeight below the previous one.
				UiPainter.drawString(lines[i], super.x, super.y - offsetY + i * GameConfig.lineHeight, GameConfig.anchorLeft, -1, UiConstants.colors[colorIndex], g);
			}
			break;
		case 2:
			x = super.x;
			y = super.y - offsetY;

			switch (layoutMode)
			{
			case 0x1:
				UiPainter.drawString(s = getWhole(), x, y, GameConfig.anchorLeft, -1, UiConstants.colors[colorIndex], g);
				x += GameConfig.font.stringWidth(s);
				// Layout 2 uses the icons at 36 and 48; layout 3 has the same shape with 60 and
				// 72.
				UiPainter.drawImageClipped(icons, x, y + 3, 36, 0, 12, 12, g);
				x += 12;
				UiPainter.drawString(s = getLow(), x, y, GameConfig.anchorLeft, -1, UiConstants.colors[colorIndex], g);
				x += GameConfig.font.stringWidth(s);
				UiPainter.drawImageClipped(icons, x, y + 3, 48, 0, 12, 12, g);
				break;
			default:

				UiPainter.drawString(s = getWhole(), x, y, GameConfig.anchorLeft, -1, UiConstants.colors[colorIndex], g);
				x += GameConfig.font.stringWidth(s);
				UiPainter.drawImageClipped(icons, x, y + 3, 36, 0, 12, 12, g);

				y += GameConfig.lineHeight;
				x = super.x;

				UiPainter.drawString(s = getLow(), x, y, GameConfig.anchorLeft, -1, UiConstants.colors[colorIndex], g);
				x += GameConfig.font.stringWidth(s);
				UiPainter.drawImageClipped(icons, x, y + 3, 48, 0, 12, 12, g);
				break;
			}
			break;
		case 3:

			x = super.x;
			y = super.y - offsetY;

			switch (layoutMode)
			{
			case 0x1:
				UiPainter.drawString(s = getWhole(), x, y, GameConfig.anchorLeft, -1, UiConstants.colors[colorIndex], g);
				x += GameConfig.font.stringWidth(s);
				UiPainter.drawImageClipped(icons, x, y + 3, 60, 0, 12, 12, g);
				x += 12;
				UiPainter.drawString(s = getLow(), x, y, GameConfig.anchorLeft, -1, UiConstants.colors[colorIndex], g);
				x += GameConfig.font.stringWidth(s);
				UiPainter.drawImageClipped(icons, x, y + 3, 72, 0, 12, 12, g);
				break;
			default:

				UiPainter.drawString(s = getWhole(), x, y, GameConfig.anchorLeft, -1, UiConstants.colors[colorIndex], g);
				x += GameConfig.font.stringWidth(s);
				UiPainter.drawImageClipped(icons, x, y + 3, 60, 0, 12, 12, g);

				y += GameConfig.lineHeight;
				x = super.x;

				UiPainter.drawString(s = getLow(), x, y, GameConfig.anchorLeft, -1, UiConstants.colors[colorIndex], g);
				x += GameConfig.font.stringWidth(s);
				UiPainter.drawImageClipped(icons, x, y + 3, 72, 0, 12, 12, g);
				break;
			}
			break;

		case 4:
			x = super.x;
			y = super.y - offsetY;

			// The full amount unsplit, followed by the icon at 84.
			UiPainter.drawString(s = amount + "", x, y, GameConfig.anchorLeft, -1, UiConstants.colors[colorIndex], g);
			x += GameConfig.font.stringWidth(s);
			UiPainter.drawImageClipped(icons, x, y + 3, 84, 0, 12, 12, g);
		}
	}

	public final void handleKey(int i)
	{
		if (active)
		{
			// Passes the widget's own id as the element to move from, and the key code as the
			// direction.
			owner.moveFocus(id, i);
		}
	}

	public final void release()
	{
		// Drops the references this widget holds; Screen.clearElements calls this before emptying
		// its table.
		lines = null;
		icons = null;
	}

	public final void setActive(boolean active)
	{
		super.active = active;
	}
}
