/*
 * Drives one shared screen that asks the server for a list of named entries, shows them in a
 * scrolling list and sends back the one the user confirms. attach must be called first to bind the
 * owning Screen2, the game context and its send and receive buffers. requestList sends opcode 610;
 * the reply, handled in onMessage, fills ids and names, builds the list and switches the screen to
 * state -32, and painting and keys act only while that state is active. Confirming sends opcode
 * 611, whose reply updates the marked row.
 */
import javax.microedition.lcdui.Graphics;

public final class MemberListScreen {

    private GameContext game = null;

    private Screen2 screen = null;

    private PacketBuffer menu = null;

    private PacketBuffer responseReader = null;

    public int[] ids = null;

    public String[] names = null;

    private ScrollList list = null;

    /**
     * Row the server reports as chosen; paint draws a label after its text.
     */
    private byte selectedIndex = -1;

    private static MemberListScreen instance = null;

    public static final MemberListScreen getInstance() {
        if (instance == null) {
            instance = new MemberListScreen();
        }
        return instance;
    }

    /**
     * After this, menu and game.sendBuffer are the same object, so requestList and sendSelection
     * send what they just wrote.
     */
    public final void attach(Screen2 menu) {
        game = menu.game;
        screen = menu;
        this.menu = game.sendBuffer;
        responseReader = game.packetBuffer;
    }

    /**
     * Sums each character's width in GameConfig.font; null gives 0.
     */
    private int measureWidth(String s) {
        if (s == null) {
            return 0;
        }
        s.length();
        char[] c = s.toCharArray();
        int width = 0;
        for (int i = 0; i < c.length; i++) {
            width += GameConfig.font.charWidth(c[i]);
        }
        return width;
    }

    /**
     * names must already be filled, so this runs only after a 610 reply with entries; every row
     * gets colour -1.
     */
    public final void buildList() {
        list = new ScrollList();
        int[] iColor = new int[names.length];
        for (int i = 0; i < iColor.length; i++) {
            iColor[i] = -1;
        }
        list.setItems(names, iColor);
        list.setBounds(14, 30, 292, 184, GameConfig.lineHeight
                + 5);
        list.layout();
    }

    public final void paint(Graphics g) {
        if (screen.screenId != -32) {
            return;
        }
        screen.drawTitle("T\u1ed5 \u0111\u1ed9i nhanh", g);
        UiPainter.drawFooter("X\u00e1c nh\u1eadn", "Tr\u1edf l\u1ea1i", g);
        if (list != null) {
            list.paint(g);
            // The label is drawn only when the marked row lies between scrollTop and scrollTop +
            // visibleCount inclusive, at that row's y and just past its text.
            if (selectedIndex >= list.scrollTop
                    && selectedIndex <= list.scrollTop
                            + list.visibleCount) {
                UiPainter.drawString("(\u0110ang ch\u1edd)", list.x
                        + measureWidth(list.items[selectedIndex]), list.y
                        + (selectedIndex - list.scrollTop) * list.rowHeight
                        + list.textOffset, 20,
                        -1, -1, g);
            }
        }
    }

    public final void onKeyPressed(int idx) {
        if (screen.screenId != -32) {
            return;
        }
        // -7 goes back to the previous screen and drops the list data, so no rows are drawn until
        // a new reply arrives.
        if (idx == -7) {
            screen.changeState(screen.previousScreen, false);
            clear();
            return;
        }
        int result;
        if ((list != null)
                && ((result = list.handleKey(idx)) == -5 || result == -6)) {
            sendSelection();
        }
    }

    private void clear() {
        list = null;
        ids = null;
        names = null;
    }

    public final void onMessage(int msg) {
        switch (msg) {
            case 610:
                game.setState(GameContext.STATE_LOADING);
                byte namesNum;
                // A count of 0 means no entries; the reply then carries a message string that is
                // shown instead.
                if ((namesNum = responseReader.readByte()) != 0) {
                    ids = new int[namesNum];
                    names = new String[namesNum];
                    byte idx = 0;
                    String name;
                    // Each entry is an int id followed by a string name, and one trailing byte
                    // gives the marked row.
                    while (idx < namesNum) {
                        ids[idx] = responseReader.readInt();
                        name = responseReader.readString();
                        names[idx] = name;
                        idx = (byte) (idx + 1);
                    }
                    selectedIndex = responseReader.readByte();
                    buildList();
                    screen.changeState((byte) -32, true);
                    return;
                }
                String message = responseReader.readString();
                game.showMessage(message);
                return;
            case 611:
                game.setState(GameContext.STATE_LOADING);
                String reply = responseReader.readString();
                game.showMessage(reply);
                selectedIndex = responseReader.readByte();
                break;
        }
    }

    public final void requestList() {
        game.setState(GameContext.STATE_MENU);
        game.sendBuffer.rewind();
        game.network.sendPacket(610, menu.toByteArray());
    }

    public final void sendSelection() {
        game.setState(GameContext.STATE_MENU);
        game.sendBuffer.rewind();
        // The body is the selected row's id as an int followed by the row index as a byte.
        game.sendBuffer.writeInt(ids[list.selectedRow]);
        game.sendBuffer.writeByte((byte) list.selectedRow);
        game.network.sendPacket(611, menu.toByteArray());
    }
}
