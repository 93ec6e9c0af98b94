/*
 * Draws and drives a three-tab panel for a TransformPanel owner. paint draws the tab strip with
 * the selected tab highlighted, then the content of the selected tab, built from the owner's
 * state. handleKey has two states. When collapsed, left and right keys cycle the tabs and key -2
 * expands the current one. When expanded, keys go to that tab: tab 0's option submenu, tab 1's
 * tier toggle and request 589, or tab 2's paging. initSubMenu must run before tab 0 is painted
 * with status 1 or used expanded, since both use subMenu without creating it.
 */
import javax.microedition.lcdui.Graphics;

import com.evvevia.mmorpg.dreamgame.ColorPalette;

final class TabMenu {
	protected int selectedTab = 0;

	protected boolean expanded = false;

	protected int tabCount = 3;

	protected int width = 320;

	/**
	 * Computed once at field initialization: 320 / 3 = 106, leaving 2 pixels unused. Changing
	 * width or tabCount later does not update it.
	 */
	protected int tabWidth = width / tabCount;

	protected int itemHeight = 20;

	protected int originX = 0;

	protected int originY = 37;

	/**
	 * With the defaults this is 240 - 37 - 20 - 27 = 156.
	 */
	protected int contentHeight = 240 - originY - itemHeight - 27;

	private TransformPanel owner;

	protected OptionMenu subMenu;

	/**
	 * Indexed by tab number, so it needs at least tabCount entries.
	 */
	private String[] tabLabels = new String[] { "Chuy\u1ec3n h\u00f3a", "H\u00f3a th\u1ea7n",
			"Tr\u1ee3 gi\u00fap" };

	public TabMenu(TransformPanel owner) {
		this.owner = owner;
	}

	public final void paint(Graphics graphics) {
		for (int index = 0; index < this.tabCount; index++) {
			int tabX = this.originX + index * this.tabWidth;
			if (index == this.selectedTab) {
				this.drawTab(this.tabLabels[index], graphics, tabX, this.originY, this.tabWidth, this.itemHeight,
						true);
			} else {
				this.drawTab(this.tabLabels[index], graphics, tabX, this.originY, this.tabWidth, this.itemHeight,
						false);
			}
		}

		this.drawTabContent(graphics, this.selectedTab);
	}

	public final void handleKey(int keyCode) {
		if (this.expanded) {
			if (this.selectedTab == 0) {
				// The submenu reports true when it wants the panel to collapse.
				if (this.subMenu.handleKey(keyCode)) {
					this.expanded = false;
					return;
				}
			} else if (this.selectedTab == 1) {
				// Both keys advance tier, so it toggles: 0 becomes 1, and 1 becomes 2 and wraps
				// back to 0.
				if (keyCode == -4 || keyCode == -3) {
					this.owner.tier++;
					if (this.owner.tier > 1) {
						this.owner.tier = 0;
						return;
					}
				} else if (keyCode == -1) {
					this.expanded = false;
					return;
				} else if (keyCode == -6 || keyCode == -5) {
					this.owner.sendRequest(589, (byte) 0);
					return;
				}
			} else if (this.selectedTab == 2) {
				if (keyCode == -1) {
					this.expanded = false;
					return;
				}
				// Paging wraps in both directions. Example: with pageCount 3, key -3 on page 0
				// goes to page 2.
				if (keyCode == -3) {
					this.owner.pageIndex--;
					if (this.owner.pageIndex < 0) {
						this.owner.pageIndex = this.owner.pageCount - 1;
						return;
					}
				} else if (keyCode == -4) {
					this.owner.pageIndex++;
					if (this.owner.pageIndex > this.owner.pageCount - 1) {
						this.owner.pageIndex = 0;
						return;
					}
				}
			}
		} else if (keyCode == -3) {
			// While collapsed, selectedTab wraps within 0..tabCount-1. Example: -3 on tab 0 moves
			// to tab 2.
			this.selectedTab--;
			if (this.selectedTab <= -1) {
				this.selectedTab = this.tabCount - 1;
				return;
			}
		} else if (keyCode == -4) {
			this.selectedTab++;
			if (this.selectedTab >= this.tabCount) {
				this.selectedTab = 0;
				return;
			}
		} else if (keyCode == -2 && !this.expanded && (this.selectedTab != 0 || this.owner.status == 1)) {
			this.expanded = true;
		}
	}

	private void drawTab(String label, Graphics graphics, int tabLeft,
			int tabTop, int tabWidth, int tabHeight, boolean selected) {
		short y = (short) tabTop;
		if (selected) {
			graphics.setColor(8021322);
			// The selected tab's frame starts 4 pixels above the strip and is 5 pixels taller, so
			// it stands out from the flat outlines of the other tabs.
			graphics.drawRoundRect(tabLeft - 1, y - 4, tabWidth, tabHeight + 5, 8, 8);
			UiPainter.drawString(label, tabLeft + 3, y + 2,
					GameConfig.anchorTopLeft, -1, 16762624, graphics);
			graphics.setColor(1184274);
			graphics.drawLine(tabLeft + 1, y + tabHeight,
					tabLeft + tabWidth - 2, y + tabHeight);
			graphics.drawLine(tabLeft + 1, y + tabHeight + 1, tabLeft
					+ tabWidth - 2, y + tabHeight + 1);
			graphics.drawLine(tabLeft + 1, y, tabLeft + tabWidth - 2, y);
			graphics.drawLine(tabLeft + 1, y - 1, tabLeft + tabWidth - 2, y - 1);
			if (!this.expanded) {
				graphics.setColor(16776960);
				// blinking focus marks
				if (GameContext.frameCounter % 4 < 2) {
					UiPainter.drawCornerMarks(tabLeft + 1, y + 1,
							tabWidth - 2, tabHeight - 2, 3, graphics);
				} else {
					UiPainter
							.drawCornerMarks(tabLeft + 2, y + 2, tabWidth - 4,
									tabHeight - 4, 3, graphics);
				}
			}
		} else {
			UiPainter.drawOutline(tabLeft, y, tabWidth, tabHeight, 2499361,
					graphics);
			UiPainter.drawString(label, tabLeft + 3, y + 2,
					GameConfig.anchorTopLeft, -1, 16777215, graphics);
		}
	}

	private void drawTabContent(Graphics graphics, int tabIndex) {
		switch (tabIndex) {
		case 0:
			if (this.owner.status == 1) {
				int contentX = this.originX + 45;
				int contentY = this.originY + this.itemHeight
						+ 65 + GameConfig.rowSpacing;
				((MenuButton) this.owner.entries
						.elementAt(this.subMenu.selectedIndex)).draw(graphics,
						contentX, contentY, 2, 3);
				// With originX 0 this leaves 320 - 45 - 20 = 255 pixels for the wrapped
				// description.
				int textWidth = 320 - contentX - 20;

				UiPainter.drawString(this.subMenu.items[this.subMenu.selectedIndex], contentX, this.originY + this.itemHeight + 20,
						17, -1, -1, graphics);
				String descText = "Nh\u1ea5n x\u00e1c nh\u1eadn, ti\u1ebfn h\u00e0nh chuy\u1ec3n h\u00f3a b\u1ea3n th\u1ec3 v\u00e0 h\u00f3a th\u1ea7n, trong 1 th\u1eddi gian nh\u1ea5t \u0111\u1ecbnh ch\u1ec9 c\u00f3 th\u1ec3 ti\u1ebfn h\u00e0nh chuy\u1ec3n h\u00f3a 1 l\u1ea7n";

				UiPainter.drawWrappedTextLines(descText, contentX + 20, this.originY + this.itemHeight + 40,
						textWidth, 10, -1, graphics);
				// The separator sits at 100 + itemHeight + rowSpacing + 30; with itemHeight 20
				// that is 150 plus rowSpacing.
				int lineTop = 100 + this.itemHeight + GameConfig.rowSpacing;
				byte contentPadding = 30;
				int lineY = lineTop + contentPadding;
				graphics.setColor(8021322);
				graphics.drawLine(0, lineY, 320, lineY);
				if (this.subMenu != null) {
					this.subMenu.paint(graphics);
					return;
				}
			} else {
				String titleText = "B\u1ea1n v\u1eabn ch\u01b0a H\u00f3a th\u1ea7n, kh\u00f4ng th\u1ec3 chuy\u1ec3n \u0111\u1ed5i! H\u00e3y v\u00e0o giao di\u1ec7n H\u00f3a th\u1ea7n ti\u1ebfn h\u00e0nh H\u00f3a th\u1ea7n";
				UiPainter.drawWrappedText(titleText, 10, this.originY + this.itemHeight + 20, -1, graphics);
			}
			break;
		case 1:
			int x = this.originX + 160;
			int y = this.originY + this.itemHeight + 65;
			// Tiers 0 and 1 share one layout and differ only in which side is highlighted. On tier
			// 0 the left label gets color 3 and the select icon, with the arrow at x - 30. On tier
			// 1 the right side gets them, with the arrow at x + 60.
			if (this.owner.tier == 0) {
				if (this.owner.sideIcons[0] != null) {
					graphics.drawImage(this.owner.sideIcons[0], x - 80,
							y - 55, 20);
				}

				if (this.owner.firstMenu != null) {
					this.owner.firstMenu
							.draw(graphics, x - 40, y, 2,
									3);
				}

				if (this.owner.sideIcons[0] != null) {
					graphics.drawImage(this.owner.sideIcons[0], x,
							y - 55, 20);
				}

				if (this.owner.secondMenu != null) {
					this.owner.secondMenu
							.draw(graphics, x + 40, y, 2,
									3);
				}

				if (this.owner.selectIcon != null) {
					graphics.drawImage(this.owner.selectIcon, x - 40,
							y + 5, 17);
				}

				graphics.setColor(ColorPalette.colors[3]);
				graphics.drawString("V\u00f5 th\u1ea7n", x - 40, y + 5, GameConfig.anchorTopCenter);
				graphics.setColor(ColorPalette.colors[1]);
				graphics.drawString("Th\ufffdnh ti\ufffd", x + 40, y + 5, GameConfig.anchorTopCenter);
				if (this.owner.arrowIcon != null) {
					graphics.drawImage(this.owner.arrowIcon, x - 30,
							y + 15, 17);
				}
			} else if (this.owner.tier == 1) {
				if (this.owner.sideIcons[1] != null) {
					graphics.drawImage(this.owner.sideIcons[1], x - 80,
							y - 55, 20);
				}

				if (this.owner.thirdMenu != null) {
					this.owner.thirdMenu
							.draw(graphics, x - 40, y, 2,
									3);
				}

				if (this.owner.sideIcons[1] != null) {
					graphics.drawImage(this.owner.sideIcons[1], x,
							y - 55, 20);
				}

				if (this.owner.fourthMenu != null) {
					this.owner.fourthMenu
							.draw(graphics, x + 40, y, 2,
									3);
				}

				if (this.owner.selectIcon != null) {
					graphics.drawImage(this.owner.selectIcon,
							x + 40, y + 5, 17);
				}

				graphics.setColor(ColorPalette.colors[1]);
				graphics.drawString("V\u00f5 th\u1ea7n", x - 40, y + 5, GameConfig.anchorTopCenter);
				graphics.setColor(ColorPalette.colors[3]);
				graphics.drawString("Th\ufffdnh ti\ufffd", x + 40, y + 5, GameConfig.anchorTopCenter);
				if (this.owner.arrowIcon != null) {
					graphics.drawImage(this.owner.arrowIcon, x + 60,
							y + 15, 17);
				}
			}

			graphics.drawImage(this.owner.focusIcon, this.originX + 10,
					y + 5, 20);
			x = 0;
			// introTexts is indexed by tier, so it needs an entry for each tier value the key
			// handler can produce.
			UiPainter.drawWrappedTextLines(this.owner.introTexts[this.owner.tier], 72, y + 35, 176, 10, -1,
					graphics);
			break;
		case 2:
			int end = this.owner.linesPerPage + this.owner.pageIndex
					* this.owner.linesPerPage;

			for (int line = this.owner.pageIndex * this.owner.linesPerPage; line < end; line++) {
				int lineOffset = line - this.owner.pageIndex * this.owner.linesPerPage;
				graphics.setColor(16762624);
				if (line < this.owner.pageLines.length) {
					graphics.drawString(this.owner.pageLines[line], this.originX + 5, this.originY + this.itemHeight
							+ lineOffset * (GameConfig.rowSpacing + 1), 20);
				}
			}
			break;
		default:
			break;
		}
	}

	public final void initSubMenu() {
		this.subMenu = new OptionMenu(this.owner);
		OptionMenu subMenu = this.subMenu;
		short x = (short) this.originX;
		subMenu
				.setItems(x, (short) (100 + this.itemHeight + 35),
						(short) this.width, (short) this.itemHeight,
						this.owner.names);
	}
}
