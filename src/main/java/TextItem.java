/*
 * A screen widget that shows either a text label or an image, with its look read from a binary
 * layout stream. load reads the base widget data and then nine style bytes and flags. paint draws
 * at y minus the screen's scroll offset, and the selected flag set through setActive decides
 * whether the fill, border and highlight colours are applied. Key presses are passed to the owning
 * screen to move focus.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TextItem extends Widget
{
    /**
     * kind 0 draws text and kind 1 draws an image from UiConstants.images; other values draw
     * nothing.
     */
    byte kind;
    byte imageIndex;
    String text;
    boolean bordered;
    boolean highlighted;
    boolean filled;
    byte textColor;
    byte selectedTextColor;
    byte fillColor;
    byte borderColor;
    boolean selected = false;

    public TextItem(Screen screen)
    {
        super(screen);
        super.type = 1;
    }

    public final void load(DataInputStream stream)
    {
        try
        {
            // The read order must match the layout data: base widget fields first, then these
            // bytes and flags in this order. On an IOException the trace is printed and any fields
            // already read keep their values.
            super.load(stream);

            kind = stream.readByte();
            imageIndex = stream.readByte();
            bordered = stream.readBoolean();
            highlighted = stream.readBoolean();
            filled = stream.readBoolean();
            textColor = stream.readByte();
            selectedTextColor = stream.readByte();
            fillColor = stream.readByte();
            borderColor = stream.readByte();
        }
        catch (IOException ex) { IOException e = ex;
            e.printStackTrace();
            return; }
    }

    public final void paint(Graphics g, short scrollOffset)
    {
        if (kind == 0)
        {
            if (selected)
            {
                if (filled)
                {
                    g.setColor(UiConstants.colors[fillColor]);
                    // Every draw uses y minus scrollOffset, so the item moves with the screen's
                    // scroll.
                    g.fillRect(x, y - scrollOffset, super.width, super.height);
                }

                // With both bordered and highlighted set, the text is drawn twice, first in
                // textColor and then in selectedTextColor over it.
                if (bordered)
                {
                    g.setColor(UiConstants.colors[borderColor]);
                    g.drawRect(x, y - scrollOffset, super.width, super.height);
                    UiPainter.drawString(text, x, y - scrollOffset, GameConfig.anchorTopLeft, -1, UiConstants.colors[textColor], g);
                }

                if (highlighted)
                {
                    UiPainter.drawString(text, x, y - scrollOffset, GameConfig.anchorTopLeft, -1, UiConstants.colors[selectedTextColor], g);
                }
                else
                {
                    UiPainter.drawString(text, x, y - scrollOffset, GameConfig.anchorTopLeft, -1, UiConstants.colors[textColor], g);
                }
            }
            else
            {
                UiPainter.drawString(text, x, y - scrollOffset, GameConfig.anchorTopLeft, -1, UiConstants.colors[textColor], g);
            }
        }
        else if (kind == 1)
        {
            g.drawImage(UiConstants.images[imageIndex], x, y - scrollOffset, GameConfig.anchorTopLeft);

            if (selected)
            {
                g.setColor(UiConstants.colors[borderColor]);
                g.drawRect(x, y - scrollOffset, super.width, super.height);
            }
        }
    }

    public final void handleKey(int key)
    {
        // Focus movement is left to the owning screen, keyed by this item's id.
        owner.moveFocus(id, key);
    }

    public final void release()
    {
        // Only the text reference is dropped; style fields are kept.
        text = null;
    }

    public final void setActive(boolean selected)
    {
        this.selected = selected;
    }
}
