import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TextInputField extends UiComponent implements TextListener {

    byte mode = 0;
    byte state = 1; //1: String ; 2: String mã hóa
    public byte inputType;
    String text = "";

    byte borderColorIndex;
    byte fillColorIndex;
    byte textColorIndex;
    byte cursorColorIndex;
    private byte blinkCounter = (byte) 40;
    String maskText = "******************";
    boolean cursorVisible = false;

    public TextInputField(Screen screen) {
        super(screen);
        type = 2;
    }

    public final void readFrom(DataInputStream dataInputStream) {
        try {
            super.readFrom(dataInputStream);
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

    public final void drawField(Graphics graphics, short i) {
        TextInput.dataStore.draw(graphics);
        if (blinkCounter < (byte) 40) {
            blinkCounter++;
        }
        byte colorToUse;
        graphics.setColor(Palette.colors[fillColorIndex]);
        graphics.fillRect(super.x, y - i, width, height);
        graphics.setColor(Palette.colors[borderColorIndex]);
        graphics.drawRect(super.x, y - i, width, height);
        if (cursorVisible) {
            //Vẽ con trỏ
            if (owner.tick % 6 < 3) {
                int cursorPixelOffset = graphics.getFont().stringWidth(this.text.substring(0, TextInput.dataStore.getCursorPosition())) + 4;
                graphics.setColor(255, 255, 255);
                graphics.fillRect(super.x + cursorPixelOffset, y - i, 2, height);
            }
            colorToUse = cursorColorIndex;
        } else {
            colorToUse = textColorIndex;
        }
        if (state == 2) {
            if (blinkCounter < 40) {
                Utils.drawString((new StringBuffer()).append(maskText.substring(0, text.length() > 0 ? text.length() - 1 : 0)).append(text.length() >= 1 ? text.substring(text.length() - 1) : "").toString(), super.x + 4, y - i, Layout.anchorLeft, -1, Palette.colors[colorToUse], graphics);
            } else {
                Utils.drawString(maskText.substring(0, text.length()), super.x + 4, y - i, Layout.anchorLeft, -1, Palette.colors[colorToUse], graphics);
            }
        } else {
            Utils.drawString(text, super.x + 4, y - i, Layout.anchorLeft, -1, Palette.colors[colorToUse], graphics);
        }
    }

    public final void handleKey(int key) {
        if (mode == 0) {
            if (TextInput.dataStore.navigationPassThrough && (key == -1 || key == -2)) {
                owner.moveFocus(id, key);
            }
            TextInput.dataStore.handleKey(key);
        } else {
            owner.moveFocus(id, key);
        }
    }
    public final void update() {
    }

    public final void setText(String text1) {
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

    public final void beginInput(String text1, byte b, int i) {
        TextInput.dataStore.active = true;
        TextInput.dataStore.listener = this;
        TextInput.dataStore.setInputType(i);
        TextInput.dataStore.setText(text1);
        if (b == 0) {
            TextInput.dataStore.startEditing();
        } else {
            TextInput.dataStore.startModalEditing();
        }
    }

    public final void endInput() {
        TextInput.dataStore.stopEditing();
        TextInput.dataStore.active = false;
        TextInput.dataStore.listener = null;
    }

    public final void setTextSilently(String s, boolean flag) {
        text = s;
        if (flag) {
            TextInput.dataStore.setText(s);
        }
    }
}
