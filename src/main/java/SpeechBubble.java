/*
 * A short-lived text bubble with a triangular tail pointing at an anchor point. show stores the
 * anchor and tail side and hands the text to setText, which wraps it within MAX_WIDTH and caps the
 * height at MAX_HEIGHT. paint counts frames and stops drawing once duration frames have passed,
 * when duration is positive. Otherwise it draws the box, its frame, corners, tail and lines. hide
 * and clearLines drop the text.
 */
import javax.microedition.lcdui.Graphics;

public final class SpeechBubble
{
	private boolean active;
	private byte tailSide;
	/**
	 * Number of frames the bubble stays visible; 0, as set by the no-argument constructor, keeps
	 * it shown.
	 */
	private long duration;
	private String[] lines;
	private short lineCount;
	private int width;
	private int height;
	private short anchorX;
	private short anchorY;
	private short frameCounter;
	private static final short MAX_HEIGHT;
	private static final short MAX_WIDTH;

	public SpeechBubble()
	{
		this((short)0);
	}

	public SpeechBubble(short t)
	{
		// The default tail side 5 places the bubble above the anchor, centred.
		tailSide = 5;
		duration = t;
	}

	public final void hide()
	{
		active = false;
		lineCount = 0;
		clearLines();
	}

	public final void setText(String text)
	{
		if (UiPainter.isNull(text))
		{
			return;
		}

		// Text narrower than MAX_WIDTH gets a box just as wide as itself; longer text wraps at
		// MAX_WIDTH, eight character widths.
		width = UiPainter.textWidth(text);
		if (width > MAX_WIDTH)
		{
			width = MAX_WIDTH;
		}

		lines = UiPainter.wrapText(text, width, GameConfig.font);
		lines = UiPainter.repairSplitCodes(lines);

		lineCount = (short)lines.length;
		height = lineCount * GameConfig.lineHeight;
		if (height > MAX_HEIGHT)
		{
			height = MAX_HEIGHT;
		}
		active = true;
		frameCounter = 0;
	}

	public final void show(String text, short x, short y, byte side)
	{
		tailSide = side;
		anchorX = x;
		anchorY = y;
		setText(text);
	}

	public final void paint(Graphics g)
	{
		// Auto-hide duration
		if (++frameCounter > duration && duration > 0L)
		{
			return;
		}

		if (!active || lineCount <= 0)
		{
			return;
		}

		// Blink every 20 frames
		if (frameCounter % 20 == 0)
		{
			return;
		}

		int textX = 0;
		int textY = 0;
		int tailX0 = 0;
		int tailY0 = 0;
		int tailX1 = 0;
		int tailY1 = 0;
		int tailX2 = 0;
		int tailY2 = 0;

		switch (tailSide)
		{
			// E.g. anchor (100, 50) gives text at (110, 71), a tail from (100, 50) to (110, 66)
			// and (120, 66), and a box whose top edge lies at y 66, where the tail ends.
			case 0: // below, right of the anchor
			{
				int nearX = anchorX + 10;
				int farX = nearX + 10;
				int edgeY = anchorY + 16;
				textX = nearX;
				textY = edgeY + 5;
				tailX1 = nearX;
				tailY1 = edgeY;
				tailY2 = edgeY;
				tailX2 = farX;
				tailX0 = anchorX;
				tailY0 = anchorY;
				break;
			}
			case 1: // above, right of the anchor
			{
				int nearX = anchorX + 10;
				int farX = nearX + 10;
				int edgeY = anchorY - 16;
				textX = nearX;
				// Placing the text height + 5 above the edge puts the box's bottom edge on edgeY,
				// where the tail meets it.
				textY = edgeY - (height + 5);
				tailX2 = anchorX;
				tailY2 = anchorY;
				tailX0 = nearX;
				tailY1 = edgeY;
				tailY0 = edgeY;
				tailX1 = farX;
				break;
			}
			case 2: // below, left of the anchor
			{
				int nearX = anchorX - 10;
				int farX = nearX - 10;
				int edgeY = anchorY + 16;
				textX = nearX - width;
				textY = edgeY + 5;
				tailX1 = farX;
				tailY1 = edgeY;
				tailY2 = edgeY;
				tailX2 = nearX;
				tailX0 = anchorX;
				tailY0 = anchorY;
				break;
			}
			case 3: // above, left of the anchor
			{
				int nearX = anchorX - 10;
				int farX = nearX - 10;
				int edgeY = anchorY - 16;
				textX = nearX - width;
				textY = edgeY - (height + 5);
				tailX2 = anchorX;
				tailY2 = anchorY;
				tailX0 = farX;
				tailY1 = edgeY;
				tailY0 = edgeY;
				tailX1 = nearX;
				break;
			}
			case 4: // below, centered on the anchor
			{
				// The centred tail's base runs from 16 to 6 pixels left of the anchor.
				int nearX = anchorX - 6;
				int farX = nearX - 10;
				int edgeY = anchorY + 16;
				textX = anchorX - (width >> 1);
				textY = edgeY + 5;
				tailX1 = farX;
				tailY1 = edgeY;
				tailY2 = edgeY;
				tailX2 = nearX;
				tailX0 = anchorX;
				tailY0 = anchorY;
				break;
			}
			case 5: // above, centered on the anchor
			{
				int nearX = anchorX - 6;
				int farX = nearX - 10;
				int edgeY = anchorY - 16;
				textX = anchorX - (width >> 1);
				textY = edgeY - (height + 5);
				tailX2 = anchorX;
				tailY2 = anchorY;
				tailX0 = farX;
				tailY1 = edgeY;
				tailY0 = edgeY;
				tailX1 = nearX;
				break;
			}
			default:
				break;
		}

		// The box adds a 5-pixel margin around the text on every side.
		int boxX = textX - 5;
		int boxY = textY - 5;
		int boxW = width + 10;
		int boxH = height + 10;
		UiPainter.drawTintedBox(0x88000000, boxX, boxY, boxW, boxH, g);
		g.setColor(1184274);
		g.drawRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2);
		g.setColor(14090039);
		g.drawRect(boxX, boxY, boxW - 1, boxH - 1);

		// Corners
		g.drawRegion(GameConfig.cornerImage, 0, 0, 3, 3, 0, boxX, boxY, 0);
		// After the top-left cell at (0,0), cells of cornerImage at (3,0), (0,3) and (3,3) give
		// the top-right, bottom-left and bottom-right corners.
		g.drawRegion(GameConfig.cornerImage, 3, 0, 3, 3, 0, boxX - 3 + boxW, boxY, 0);
		g.drawRegion(GameConfig.cornerImage, 0, 3, 3, 3, 0, boxX, boxY + boxH - 3, 0);
		g.drawRegion(GameConfig.cornerImage, 3, 3, 3, 3, 0, boxX - 3 + boxW, boxY + boxH - 3, 0);

		// Tail
		g.setColor(14090039);
		g.fillTriangle(tailX0, tailY0, tailX1, tailY1, tailX2, tailY2);

		// Text
		g.setColor(16375552);
		for (int i = 0; i < lineCount; i++)
		{
			UiPainter.drawRichText(g, lines[i], textX, textY + i * GameConfig.lineHeight);
		}
	}

	public final void clearLines()
	{
		lines = null;
	}

	public final void resetCounter()
	{
		frameCounter = 0;
	}

	/**
	 * Both limits are fixed from GameConfig when the class loads: two text lines high and eight
	 * characters wide.
	 */
	static
	{
		MAX_HEIGHT = (short)(GameConfig.lineHeight * 2);
		MAX_WIDTH = (short)(GameConfig.charWidth * 8);
	}
}
