/*
 * Drives a two-tier option menu on the owning screen. createMenu builds the top-level OptionMenu2
 * from labels, and onSelect forwards each key to that menu and acts on its result. An entry whose
 * actionType is -1 runs at once according to level: level 0 calls selectItem, 1 calls
 * selectTarget, 2 opens panels or sends requests, and 3 applies flag-driven choices. Any other
 * entry swaps in a submenu built from subLabels and sets subMode to 1, and cancelling that submenu
 * rebuilds the top menu at the previous selection. createMenu must run before onSelect or render,
 * since both use owner.menu2.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuNavigator {
	public Screen2 owner;

	public String[] labels;

	public String[][] subLabels;

	/**
	 * -1 marks a top entry that acts directly; any other value opens that entry's submenu.
	 */
	public byte[] actionTypes;

	/**
	 * -100 marks a direct entry with no code; at level 3 such an entry runs the cancel-side flag
	 * bits instead.
	 */
	public int[] actionCodes;

	public int[][] subCodes;

	/**
	 * Level-3 bit layout: bits 5 and 3 act on cancel, bits 4 and 2 act on confirm, and bits 1 and
	 * 0 are the byte passed to applyChoice for each side.
	 */
	public byte[] flags;

	public byte[][] subFlags;

	public int state = 0;

	byte[] extraFlags;

	/**
	 * Result of takeResult: -1 when nothing has been chosen yet, -2 when the menu was cancelled,
	 * otherwise the chosen index.
	 */
	public byte selected;

	public byte subSelected;

	public byte subMode;

	/**
	 * Selects which group of actions onSelect runs, from 0 to 3.
	 */
	public byte level = 0;

	int offsetX;

	int offsetY;

	public final void createMenu() {
		owner.menu2 = new OptionMenu2(labels);
	}


	public final void onSelect(int key) {
		owner.menu2.handleKey(key);
		if (subMode == 0) {
			selected = owner.menu2.takeResult();
			if (selected != -1) {
				// -2 means the menu was cancelled
				if (selected == -2) {
					// At level 3, a cancel uses the flags of the entry highlighted at that moment.
					if (level == 3) {
						if ((flags[owner.menu2.selectedIndex] >> 5 & 1) == 1) {
							owner.context.busy = false;
						}
						if ((flags[owner.menu2.selectedIndex] >> 3 & 1) == 1) {
							owner.context.applyChoice(false, actionCodes[owner.menu2.selectedIndex],
									(byte) (flags[owner.menu2.selectedIndex] >> 1 & 1));
						}
					} else {
						// Outside level 3, a cancel goes to state 11 when returnState is 2,
						// otherwise to state 17, and then resets returnState to 2.
						if (owner.context.returnState == 2) {
							owner.changeState((byte) 11, false);
						} else {
							owner.changeState((byte) 17, true);
						}
						owner.context.returnState = 2;
					}
				} else if (actionTypes[selected] == -1) {
					if (actionCodes[selected] != -100) {
						if (level == 0) {
							// Code 8 at level 0 opens panel 8 instead of selecting an item.
							if (actionCodes[selected] == 8) {
								owner.changeState((byte) 23, true);
								owner.context.openPanel((byte) 8);
							} else {
								owner.context.selectItem(actionCodes[selected],
										(byte) 0);
								owner.selectedItemName = labels[selected];
							}
						} else if (level == 1) {
							owner.context.selectTarget(
									actionCodes[selected],
									GameConfig.selectMode, (byte) 0);
							owner.selectedTargetName = labels[selected];
							owner.selectedTargetCode = actionCodes[selected];
						} else if (level == 2) {
							// Codes 7, 8 and 9 are sent to the engine as the request byte; other
							// codes do nothing here.
							if (actionCodes[selected] == 6) {
								owner.context.openPanel((byte) 6);
							} else if (actionCodes[selected] == 3) {
								owner.openDialog();
							} else if (actionCodes[selected] == 7) {
								Engine.getInstance().sendRequest((byte) actionCodes[selected]);
							} else if (actionCodes[selected] == 8) {
								Engine.getInstance().sendRequest((byte) actionCodes[selected]);
							} else if (actionCodes[selected] == 9) {
								Engine.getInstance().sendRequest((byte) actionCodes[selected]);
							} 
						} else if (level == 3) {
							if ((flags[selected] >> 4 & 1) == 1) {
								owner.context.busy = false;
							}
							if ((flags[selected] >> 2 & 1) == 1) {
								owner.context.applyChoice(true, actionCodes[selected],
										(byte) (flags[selected] & 1));
							}
						}
					} else {
						if (level == 3) {
							if ((flags[selected] >> 5 & 1) == 1) {
								owner.context.busy = false;
							}
							if ((flags[selected] >> 3 & 1) == 1) {
								owner.context.applyChoice(false, actionCodes[selected],
										(byte) (flags[selected] >> 1 & 1));
							}
						} else {
							owner.changeState((byte) 11, false);
						}
					}
				} else {
					// Entering a submenu replaces the top menu; at level 2 the entry's code also
					// becomes the context's menuCategory.
					owner.menu2 = null;
					owner.menu2 = new OptionMenu2(subLabels[selected]);
					subMode = 1;
					subSelected = 0;
					if (level == 2) {
						owner.context.menuCategory = (byte) actionCodes[selected];
					}
				}
			}
		} else if (subMode == 1) {
			subSelected = owner.menu2.takeResult();
			if (subSelected != -1) {
				if (subSelected == -2) {
					owner.menu2 = null;
					owner.menu2 = new OptionMenu2(labels);
					owner.menu2.selectedIndex = selected;
					subMode = 0;
				} else {
					if (level == 0) {
						owner.context.selectItem(subCodes[selected][subSelected],
								(byte) 0);
						owner.selectedItemName = subLabels[selected][subSelected];
					} else if (level == 1) {
						owner.context.selectTarget(subCodes[selected][subSelected],
								GameConfig.selectMode, (byte) 0);
						owner.selectedTargetName = subLabels[selected][subSelected];
						owner.selectedTargetCode = subCodes[selected][subSelected];
					} else if (level == 2) {
						// Reads the option through context.activeMenu rather than this navigator's
						// own indices. Column 1 of the table gives the category and column 0 the
						// value, both parsed from text, so non-numeric text throws
						// NumberFormatException.
						owner.context.menuCategory = Byte.parseByte(owner.context.optionTable[owner.context.activeMenu.selected][owner.context.activeMenu.subSelected][1]);
						owner.context.optionValue = Integer.parseInt(owner.context.optionTable[owner.context.activeMenu.selected][owner.context.activeMenu.subSelected][0]);

						// Codes 0, 1 and 2 confirm the option, 4 applies the parsed value, and 5
						// applies the submenu entry's code.
						if (actionCodes[selected] == 0) {
							owner.context.confirmOption();
						} else if (actionCodes[selected] == 1) {
							owner.context.confirmOption();
						} else if (actionCodes[selected] == 2) {
							owner.context.confirmOption();
						}
						else if (actionCodes[selected] == 4) {
							owner.context.applyValue(owner.context.optionValue);
						}
						else if (actionCodes[selected] == 5) {
							owner.context.applyCode(subCodes[selected][subSelected]);
						}
					} else if (level == 3) {
						if ((subFlags[selected][subSelected] >> 4 & 1) == 1) {
							owner.context.busy = false;
						}
						if ((subFlags[selected][subSelected] >> 2 & 1) == 1) {
							owner.context.applyChoice(true,
									subCodes[selected][subSelected],
									(byte) (subFlags[selected][subSelected] & 1));
						}
					}
				}
			}
		}
		// Clears the menu's stored result after every key, whether or not it was acted on.
		if (owner.menu2 != null) {
			owner.menu2.clearResult();
		}
	}

	/**
	 * Requires owner.menu2 to exist.
	 */
	public final void render(Graphics g) {
		owner.menu2.paint(g);
	}
}
