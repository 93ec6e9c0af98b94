/*
 * Drives two server-backed screens of the host canvas: a refine screen with a ten-step fire bar, a
 * star map and a text list, and a spirit screen with five attribute slots, an option menu and an
 * item grid for sealing. Each send method sets the net state to waiting, rewinds the shared writer
 * of host.context, writes its fields and sends under an id from 570 to 577. Replies come back
 * through onRequest, whose receive methods set the state to idle, read fields in wire order from
 * the shared reader and fill this object's fields; receiveRefine and receiveSpiritInfo then switch
 * host state. A confirmation raised from a reply returns through onMessage with the same id, which
 * resends the request with its last byte set to 1. Both screens share host.screen, host.menuState
 * and host.menu with the host, and renderPanel and handleCommand pick a screen by the role byte:
 * -22 for refine, -23 for spirit.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpiritRefinePanel
{
    /**
     * The owning canvas; every network write, screen element, menu and state change goes through
     * it, so this panel keeps no connection of its own.
     */
    private Screen2 host;
    public static byte[] bytes;
    public static int[] intBuffer;
    /**
     * Loaded only when GameConfig.lowEndDevice is false; its width sets the list's x and column
     * width, the fire bar start and the vertical divider.
     */
    private Image starBg;
    private Image star;
    /**
     * fire1 is drawn once per completed step of progress and fire0 marks the next step, so
     * together they make the fire bar.
     */
    private Image fire0;
    private Image fire1;
    private String itemName;
    /**
     * Steps lit on the fire bar, read from the 570 reply; at 10 or more no fire0 marker is drawn.
     */
    private byte progress;
    /**
     * Number of stars drawn from starPositions, so it must stay at most 10, the number of
     * positions.
     */
    private byte starCount;
    /**
     * Lines of the form name:current/target drawn right of the star map, rebuilt by each
     * successful 570 reply.
     */
    private Vector infoLines;
    /**
     * Strings for the list rows; the 570 reply adds them two at a time, and load colors even rows
     * white and odd rows green, so each pair reads as white then green.
     */
    private Vector entries;
    public IconElement list;
    /**
     * Per-slot level and experience text, indexed by selected and sized by the attribute count of
     * the 572 reply.
     */
    private int[] levels;
    private String[] experience;
    private String description;
    /**
     * Base y for the refine list; load places the list three font lines below it.
     */
    private int listTop;
    /**
     * Ten star centers, relative to the fire bar start ax and the star-map top y computed in
     * paintRefine.
     */
    private final int[][] starPositions;
    private Image bg;
    private Image selectFrame;
    /**
     * Index 0 is the gray icon drawn for a slot whose flag is 0; slot i with a nonzero flag uses
     * index i + 1.
     */
    private Image[] spiritIcons;
    /**
     * Five images indexed by spiritType, so spiritType must be -1 or 0 to 4 when painted.
     */
    private Image[] panelImages;
    private String[] nameTexts;
    /**
     * Parallel per-slot vectors: attrDone holds an Integer for each text in attrTexts at the same
     * index, 0 meaning the entry is not met.
     */
    private Vector[] attrTexts;
    private Vector[] attrDone;
    /**
     * Per-slot flag; 0 draws the slot gray and its name in palette color 1, any other value draws
     * the slot in its own color. receiveUpdate sets it to 1 on stage 2.
     */
    private byte[] attrFlags;
    /**
     * Slot under the cursor, wrapped within 0 to 4 by handleSpiritKey; it is also the slot byte
     * sent in 577 requests and the slot a 577 reply updates.
     */
    public int selected;
    /**
     * -1 means no spirit; the paint code skips every per-slot array in that case, so they may
     * still be null.
     */
    public byte spiritType;
    /**
     * Indexed by spiritType in paintSeal, five names for the five types.
     */
    private final String[] spiritNames;
    private int[] iconOffset;
    /**
     * Five slot offsets, relative to x 65 and the top of the background image; the selection frame
     * is drawn 3 pixels further right at x 68.
     */
    private int[][] slotPositions;
    /**
     * When 2, requests name the target by the short sealArg2 with -1 in the byte field; otherwise
     * by the byte sealArg with -1 in the short field. Leaving either screen with mode 2 returns to
     * screen 2 instead of host.previousScreen.
     */
    public byte mode;
    public byte sealArg;
    public byte sealArg2;
    /**
     * Grid cursor index recorded by handleSealKey and sent as a short by sendSealStamp, also on
     * the confirmed resend.
     */
    public byte sealedId;
    /**
     * Grid indices from the 574 reply; prepareBeset marks exactly these cells unrevealed, and
     * handleSealKey sends a stamp request only for an unrevealed cell, so these are the selectable
     * cells.
     */
    private short[] sealIds;
    
    /**
     * Sets defaults only; no image or screen exists until load or loadImages runs, and paintRefine
     * needs load's images while paintSpirit needs loadImages'.
     */
    public SpiritRefinePanel(final Screen2 host) {
        this.progress = 0;
        this.starCount = 0;
        this.infoLines = new Vector();
        this.entries = new Vector();
        this.listTop = 61;
        this.starPositions = new int[][] { { 15, 73 }, { 42, 43 }, { 70, 73 }, { 116, 70 }, { 103, 30 }, { 132, 25 }, { 160, 13 }, { 169, 48 }, { 188, 63 }, { 167, 93 } };
        this.selected = 0;
        this.spiritType = -1;
        this.spiritNames = new String[] { "Qu\u1ef7", "Linh", "Qu\u1ef7", "Th\u1ea7n", "Th\ufffdnh" };
        this.iconOffset = new int[] { 15, 10 };
        this.slotPositions = new int[][] { { 0, 15 }, { -20, 40 }, { 0, 40 }, { 20, 40 }, { 0, 80 } };
        this.mode = 0;
        this.sealArg = 0;
        this.sealArg2 = 0;
        this.sealedId = 0;
        this.host = host;
    }
    
    public final void renderPanel(final byte role, final Graphics g) {
        // Role -23 paints the spirit screen, or the seal grid when host.menuState is 2, and -22
        // the refine screen; any other role draws nothing.
        switch (role) {
            case -23: {
                this.paintSpirit(g);
                break;
            }
            case -22: {
                this.paintRefine(g);
                return;
            }
            default: {}
        }
    }
    
    public final void handleCommand(final byte role, final int stage) {
        // Each handler checks the role again and returns on a mismatch, so the role passed must
        // match the handler's screen.
        switch (role) {
            case -23: {
                this.handleSpiritKey(role, stage);
                break;
            }
            case -22: {
                this.handleBack(role, stage);
                return;
            }
            default: {}
        }
    }
    
    // Confirmation callbacks, keyed by message id
    public final void onMessage(final int stage) {
        // 571 resends the seal request with confirm byte 1, 573 resends the stamp and 577 turns
        // the attribute choice into an upgrade; other ids are ignored.
        switch (stage) {
            case 577: {
                this.sendUpgradeAttr();
                break;
            }
            case 571: {
                this.resendSeal();
                return;
            }
            case 573: {
                this.onSealConfirm();
                return;
            }
            default: {}
        }
    }
    
    // Server responses, keyed by message id
    public final void onRequest(final int stage) {
        // Reply ids pair with the send methods: 570 sendRefine, 571 sendSeal, 572 sendRefineAt,
        // 573 sendSealStamp, 574 sendLevelUp, 577 sendSelectAttr and sendUpgradeAttr.
        switch (stage) {
            case 577: {
                this.receiveUpdate();
                break;
            }
            case 570: {
                this.receiveRefine();
                return;
            }
            case 571: {
                this.receiveSeal();
                return;
            }
            case 572: {
                this.receiveSpiritInfo();
                return;
            }
            case 573: {
                this.receiveRefineResult();
                return;
            }
            case 574: {
                this.receiveSealList();
                return;
            }
            default: {}
        }
    }
    
    /**
     * Copies entries into list rows, so receiveRefine must fill entries before calling this; any
     * previous host.screen is replaced without being cleared.
     */
    public final void load() {
        if (!GameConfig.lowEndDevice) {
            this.starBg = UiPainter.loadImage("/shenzhuang/starbg.png");
        }
        this.star = UiPainter.loadImage("/shenzhuang/star.png");
        this.fire0 = UiPainter.loadImage("/shenzhuang/fire0.png");
        this.fire1 = UiPainter.loadImage("/shenzhuang/fire1.png");
        (this.host.screen = new Screen()).loadFromResource("/data/ui/FoundNPC.bin");
        this.list = this.host.findList(this.host.screen.elementsTable);
        this.list.rowHeight = (short)GameConfig.font.getHeight();
        this.list.x = (short)(this.starBg.getWidth() + 2);
        this.list.y = (short)(this.listTop + GameConfig.font.getHeight() * 3);
        // Height is the whole number of font lines fitting between y and 213 less half the
        // soft-key bar; with font 16, y 109 and a 30-pixel bar, (213 - 109 - 15) / 16 = 5 rows, so
        // 80 pixels.
        this.list.height = (short)(GameConfig.font.getHeight() * ((213 - this.list.y - (GameConfig.softKeyBar.getHeight() >> 1)) / GameConfig.font.getHeight()));
        // Stored relative to the screen origin, while x and y above are absolute.
        this.list.listTop = (short)(this.list.y - this.host.screen.originY);
        // The first column has zero width, so only the text column shows, spanning from just past
        // the star map to the 320-pixel edge.
        this.list.setColumnWidths(new short[] { 0, (short)(320 - this.starBg.getWidth() - 2) }, (short)(320 - this.starBg.getWidth() - 2));
        for (int i = 0; i < this.entries.size(); ++i) {
            final MenuItemRow[] items = new MenuItemRow[this.list.getColumnCount()];
            final String[] texts = { "", (String)this.entries.elementAt(i) };
            // Even rows white, odd rows green; the first column's colors are never used because
            // its row setup passes null.
            final int[] colors = { 16777215, (i % 2 == 0) ? 16777215 : 65280 };
            for (int j = 0; j < this.list.getColumnCount(); ++j) {
                (items[j] = new MenuItemRow()).setup(null, (j == 0) ? null : colors, (j == 0) ? null : texts, null, null, -1, null, false);
            }
            this.list.addRow(items);
        }
        this.host.screen.setFocusedElement(this.list);
        this.host.screen.selectionMode = 2;
        this.host.screen.lastKeyCode = 0;
    }
    
    /**
     * Drops the refine images and both text vectors and clears host.screen; the screen must be
     * rebuilt from a new 570 reply before load runs again.
     */
    public final void unload() {
        if (this.starBg != null) {
            this.starBg = null;
        }
        if (this.star != null) {
            this.star = null;
        }
        if (this.fire0 != null) {
            this.fire0 = null;
        }
        if (this.fire1 != null) {
            this.fire1 = null;
        }
        this.infoLines.removeAllElements();
        this.entries.removeAllElements();
        if (this.host.screen != null) {
            this.host.screen.clearElements();
            this.host.screen = null;
        }
    }
    
    /**
     * Draws back to front: star map, fire bar, item name, stars, divider lines, info lines and
     * finally host.screen holding the list.
     */
    private void paintRefine(final Graphics g) {
        this.host.drawTitle("N\ufffdng sao", g);
        UiPainter.drawFooter("N\ufffdng sao", "Tr\u1edf l\u1ea1i", g);
        final int x = 0;
        // Star-map top: below the header and the fire bar height, plus 15 pixels.
        final int y = UiPainter.headerHeight + this.fire0.getHeight() - -15;
        if (!GameConfig.lowEndDevice) {
            g.drawImage(this.starBg, x, y, GameConfig.anchorTopLeft);
        }
        // With a 160-pixel starBg, ax is 20 and each step 16 pixels, so progress 3 puts fire1 at x
        // 20, 36 and 52 and fire0 at 68.
        final int ax = 100 - (this.starBg.getWidth() >> 1);
        final int ax_width = this.starBg.getWidth() / 10;
        for (int i = 0; i < this.progress; ++i) {
            g.drawImage(this.fire1, ax + i * ax_width, UiPainter.headerHeight + 20, GameConfig.anchorTopLeft);
        }
        if (this.progress < 10) {
            g.drawImage(this.fire0, ax + this.progress * ax_width, UiPainter.headerHeight + 20, GameConfig.anchorTopLeft);
        }
        UiPainter.drawScrollingLabel(this.itemName, ax, UiPainter.headerHeight + 20 + this.fire0.getHeight(), 320, GameConfig.lineHeight, com.evvevia.mmorpg.dreamgame.ColorPalette.colors[26], g);
        // Reading starPositions[i] for i below starCount is why starCount must not exceed 10.
        for (int i = 0; i < this.starCount; ++i) {
            g.drawImage(this.star, ax + this.starPositions[i][0], y + this.starPositions[i][1], GameConfig.anchorCenter);
        }
        g.setColor(8021322);
        // Vertical divider at the star-map's right edge, separating it from the info lines and
        // list.
        g.drawLine(this.starBg.getWidth(), UiPainter.headerHeight + 2, this.starBg.getWidth(), 240 - UiPainter.headerHeight - 4);
        for (int i = 0; i < this.infoLines.size(); ++i) {
            g.setColor(-1);
            g.drawString((String)this.infoLines.elementAt(i), this.starBg.getWidth() + 25, UiPainter.headerHeight + 10 + GameConfig.font.getHeight() * i, GameConfig.anchorTopLeft);
        }
        g.setColor(8021322);
        // Horizontal divider four font lines under the header, between the info lines and the
        // list.
        g.drawLine(this.starBg.getWidth(), UiPainter.headerHeight + GameConfig.font.getHeight() * 4, 320, UiPainter.headerHeight + GameConfig.font.getHeight() * 4);
        if (this.host.screen != null) {
            this.host.screen.paint(g);
        }
    }
    
    /**
     * Keys -6 and -5 ask the server for a seal with confirm byte 0, -7 leaves to host state 3 and
     * returns to a screen, and any other key goes to host.screen so the list can scroll.
     */
    public final void handleBack(final byte role, final int stage) {
        if (role != -22) {
            return;
        }
        if (stage != -6 && stage != -5) {
            if (stage == -7) {
                System.out.println("\u5347\u661f\u754c\u9762\u8fd4\u56de\u64cd\u4f5c");
                this.host.spiritPanel.unload();
                this.host.changeState((byte)3, false);
                // mode 2 returns to screen 2, any other mode to host.previousScreen, passing
                // sealArg2 either way.
                if (this.host.spiritPanel.mode == 2) {
                    this.host.returnToScreen((byte)2, this.host.spiritPanel.sealArg2);
                }
                else {
                    this.host.returnToScreen(this.host.previousScreen, this.host.spiritPanel.sealArg2);
                }
            }
            else if (this.host.screen != null) {
                this.host.screen.handleKey(stage);
            }
        }
        else {
            System.out.println("\u53d1\u9001\u5347\u661f\u6d88\u606f");
            if (this.mode != 2) {
                this.sendSeal((byte)0, this.sealArg, (short)(-1));
            }
            else {
                this.sendSeal((byte)0, (byte)(-1), this.sealArg2);
            }
        }
    }
    
    /**
     * Writes type then id; callers pass the mode-dependent pair with -1 in the unused field, and
     * receiveRefine handles the 570 reply.
     */
    public final boolean sendRefine(final byte type, final short id) {
        this.host.context.setNetState(GameContext.STATE_WAITING);
        this.host.context.writer.rewind();
        this.host.context.writer.writeByte(type);
        this.host.context.writer.writeShort(id);
        return this.host.context.connection.send(570, this.host.context.writer.toByteArray());
    }
    
    public final void receiveRefine() {
        this.host.context.setNetState(GameContext.STATE_IDLE);
        // Fields must be read in the server's order: status, then on status 1 progress, name, star
        // count, the info records and the list strings; any other status reads nothing more and
        // leaves the screen as it was.
        final byte status = this.host.context.reader.readByte();
        if (status == 1) {
            this.progress = this.host.context.reader.readByte();
            this.itemName = this.host.context.reader.readString();
            this.starCount = this.host.context.reader.readByte();
            final byte count = this.host.context.reader.readByte();
            if (this.infoLines.size() > 0) {
                this.infoLines.removeAllElements();
            }
            if (this.entries.size() > 0) {
                this.entries.removeAllElements();
            }
            for (int i = 0; i < count; ++i) {
                final String name = this.host.context.reader.readString();
                final short upgradeAmount = this.host.context.reader.readShort();
                final short currentValue = this.host.context.reader.readShort();
                // A name X with target 10 and current 4 becomes X:4/10; the current value is
                // printed first although the target is read first.
                final String record = new StringBuffer().append(name).append(":").append(currentValue).append("/").append(upgradeAmount).toString();
                this.infoLines.addElement(record);
            }
            final byte listCount = this.host.context.reader.readByte();
            // Each list record holds two strings, so entries grows by two per record.
            for (int i = 0; i < listCount; ++i) {
                this.entries.addElement(this.host.context.reader.readString());
                this.entries.addElement(this.host.context.reader.readString());
            }
            this.host.spiritPanel.load();
            // A reply while the screen shows (after a raise) keeps the screen to go back to.
            this.host.changeState((byte)(-22), this.host.screenId != -22);
        }
    }
    
    /**
     * The wire order is a, b, then mode, not the parameter order; mode 0 is the first try and 1
     * the resend after confirmation.
     */
    public final boolean sendSeal(final byte mode, final byte a, final short b) {
        this.host.context.setNetState(GameContext.STATE_WAITING);
        this.host.context.writer.rewind();
        this.host.context.writer.writeByte(a);
        this.host.context.writer.writeShort(b);
        this.host.context.writer.writeByte(mode);
        return this.host.context.connection.send(571, this.host.context.writer.toByteArray());
    }
    
    public final void receiveSeal() {
        this.host.context.setNetState(GameContext.STATE_IDLE);
        final byte status = this.host.context.reader.readByte();
        // Only a failure status carries a code and a message. Code 1 asks for confirmation under
        // id 571, which leads back to resendSeal. A raise done, the screen is asked for again.
        if (status != 0) {
            if (this.mode != 2) {
                this.sendRefine(this.sealArg, (short)(-1));
            }
            else {
                this.sendRefine((byte)(-1), this.sealArg2);
            }
        }
        else {
            final byte code = this.host.context.reader.readByte();
            final String message = this.host.context.reader.readString();
            // Any code other than 1 only shows the message, with no way to resend.
            if (code == 1) {
                this.host.context.showConfirm(message, 571);
            }
            else {
                this.host.context.showMessage(message);
            }
        }
    }
    
    /**
     * Same target pair as handleBack's request but with confirm byte 1, reached from onMessage
     * when the 571 confirmation is accepted.
     */
    public final void resendSeal() {
        if (this.mode != 2) {
            this.sendSeal((byte)1, this.sealArg, (short)(-1));
            System.out.println("alert\u4e8c\u6b21\u53d1\u9001");
        }
        else {
            this.sendSeal((byte)1, (byte)(-1), this.sealArg2);
        }
    }
    
    /**
     * Fills five panel images indexed by spiritType and six slot icons: gray for unflagged slots,
     * then one color each for slots 0 to 4 in order.
     */
    public final void loadImages() {
        this.spiritIcons = new Image[6];
        this.panelImages = new Image[5];
        if (!GameConfig.lowEndDevice) {
            this.bg = UiPainter.loadImage("/shenzhuang/lianhuabg.png");
        }
        this.selectFrame = UiPainter.loadImage("/shenzhuang/bsindex.png");
        this.spiritIcons[0] = UiPainter.loadImage("/shenzhuang/gray.png");
        this.spiritIcons[1] = UiPainter.loadImage("/shenzhuang/red.png");
        this.spiritIcons[2] = UiPainter.loadImage("/shenzhuang/blue.png");
        this.spiritIcons[3] = UiPainter.loadImage("/shenzhuang/green.png");
        this.spiritIcons[4] = UiPainter.loadImage("/shenzhuang/gold.png");
        this.spiritIcons[5] = UiPainter.loadImage("/shenzhuang/purple.png");
        this.panelImages[0] = UiPainter.loadImage("/shenzhuang/gui.png");
        this.panelImages[1] = UiPainter.loadImage("/shenzhuang/shen.png");
        this.panelImages[2] = UiPainter.loadImage("/shenzhuang/sheng.png");
        this.panelImages[3] = UiPainter.loadImage("/shenzhuang/xian.png");
        this.panelImages[4] = UiPainter.loadImage("/shenzhuang/ling.png");
    }
    
    /**
     * Also clears host.screen, which may still hold the seal grid from prepareBeset.
     */
    public final void unloadImages() {
        if (this.bg != null) {
            this.bg = null;
        }
        if (this.spiritIcons != null) {
            this.spiritIcons = null;
        }
        if (this.panelImages != null) {
            this.panelImages = null;
        }
        if (this.selectFrame != null) {
            this.selectFrame = null;
        }
        if (this.host.screen != null) {
            this.host.screen.clearElements();
            this.host.screen = null;
        }
    }
    
    /**
     * With no spirit only the title, footer, background and divider show; otherwise the panel
     * image, level, experience, five slots and the selected slot's texts.
     */
    private void paintSpirit(final Graphics g) {
        if (this.host.menuState == 2) {
            this.paintSeal(g);
            return;
        }
        int yOffset = 0;
        this.host.drawTitle("Luy\u1ec7n h\u00f3a", g);
        UiPainter.drawFooter("Thao ta\u0301c", "Tr\u1edf l\u1ea1i", g);
        // Header height less 6 is the top of the panel image and of the level and experience lines
        // beside it.
        yOffset += UiPainter.headerHeight - 6;
        if (this.spiritType != -1) {
            g.drawImage(this.panelImages[this.spiritType], this.iconOffset[0], this.iconOffset[1] + yOffset, GameConfig.anchorTopLeft);
            g.drawString(this.description, this.iconOffset[0] - 8, this.iconOffset[1] + yOffset + this.panelImages[this.spiritType].getHeight(), GameConfig.anchorTopLeft);
            g.drawString(new StringBuffer().append("C\u1ea5p \u0111\u1ed9:").append(this.levels[this.selected]).toString(), 120, this.iconOffset[1] + yOffset + 4, GameConfig.anchorCenter);
            g.drawString(new StringBuffer().append("Kinh nghi\u1ec7m:").append(this.experience[this.selected]).toString(), 120, this.iconOffset[1] + yOffset + this.panelImages[this.spiritType].getHeight() - 4, GameConfig.anchorCenter);
        }
        // From here yOffset is the background top; slots, attribute texts and the selection frame
        // are all placed from it.
        yOffset = UiPainter.headerHeight + 23;
        if (!GameConfig.lowEndDevice) {
            g.drawImage(this.bg, 0, yOffset, GameConfig.anchorTopLeft);
        }
        if (this.spiritType != -1) {
            // Fixed to five slots, so a spirit reply with fewer than five attributes would leave
            // attrFlags too short.
            for (int i = 0; i < 5; ++i) {
                if (this.attrFlags[i] == 0) {
                    g.drawImage(this.spiritIcons[0], this.slotPositions[i][0] + 65, this.slotPositions[i][1] + yOffset, GameConfig.anchorTopLeft);
                }
                else {
                    g.drawImage(this.spiritIcons[i + 1], this.slotPositions[i][0] + 65, this.slotPositions[i][1] + yOffset, GameConfig.anchorTopLeft);
                }
            }
        }
        g.setColor(8021322);
        g.drawLine(this.bg.getWidth(), yOffset - 22, this.bg.getWidth(), yOffset + this.bg.getHeight() + 23);
        g.setColor(-1);
        if (this.spiritType != -1) {
            // -1 keeps the name white; palette color 1 marks a name whose slot flag is 0.
            int color = -1;
            if (this.nameTexts[this.selected] != null) {
                if (this.attrFlags[this.selected] == 0) {
                    color = com.evvevia.mmorpg.dreamgame.ColorPalette.colors[1];
                }
                UiPainter.drawScrollingLabel(this.nameTexts[this.selected], this.bg.getWidth() + 5, yOffset, 160, GameConfig.lineHeight, color, g);
            }
            if (this.attrTexts[this.selected] != null) {
                for (int j = 0; j < this.attrTexts[this.selected].size(); ++j) {
                    // Unmet entries use palette color 1; met entries stay white and get a suffix
                    // appended.
                    if (((Integer)this.attrDone[this.selected].elementAt(j)).intValue() == 0) {
                        color = com.evvevia.mmorpg.dreamgame.ColorPalette.colors[1];
                        UiPainter.drawScrollingLabel((String)this.attrTexts[this.selected].elementAt(j), this.bg.getWidth() + 5, yOffset + GameConfig.lineHeight + j * GameConfig.lineHeight, 160, GameConfig.lineHeight, color, g);
                    }
                    else {
                        UiPainter.drawScrollingLabel(new StringBuffer().append((String)this.attrTexts[this.selected].elementAt(j)).append("(\u0110\u00e3 th\u1ecfa m\u00e3n)").toString(), this.bg.getWidth() + 5, yOffset + GameConfig.lineHeight + j * GameConfig.lineHeight, 160, GameConfig.lineHeight, -1, g);
                    }
                }
            }
            // The selection frame hides while the option menu is open.
            if (this.host.menuState == 0) {
                g.drawImage(this.selectFrame, this.slotPositions[this.selected][0] + 68, this.slotPositions[this.selected][1] + yOffset, GameConfig.anchorTopLeft);
            }
        }
        if (this.host.menuState == 1 && this.host.menu != null) {
            this.host.menu.paint(g);
        }
    }
    
    public final void handleSpiritKey(final byte role, final int stage) {
        if (role != -23) {
            return;
        }
        if (this.host.menuState == 0) {
            // -1 and -3 step back, -2 and -4 forward, wrapping over the five slots: back from 0
            // goes to 4, forward from 4 to 0.
            if (stage == -1 || stage == -3) {
                final SpiritRefinePanel panel = this.host.spiritPanel;
                --panel.selected;
                if (this.host.spiritPanel.selected < 0) {
                    this.host.spiritPanel.selected = 4;
                }
            }
            else if (stage == -2 || stage == -4) {
                final SpiritRefinePanel panel = this.host.spiritPanel;
                ++panel.selected;
                if (this.host.spiritPanel.selected > 4) {
                    this.host.spiritPanel.selected = 0;
                }
            }
            else if (stage == -6 || stage == -5) {
                this.host.menuState = 1;
                // Two rows, so selectedIndex 0 or 1 reach the sends below.
                this.host.menu = new OptionMenu2(new String[] { "Phong \u1ea5n kh\u00ed linh", "\u0110o\u1ea1t Linh Nh\u0129" });
            }
            else if (stage == -7) {
                // Frees the spirit images and any seal grid before leaving to host state 3.
                this.host.spiritPanel.unloadImages();
                this.host.changeState((byte)3, false);
                if (this.host.spiritPanel.mode == 2) {
                    this.host.returnToScreen((byte)2, this.host.spiritPanel.sealArg2);
                }
                else {
                    this.host.returnToScreen(this.host.previousScreen, this.host.spiritPanel.sealArg2);
                }
            }
        }
        else if (this.host.menuState == 1) {
            if (stage == -6 || stage == -5) {
                switch (this.host.menu.selectedIndex) {
                    case 0: {
                        // The 574 reply arrives later in receiveSealList, which sets menuState 2
                        // after the lines below have reset it to 0.
                        this.sendLevelUp();
                        break;
                    }
                    case 1: {
                        this.sendSelectAttr();
                        break;
                    }
                    case 2: {
                        this.host.menuState = 0;
                        break;
                    }
                    default: {}
                }
                // A row chosen, the menu box goes (the canvas draws its menu over every screen).
                this.host.menuState = 0;
                this.host.menu = null;
            }
            else if (stage == -7) {
                this.host.menuState = 0;
                this.host.menu = null;
            }
            else if (this.host.menu != null) {
                this.host.menu.handleKey(stage);
            }
        }
        else if (this.host.menuState == 2) {
            this.handleSealKey(stage);
        }
    }
    
    /**
     * Asks for the spirit screen under 572 with the byte and short target pair; receiveSpiritInfo
     * handles the reply.
     */
    public final boolean sendRefineAt(final byte a, final short b) {
        this.host.context.setNetState(GameContext.STATE_WAITING);
        this.host.context.writer.rewind();
        this.host.context.writer.writeByte(a);
        this.host.context.writer.writeShort(b);
        return this.host.context.connection.send(572, this.host.context.writer.toByteArray());
    }
    
    public final void receiveSpiritInfo() {
        this.host.context.setNetState(GameContext.STATE_IDLE);
        // Status 1 carries a spirit type and, unless it is -1, the spirit name, per-slot records
        // and a description; any other status carries just a message.
        final byte status = this.host.context.reader.readByte();
        if (status == 1) {
            this.spiritType = this.host.context.reader.readByte();
            // For -1 no arrays are rebuilt, so earlier contents stay but are not drawn.
            if (this.spiritType != -1) {
                final String spiritName = this.host.context.reader.readString();
                final byte attrCount = this.host.context.reader.readByte();
                this.attrFlags = new byte[attrCount];
                this.nameTexts = new String[attrCount];
                this.attrTexts = new Vector[attrCount];
                this.attrDone = new Vector[attrCount];
                this.levels = new int[attrCount];
                this.experience = new String[attrCount];
                // Each slot record is flag, name, entry count, that many text and done pairs, then
                // level as int and experience as string.
                for (int i = 0; i < attrCount; ++i) {
                    this.attrTexts[i] = new Vector();
                    this.attrDone[i] = new Vector();
                    this.attrFlags[i] = this.host.context.reader.readByte();
                    this.nameTexts[i] = this.host.context.reader.readString();
                    final byte attrEntries = this.host.context.reader.readByte();
                    for (int j = 0; j < attrEntries; ++j) {
                        final String text = this.host.context.reader.readString();
                        final byte done = this.host.context.reader.readByte();
                        this.attrTexts[i].addElement(text);
                        this.attrDone[i].addElement(new Integer(done));
                    }
                    this.levels[i] = this.host.context.reader.readInt();
                    this.experience[i] = this.host.context.reader.readString();
                }
                this.description = this.host.context.reader.readString();
            }
            // Images load and the host switches to -23 even with no spirit, so the screen opens in
            // its empty form.
            this.host.spiritPanel.loadImages();
            this.host.changeState((byte)(-23), true);
        }
        else {
            final String message = this.host.context.reader.readString();
            this.host.context.showMessage(message);
        }
    }
    
    /**
     * Replaces host.screen with the Beset layout, keeping element 3 as an item grid over the
     * inventory.
     */
    public final void prepareBeset() {
        if (this.host.screen != null) {
            this.host.screen.clearElements();
        }
        this.host.screen = null;
        (this.host.screen = new Screen()).loadFromResource("/data/ui/Beset.bin");
        this.host.screen.setFocusedElement(this.host.screen.getElement((byte)3));
        this.host.screen.removeElement(0);
        this.host.screen.removeElement(2);
        // The grid sits at y 70; paintSeal draws its caption one font line above that.
        this.host.screen.getElement((byte)3).y = 70;
        final ItemGrid grid = (ItemGrid)this.host.screen.getElement((byte)3);
        // The grid shares the inventory array; receiveRefineResult points it at the new array once
        // the bag is rebuilt.
        grid.items = this.host.context.inventory.items;
        grid.revealed = new boolean[grid.items.length];
        for (int i = 0; i < grid.items.length; ++i) {
            grid.revealed[i] = true;
        }
        // Items already holding a seal are hidden from selection
        for (int i = 0; i < this.sealIds.length; ++i) {
            grid.revealed[this.sealIds[i]] = false;
            // One sendShortList call with type 4 goes out per seal id, carrying the item's id
            // rather than its grid index.
            this.host.context.sendShortList((byte)4, new short[] { grid.items[this.sealIds[i]].id }, true);
        }
        grid.setRenderer(this.host);
    }
    
    /**
     * Empties the seal grid's elements but keeps the host.screen reference, which handleSealKey
     * still passes keys to.
     */
    public final void releaseBeset() {
        if (this.host.screen != null) {
            this.host.screen.clearElements();
        }
    }
    
    /**
     * Shows the selected inventory item in its quality color, the current spirit name and image or
     * a no-spirit line, then the grid and its caption.
     */
    public final void paintSeal(final Graphics g) {
        int cursorY = 0;
        this.host.drawTitle("Phong \u1ea5n kh\u00ed linh", g);
        UiPainter.drawFooter("X\u00e1c nh\u1eadn", "Tr\u1edf l\u1ea1i", g);
        if (this.host.selectedItem != null) {
            this.host.drawItem(20, 30, g, this.host.selectedItem);
            g.setColor(UiPainter.colorForCode(this.host.selectedItem.quality));
            final String name = this.host.selectedItem.name;
            g.drawString(name, 50, 30, 0);
        }
        // The spirit lines start one font line plus 5 pixels below the item row at y 30.
        cursorY = 35 + GameConfig.font.getHeight();
        g.setColor(-1);
        if (this.spiritType != -1) {
            g.drawString(new StringBuffer().append("Kh\u00ed linh hi\u1ec7n t\u1ea1i:").append(this.spiritNames[this.spiritType]).toString(), 20, cursorY, GameConfig.anchorTopLeft);
            cursorY += GameConfig.font.getHeight();
            g.drawImage(this.panelImages[this.spiritType], 20, cursorY, GameConfig.anchorTopLeft);
        }
        else {
            g.drawString("Hi\u1ec7n kh\u00f4ng c\u00f3 kh\u00ed linh", 20, cursorY, GameConfig.anchorTopLeft);
        }
        if (this.host.screen != null) {
            this.host.screen.paint(g);
        }
        g.setColor(-1);
        // Reads element 3's y, so the Beset layout from prepareBeset must be loaded.
        g.drawString("Ch\u1ecdn kh\u00ed linh", 160, this.host.screen.getElement((byte)3).y - GameConfig.font.getHeight(), GameConfig.anchorTopLeft);
    }
    
    public final void handleSealKey(final int stage) {
        // Confirm records the cursor index and sends a stamp request with byte 0 when the cell is
        // one of the sealIds cells; -7 empties the grid and returns to menuState 0.
        if (stage == -6 || stage == -5) {
            final ItemGrid grid = (ItemGrid)this.host.screen.getElement((byte)3);
            // Kept even when no request goes out, and reused by onSealConfirm.
            this.sealedId = grid.getCursorIndex();
            if (!grid.revealed[grid.getCursorIndex()]) {
                this.sendSealStamp((byte)0);
            }
        }
        else if (stage == -7) {
            this.releaseBeset();
            this.host.menuState = 0;
        }
        // Every key, confirm and back included, then reaches host.screen so the grid cursor moves.
        if (this.host.screen != null) {
            this.host.screen.handleKey(stage);
        }
    }
    
    /**
     * Layout is the target pair, the short sealedId, then type: 0 on the first try, 1 after
     * confirmation.
     */
    public final boolean sendSealStamp(final byte type) {
        this.host.context.setNetState(GameContext.STATE_WAITING);
        this.host.context.writer.rewind();
        if (this.mode == 2) {
            this.host.context.writer.writeByte((byte)(-1));
            this.host.context.writer.writeShort((short)this.sealArg2);
        }
        else {
            this.host.context.writer.writeByte(this.sealArg);
            this.host.context.writer.writeShort((short)(-1));
        }
        this.host.context.writer.writeShort((short)this.sealedId);
        this.host.context.writer.writeByte(type);
        System.out.println("\u53d1\u9001\u5c01\u5370");
        return this.host.context.connection.send(573, this.host.context.writer.toByteArray());
    }
    
    /**
     * Sends just the target pair under 574; receiveSealList handles the reply and opens the seal
     * grid.
     */
    public final boolean sendLevelUp() {
        this.host.context.setNetState(GameContext.STATE_WAITING);
        this.host.context.writer.rewind();
        if (this.mode == 2) {
            this.host.context.writer.writeByte((byte)(-1));
            this.host.context.writer.writeShort((short)this.sealArg2);
        }
        else {
            this.host.context.writer.writeByte(this.sealArg);
            this.host.context.writer.writeShort((short)(-1));
        }
        return this.host.context.connection.send(574, this.host.context.writer.toByteArray());
    }
    
    /**
     * Target pair, selected slot, then 0; a 577 reply with code 1 asks for confirmation, after
     * which sendUpgradeAttr sends the same with 1.
     */
    public final boolean sendSelectAttr() {
        this.host.context.setNetState(GameContext.STATE_WAITING);
        this.host.context.writer.rewind();
        if (this.mode == 2) {
            this.host.context.writer.writeByte((byte)(-1));
            this.host.context.writer.writeShort((short)this.sealArg2);
        }
        else {
            this.host.context.writer.writeByte(this.sealArg);
            this.host.context.writer.writeShort((short)(-1));
        }
        this.host.context.writer.writeByte((byte)this.selected);
        this.host.context.writer.writeByte((byte)0);
        return this.host.context.connection.send(577, this.host.context.writer.toByteArray());
    }
    
    public final boolean sendUpgradeAttr() {
        this.host.context.setNetState(GameContext.STATE_WAITING);
        this.host.context.writer.rewind();
        if (this.mode == 2) {
            this.host.context.writer.writeByte((byte)(-1));
            this.host.context.writer.writeShort((short)this.sealArg2);
        }
        else {
            this.host.context.writer.writeByte(this.sealArg);
            this.host.context.writer.writeShort((short)(-1));
        }
        this.host.context.writer.writeByte((byte)this.selected);
        this.host.context.writer.writeByte((byte)1);
        return this.host.context.connection.send(577, this.host.context.writer.toByteArray());
    }
    
    /**
     * Status 1 gives a count and that many short indices; any other status gives a message.
     */
    public final void receiveSealList() {
        this.host.context.setNetState(GameContext.STATE_IDLE);
        final byte status = this.host.context.reader.readByte();
        if (status == 1) {
            final byte count = this.host.context.reader.readByte();
            // sealIds must be stored before prepareBeset, which reads it.
            this.sealIds = new short[count];
            for (int i = 0; i < count; ++i) {
                this.sealIds[i] = this.host.context.reader.readShort();
            }
            this.prepareBeset();
            this.host.menuState = 2;
        }
        else {
            final String message = this.host.context.reader.readString();
            this.host.context.showMessage(message);
        }
    }
    
    /**
     * Stage 0 reads a code, 1 updates experience, 2 updates level, experience and name; every
     * stage then reads a message. The reply carries no slot index, so it updates whichever slot is
     * selected when it arrives.
     */
    public final void receiveUpdate() {
        this.host.context.setNetState(GameContext.STATE_IDLE);
        byte code = 0;
        final byte stage = this.host.context.reader.readByte();
        if (stage == 0) {
            code = this.host.context.reader.readByte();
        }
        else if (stage == 1) {
            this.experience[this.selected] = this.host.context.reader.readString();
        }
        else if (stage == 2) {
            this.levels[this.selected] = this.host.context.reader.readInt();
            this.experience[this.selected] = this.host.context.reader.readString();
            this.nameTexts[this.selected] = this.host.context.reader.readString();
            // The attribute is refined now.
            this.attrFlags[this.selected] = 1;
        }
        final String message = this.host.context.reader.readString();
        // Only stage 0 reads a code, so only a stage 0 reply can ask for confirmation.
        if (code == 1) {
            this.host.context.showConfirm(message, 577);
        }
        else {
            this.host.context.showMessage(message);
        }
    }
    
    public final void receiveRefineResult() {
        System.out.println("\u5f00\u59cb\u5904\u7406\u70bc\u5316\u6d88\u606f");
        this.host.context.setNetState(GameContext.STATE_IDLE);
        // Status 0 carries a code before the message; status 1 means the seal took and the grid is
        // refreshed.
        final byte status = this.host.context.reader.readByte();
        byte code = 0;
        if (status == 0) {
            code = this.host.context.reader.readByte();
        }
        final String message = this.host.context.reader.readString();
        if (status == 1) {
            // Sealed: the bag came again before this reply (520) in a new array, which the page shows.
            ((ItemGrid)this.host.screen.getElement((byte)3)).items = this.host.context.inventory.items;
        }
        // Code 1 asks for confirmation under 573, which leads to onSealConfirm.
        if (code == 1) {
            this.host.context.showConfirm(message, 573);
        }
        else {
            this.host.context.showMessage(message);
        }
    }
    
    /**
     * Resends the stamp with type 1 for the sealedId kept from the first try.
     */
    public final void onSealConfirm() {
        this.sendSealStamp((byte)1);
    }
}
