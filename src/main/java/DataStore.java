import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The on-canvas text entry that ScreenManager keeps for every screen (ScreenManager.dataStore).
 * While active it turns the game's key codes into text for its listener (a TextInputField or the
 * CharacterScreen): digit keys type on the phone keypad, each press of the same key within
 * TAP_MS cycling through that key's letters; '*' or the clear key (-8) deletes before the cursor;
 * left and right move the cursor. Number mode (enable) types each key's digit at
 * once.
 */
public final class DataStore {
    private static final String[] KEY_LETTERS = {"0 ", "1.,@_-", "abc2", "def3", "ghi4", "jkl5",
            "mno6", "pqrs7", "tuv8", "wxyz9"};
    private static final int TAP_MS = 800;

    /** Set by the screen that owns the entry; keys are ignored while it is false. */
    public boolean active = false;
    /** Receives the text after each change (a TextInputField or the CharacterScreen). */
    public TextListener listener = null;
    /** False while a multi-tap letter is still open to change; true once it is fixed. */
    public boolean ready = true;
    /** Up and down leave a TextInputField for its neighbours instead of being typed. */
    public boolean navigationPassThrough = true;

    private StringBuffer text = new StringBuffer();
    private int cursor = 0;
    private int maxLength = 16;
    private int inputType = TextField.ANY;
    private boolean numberMode = false;
    private int lastKey = -1000;
    private int tapIndex = 0;
    private long lastTapTime = 0L;

    public final void setText(String value) {
        this.commit();
        this.text = new StringBuffer(value == null ? "" : value);
        if (this.text.length() > this.maxLength) {
            this.text.setLength(this.maxLength);
        }
        this.cursor = this.text.length();
    }

    public final void setMaxLength(int length) {
        this.maxLength = length;
        if (this.text.length() > length) {
            this.setText(this.text.toString());
            this.notifyListener();
        }
    }

    /** A TextField constraint: NUMERIC, PHONENUMBER and DECIMAL take digits only. */
    public final void setInputType(int type) {
        this.inputType = type;
    }

    public final int getCursorPosition() {
        return this.cursor;
    }

    /** Number mode: each digit key types its digit (a field in state 0). */
    public final void enable() {
        this.commit();
        this.numberMode = true;
    }

    /** Letter mode: digit keys cycle through their letters (a field in state 1 or 2). */
    public final void disable() {
        this.commit();
        this.numberMode = false;
    }

    /** Fixes a pending letter and hands the final text to the listener. */
    public final void close() {
        this.commit();
        this.notifyListener();
    }

    /** Empties the text; the listener keeps its own copy until the next change. */
    public final void reset() {
        this.text.setLength(0);
        this.cursor = 0;
        this.lastKey = -1000;
        this.ready = true;
    }

    public final void handleKey(int key) {
        if (!this.active) {
            return;
        }
        long now = System.currentTimeMillis();
        if (key >= 48 && key <= 57) {
            String letters = KEY_LETTERS[key - 48];
            int constraint = this.inputType & TextField.CONSTRAINT_MASK;
            if (this.numberMode || constraint == TextField.NUMERIC
                    || constraint == TextField.PHONENUMBER || constraint == TextField.DECIMAL) {
                this.commit();
                this.insert((char) key);
            } else if (key == this.lastKey && !this.ready && now - this.lastTapTime < TAP_MS) {
                this.tapIndex = (this.tapIndex + 1) % letters.length();
                this.text.setCharAt(this.cursor - 1, letters.charAt(this.tapIndex));
                this.lastTapTime = now;
            } else {
                this.commit();
                if (this.insert(letters.charAt(0))) {
                    this.lastKey = key;
                    this.tapIndex = 0;
                    this.lastTapTime = now;
                    this.ready = false;
                }
            }
            this.notifyListener();
            return;
        }
        this.commit();
        if (key == 42 || key == -8) {
            if (this.cursor > 0) {
                this.text.deleteCharAt(--this.cursor);
                this.notifyListener();
            }
        } else if (key == -3) {
            if (this.cursor > 0) {
                --this.cursor;
            }
        } else if (key == -4) {
            if (this.cursor < this.text.length()) {
                ++this.cursor;
            }
        }
    }

    /**
     * Called every frame by the screen that shows the text: fixes a letter whose tap time has
     * run out, and while one is open shows the key's letters with the current one marked.
     */
    public final void draw(Graphics g) {
        if (!this.ready && System.currentTimeMillis() - this.lastTapTime >= TAP_MS) {
            this.commit();
        }
        if (!this.active || this.ready) {
            return;
        }
        String letters = KEY_LETTERS[this.lastKey - 48];
        Font font = g.getFont();
        int cell = font.charWidth('w') + 4;
        int h = font.getHeight() + 2;
        int x = 160 - cell * letters.length() / 2;
        int y = 240 - 2 * h - 4;
        g.setColor(0x121212);
        g.fillRect(x - 2, y - 1, cell * letters.length() + 4, h + 2);
        for (int i = 0; i < letters.length(); i++) {
            if (i == this.tapIndex) {
                g.setColor(0xFFC700);
                g.fillRect(x + i * cell, y, cell, h);
            }
            g.setColor(i == this.tapIndex ? 0 : 0xFFFFFF);
            g.drawChar(letters.charAt(i), x + i * cell + cell / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Keeps the high-level password on the phone, in its own record store. */
    public final void saveSecret(String secret) {
        try {
            RecordStore store = RecordStore.openRecordStore("secret", true);
            byte[] data = secret.getBytes("UTF-8");
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean insert(char c) {
        if (this.text.length() >= this.maxLength) {
            return false;
        }
        this.text.insert(this.cursor++, c);
        return true;
    }

    private void commit() {
        this.lastKey = -1000;
        this.ready = true;
    }

    private void notifyListener() {
        if (this.listener != null) {
            this.listener.setInputText(this.text.toString());
        }
    }
}
