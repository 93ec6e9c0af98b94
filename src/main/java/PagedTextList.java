/*
 * A framed text panel widget that either scrolls line by line or shows a page counter. load reads
 * the frame style from a stream and sets the margins, and setText or setLines wraps the text
 * inside them and picks the mode. paint draws the frame and then paintContent, and handleKey moves
 * through the text or hands focus back to the owner at the edges. load must run before setText,
 * since wrapping uses iconWidth and padding. setText or setLines must run before paint or
 * handleKey, and again after release.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PagedTextList extends Widget
{
	public byte iconIndex;
	byte bgColorIndex;
	byte textColorIndex;
    byte[] segmentColors;
    byte[] segmentInsets;
    byte padding;  // set to 7 on load

	private String[] pageLines;
	/**
	 * Corner image size, also the text's left margin; twice the width is subtracted when wrapping.
	 */
	short iconWidth;
	short iconHeight;
	boolean scrollable;
	boolean highlighted;
	/**
	 * First drawn line in scroll mode; pageIndex counts pages from 1.
	 */
	byte topIndex;
	byte pageIndex;
	byte linesPerPage;
	byte pageCount;

	public PagedTextList(Screen parent)
	{
        super(parent);
        topIndex = 0;
        pageIndex = 1;
        super.type = 3;
	}

	public final void load(DataInputStream in)
	{
		try
		{
			super.load(in);
            iconIndex = in.readByte();
            bgColorIndex = in.readByte();
            textColorIndex = in.readByte();

			// Each border segment is a colour index and an inset, read in pairs.
			byte segmentCount = in.readByte();
            segmentColors = new byte[segmentCount];
            segmentInsets = new byte[segmentCount];
			for (int i = 0; i < segmentCount; i++)
			{
                segmentColors[i] = in.readByte();
                segmentInsets[i] = in.readByte();
			}

			in.readByte(); // unused
            padding = 7;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

        if (iconIndex != -1 && UiConstants.images[iconIndex] != null)
		{
            // Both fields start at zero on a new widget, so the OR stores the corner image size.
            iconWidth |= UiConstants.images[iconIndex].getWidth();    // image width
            iconHeight |= UiConstants.images[iconIndex].getHeight();  // image height
		}
        else if (segmentColors.length == 0)
		{
			// No border and no icon: no margins
            iconWidth = 0;
            iconHeight = 0;
		}
		else
		{
			// Default margins
            iconWidth = 18;  // 0x12
            iconHeight = 13; // 0x0D
		}
	}

	public final void paint(Graphics g, short scrollY)
	{
		// Background fill
		if (bgColorIndex > -1)
		{
            g.setColor(UiConstants.colors[bgColorIndex]);
			g.fillRect(x, y - scrollY, width, height);
		}

		// Inner border
        for (int i = 0; i < segmentColors.length; i++)
		{
            // A negative colour index skips the segment; any other draws a rectangle inset by the
            // segment's value on each side and 3 pixels lower.
            if (segmentColors[i] > -1)
			{
                g.setColor(UiConstants.colors[segmentColors[i]]);
                g.drawRect(x + segmentInsets[i], y - scrollY + segmentInsets[i] + 3,
                        width - (segmentInsets[i] << 1),
                        height - (segmentInsets[i] << 1));
			}
		}

		// Decorative corners (when iconIndex is used as corner style)
        if (iconIndex != -1 && UiConstants.images[iconIndex] != null)
		{
			// Top-left
            DataReader.drawPart(g, UiConstants.images[iconIndex], 0, 0,
                    iconWidth, iconHeight, 0, x, y - scrollY, GameConfig.textAnchor);
			// Top-right (mirrored)
            DataReader.drawPart(g, UiConstants.images[iconIndex], 0, 0,
                    iconWidth, iconHeight, 2, x - iconWidth + width, y - scrollY, GameConfig.textAnchor);
			// Bottom-left (vertical mirror)
            DataReader.drawPart(g, UiConstants.images[iconIndex], 0, 0,
                    iconWidth, iconHeight, 1, x, y - scrollY + height - iconHeight, GameConfig.textAnchor);
			// Bottom-right (vertical + horizontal mirror)
            DataReader.drawPart(g, UiConstants.images[iconIndex], 0, 0,
                    iconWidth, iconHeight, 3, x - iconWidth + width, y - scrollY + height - iconHeight, GameConfig.textAnchor);
		}

		paintContent(g, scrollY);
	}

	final void paintContent(Graphics g, short scrollY)
	{
		if (scrollable)
		{
			// Scrollable: one extra line
			for (byte i = 0; i < linesPerPage + 1; i++)
			{
				// Highlighted text uses colour 17 instead of textColorIndex.
				if (highlighted)
				{
					UiPainter.drawString(pageLines[topIndex + i],
                            x + iconWidth, y - scrollY + i * GameConfig.lineHeight + padding,
                            GameConfig.textAnchor, -1, UiConstants.colors[17], g);
					if (topIndex + i + 1 >= pageLines.length)
						break;
				}
				else
				{
					UiPainter.drawString(pageLines[topIndex + i],
                            x + iconWidth, y - scrollY + i * GameConfig.lineHeight + padding,
                            GameConfig.textAnchor, -1, UiConstants.colors[textColorIndex], g);
					if (topIndex + i + 1 >= pageLines.length)
						break;
				}
			}

			// Scrollbar
			paintScrollbar(pageLines.length - 1, linesPerPage,
                    linesPerPage + topIndex - 1, x + width,
                    y - scrollY + iconHeight, height - (iconHeight << 1), g);
		}
		else
		{
			// Paged: show exact line count
			for (byte i = 0; i < linesPerPage; i++)
			{
				// Paged mode indexes from (pageIndex - 1) * linesPerPage; setLines picks this mode
				// only when all lines fit, so the text sits on one page.
				if (highlighted)
				{
					UiPainter.drawString(pageLines[(pageIndex - 1) * linesPerPage + i],
                            x + iconWidth, y - scrollY + i * GameConfig.lineHeight + padding,
                            GameConfig.textAnchor, -1, UiConstants.colors[17], g);
					if ((pageIndex - 1) * linesPerPage + i + 1 >= pageLines.length)
						break;
				}
				else
				{
					UiPainter.drawString(pageLines[(pageIndex - 1) * linesPerPage + i],
                            x + iconWidth, y - scrollY + i * GameConfig.lineHeight + padding,
                            GameConfig.textAnchor, -1, UiConstants.colors[textColorIndex], g);
					if ((pageIndex - 1) * linesPerPage + i + 1 >= pageLines.length)
						break;
				}
			}

			// Page indicator: "cur/total"
			int cx = x + (width >>> 1);
			// The counter sits padding pixels above the bottom edge: pageIndex 10 pixels left of
			// centre, pageCount 10 right, joined by a short slanted line.
			int indicatorY = y - scrollY + height - padding;

			UiPainter.drawDigitsValue(cx - 10, indicatorY, pageIndex, g);
			UiPainter.drawDigitsValue(cx + 10, indicatorY, pageCount, g);

			// Separator slash
            g.setColor(UiConstants.colors[textColorIndex]);
			g.drawLine(0 + cx, 5 + indicatorY, 5 + cx, 0 + indicatorY);
		}
	}

	public final void handleKey(int key)
	{
		// Keys act only while highlighted; left and right (-3, -4) always pass focus to the owner.
		if (highlighted)
		{
			if (scrollable)
			{
				switch (key)
				{
					case -3:
					case -4:
                        owner.moveFocus(id, key);
						break;

					case -2:
						// Down scrolls until the last linesPerPage lines show, then passes focus
						// on; with 10 lines and 4 per page that happens at topIndex 6.
						if (pageLines.length - topIndex <= linesPerPage)
						{
                            owner.moveFocus(id, key);
						}
						else
						{
							topIndex++;
						}
						break;

					case -1:
						if (topIndex <= 0)
						{
                            owner.moveFocus(id, key);
						}
						else
						{
							topIndex--;
						}
						break;
				}
			}
			else
			{
				switch (key)
				{
					case -3:
					case -4:
                        owner.moveFocus(id, key);
						break;

					case -2:
						// Pages move between 1 and pageCount; going past either end passes focus
						// to the owner.
						if (pageIndex >= pageCount)
						{
                            owner.moveFocus(id, key);
						}
						else
						{
							pageIndex++;
						}
						break;

					case -1:
						if (pageIndex <= 1)
						{
                            owner.moveFocus(id, key);
						}
						else
						{
							pageIndex--;
						}
						break;
				}
			}
		}
	}

	public final void release()
	{
		pageLines = null;
	}

	public final void setActive(boolean value)
	{
		highlighted = value;
	}

	public static final void paintScrollbar(int totalItems, int visibleItems,
                                            int currentIndex, int x, int y, int barHeight, Graphics g)
	{
		int thumbSize = 0;

		// Nothing is drawn when everything fits.
		if (totalItems <= visibleItems)
			return;

		// Background track
		g.setColor(8021322);
		g.drawRect(x - 4, y, 4, barHeight);

		// Thumb
		g.setColor(16375552);
		// The thumb splits the bar into one step per scroll position; e.g. 9 items, 4 visible and
		// a 60-pixel bar give 6 steps of 10 pixels, so index 6 puts the thumb at y + 30 and index
		// 8 at the bottom.
		thumbSize = barHeight / (totalItems - visibleItems + 1);

		if (currentIndex > visibleItems - 1)
		{
			if (currentIndex == totalItems - 1)
			{
				// At end: thumb at bottom
				g.fillRect(x - 3, y + barHeight - thumbSize, 2, thumbSize);
			}
			else
			{
				g.fillRect(x - 3, y + (currentIndex - visibleItems + 1) * thumbSize,
                        2, thumbSize);
			}
		}
		else
		{
			// At start: thumb at top
			g.fillRect(x - 3, y, 2, thumbSize);
		}
	}

	public final void setText(String text)
	{
        // pageCount is zeroed first because setLines ORs the new count into it.
        pageCount = 0;
		// Lines are split at the literal string "/r/n".
		setLines(UiPainter.splitString(text, "/r/n"));
	}

	/**
	 * Wraps the given lines to the panel width and computes the paging.
	 */
	public final void setLines(String[] textLines)
	{
		Vector wrapped = new Vector();

		for (byte i = 0; i < textLines.length; i++)
		{
			// Each source line wraps to the width left after a corner margin on both sides.
			String[] lines = UiPainter.wrapText(textLines[i],
                    width - (iconWidth << 1), GameConfig.font);

			for (byte j = 0; j < lines.length; j++)
			{
				wrapped.addElement(lines[j]);
			}
		}

		int lineCount = wrapped.size();
		pageLines = new String[lineCount];
		for (int i = 0; i < lineCount; i++)
		{
			pageLines[i] = (String) wrapped.elementAt(i);
		}

		// Calculate lines per page
		linesPerPage = (byte)((height - (padding << 1)) / GameConfig.lineHeight);
		if (linesPerPage > pageLines.length)
		{
			linesPerPage = (byte)pageLines.length;
		}

		if (linesPerPage == 0)
		{
            pageCount = 1;
		}
		else
		{
            // Rounds up: 11 lines at 5 per page give 3 pages.
            pageCount |= (byte)(pageLines.length / linesPerPage +
					(pageLines.length % linesPerPage > 0 ? 1 : 0));
		}

		// Scrolling is used only when the text has more lines than fit.
		if (linesPerPage < pageLines.length)
		{
            scrollable = true;
		}
		else
		{
            scrollable = false;
		}

        topIndex = 0;
        pageIndex = 1;
	}
}
