/*
 * Runs the transformation screen. It sends requests 588, 589 and 590 through the shared
 * GameContext writer and decodes their replies, plus 599, from its reader. The replies rebuild the
 * MenuButton entry list and, for 590, the current unit's stats, skills and appearance. initialize
 * loads images, builds four fixed menus and paginates the help text to the TabMenu's size; it runs
 * when a 588 reply carries result 0, after which the owner switches to screen -28. onKey and
 * render act only while the owner shows screen -28. Requests set the context to STATE_TRANSFORM,
 * and reply handling sets STATE_WAIT.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Hóa thần panel
public final class TransformPanel{

    protected Screen2 owner;
    protected GameContext screen;
    private PacketBuffer writer;
    private PacketBuffer reader;
    /**
     * Set to 1 when the last 588 reply listed at least one entry, otherwise 0.
     */
    protected byte status = 0;
    protected String[] names;
    protected String[] introTexts = {"Võ thần: ham mê võ công, sở hữu sức mạnh và sự nhanh nhẹn", "Thánh tiên: tiêu diêu như tiên, rất giỏi trong việc dùng tiên thuật bảo vệ đồng đội"};
    protected int pageCount = 0;
    protected int pageIndex = 0;
    protected int linesPerPage = 0;
    protected String[] helpTexts = {
        "Thiên nan vạn hiểm, bách luyện thành tiên! Nhập tiên hóa thần, tùy tâm nhi biến!",
        "Mở:",
        "Người chơi đạt cấp 60 có thể khai mở hệ thống Hóa thần.",
        "Hóa thần:",
        "Trong giao diện Hóa thần có thể tiến hành hóa thần, sau khi chọn lựa chức nghiệp và tiêu 1 số xu nhất định người chơi sẽ đạt được 1 Hóa thần-Phân thân, đây là nhân vật có cấp độ tương đồng với bản thể. Hóa thần sẽ lưu lại thành tựu thuộc tính của bản thể. Tạo thành phân thân thần cấp anh hùng, để trở nên cường đại hơn nữa bạn phải tự mình bồi dưỡng và tăng cường.",
        "Chuyển hóa:",
        "Người chơi có thể tự do tiến hành chuyển đổi bản thể và hóa thần, tuy nhiên việc chuyển hóa cần tiêu hao tinh lực, và có giới hạn thời gian. Nếu bạn đã tu luyện đến cảnh giới Hóa Thần tại sao không khai mở hành trình nhập tiên hóa thần cường đại, xưng bá tam giới !"};
    protected String[] pageLines;
    protected Vector entries;
    protected int selectedId = 0;
    /**
     * ids, names and types are parallel arrays sized by the entry count of the last 588 reply, and
     * they are indexed by the sub-menu's selected index.
     */
    protected int[] ids;
    protected byte[] types;
    protected MenuButton firstMenu;
    protected MenuButton secondMenu;
    protected MenuButton thirdMenu;
    protected MenuButton fourthMenu;
    /**
     * Read only by request 589: tier 0 appends byte 0, tier 1 appends byte 2, and any other tier
     * appends nothing.
     */
    protected int tier = 0;
    /**
     * Each of the four rows holds ten frame ids, matching the itemCount of 10 that initialize
     * passes to createMenu.
     */
    protected final short[][] slotIds = {{0x229, 884, 887, 888, 998, -1, -1, 886, 889, 864}, {0x22f, 878, 876, 877, 0x3e0, -1, -1, 879, 874, 875}, {0x241, 921, 924, 925, 0x138f, -1, -1, 922, 923, 865}, {0x247, 0x3ab, 0x3ae, 0x3af, 0x138c, -1, -1, 0x3ac, 0x3ad, 866}};
    protected Image selectIcon;
    protected Image arrowIcon;
    protected Image focusIcon;
    protected Image[] sideIcons;
    /**
     * Created in initialize and needed by wrapLines for its width, so sendRequest(590), onKey and
     * render rely on initialize having run.
     */
    private TabMenu listView;

    public TransformPanel(Screen2 screen) {
        owner = screen;
        this.screen = screen.gameContext;
        writer = this.screen.writer;
        reader = this.screen.reader;
        entries = new Vector();
    }

    public final void initialize() {
        firstMenu = createMenu((byte) 0, (short) 2, 10, slotIds[0], -1);
        secondMenu = createMenu((byte) 0, (short) 2, 10, slotIds[1], -1);
        thirdMenu = createMenu((byte) 2, (short) 4, 10, slotIds[2], -1);
        fourthMenu = createMenu((byte) 2, (short) 4, 10, slotIds[3], -1);
        selectIcon = UiPainter.loadImage("/login/xuanzhong1.png");
        arrowIcon = UiPainter.loadImage("/login/jiantou.png");
        focusIcon = UiPainter.loadImage("/login/focus0.png");
        sideIcons = new Image[2];
        sideIcons[0] = UiPainter.loadImage("/login/ws.png");
        sideIcons[1] = UiPainter.loadImage("/login/sx.png");
        listView = new TabMenu(this);
        pageLines = wrapLines(helpTexts);
        // Example: contentHeight 120 and rowSpacing 11 give 120 / 12 = 10 lines per page; 25
        // wrapped lines then give 25 / 10 + 1 = 3 pages.
        linesPerPage = listView.contentHeight / ((GameConfig.rowSpacing + 1));
        pageCount = pageLines.length / linesPerPage + 1;
        pageIndex = 0;
    }

    /**
     * Wraps the paragraphs at indices 0, 2, 4 and 6 to the list width minus 10, and adds the
     * headings at 1, 3 and 5 as single unwrapped lines. This needs at least seven texts and an
     * existing listView.
     */
    private String[] wrapLines(String[] texts) {
        String[] lines = null;
        Vector vector = new Vector();
        lines = UiPainter.wrapText(texts[0], listView.width - 10, GameConfig.font);
        for (int j = 0; j < lines.length; j++) {
            vector.addElement(lines[j]);
        }
        vector.addElement(texts[1]);
        lines = UiPainter.wrapText(texts[2], listView.width - 10, GameConfig.font);
        for (int j = 0; j < lines.length; j++) {
            vector.addElement(lines[j]);
        }
        vector.addElement(texts[3]);
        lines = UiPainter.wrapText(texts[4], listView.width - 10, GameConfig.font);
        for (int j = 0; j < lines.length; j++) {
            vector.addElement(lines[j]);
        }
        vector.addElement(texts[5]);
        lines = UiPainter.wrapText(texts[6], listView.width - 10, GameConfig.font);
        for (int j = 0; j < lines.length; j++) {
            vector.addElement(lines[j]);
        }
        lines = new String[vector.size()];
        for (int j = 0; j < vector.size(); j++) {
            lines[j] = (String) vector.elementAt(j);
        }
        return lines;
    }

    /**
     * Copies the first itemCount ids from slotData into frames, so slotData must hold at least
     * itemCount values. Display mode is forced to 1.
     */
    private MenuButton createMenu(byte size, short property, int itemCount, short[] slotData, int defaultValue) {
        MenuButton menuButton = new MenuButton();
        menuButton.setType(size);
        menuButton.visible = true;
        menuButton.setPrimary(property);
        menuButton.allocFrames(itemCount);
        for (int i = 0; i < itemCount; i++) {
            menuButton.setFrameId(slotData[i], i);
        }
        menuButton.mode = 1;
        menuButton.setOverlay(defaultValue);
        return menuButton;
    }

    public final void onKey(int keyCode) {
        if (owner.screenId != -28) {
            return;
        }
        // Key -7 returns to the owner's previous screen; all other keys go to the tab list.
        if (keyCode == -7) {
            owner.changeState(owner.previousScreen, false);
            return;
        }
        listView.handleKey(keyCode);
    }

    public final void render(Graphics g) {
        if (owner.screenId != -28) {
            return;
        }
        owner.drawTitle("Hóa thần", g);
        listView.paint(g);
    }

    /**
     * Payload per command: 588 sends the type byte, 589 sends the type plus an optional tier byte,
     * and 590 sends the int id of the selected entry. Any other command sends whatever the writer
     * holds after rewind.
     */
    public final void sendRequest(int cmd, byte type) {
        byte[] data;
        screen.setState(GameContext.STATE_TRANSFORM);
        screen.writer.rewind();
        switch (cmd) {
            case 588:
                screen.writer.writeByte(type);
                break;
            case 589:
                screen.writer.writeByte(type);
                if (tier == 0) {
                    screen.writer.writeByte((byte) 0);
                } else if (tier == 1) {
                    screen.writer.writeByte((byte) 2);
                }
                break;
            case 590:
                // Needs ids from an earlier 588 reply and an initialized listView; the selected
                // index must be within ids.
                screen.writer.writeInt(ids[listView.subMenu.selectedIndex]);
                break;
        }
        data = screen.writer.toByteArray();
        screen.session.send(cmd, data);
    }

    public final void handleResponse(int cmd) {
        byte result;
        byte count;
        byte type;
        String message;
        screen.setState(GameContext.STATE_WAIT);
        switch (cmd) {
            case 588:
                // Cleared on each 588 reply, so the list reflects only the latest server data.
                entries.removeAllElements();
                result = reader.readByte();
                selectedId = reader.readInt();
                // count is a signed byte, so a value above 127 reads as negative and is treated as
                // no entries.
                if ((count = reader.readByte()) > 0) {
                    status = 1;
                } else {
                    status = 0;
                }
                if (count > 0) {
                    ids = new int[count];
                    names = new String[count];
                    types = new byte[count];
                    for (int i = 0; i < count; i++) {
                        ids[i] = reader.readInt();
                        names[i] = reader.readString();
                        types[i] = reader.readByte();
                        // Per-entry wire order: int id, string name, byte type, short size, byte
                        // frame count, that many shorts, then an int overlay value.
                        short size = reader.readShort();
                        byte itemCount = reader.readByte();
                        short[] slotData = new short[itemCount];
                        for (int j = 0; j < itemCount; j++) {
                            slotData[j] = reader.readShort();
                        }
                        int defaultValue = reader.readInt();
                        MenuButton menuButton = createMenu(types[i], size, itemCount, slotData, defaultValue);
                        menuButton.mode = 1;
                        menuButton.visible = true;
                        entries.addElement(menuButton);
                    }
                }
                // Result 0 fully initializes the panel and opens screen -28; any other result only
                // rebuilds the sub-menu from the new entries.
                if (result == 0) {
                    initialize();
                    listView.initSubMenu();
                    owner.changeState((byte) -28, true);
                } else {
                    listView.initSubMenu();
                }
                break;
            case 589:
                // Type 0 shows the message as dialog 589. Otherwise a result byte follows, and
                // result 1 first requests a fresh 588 list before the message is shown as an
                // error.
                if ((type = reader.readByte()) == 0) {
                    message = reader.readString();
                    screen.showDialog(message, 589);
                } else {
                    result = reader.readByte();
                    if (result == 1) {
                        sendRequest(588, (byte) 1);
                    }
                    message = reader.readString();
                    screen.showError(message);
                }
                break;
            case 590:
                // The state stays STATE_TRANSFORM while the long 590 reply is decoded and returns
                // to STATE_WAIT at the end.
                screen.setState(GameContext.STATE_TRANSFORM);
                screen.tileMap.currentUnit.setKind(reader.readByte());
                screen.tileMap.currentUnit.setBody(reader.readShort());
                screen.tileMap.currentUnit.displayName = reader.readString();
                screen.tileMap.currentUnit.level = reader.readInt();
                screen.tileMap.currentUnit.exp = reader.readInt();
                screen.tileMap.currentUnit.hp = reader.readInt();
                screen.tileMap.currentUnit.maxHp = reader.readInt();
                // These three readers consume the stream in reply order (skill slots, flags,
                // tiers) before the final step-distance short, so their call order must not
                // change.
                readTransformData();
                applyMenuStates();
                applyMenuLevels();
                // Records the id of the entry that the 590 request was sent for.
                selectedId = ids[listView.subMenu.selectedIndex];
                screen.tileMap.currentUnit.stepDist = reader.readShort();
                screen.setState(GameContext.STATE_WAIT);
                break;
            case 599:
                // Every existing slot is reset to -1 fields before the listed slots are recreated.
                for (int i = 0; i < screen.itemSlots.length; i++) {
                    if (screen.itemSlots[i] != null) {
                        screen.itemSlots[i].rowIndex = -1;
                        screen.itemSlots[i].itemId = -1;
                        screen.itemSlots[i].colIndex = -1;
                        screen.itemSlots[i].kind = -1;
                    }
                }
                count = reader.readByte();
                for (byte k = 0; k < count; k++) {
                    byte index = reader.readByte();
                    // An out-of-range index ends the loop. Example: count 3 with indices 2, 40 and
                    // 5 over 30 slots rebuilds slot 2 and stops at 40, leaving 5 unread.
                    if (index < 0 || index >= screen.itemSlots.length) {
                        break;
                    }
                    screen.itemSlots[index] = screen.createItem(index, true);
                }
                screen.refreshItems(false);
                break;
        }
    }

    /**
     * Reads levelCount pairs of (slot, level) into the current unit's tier values; pairs whose
     * slot is out of range are still read but ignored.
     */
    private void applyMenuLevels() {
        byte levelCount = reader.readByte();
        for (byte i = 0; i < levelCount; i++) {
            byte slot = reader.readByte();
            byte level = reader.readByte();
            if (slot >= 0 && slot < screen.tileMap.currentUnit.units.length) {
                screen.tileMap.currentUnit.units[slot].tier = level;
            }
        }
    }

    /**
     * Same pairwise format as applyMenuLevels, but each value goes into the unit's flag.
     */
    private void applyMenuStates() {
        byte stateCount = reader.readByte();
        for (byte i = 0; i < stateCount; i++) {
            byte slot = reader.readByte();
            byte value = reader.readByte();
            if (slot >= 0 && slot < screen.tileMap.currentUnit.units.length) {
                screen.tileMap.currentUnit.units[slot].flag = value;
            }
        }
    }

    /**
     * Reads 14 skill-slot flags. For slots 0 to 12, flag 1 means: skip one byte, install a new
     * skill, read an extra kind byte for slot 4 only, and bind the skill. Slot 13 instead gets id
     * 143. Any other flag clears the slot and its effect queue. The layer state, the part ids and
     * the sprite follow.
     */
    private void readTransformData() {
        // Slot 13 is filled up front so that the flag-1 branch can set its id; a non-1 flag clears
        // it again through setSlot, which the null check below accounts for.
        screen.tileMap.currentUnit.units[13] = new SkillBuffState();
        int skillFlag = 0;
        for (int i = 0; i < 14; i++) {
            skillFlag = reader.readByte();
            if (skillFlag == 1) {
                if (i == 13) {
                    screen.tileMap.currentUnit.units[i].id = 143;
                } else {
                    reader.readByte();
                    screen.tileMap.currentUnit.setSlot(i, (SkillBuffState) screen.newSkill(true));
                    if (i == 4) {
                        screen.tileMap.currentUnit.units[i].kind = reader.readByte();
                    }
                    screen.bindSkill(screen.tileMap.currentUnit, (byte) i, (byte) 1);
                }
            } else {
                screen.tileMap.currentUnit.setSlot(i, (SkillBuffState) null);
                screen.tileMap.currentUnit.effectQueues[i].removeAllElements();
            }
        }
        screen.tileMap.currentUnit.setLayerState(reader.readByte());
        int itemCount = reader.readByte();
        // The unit is marked dirty both before its parts are reallocated and after they are
        // filled.
        screen.tileMap.currentUnit.dirty = true;
        screen.tileMap.currentUnit.allocFrames((byte) itemCount);
        for (int j = 0; j < itemCount; j++) {
            screen.tileMap.currentUnit.setPart(reader.readShort(), j);
        }
        screen.tileMap.currentUnit.dirty = true;
        screen.tileMap.currentUnit.setSprite(reader.readInt(), reader.readString());
        if (screen.tileMap.currentUnit.units[13] != null) {
            // Slot 13's cooldown takes the static Actor.savedBodyId value.
            screen.tileMap.currentUnit.units[13].cooldown = Actor.savedBodyId;
        }
    }
}
