/*
 * Reads an icon widget's four extra bytes after the base Widget record. It then paints one of two
 * label styles and an optional overlay image, each looked up by index in the UiConstants tables.
 * The key, release and activation hooks do nothing.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class IconItem extends Widget {

    byte drawMode;
    byte imageIndex;
    byte overlayIndex;
    byte stateFlag;

    public IconItem(Screen parent) {
        super(parent);
        // -1 means "no label"; in mode 0, paint skips the title tab while the index stays -1.
        imageIndex = -1;
        stateFlag = 0;
        drawMode = 0;
        type = 11;
    }

    @Override
    public final void load(DataInputStream dis) {
        try {
            super.load(dis);
            // These four bytes come after the base record in this exact order, so reordering the
            // reads would misalign every later field.
            stateFlag = dis.readByte();
            drawMode = dis.readByte();
            imageIndex = dis.readByte();
            overlayIndex = dis.readByte();
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }
    }

    @Override
    public final void paint(Graphics g, short scrollY) {
        // Mode 0 draws a title tab and mode 1 draws plain coloured text. Any other mode draws only
        // the overlay.
        if (drawMode == 0) {
            if (imageIndex != -1) {
                UiPainter.drawTitleTab(UiConstants.labels[imageIndex], x, y - scrollY, width, height, g, false);
            }
        } else if (drawMode == 1) {
            UiPainter.drawString(UiConstants.labels[imageIndex], x, y - scrollY, GameConfig.anchor, 0x300506, 0xffd100, g);
        }
        // An overlay index of -1 means no overlay image is drawn.
        if (overlayIndex != -1) {
            g.drawImage(UiConstants.images[overlayIndex], x, y - scrollY, GameConfig.anchor);
        }
    }

    @Override
    public final void handleKey(int keyCode) {
    }

    @Override
    public final void release() {
    }

    @Override
    public final void setActive(boolean active) {
    }
}
