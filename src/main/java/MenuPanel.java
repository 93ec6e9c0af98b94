/*
 * Builds and drives a tree of help menus. load() fills each node from a PacketBuffer, then
 * activate() builds the view for the mode read there: mode 0 hands keys and painting to an
 * OptionMenu2, mode 1 draws the labels as a list, and mode 2 joins the labels into one paged text.
 * The static current field names the node that receives input. openSelected() either makes an
 * already loaded child current or sends the selected item's id, and setChild() attaches a node
 * under the selected index. goBack() hands current to the parent, or at the root changes screen
 * state and frees the whole tree.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuPanel
{
    private byte depth;
    private byte mode;
    private byte selected;
    private int[] ids;
    private String[] labels;
    private MenuPanel parent;
    private MenuPanel[] children;
    private OptionMenu2 content = null;
    private Screen2 screen;
    private static MenuPanel current;
    private MenuList textView;
    /**
     * pageSize and pageOffset are counted in text lines and are used only in mode 2.
     */
    private byte pageSize = 0;
    private byte pageOffset = 0;

    /**
     * Tạo menu con của parent; menu gốc có parent là null.
     */
    public MenuPanel(MenuPanel parent, Screen2 screen)
    {
        super();
        this.screen = screen;
        this.parent = parent;
        selected = 0;
        // The root has depth 1 and each child one more; only depth 1 switches the screen state in
        // activate().
        this.depth = (byte) (parent == null ? 1 : parent.depth + 1);
    }

    public final void load(PacketBuffer d)
    {
        // The leading int is read only to move past it. ids, labels and children are all sized by
        // the same count byte, so index i lines up across them.
        d.readInt();
        mode = d.readByte();
        byte length = d.readByte();
        this.ids = new int[length];
        this.labels = new String[length];
        children = new MenuPanel[length];
        for (int i = 0; i < length; i++)
        {
            ids[i] = d.readInt();
            labels[i] = d.readString();
        }
    }

    public final void activate()
    {
        // Must run after load() and before handleKey() or paint(), because content and textView
        // are created only here; mode 1 needs nothing built.
        switch (mode)
        {
            case 0:
                content = new OptionMenu2(labels);
                break;
            case 2:
                // ghép các chuỗi thành một văn bản
                String text = "";
                int length = labels.length;
                for (int i = 0; i < length; i++)
                {
                    text += labels[i];
                }
                textView = new MenuList(text, 0xffffff, (short) 310);
                // Lines per page: for example, a font height of 15 gives 135 / 15 = 9 lines.
                pageSize = (byte) (135 / GameConfig.fontHeight);
                pageOffset = 0;
                break;
        }
        if (depth == 1)
        {
            screen.changeState((byte) 124, true);
        }
    }

    public static final MenuPanel getCurrent()
    {
        return current;
    }

    public static final void setCurrent(MenuPanel loader)
    {
        current = loader;
    }

    public final void setChild(MenuPanel menu)
    {
        // Attaches under selected, which handleKey set to the item just opened.
        children[selected] = menu;
    }

    public final void release()
    {
        // Frees every loaded descendant first, recursively. Clearing the static current leaves no
        // node to receive input until setCurrent() is called again.
        if (children != null)
        {
            int length = children.length;
            for (int i = 0; i < length; i++)
            {
                if (children[i] != null)
                {
                    children[i].release();
                }
                children[i] = null;
            }
            children = null;
        }
        parent = null;
        labels = null;
        ids = null;
        current = null;
        content = null;
    }

    public final void handleKey(int kc)
    {
        switch (mode)
        {
            case 0:
                content.handleKey(kc);
                // takeResult() gives -1 for no choice, -2 for back, or the chosen index;
                // clearResult() follows so the same result is not acted on twice.
                byte index = content.takeResult();
                content.clearResult();
                if (index != -1)
                {
                    if (index == -2)
                    {
                        goBack();
                        return;
                    }
                    else
                    {
                        selected = index;
                        openSelected();
                    }
                }
                break;
            case 1:
                byte length = (byte) labels.length;
                // cycleIndex moves the selection on navigation keys; -5 and -6 then open the item
                // and -7 goes back.
                selected = UiPainter.cycleIndex(selected, length, kc);
                switch (kc)
                {
                    case -6:
                    case -5:
                        openSelected();
                        break;
                    case -7:

                        goBack();
                        return;
                }

                break;
            case 2:
                switch (kc)
                {
                    case -1:
                        // Key -1 steps one page back and -2 one page forward; forward stops once
                        // the next page would start at or past the line count.
                        if (pageOffset > 0) pageOffset -= pageSize;
                        break;

                    case -2:
                        if (pageOffset + pageSize < textView.getLineCount()) pageOffset += pageSize;
                        break;
                }
                switch (kc)
                {
                    // Keys -5, -6 and -7 all leave the text, and the offset is reset so a later
                    // visit starts on page one.
                    case -6:
                    case -5:
                    case -7:
                        goBack();
                        pageOffset = 0;
                        break;
                }
                break;
        }
    }

    public final void paint(Graphics g)
    {
        switch (mode)
        {
            case 0:
                content.paint(g);
                break;
            case 1:
                // A child shows its parent's selected label, which is the item that led here; the
                // root uses a fixed title.
                String title = parent == null ? "H\u1ed7 tr\u1ee3 ng\u01b0\u1eddi ch\u01a1i" : parent.getTitle();
                screen.drawTitle(title, g);
                UiPainter.drawMenuList(0, 25, 320, null, labels, selected, g, true);
                break;
            case 2:
                title = parent == null ? "H\u1ed7 tr\u1ee3 ng\u01b0\u1eddi ch\u01a1i" : parent.getTitle();
                screen.drawTitle(title, g);
                // Draws lines from pageOffset to pageOffset + pageSize - 1, clamped to the line
                // count.
                textView.draw(5, 38, pageOffset, pageOffset + pageSize - 1 > textView.getLineCount() ? textView.getLineCount() : pageOffset + pageSize - 1, g, -1);
                // draw page number
                short startIcon = 150;
                short pageYPos = 203;
                int p = 0, pointAtt = 0;
                UiPainter.drawDigitsValue(startIcon, pageYPos, pageOffset / pageSize + 1, g);
                // The page count rounds up: for example, 20 lines at 9 per page gives 20 % 9 = 2,
                // so 20 / 9 + 1 = 3 pages, while the current page is pageOffset / pageSize + 1.
                if (textView.getLineCount() <= pageSize) p = 1;
                else if (textView.getLineCount() % pageSize == 0) p = textView.getLineCount() / pageSize;
                else p = textView.getLineCount() / pageSize + 1;

                UiPainter.drawDigitsValue(startIcon + 20, pageYPos, p, g);
                g.setColor(0xffffff);
                // A short diagonal stroke separates the current page number from the total.
                g.drawLine(startIcon + 10, pageYPos + 5, startIcon + 15, pageYPos);

                break;
        }
    }

    private void openSelected()
    {
        // A loaded child is reused without a new request; otherwise the item's id is sent through
        // the screen's context.
        if (children[selected] != null)
        {
            setCurrent(children[selected]);
        }
        else
        {
            int id = ids[selected];
            screen.context.sendMenuRequest(id);
        }
    }

    private void goBack()
    {
        // Leaving the root changes the screen state (the screen to go back to stays the one the
        // help menu was opened over, not the freed tree) and frees the whole tree. A submenu hands
        // current back to its parent.
        if (parent == null)
        {
            screen.changeState((byte) 11, false);
            release();
        }
        else
        {
            setCurrent(parent);
        }
    }

    private String getTitle()
    {
        // Returns an empty string for a null label so callers can draw it directly.
        if (labels[selected] != null)
        {
            return labels[selected];
        }

        return "";
    }

}
