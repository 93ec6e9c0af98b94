/*
 * Shows a scrollable dialog of text lines from a MenuList, where groups of line runs form
 * selectable entries, and turns key presses into scrolling, entry selection and outgoing packets.
 * The constructor fixes the panel geometry for the layout mode. onKey moves the selection or the
 * window, or sends a reply. onSelect asks the context to close the dialog, and render draws the
 * panel with the window bounded by p_col. Two fields carry the scroll state: index is the selected
 * entry, or -1 when the list has none, and p_col is the last visible line.
 */
import javax.microedition.lcdui.Graphics;

public final class ChoiceMenu
{
    public ChoiceMenu(String menuTitle, String source, int color, GameContext context, byte menuMode)
    {
        selected = -1;
        index = 0;
        p_col = 5;
        panelHeight = 200;
        panelWidth = 300;
        panelX = 10;
        // The shift binds after the subtractions, so this is (240 - 200 - lineHeight - 4) / 2;
        // with a lineHeight of 16 it gives 10, centring the panel and its footer row in 240
        // pixels.
        panelY = 240 - panelHeight - GameConfig.lineHeight - 4 >> 1;
        // Number of list lines that fit under the 25-pixel title bar with 8 pixels spare; for
        // example 167 / 16 gives 10.
        g_cnt = (panelHeight - 25 - 8) / GameConfig.lineHeight;
        p_s1 = "X\u00e1c nh\u1eadn";
        p_s2 = "Tr\u1edf l\u1ea1i";
        p_ret = 0;
        g_txtId = 0;
        mode = 0;
        mode = menuMode;
        // Layout mode 1 uses a larger area with its own line count; other modes keep the default
        // geometry.
        if(mode == 1)
        {
            panelWidth = 320;
            panelHeight = 184;
            panelX = 10;
            panelY = 30;
            g_cnt = 189 / GameConfig.lineHeight;
        }
        title = menuTitle;
        playfile = context;
        list = new MenuList(source, color, (short)(panelWidth - 20));
        // With no groups there is nothing to select, so index -1 switches the keys to plain line
        // scrolling.
        if(null == list.groups || list.groups.length == 0)
            index = -1;
        p_col = g_cnt - 1;
    }

    /**
     * Keys -1 and -3 move up and keys -2 and -4 move down. Each press either scrolls the window
     * one line or steps the selection to the neighbouring entry. Key -7 runs the second button's
     * action and keys -5 and -6 run the first button's.
     */
    public final void onKey(int key)
    {
        switch(key)
        {
        case -1: 
        case -3:
            // The window is scrolled past the first page, so moving up may scroll rather than
            // reselect.
            if(p_col > g_cnt - 1)
            {
                if(index == -1)
                {
                    p_col--;
                    return;
                }
                if(index > 0)
                {
                    // Element 3 of a line record is the line it sits on, so this finds the line
                    // where the previous entry ends.
                    int lastRun = ((Integer)list.groups[index - 1].lastElement()).intValue();
                    int lastRunLine = ((int[])list.lines.elementAt(lastRun))[3];
                    if(p_col > g_cnt - 1)
                    {
                        if(lastRunLine < p_col - g_cnt)
                        {
                            p_col--;
                            return;
                        }
                        index--;
                        // Puts the window's bottom on the entry's last line, or back to the first
                        // page when that line is 5 or less.
                        p_col = lastRunLine <= 5 ? g_cnt - 1 : lastRunLine;
                    } else
                    {
                        index--;
                        p_col = lastRunLine <= 5 ? g_cnt - 1 : lastRunLine;
                    }
                } else
                {
                    p_col--;
                }
            } else
            if(index != -1 && index > 0)
                index--;
            break;

        case -2: 
        case -4:
            if(p_col < list.getLineCount() - 1)
            {
                if(index == -1)
                {
                    p_col++;
                    return;
                }
                // With the last entry selected there is nothing further to select, so just scroll.
                if(index >= list.groups.length - 1)
                {
                    p_col++;
                    return;
                }
                int firstRun = ((Integer)list.groups[index + 1].firstElement()).intValue();
                int firstRunLine = ((int[])list.lines.elementAt(firstRun))[3];
                if(p_col > g_cnt - 1)
                {
                    if(firstRunLine > p_col + 1)
                        p_col++;
                    else
                    {
                        index++;
                        int lastRun = ((Integer)list.groups[index].lastElement()).intValue();
                        p_col = ((int[])list.lines.elementAt(lastRun))[3];
                    }
                } else
                if(firstRunLine > p_col)
                {
                    // On the first page the next entry is selected only once its first line is
                    // visible, that is, not beyond p_col.
                    p_col++;
                } else
                {
                    index++;
                    // If the newly selected entry starts on the bottom line or lower, the window
                    // jumps so its last line becomes the bottom.
                    if(firstRunLine >= g_cnt - 1)
                    {
                        int lastRun = ((Integer)list.groups[index].lastElement()).intValue();
                        p_col = ((int[])list.lines.elementAt(lastRun))[3];
                    }
                }
            } else
            if(index != -1 && index < list.groups.length - 1)
                index++;
            break;

        case -7: 
            if(index != -1)
            {
                // Element 1 of the entry's action record is the opcode; this key sends the choice
                // unconfirmed.
                sendChoice(((short[])list.actions.elementAt(index))[1], (String[])list.actionArgs.elementAt(index), false);
                break;
            }
            // In mode 3 the buttons have no packet or busy action when nothing is selectable.
            if(mode == 3)
                break;
            if(p_s2 != null)
            {
                // p_ret packs both buttons' actions: bits 5, 3 and 1 serve this key (clear busy,
                // send, wait for reply), and bits 4, 2 and 0 serve the confirm key. This matches
                // the flag byte read by sendChoice.
                if((p_ret >> 5 & 1) == 1)
                    playfile.busy = false;
                if((p_ret >> 3 & 1) == 1)
                    sendFlags(false, (p_ret >> 1 & 1) == 1);
            }
            break;

        case -5:
        case -6:
            if(index != -1)
            {
                sendChoice(((short[])list.actions.elementAt(index))[1], (String[])list.actionArgs.elementAt(index), true);
                break;
            }
            if(mode == 3)
                break;
            if(p_s1 != null)
            {
                if((p_ret >> 4 & 1) == 1)
                    playfile.busy = false;
                if((p_ret >> 2 & 1) == 1)
                    sendFlags(true, (p_ret & 1) == 1);
            }
            break;
        }
    }

    /**
     * With no entries, any of keys -5, -6 and -7 closes the dialog; with entries only -7 does,
     * because -5 and -6 then act on the selection in onKey.
     */
    public final void onSelect(int key)
    {
        boolean shouldClose = false;
        if(index == -1)
        {
            if(key == -6 || key == -5 || key == -7)
                shouldClose = true;
        } else
        if(key == -7)
            shouldClose = true;
        if(shouldClose)
            playfile.closeDialog();
    }

    public final void render(Graphics g)
    {
        if(mode == 0 || mode == 3)
        {
            g.setColor(3223593);
            // The footer strip starts on the panel's last pixel row and is 27 pixels tall.
            g.fillRect(panelX, panelY + panelHeight - 1, panelWidth, 21 + 3 + 3);
            if(index != -1)
            {
                g.setColor(16777215);
                // Anchor 1 | 32 is HCENTER | BOTTOM, so the hint is centred on the panel and ends
                // one line below it.
                g.drawString("Phi\u0301m l\u00ean xu\u00f4\u0301ng \u0111\u00f4\u0309i mu\u0323c", panelX + panelWidth / 2, (panelY + panelHeight) + GameConfig.lineHeight, 1 | 32);
            }
            if(p_s1 != null)
            {
                // Each button is its label width plus 7 pixels on each side; the second button is
                // right-aligned to the panel's right edge.
                UiPainter.drawButtonBox(panelX, panelY + panelHeight, UiPainter.textWidth(p_s1) + 14, GameConfig.lineHeight + 4, g);
                UiPainter.drawString(p_s1, panelX + 7, (panelY + panelHeight) + 2, GameConfig.anchorLeft, 3147014, 16765184, g);
            }
            if(p_s2 != null)
            {
                UiPainter.drawButtonBox((panelX + panelWidth) - 14 - UiPainter.textWidth(p_s2), panelY + panelHeight, UiPainter.textWidth(p_s2) + 14, GameConfig.lineHeight + 4, g);
                UiPainter.drawString(p_s2, (panelX + panelWidth) - 7, (panelY + panelHeight) + 2, GameConfig.anchorRight, 3147014, 16765184, g);
            }
            UiPainter.drawBox(panelX, panelY, panelWidth, panelHeight, 1184274, g);
            UiPainter.drawPanelFrame(panelX, panelY, panelWidth, 25, 2828325, g);
            UiPainter.drawString(title, panelX + panelWidth / 2, panelY + 5, GameConfig.centerAnchor, -1, 16762624, g);
            list.draw(panelX + 5, panelY + 25 + 5, p_col - (g_cnt - 1) >= 0 ? p_col - (g_cnt - 1) : 0, p_col >= g_cnt ? p_col : g_cnt - 1, g, index);
            // The scroll bar position p_col - g_cnt + 1 is the top visible line, out of
            // getLineCount() - 1.
            Screen2.drawScrollBar(list.getLineCount() - 1, g_cnt, (p_col - g_cnt) + 1, panelX + panelWidth - 4, panelY + 25, panelHeight - 25 - 8, g);
            return;
        }
        if(mode == 1)
        {
            UiPainter.drawTitleScreen(title, g);
            UiPainter.drawFooter(p_s1, p_s2, g);
            list.draw(panelX, panelY, p_col - (g_cnt - 1) >= 0 ? p_col - (g_cnt - 1) : 0, p_col >= g_cnt ? p_col : g_cnt - 1, g, index);
            Screen2.drawScrollBar(list.getLineCount() - 1, g_cnt, (p_col - g_cnt) + 1, panelWidth - 4, panelY, panelHeight, g);
        } else
        if(mode == 2)
        {
            list.draw(panelX, panelY, p_col - (g_cnt - 1) >= 0 ? p_col - (g_cnt - 1) : 0, p_col >= g_cnt ? p_col : g_cnt - 1, g, index);
            Screen2.drawScrollBar(list.getLineCount() - 1, g_cnt, (p_col - g_cnt) + 1, panelWidth - 4, panelY, panelHeight, g);
        }
    }

    /**
     * Reads a flag byte from args[0] and a string from args[1]. It returns false without sending
     * when args is null or the key's send bit is clear, and otherwise returns the result of
     * connection.send. The packet holds the confirmed flag, the string, a count byte and that many
     * p_params bytes, with a count of 0 when p_params is null.
     */
    private boolean sendChoice(int opcode, String args[], boolean confirmed)
    {
        boolean shouldSend = false;
        if(args == null)
            return false;
        // Byte.parseByte needs a decimal value from -128 to 127.
        byte flags = Byte.parseByte(args[0]);
        // Confirm reads bits 4, 2 and 0, and back reads bits 5, 3 and 1; flags 20 (binary 10100)
        // on confirm clears busy and sends without entering the wait state.
        if(confirmed)
        {
            if((flags >> 4 & 1) == 1)
                playfile.busy = false;
            if((flags >> 2 & 1) == 1)
                shouldSend = true;
            if((flags & 1) == 1)
                playfile.setState(GameContext.waitState);
        } else
        {
            if((flags >> 5 & 1) == 1)
                playfile.busy = false;
            if((flags >> 3 & 1) == 1)
                shouldSend = true;
            if((flags >> 1 & 1) == 1)
                playfile.setState(GameContext.waitState);
        }
        if(shouldSend)
        {
            playfile.packet.rewind();
            playfile.packet.writeBoolean(confirmed);
            playfile.packet.writeString(args[1]);
            if(p_params == null)
            {
                playfile.packet.writeByte((byte)0);
            } else
            {
                playfile.packet.writeByte((byte)p_params.length);
                for(byte paramIndex = 0; paramIndex < p_params.length; paramIndex++)
                    playfile.packet.writeByte(p_params[paramIndex]);

            }
            return playfile.connection.send(opcode, playfile.packet.toByteArray());
        } else
        {
            return false;
        }
    }

    /**
     * Sends a reply with no string: a byte of 1 or 0 for the button, then the p_params count and
     * bytes, under opcode g_txtId. The wait state is entered before sending. p_params must be set
     * before this runs, since its length is read without a null check.
     */
    private boolean sendFlags(boolean confirmed, boolean waitForReply)
    {
        if(waitForReply)
            playfile.setState(GameContext.waitState);
        playfile.packet.rewind();
        if(confirmed)
            playfile.packet.writeByte((byte)1);
        else
            playfile.packet.writeByte((byte)0);
        playfile.packet.writeByte((byte)p_params.length);
        for(byte paramIndex = 0; paramIndex < p_params.length; paramIndex++)
            playfile.packet.writeByte(p_params[paramIndex]);

        return playfile.connection.send(g_txtId, playfile.packet.toByteArray());
    }

    public String title;
    /**
     * Selected entry in list.groups, or -1 when the list has no groups.
     */
    int index;
    MenuList list;
    int selected;
    int cursor;
    /**
     * Line shown at the bottom of the window; render and the scroll bar derive the top line from
     * it.
     */
    int p_col;
    int panelHeight;
    int panelWidth;
    int panelX;
    int panelY;
    /**
     * Number of lines the window shows.
     */
    int g_cnt;
    /**
     * Labels of the first and second buttons; a null label hides that button and, when nothing is
     * selectable, disables its key.
     */
    String p_s1;
    String p_s2;
    /**
     * Button action bits used when nothing is selectable; see onKey.
     */
    byte p_ret;
    /**
     * Opcode that sendFlags sends under.
     */
    int g_txtId;
    /**
     * Extra bytes appended to outgoing replies.
     */
    byte p_params[];
    GameContext playfile;
    /**
     * Layout mode set by the constructor; render handles 0 to 3.
     */
    byte mode;
}
