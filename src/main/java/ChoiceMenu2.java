/*
 * Shows a prompt with a numbered, scrollable list of choices and reports the chosen index. The
 * constructor wraps the prompt and sizes the box, paint works out the visible window from the
 * selection, and onKey moves the selection, confirms or backs out. softKeyFlags decides for each
 * key whether the owner's dialog closes, whether a click sounds and whether submitSelection sends
 * the choice. Digit keys rely on the scrollTop set by the last paint.
 */
import javax.microedition.lcdui.Graphics;

public final class ChoiceMenu2
{
	// Layout
	int listTop;
	int listLeft;
	int boxX;            // box left position
	int visibleCount;    // visible item count
	int boxHeight;

	// Data
	String[] lines;      // wrapped prompt lines
	String[] items;      // choice labels
	int selected;        // selected index
	int scrollTop;       // first visible index
	int scrollEnd;       // end exclusive
	byte selections[];
	int lineCount;       // wrapped prompt line count
	int itemCount;       // total items

	// Soft keys
    String confirmLabel;   // left key
	String backLabel;       // right key
	/**
	 * Bits 0, 2 and 4 govern the confirm key (sound, send, close dialog); bits 1, 3 and 5 do the
	 * same for the back key.
	 */
	byte softKeyFlags;   // bit mask
	int saveSlot;

	GameContext owner;

	public ChoiceMenu2(String text, GameContext ctx, String[] options)
	{
		confirmLabel = "X\u00e1c nh\u1eadn";
		backLabel = "Tr\u1edf l\u1ea1i";
		softKeyFlags = 0;
		saveSlot = 0;
		lineCount = 0;
		items = null;

		boxX = 30;
		selected = 0;
		owner = ctx;

		items = options;
		itemCount = options.length;

		lines = UiPainter.wrapText(text, 250, GameConfig.font);
		lineCount = lines.length;
		// Item rows get whatever lines the wrapped prompt leaves; e.g. with 3 prompt lines and
		// maxVisibleLines 8, 5 items fit.
		visibleCount = GameConfig.maxVisibleLines - lineCount;

		// Height covers prompt plus items, capped at maxVisibleLines rows.
		if (itemCount + lineCount >= GameConfig.maxVisibleLines)
		{
			boxHeight = GameConfig.maxVisibleLines * GameConfig.lineHeight;
		}
		else
		{
			boxHeight = (itemCount + lineCount) * GameConfig.lineHeight;
		}
	}

	public final void onKey(int keyCode)
	{
		// Numeric choice (1..9)
		if (keyCode >= 49 && keyCode <= 57)
		{
			// Key codes 49 to 57 are the characters 1 to 9; pressing 3 picks the third visible
			// row, scrollTop + 2, and then falls through as a confirm press.
			int idx = keyCode - 49;
			if (idx < itemCount && idx < visibleCount)
			{
				selected = scrollTop + idx;
				keyCode = -5; // emulate confirm
			}
		}
		if (keyCode == -1)
		{
			if (selected > 0)
			{
				selected--;
			}
			else
			{
				selected = itemCount - 1;
			}
			return;
		}
		else if (keyCode == -2)
		{
			if (selected < itemCount - 1)
			{
				selected++;
			}
			else
			{
				selected = 0;
			}
			return;
		}
		else if (keyCode != -6 && keyCode != -5)
		{
			if (keyCode != -7 || backLabel == null)
			{
				return;
			}
			if (((softKeyFlags >> 5) & 1) == 1)
			{
				owner.dialogVisible = false;
				owner.dialogCloseCount++;
			}
			if (((softKeyFlags >> 3) & 1) == 1)
			{
				submitSelection(false, ((softKeyFlags >> 1) & 1) == 1);
			}
		}
		else if (confirmLabel != null)
		{
			if (((softKeyFlags >> 4) & 1) == 1)
			{
				owner.dialogVisible = false;
				owner.dialogCloseCount++;
			}
			if (((softKeyFlags >> 2) & 1) == 1)
			{
				submitSelection(true, (softKeyFlags & 1) == 1);
				return;
			}
		}
	}

	public final void paint(Graphics g)
	{
		// Once the selection passes the first page, the window ends at it: visibleCount 4 and
		// selected 6 give rows 3 to 6.
		if (itemCount > visibleCount)
		{
			if (selected + 1 > visibleCount)
			{
				scrollTop = (byte)(selected + 1 - visibleCount);
				scrollEnd = (byte)(scrollTop + visibleCount);
			}
			else
			{
				scrollTop = 0;
				scrollEnd = visibleCount;
			}
		}
		else
		{
			scrollTop = 0;
			scrollEnd = itemCount;
		}

		// Centres the box vertically in a 240-pixel-high area.
		int boxY = (240 - boxHeight) / 2;
		UiPainter.drawBox(boxX, boxY, 260, boxHeight + 10, 1184274, g);

		for (int i = 0; i < lines.length; i++)
		{
			UiPainter.drawString(lines[i], boxX + 5, boxY + 5 + i * GameConfig.lineHeight, GameConfig.textAnchor, 0, 16762624, g);
		}

		for (int i = scrollTop; i < scrollEnd; i++)
		{
			if (selected == i)
			{
				g.setColor(7753216);
				g.fillRect(boxX + 5, boxY + 5 + (i - scrollTop + lineCount) * GameConfig.lineHeight, 250, GameConfig.lineHeight);
				UiPainter.drawString("" + (i - scrollTop + 1) + "." + items[i], boxX + 5, boxY + 5 + (i - scrollTop + lineCount) * GameConfig.lineHeight, GameConfig.textAnchor, 0, 16375552, g);
			}
			else
			{
				UiPainter.drawString("" + (i - scrollTop + 1) + "." + items[i], boxX + 5, boxY + 5 + (i - scrollTop + lineCount) * GameConfig.lineHeight, GameConfig.textAnchor, 0, 16777215, g);
			}
		}

		UiPainter.drawFooter(confirmLabel, backLabel, g);
	}

	/**
	 * Writes the confirm flag, the selected index, the selections length and each selection byte,
	 * then returns the result of sending the packet on saveSlot.
	 */
	private boolean submitSelection(boolean bConfirm, boolean bPlaySound)
	{
		if (bPlaySound)
		{
			owner.playSound(GameContext.SOUND_CLICK);
		}

		owner.packet.rewind();
		if (bConfirm)
		{
			owner.packet.writeByte((byte)1);
		}
		else
		{
			owner.packet.writeByte((byte)0);
		}
		owner.packet.writeByte((byte)selected);
		owner.packet.writeByte((byte)selections.length);
		for (byte i = 0; i < selections.length; i++)
		{
			owner.packet.writeByte(selections[i]);
		}
		return owner.connection.send(saveSlot, owner.packet.toByteArray());
	}
}
