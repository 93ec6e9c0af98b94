/*
 * Draws a titled, bordered row that hosts a nested Screen, whose data is read from the same stream
 * right after the row's own record. Key handling switches between an editing state and a menu
 * state. In the editing state, keys other than -2 move focus to another row in the owner. In the
 * menu state, keys go to the nested menu. After forwarding a key, handleKey checks
 * menu.lastKeyCode against -1000 and then always resets it to -1000.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class InputRowItem extends Widget {

    String title;
    Screen menu;
    byte menuIndex;
    boolean editing;
    boolean highlighted;
    boolean focused;

    public InputRowItem(Screen parent, Screen menu) {
        super(parent);
        highlighted = false;
        focused = false;
        this.menu = menu;
        type = 10;
    }

    @Override
    public final void load(DataInputStream dis) {
        try {
            super.load(dis);
            menu.load(dis);
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }
    }

    @Override
    public final void paint(Graphics g, short scrollY) {
        // Converts the row's content position to screen space by subtracting the scroll offset.
        short drawY = (short) (y - scrollY);
        if (focused) {
            g.setColor(0x7a654a);
            g.drawRoundRect(x - 1, drawY - 4, width, height + 5, 8, 8);
            UiPainter.drawString(title, x + 3, drawY + 2, GameConfig.anchor, -1, 0xffc700, g);
            g.setColor(0x121212);
            g.drawLine(x + 1, drawY + height, x + width - 2, drawY + height);
            g.drawLine(x + 1, drawY + height + 1, x + width - 2, drawY + height + 1);
            g.drawLine(x + 1, drawY, x + width - 2, drawY);
            g.drawLine(x + 1, drawY - 1, x + width - 2, drawY - 1);
            if (editing) {
                g.setColor(0xffff00);
                // Makes a pulsing cursor: frame counters 0 and 1 draw the corner marks at inset 1,
                // and counters 2 and 3 draw them at inset 2.
                if (owner.frameCounter % 4 < 2) {
                    UiPainter.drawCornerMarks(x + 1, drawY + 1, width - 2, height - 2, 3, g);
                } else {
                    UiPainter.drawCornerMarks(x + 2, drawY + 2, width - 4, height - 4, 3, g);
                }
            }
            menu.paint(g);
        } else {
            UiPainter.drawOutline(x, drawY, width, height, 0x262321, g);
            UiPainter.drawString(title, x + 3, drawY + 2, GameConfig.anchor, -1, 0xffffff, g);
            // setActive only ever sets highlighted to true, so a row that once had focus keeps its
            // yellow title and visible menu when unfocused.
            if (highlighted) {
                UiPainter.drawString(title, x + 3, drawY + 2, GameConfig.anchor, -1, 0xffc700, g);
                menu.paint(g);
            }
        }
    }

    @Override
    public final void handleKey(int keyCode) {
        // While editing, key -2 leaves editing and reactivates the element at menuIndex; every
        // other key asks the owner to move focus away from this row.
        if (editing) {
            if (keyCode == -2) {
                editing = false;
                menu.setActiveElement(menuIndex);
            } else {
                owner.moveFocus(id, keyCode);
            }
        } else {
            menu.handleKey(keyCode);
            // The menu's reaction is only acted on when lastKeyCode differs from -1000; then -1
            // enters editing and -2 moves focus.
            if (menu.lastKeyCode != -1000) {
                if (keyCode == -1) {
                    editing = true;
                    menu.deactivate();
                } else if (keyCode == -2) {
                    owner.moveFocus(id, keyCode);
                }
            }
        }
        // Reset after every key, so the check above reacts only to a value left by the menu call
        // for the current key.
        menu.lastKeyCode = -1000;
    }

    @Override
    public final void release() {
        // The nested menu's elements are cleared before the reference is dropped; the row cannot
        // be painted or receive keys afterwards.
        title = null;
        menu.clearElements();
        menu = null;
    }

    @Override
    public final void setActive(boolean active) {
        // The assignment inside the condition keeps focused equal to active. highlighted and
        // editing are set on gaining focus and are not cleared here on losing it.
        if ((focused = active)) {
            highlighted = true;
            editing = true;
        }
        // Whether focus is gained or lost, the menu element at menuIndex, if present, is
        // deactivated.
        if (menu.getElement(menuIndex) != null) {
            menu.getElement(menuIndex).setActive(false);
        }
    }

    /**
     * The cast assumes the element at idx is an ItemGrid; any other widget type throws
     * ClassCastException.
     */
    public final ItemGrid getChild(int idx) {
        return (ItemGrid) menu.getElement((byte) idx);
    }
}
