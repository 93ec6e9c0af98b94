/*
 * Holds one screen of widgets keyed by the string form of their id, loaded from a stream header
 * followed by typed element records. Focus moves along each widget's up, down, left and right
 * neighbour ids; a move deactivates the old widget, activates the new one and scrolls so its
 * bottom edge is in view. handleKey forwards keys to the active widget and, depending on which
 * IconItem state flags were loaded, maps soft-key codes to a chosen menu entry. paint draws all
 * widgets at the current scroll offset, keeps the active visible cursor on top and adds a
 * scrollbar.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Screen
{

	/**
	 * Left edge of the view area; the scrollbar is drawn at its right end.
	 */
	short	screenX;
	short	originY;
	short	width;
	short	height;
	/**
	 * Incremented on every paint and reset to 0 once it reaches 16777215.
	 */
	public int	frameCounter;
	/**
	 * Id of the focused element, or -1 when there is none; both load paths read it from the
	 * stream.
	 */
	public byte activeIndex;
	/**
	 * Total content height, compared with the view height to decide whether a scrollbar is shown.
	 */
	short totalElementHeight;
	public short scrollOffset;
	public short scrollbarPosition;
	/**
	 * -1 when no IconItem was loaded, 0 or 1 when only items with that stateFlag exist, 2 when
	 * both kinds exist.
	 */
	byte	selectionMode;
	/**
	 * Set by handleKey to 0 or 1 and kept until clearFocus or clearElements.
	 */
	byte	selectedMenuElement;
	/**
	 * -1000 means no unconsumed key; moveFocus stores the direction here when focus did not move.
	 */
	int lastKeyCode;
	/**
	 * Keys are String.valueOf of each element id, so a later element with the same id replaces an
	 * earlier one.
	 */
	Hashtable elementsTable;
	Widget focusedElement;
	short xOffset;
	short yOffset;

	public Screen()
	{
		frameCounter = 0;
		selectionMode = -1;
		selectedMenuElement = -1;
		lastKeyCode = -1000;
		elementsTable = new Hashtable();
		focusedElement = null;
	}

	public final void moveFocus(byte targetElementId, int direction)
	{
		lastKeyCode = -1000;

		// The element moved from is the one the caller names, not the one looked up from
		// activeIndex.
		final Widget currentElement = getElement(targetElementId);

		// Directions -1 to -4 mean up, down, left and right; a neighbour id of -1 means there is
		// no neighbour, and activeIndex stays unchanged.
		if (direction == -1)
		{
			if (currentElement.upId != -1)
			{
				activeIndex = currentElement.upId;
			}
		}
		else
		{
			if (direction == -2)
			{
				if (currentElement.downId != -1)
				{
					activeIndex = currentElement.downId;
				}
			}
			else if (direction == -3)
			{
				if (currentElement.leftId != -1)
				{
					activeIndex = currentElement.leftId;
				}
			}
			else if (direction == -4)
			{
				if (currentElement.rightId != -1)
				{
					activeIndex = currentElement.rightId;
				}
			}
		}

		// No move happened, so the direction is saved for whoever reads lastKeyCode.
		if (activeIndex == targetElementId)
		{
			lastKeyCode = direction;
		}
		else
		{
			final Widget newElement = getElement(activeIndex);

			// Leaving one input row for another clears the old row's highlight.
			if (currentElement.type == 10)
			{
				if (newElement.type == 10)
				{
					((InputRowItem)currentElement).highlighted = false;
				}
			}

			currentElement.setActive(false);
			Widget target = newElement;
			newElement.setActive(true);

			// Scrolls to the new element's bottom edge; focusedElement is not changed here.
			updateScroll((short)(target.y + target.height));
		}
	}

	public final void setActiveElement(byte index)
	{
		// With no active element there is nothing to switch from, so nothing happens, even for a
		// valid index.
		if (activeIndex == -1)
		{
			return;
		}

		lastKeyCode = -1000;

		final Widget currentElement;

		if ((currentElement = getElement(activeIndex)) == null)
		{
			return;
		}

		// Deactivated first, so calling with the current index still ends with it active, as both
		// load paths do.
		currentElement.setActive(false);

		if (activeIndex != index)
		{
			if (currentElement.type == 10)
			{
				if (getElement(activeIndex).type == 10)
				{
					((InputRowItem)currentElement).highlighted = false;
				}
			}
		}

		activeIndex = index;

		final Widget newElement;
		(newElement = getElement(index)).setActive(true);

		focusedElement = newElement;

		updateScroll((short)(newElement.y + newElement.height));
	}

	public final void updateScroll(short targetScrollPos)
	{
		// Example with originY 20 and height 200: target 250 gives scrollOffset 30 and
		// scrollbarPosition 230; target 150 gives offset 0 and position 130.
		if (targetScrollPos - (originY + height) > 0)
		{
			scrollOffset = (short)(targetScrollPos - (originY + height));
		}
		else
		{
			scrollOffset = 0;
		}
		scrollbarPosition = (short)(targetScrollPos - originY);
	}

	public final Widget getFocusedElement()
	{
		return focusedElement;
	}

	public final void setFocusedElement(Widget widget)
	{
		focusedElement = widget;
	}

	public final void clearFocus()
	{
		focusedElement = null;
		selectedMenuElement = -1;
	}

	public final void handleKey(int key)
	{
		Widget element = null;

		if (activeIndex != -1)
		{
			// When an index is set but its element is missing, handling ends before any soft-key
			// mapping.
			if ((element = getElement(activeIndex)) != null)
			{
				element.handleKey(key);
			}
			else
			{
				return;
			}
		}

		// In mode 0, keys -5 and -6 choose entry 0; in mode 1, -5 and -7 choose entry 1; in mode
		// 2, -5 picks entry 0 because that branch is tested first.
		if (selectionMode == 0)
		{
			if (key == -5 || key == -6)
			{
				selectedMenuElement = 0;
			}
		}
		else if (selectionMode == 1)
		{
			if (key == -5 || key == -7)
			{
				selectedMenuElement = 1;
			}
		}
		else if (selectionMode == 2)
		{
			if (key == -5 || key == -6)
			{
				selectedMenuElement = 0;
			}
			else if (key == -7)
			{
				selectedMenuElement = 1;
			}
		}

		if (selectedMenuElement != -1)
		{
			// element is null here when no element is active; because selectedMenuElement stays
			// set, every later key repeats this step.
			setFocusedElement(element);
			return;
		}
	}

	public final void paint(Graphics g)
	{
		if (frameCounter < 16777215)
		{
			++frameCounter;
		}
		else
		{
			frameCounter = 0;
		}

		// Clips only while scrolled; afterwards the clip is reset to the full 320 by 240 area.
		if (scrollOffset > 0)
		{
			g.setClip(screenX, originY, width, height);
		}

		Enumeration enumeration;
		Widget element;

		// Visible cursors are skipped here and drawn on top afterwards
		for (enumeration = elementsTable.elements(); enumeration.hasMoreElements();)
		{
			// Hashtable enumeration order is unspecified, so the drawing order among the other
			// widgets is not fixed.
			if ((element = (Widget)enumeration.nextElement()).type != 7 || !((Cursor)element).visible)
			{
				element.paint(g, scrollOffset);
			}
		}

		if (activeIndex != -1)
		{
			if ((element = getElement(activeIndex)) != null)
			{
				// Only the active cursor is drawn here; a visible cursor that is not active is not
				// painted at all.
				if (element.type == 7 && ((Cursor)element).visible)
				{
					element.paint(g, scrollOffset);
				}
			}
		}

		// The scrollbar sits 3 pixels inside the right edge of the view.
		drawScrollbar(totalElementHeight, height, scrollbarPosition, screenX + width - 3, originY, height, g);

		if (scrollOffset > 0)
		{
			g.setClip(0, 0, 320, 240);
		}
	}

	public final void removeElement(int idx)
	{
		byte index = (byte)idx;

		final Widget removed = getElement(index);
		final Widget upNeighbour;

		// Unlinks the element from the neighbour graph: with A above B above C, removing B sets
		// A's down to C and C's up to A, and left and right work the same way. activeIndex is not
		// changed.
		if ((upNeighbour = getElement(removed.upId)) != null)
		{
			upNeighbour.downId = removed.downId;
		}

		final Widget downNeighbour;

		if ((downNeighbour = getElement(removed.downId)) != null)
		{
			downNeighbour.upId = removed.upId;
		}

		final Widget leftNeighbour;

		if ((leftNeighbour = getElement(removed.leftId)) != null)
		{
			leftNeighbour.rightId = removed.rightId;
		}

		final Widget rightNeighbour;

		if ((rightNeighbour = getElement(removed.rightId)) != null)
		{
			rightNeighbour.leftId = removed.leftId;
		}

		elementsTable.remove(String.valueOf(index));
	}

	public final void loadFromResource(String s)
	{
		// Both offsets are zeroed, so the coordinates are used as read.
		xOffset = 0;
		yOffset = 0;

		try
		{
			final DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(s));

			screenX = (short)(dataInputStream.readShort() + xOffset);
			originY = (short)(dataInputStream.readShort() + yOffset);
			width = dataInputStream.readShort();
			height = dataInputStream.readShort();
			activeIndex = dataInputStream.readByte();
			// This header byte is read and discarded.
			dataInputStream.readByte();
			totalElementHeight = dataInputStream.readShort();
			scrollbarPosition = dataInputStream.readShort();

			loadElements(dataInputStream);

			// Activate element
			if (activeIndex != -1)
			{
				// Reactivates the loaded index: the element is switched off and on again,
				// focusedElement is set and the view is scrolled.
				setActiveElement(activeIndex);
			}
		}
		catch (Exception e)
		{
			// Any failure is printed and leaves the screen partly loaded.
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same header and element format as loadFromResource, but reads from a stream the
	 * caller supplies and does not close.
	 */
	public final void load(DataInputStream dis)
	{
		xOffset = 0;
		yOffset = 0;

		try
		{
			screenX = (short)(dis.readShort() + xOffset);
			originY = (short)(dis.readShort() + yOffset);
			width = dis.readShort();
			height = dis.readShort();
			activeIndex = dis.readByte();
			dis.readByte();
			totalElementHeight = dis.readShort();
			scrollbarPosition = dis.readShort();

			loadElements(dis);

			// Activate element
			if (activeIndex != -1)
			{
				setActiveElement(activeIndex);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void loadElements(DataInputStream dis) throws IOException
	{
		final byte elementCount;

		elementCount = dis.readByte();

		// Each record starts with a type byte, and the widget's load reads the rest; a type not
		// listed here reads nothing more.
		for (byte i = 0; i < elementCount; i++)
		{
			final byte elementType;

			if ((elementType = dis.readByte()) == 1)
			{
				final Widget element3;

				(element3 = new TextItem(this)).load(dis);

				elementsTable.put(String.valueOf(element3.id), element3);
			}
			else if (elementType == 9)
			{
				final Widget element5;

				(element5 = new MenuList2(this)).load(dis);

				elementsTable.put(String.valueOf(element5.id), element5);
			}
			else if (elementType == 11)
			{
				final IconItem element7;

				(element7 = new IconItem(this)).load(dis);

				elementsTable.put(String.valueOf(element7.id), element7);

				// stateFlag 0 and 1 combine into selectionMode, which reaches 2 once both have
				// been seen.
				if (element7.stateFlag == 0)
				{
					if (selectionMode == -1)
					{
						selectionMode = 0;
					}
					else if (selectionMode == 1)
					{
						selectionMode = 2;
					}
				}
				else if (element7.stateFlag == 1)
				{
					if (selectionMode == -1)
					{
						selectionMode = 1;
					}
					else if (selectionMode == 0)
					{
						selectionMode = 2;
					}
				}
			}
			else if (elementType == 7)
			{
				final Widget element9;

				(element9 = new Cursor(this)).load(dis);

				elementsTable.put(String.valueOf(element9.id), element9);
			}
			else if (elementType == 4)
			{
				final Widget element10;

				(element10 = new Pickup(this)).load(dis);

				elementsTable.put(String.valueOf(element10.id), element10);
			}
			else if (elementType == 2)
			{
				final Widget element11;

				(element11 = new TextInputField(this)).load(dis);

				elementsTable.put(String.valueOf(element11.id), element11);
			}
			else if (elementType == 8)
			{
				final Widget element15;

				(element15 = new IconElement(this)).load(dis);

				elementsTable.put(String.valueOf(element15.id), element15);
			}
			else if (elementType == 6)
			{
				final Widget element16;

				(element16 = new CoinElement(this)).load(dis);

				elementsTable.put(String.valueOf(element16.id), element16);
			}
			else if (elementType == 10)
			{
				// Each input row gets its own new, empty Screen as its second argument.
				final Widget element17;

				(element17 = new InputRowItem(this, new Screen())).load(dis);

				elementsTable.put(String.valueOf(element17.id), element17);
			}
			else if (elementType == 3)
			{
				final Widget element18;

				(element18 = new PagedTextList(this)).load(dis);

				elementsTable.put(String.valueOf(element18.id), element18);
			}
			else if (elementType == 5)
			{
				final Widget element19;

				(element19 = new ClipElement(this)).load(dis);

				elementsTable.put(String.valueOf(element19.id), element19);
			}
			else if (elementType == 12)
			{
				final Widget element18;

				(element18 = new ItemGrid(this)).load(dis);

				elementsTable.put(String.valueOf(element18.id), element18);
			}
		}
	}

	public final void deactivate()
	{
		Widget widget;

		if ((widget = getElement(activeIndex)) != null)
		{
			widget.setActive(false);
		}

		// Resets the index to 0, not -1, so a later setActiveElement proceeds.
		activeIndex = 0;
	}

	public final void clearElements()
	{
		final Enumeration enumeration;

		for (enumeration = elementsTable.elements(); enumeration.hasMoreElements();)
		{
			final Widget widget;
			(widget = (Widget)enumeration.nextElement()).release();
		}

		// Only the table and the menu choice are reset; activeIndex and focusedElement keep their
		// values.
		elementsTable.clear();
		selectedMenuElement = -1;
	}

	public final void drawScrollbar(int totalHeight, int viewHeight, int scrollPos, int line, int orginY, int height, Graphics g)
	{
		int elementHeight = 0;

		// Nothing is drawn when the content fits the view.
		if (totalHeight > viewHeight)
		{
			g.setColor(8021322);
			g.drawRect(line - 4, orginY, 4, height);
			g.setColor(16375552);
			// Example with total 500 and view 200: pages = 2 + 1 = 3, the remainder of 100 makes
			// it 4, so the thumb is 50 high.
			int numberOfPages = totalHeight / viewHeight + 1;

			if (totalHeight % viewHeight > 0)
			{
				numberOfPages++;
			}
			elementHeight = viewHeight / numberOfPages;

			if (scrollPos > viewHeight)
			{
				// Continuing the example, scrollPos 450 gives page 2 and a thumb top at orginY +
				// 100 + 50 / 4 = orginY + 112.
				int page = scrollPos / viewHeight;

				// At exactly the end, the thumb is pinned to the bottom.
				if (scrollPos == totalHeight)
				{
					g.fillRect(line - 3, orginY + height - elementHeight, 2, elementHeight);
				}
				else
				{
					g.fillRect(line - 3, orginY + page * elementHeight + (scrollPos % viewHeight) / numberOfPages, 2, elementHeight);
				}
			}
			else
			{
				// Any position up to one view height keeps the thumb at the top.
				g.fillRect(line - 3, orginY, 2, elementHeight);
			}
		}
	}

	public final Widget getElement(byte idx)
	{
		Widget widget = null;

		// Returns null when no element has this id.
		widget = (Widget)elementsTable.get(String.valueOf(idx));

		return widget;
	}
}
