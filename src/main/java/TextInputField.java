/*
 * Input box widget whose editing is handed to the shared ScreenManager.dataStore. setActive gives
 * the store this field as listener along with its text, and setInputText stores new text when mode
 * is 0. load reads the settings from a stream. paint draws the box, a blinking cursor, and either
 * the text or a run of mask characters that briefly reveals the last typed character.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TextInputField extends Widget implements TextListener {

    byte mode = 0;
    byte state = 1; //1: String ; 2: String mã hóa
    public byte inputType;
    String text = "";

    byte borderColorIndex;
    byte fillColorIndex;
    byte textColorIndex;
    byte cursorColorIndex;
    /**
     * Counts paints since the last character was added in masked mode; 40 means no recent input.
     */
    private byte blinkCounter = (byte) 40;
    String maskText = "******************";
    boolean cursorVisible = false;

    public TextInputField(Screen screen) {
        super(screen);
        type = 2;
    }

    /**
     * Reads the widget base fields, then seven bytes in this fixed order. An IOException is
     * printed, and the remaining fields keep their previous values.
     */
    public final void load(DataInputStream dataInputStream) {
        try {
            super.load(dataInputStream);
            this.mode = dataInputStream.readByte();
            this.state = dataInputStream.readByte();
            this.inputType = dataInputStream.readByte();
            this.borderColorIndex = dataInputStream.readByte();
            this.fillColorIndex = dataInputStream.readByte();
            this.textColorIndex = dataInputStream.readByte();
            this.cursorColorIndex = dataInputStream.readByte();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * i is subtracted from y, shifting the whole box up by that many pixels.
     */
    public final void paint(Graphics graphics, short i) {
        ScreenManager.dataStore.draw(graphics);
        if (blinkCounter < (byte) 40) {
            blinkCounter++;
        }
        byte colorToUse;
        graphics.setColor(UiConstants.colors[fillColorIndex]);
        graphics.fillRect(super.x, y - i, width, height);
        graphics.setColor(UiConstants.colors[borderColorIndex]);
        graphics.drawRect(super.x, y - i, width, height);
        if (cursorVisible) {
            //Vẽ con trỏ
            if (owner.frameCounter % 6 < 3) {
                // The cursor's x is the pixel width of the text before the store's cursor
                // position, plus 4 to match the text's 4-pixel inset.
                int cursorPixelOffset = graphics.getFont().stringWidth(this.text.substring(0, ScreenManager.dataStore.getCursorPosition())) + 4;
                graphics.setColor(255, 255, 255);
                graphics.fillRect(super.x + cursorPixelOffset, y - i, 2, height);
            }
            colorToUse = cursorColorIndex;
        } else {
            colorToUse = textColorIndex;
        }
        // In masked mode, for 40 paints after a character is added, the last character is shown:
        // "abc" draws as "**c" and then as "***".
        if (state == 2) {
            if (blinkCounter < 40) {
                UiPainter.drawString((new StringBuffer()).append(maskText.substring(0, text.length() > 0 ? text.length() - 1 : 0)).append(text.length() >= 1 ? text.substring(text.length() - 1) : "").toString(), super.x + 4, y - i, GameConfig.anchorLeft, -1, UiConstants.colors[colorToUse], graphics);
            } else {
                UiPainter.drawString(maskText.substring(0, text.length()), super.x + 4, y - i, GameConfig.anchorLeft, -1, UiConstants.colors[colorToUse], graphics);
            }
        } else {
            UiPainter.drawString(text, super.x + 4, y - i, GameConfig.anchorLeft, -1, UiConstants.colors[colorToUse], graphics);
        }
    }

    /**
     * In mode 0, keys go to the store, and when navigationPassThrough is set, keys -1 and -2 also
     * move focus. Any other mode only moves focus.
     */
    public final void handleKey(int key) {
        if (mode == 0) {
            if (ScreenManager.dataStore.navigationPassThrough && (key == -1 || key == -2)) {
                owner.moveFocus(id, key);
            }
            ScreenManager.dataStore.handleKey(key);
        } else {
            owner.moveFocus(id, key);
        }
    }
    public final void release() {
    }

    /**
     * Text is ignored when mode is not 0. In masked mode, a longer string restarts the reveal
     * countdown.
     */
    public final void setInputText(String text1) {
        if (mode == 0) {
            if (state == 2 && text.length() < text1.length()) {
                blinkCounter = 0;
            }
            text = text1;
        }
    }

    public final void setActive(boolean flag) {
        if (flag) {
            beginInput(text, state, inputType);
        } else {
            endInput();
        }
        cursorVisible = flag;
    }

    /**
     * b of 0 enables the store and any other value disables it; setActive passes state here.
     */
    public final void beginInput(String text1, byte b, int i) {
        ScreenManager.dataStore.active = true;
        ScreenManager.dataStore.listener = this;
        ScreenManager.dataStore.setInputType(i);
        ScreenManager.dataStore.setText(text1);
        if (b == 0) {
            ScreenManager.dataStore.enable();
        } else {
            ScreenManager.dataStore.disable();
        }
    }

    public final void endInput() {
        ScreenManager.dataStore.close();
        ScreenManager.dataStore.active = false;
        ScreenManager.dataStore.listener = null;
    }

    /**
     * Updates the shown text without starting the reveal countdown, and pushes it into the store
     * only when flag is set.
     */
    public final void setTextSilently(String s, boolean flag) {
        text = s;
        if (flag) {
            ScreenManager.dataStore.setText(s);
        }
    }
}
