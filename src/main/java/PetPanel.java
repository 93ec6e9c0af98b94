/*
 * Drives the pet screens: a four-tab pet panel (state -41), a learned-skill list (-40), a shortcut
 * setup (-39) and a small status badge. One shared instance takes its session, packet writer and
 * reader from setCanvas, and must have them before it sends or reads anything. Requests go out as
 * numbered packets (619, 621 to 627) after setting the network state to waiting, and
 * dispatchServer routes the replies to handlers that read fields in a fixed order, mostly set the
 * state back to idle, and update the fields that paint and the key handlers use. Skill data from
 * loadPetData (tree, learned skills, shortcut keys) feeds the tree tab and both skill screens, and
 * shortcut edits stay in the saved* copy until a 622 reply commits them to equipped*.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PetPanel {
    /**
     * Built when the class loads and returned by getInstance, so every screen and handler shares
     * the same skill tables, slots and pet state.
     */
    private static PetPanel instance = new PetPanel();
    public Screen2 canvas;
    public GameContext session;
    /**
     * The session's packet buffers: each send rewinds writer before filling it, and each reply
     * handler reads its fields from reader in the order written below, so a change there must keep
     * the server's field order.
     */
    private PacketBuffer writer;
    private PacketBuffer reader;
    public static Image petImage = null;
    /**
     * life/maxLife and power/maxPower feed the badge bars and the attribute rows; they start at 1
     * because paintStatus divides by the two max values.
     */
    private int life;
    private int maxLife;
    private int power;
    private int maxPower;
    private int level;
    /**
     * Nonzero lets paintStatus draw the badge; it is set only by the 620 message.
     */
    private byte visible;
    /**
     * Unspent skill points for the tree tab: set by 628 and by loadPetData, and lowered by one on
     * each 626 reply with a positive status.
     */
    public int points;
    /**
     * Learned skills keyed by the decimal string of the skill key (SkillEntry.keyString). The
     * default attack read by readSkill is not stored here; only its key is kept, in activeSkillId.
     */
    public Hashtable skills;
    public ResourcePack skillTree;
    public int activeSkillId;
    /**
     * Eighteen pickable slots on the shortcut screen as parallel arrays of icon id and skill key.
     * Slot 0 holds the default attack and the rest hold normal (type 0) skills; a key of -1 marks
     * an empty slot and -100 a slot cleared by clearSkills.
     */
    public int[] slotIds;
    public int[] slotKeys;
    /**
     * The five committed shortcuts: equippedKeys holds skill keys and equippedIndices the matching
     * icon id from findSkillIndex (-1 when the key is not a learned skill).
     */
    public int[] equippedIndices;
    public int[] equippedKeys;
    /**
     * Working copy of the five shortcuts edited on the -39 screen. enterState(-39) fills it from
     * equipped*, sendShortcuts sends savedKeys, and a 622 reply with status 1 copies it back into
     * equipped*.
     */
    public int[] savedKeys;
    public int[] savedIndices;
    /**
     * Input mode of the -41 panel: 0 browsing, 1 the option menu opened from tab 0, 2 the learn
     * confirmation on tab 2, 3 the option menu on tab 3, 4 a skill preview on tab 2.
     */
    private int mode;

    private TabBar tabs;
    private ScrollList infoPanel;
    private ScrollList trainingPanel;
    private ScrollList attributePanel;
    private ScrollList battlePanel;
    private String[] tabNames;
    private String[] infoLines;
    private String[] trainingLines;
    private String[] attributeLines;
    private String[] battleLines;
    private int[] ownedPetIds;
    /**
     * Bottom edge of the tab bar (tabY plus its height) and the content height below it, both set
     * in enterState(-41).
     */
    int tabHeight;
    int contentHeight;

    /**
     * Sprites for the current form and the next form, plus record 1104 as the fallback that
     * drawPetSprite uses when either is null or not loaded.
     */
    private EffectTemplate currentSprite;
    private EffectTemplate ownedSprite;
    private EffectTemplate defaultSprite;

    public String petName;
    public int currentExp;
    public int nextExp;
    public byte rank;
    public byte tier;
    public int strength;
    public int agility;
    public int stamina;

    public int panelX;
    /**
     * Sprite record ids of the current and next form; selectedPetId -1 means there is no next
     * form, which hides its sprite on tab 0 and draws a placeholder string instead.
     */
    public int currentPetId;
    public int selectedPetId;
    public String newPetName;
    /**
     * Five rows of five ints, one per trainable stat: [0] the value shown, [2] a multiplier, [3]
     * committed points, [4] points added but not yet sent, and [1] = [2] * ([3] + [4]), drawn
     * beside the plus box when positive.
     */
    public int[][] statRows;
    /**
     * Free points still to add on tab 1; each -5 press moves one into statRows[row][4].
     */
    public int attributePoints;
    /**
     * Decimal key of the tree node under the cursor on tab 2; onStatus also reads it to know which
     * skill a 626 reply is about.
     */
    public String selectedSkillKey;

    private ResourceEntry selectedSkill;
    /**
     * Battle-list row of the pet marked as fighting, or -1. canFight is 0 while such a pet exists
     * and 1 otherwise, as onInit sets it.
     */
    public byte focusIndex;
    public byte canFight;
    /**
     * Battle-list row of the last fight or rest request, kept so the 627 reply and its confirmed
     * resend refer to the same row.
     */
    public int chosenIndex;
    /**
     * Sprites parallel to ownedPetIds and battleLines, rebuilt in enterState(-41) only when the
     * owned list is not empty.
     */
    public EffectTemplate[] petSprites;
    /**
     * Option index (0 or 1) picked from the tab-0 menu, kept so the confirmed 624 resend repeats
     * it.
     */
    public byte trainChoice;
    // The screen the pet's skills were asked for (-40 the skill list, -39 the shortcut setup; 0
    // none): the 621 reply enters it.
    private int skillScreen;

    /**
     * Defaults that hold until the first 619 reply: placeholder stats, no panels yet, and slot
     * arrays sized 18 and 5 that loadResources later fills with -1.
     */
    private PetPanel() {
        this.focusIndex = -1;
        this.canFight = 1;
        this.petName = "T\ufffdn th\ufffd nu\ufffd";
        this.currentExp = 0;
        this.nextExp = 0;
        this.rank = 3;
        this.tier = 3;
        this.strength = 10;
        this.agility = 50;
        this.stamina = 100;
        this.panelX = 100;
        this.currentPetId = 0;
        this.selectedPetId = 0;
        this.attributePoints = 0;
        this.chosenIndex = 0;
        this.trainChoice = 0;

        this.canvas = null;
        this.contentHeight = 0;
        this.tabHeight = 0;
        this.ownedSprite = null;
        this.currentSprite = null;
        this.defaultSprite = null;
        this.mode = 0;
        this.session = null;
        this.writer = null;
        this.reader = null;
        this.life = 1;
        this.maxLife = 1;
        this.power = 1;
        this.maxPower = 1;
        this.level = 1;
        this.visible = 0;
        this.points = 0;
        this.skills = new Hashtable();
        this.skillTree = null;
        this.activeSkillId = 0;
        this.slotIds = new int[18];
        this.slotKeys = new int[18];
        this.equippedIndices = new int[5];
        this.equippedKeys = new int[5];
        this.savedKeys = new int[5];
        this.savedIndices = new int[5];
        this.tabs = null;
        this.tabNames = null;
        this.infoPanel = null;
        this.trainingPanel = null;
        this.attributePanel = null;
        this.battlePanel = null;
    }

    public static final PetPanel getInstance() {
        return instance;
    }

    /**
     * Must run before any send or reply handling: it caches the session and its packet writer and
     * reader, which the other methods use without a null check.
     */
    public final void setCanvas(Screen2 gameCanvas) {
        this.canvas = gameCanvas;
        this.session = gameCanvas.session;
        this.writer = gameCanvas.session.writer;
        this.reader = gameCanvas.session.reader;
    }

    /**
     * Loads the badge image and marks every slot and both shortcut copies as empty (-1).
     * sendSkills calls it before asking for skills, so the 621 reply starts from empty tables.
     */
    public final void loadResources() {
        petImage = UiPainter.loadImage("/ui/pet.png");

        byte index;
        for (index = 0; index < this.slotIds.length; ++index) {
            this.slotIds[index] = -1;
            this.slotKeys[index] = -1;
        }

        for (index = 0; index < this.equippedIndices.length; ++index) {
            this.equippedIndices[index] = -1;
            this.savedIndices[index] = -1;
            this.equippedKeys[index] = -1;
            this.savedKeys[index] = -1;
        }

    }

    /**
     * Builds the screen for a state id: -39 the shortcut setup, -40 the skill list, -41 the
     * four-tab pet panel; any other id does nothing.
     */
    public final void enterState(int state) {
        if (state == -39) {
            this.session.clearMenus();
            this.session.menuLines[0].addElement("Cho\u0323n mu\u0323c ti\u00eau \u00e2\u0301n phi\u0301m s\u00f4\u0301 t\u01b0\u01a1ng \u01b0\u0301ng \u0111\u00ea\u0309 c\u00e2\u0323p nh\u00e2\u0323t ba\u0309ng phi\u0301m t\u0103\u0301t");
            // Collects each learned skill's icon id for the icon request below, and keeps the
            // normal (type 0) skills, in map order, for the pickable slots.
            Vector normalSkills = new Vector();
            short[] iconIds = new short[getInstance().skills.size()];
            Enumeration elements = getInstance().skills.elements();
            int index = 0;

            while (elements.hasMoreElements()) {
                SkillEntry entry = (SkillEntry) elements.nextElement();
                iconIds[index] = entry.skillId;
                if (entry.type == 0) {
                    normalSkills.addElement(entry);
                }

                ++index;
            }

            // Slot 0 holds the default attack, with icon id 0 and the key from readSkill. Normal
            // skills fill slots from 1 on, so with three type-0 skills slots 1 to 3 are set and
            // the later slots keep what loadResources or earlier data left.
            getInstance().slotIds[0] = 0;
            getInstance().slotKeys[0] = getInstance().activeSkillId;

            for (int i = 0; i < normalSkills.size(); ++i) {
                getInstance().slotIds[i + 1] = ((SkillEntry) normalSkills.elementAt(i)).skillId;
                getInstance().slotKeys[i + 1] = ((SkillEntry) normalSkills.elementAt(i)).key;
            }

            // Edits on this screen go to the saved* copy; equipped* changes only when the server
            // accepts the 622 request.
            for (int i = 0; i < 5; ++i) {
                getInstance().savedIndices[i] = getInstance().equippedIndices[i];
                getInstance().savedKeys[i] = getInstance().equippedKeys[i];
            }

            // Same icon request as in enterState(-41), but here with the ids of the learned skills
            // instead of every tree node.
            this.session.sendShortList((byte) 5, iconIds, true);
            return;
        } else if (state == -40) {
            this.session.clearMenus();
            // Any earlier screen is cleared first; without petList, which the 621 reply builds
            // through listSkills, no table is built at all.
            if (this.canvas.screen != null) {
                this.canvas.screen.clearElements();
                this.canvas.screen = null;
            }

            if (this.session.petList != null) {
                this.canvas.screen = new Screen();
                this.canvas.screen.loadFromResource("/data/ui/TSS2C_List.bin");
                IconElement table = (IconElement) this.canvas.screen.getElement(this.canvas.screen.activeIndex);
                table.setHeader(new String[]{"T\u00ean ki\u0303 n\u0103ng", "C\u00e2\u0301p"}, 7802127, 16762624);
                String[] kinds = {"Chu\u0309", "Bi\u0323", "Vo\u0300ng sa\u0301ng"};
                int[] colors = new int[]{16777215};

                // One table row per learned skill; row i reads the i-th entries of petList, which
                // listSkills built from the same map in the same order, so the counts agree while
                // skills is unchanged in between.
                for (int row = 0; row < getInstance().skills.size(); ++row) {
                    MenuItemRow[] cells = new MenuItemRow[table.getColumnCount()];
                    // The label is the skill name followed by one of the three kinds strings,
                    // picked by the skill's type byte.
                    String[] label = {this.session.petList.petNames[row] + "[" + kinds[this.session.petList.petTypes[row]] + "]"};

                    for (int column = 0; column < table.getColumnCount(); ++column) {
                        cells[column] = new MenuItemRow();
                        if (column == 0) {
                            // Column 0 gets the icon looked up by skill id among the images
                            // listSkills copied; column 1 shows level/cap, so level 3 of cap 10
                            // reads "3/10".
                            cells[column].setup((Image) this.session.petList.petImages.get(String.valueOf(this.session.petList.petIds[row])), colors, label, null, null, -1, null, false);
                        } else {
                            cells[column].setup(null, colors, new String[]{"" + this.session.petList.petLevels[row][0] + "/" + this.session.petList.petLevels[row][1]}, null, null, -1, null, true);
                        }
                    }

                    table.addRow(cells);
                }

                this.canvas.screen.handleKey(table.focusKey);
                this.canvas.screen.selectionMode = 2;
                return;
            }
        } else if (state == -41) {
            // The panel needs data from two replies: attributeLines and battleLines from onInit,
            // and skillTree from loadPetData. The first tree item becomes the starting selection
            // on tab 2.
            this.mode = 0;
            this.currentSprite = (EffectTemplate) RecordCache.acquireObject(RecordCache.KIND_OBJ, String.valueOf(this.currentPetId), false);
            this.ownedSprite = (EffectTemplate) RecordCache.acquireObject(RecordCache.KIND_OBJ, String.valueOf(this.selectedPetId), false);
            this.defaultSprite = (EffectTemplate) RecordCache.acquireObject(RecordCache.KIND_OBJ, "1104", true);
            this.tabNames = new String[]{"C\u01a1 s\u01a1\u0309", "Tr\u01b0\u1edfng th\u00e0nh", "Ki\u0303 n\u0103ng", "Bi\u00ea\u0301n hi\u0300nh"};
            // Tab bar across the 320-pixel width at y 37. If it reports tabY 37 and height 20,
            // tabHeight is 57 and contentHeight is 213 - 57 - 10 = 146.
            this.tabs = new TabBar(this.tabNames, 0, 37, 320, 20);
            this.tabHeight = this.tabs.tabY + this.tabs.tabHeight;
            this.contentHeight = 213 - this.tabHeight - 10;
            this.infoLines = new String[6];
            // Row positions matter to handleMainKey: rows 0 and 1 open the option menu, row 2
            // shows the name and opens the rename form, and onMessage rewrites row 2 in place.
            this.infoLines[0] = TextRenderer.formatText("Ph\u1ea9m ch\u1ea5t:", 16762624, false, 65280, true, -1) + TextRenderer.formatText("", 16762624, false, 65280, true, 2);
            this.infoLines[1] = TextRenderer.formatText("Giai \u0111o\u1ea1n xung c\u1ea5p chi\u1ebfn th\u00fa:", 16762624, false, 65280, true, 3);
            this.infoLines[2] = TextRenderer.formatText("T\ufffdn:", 16762624, false, 65280, true, -1) + TextRenderer.formatText(this.petName, -1, true, 65280, true, 1);
            this.infoLines[3] = TextRenderer.formatText("C\u1ea5p \u0111\u1ed9:", 16762624, false, 65280, true, -1) + TextRenderer.formatText("" + this.level, -1, false, 65280, true, -1);
            this.infoLines[4] = TextRenderer.formatText("Kinh nghi\u1ec7m hi\u1ec7n t\u1ea1i:", 16762624, false, 65280, true, -1) + TextRenderer.formatText("" + this.currentExp, -1, false, 65280, true, -1);
            this.infoLines[5] = TextRenderer.formatText("Kinh nghi\u1ec7m k\u1ebf ti\u1ebfp:", 16762624, false, 65280, true, -1) + TextRenderer.formatText("" + this.nextExp, -1, false, 65280, true, -1);
            this.infoPanel = new ScrollList();
            this.infoPanel.richRows = true;
            this.infoPanel.setItemsWithColor(this.infoLines, 16762624);
            this.infoPanel.visible = false;
            // Info list fills the lower half of the content area: with tabHeight 57 and
            // contentHeight 146 it starts at 57 + 73 + 1 = 131 and is (213 - 57) / 2 = 78 pixels
            // tall, just under the divider paint draws at y 130.
            this.infoPanel.setBounds(14, this.tabHeight + (this.contentHeight >> 1) + 1, 292, (213 - this.tabHeight) >> 1, GameConfig.lineHeight + 2);
            this.infoPanel.layout();
            this.panelX = 320 - this.infoPanel.x;
            this.trainingLines = new String[5];
            this.trainingLines[0] = "Th\u1ec3 l\u1ef1c:";
            this.trainingLines[1] = "S\u1ee9c m\u1ea1nh:";
            this.trainingLines[2] = "Nhanh nh\u1eb9n:";
            this.trainingLines[3] = "Ph\u00e1p thu\u1eadt:";
            this.trainingLines[4] = "Tr\u00ed l\u1ef1c:";
            this.trainingPanel = new ScrollList();
            this.trainingPanel.setItemsWithColor(this.trainingLines, 16762624);
            this.trainingPanel.visible = false;
            // Stat list directly under the tabs; paint adds values, plus boxes and pending gains
            // to its first three visible rows through drawSkillRow.
            this.trainingPanel.setBounds(14, this.tabs.tabY + this.tabs.tabHeight + 2, 292, 120 - this.tabHeight, GameConfig.lineHeight + 2);
            this.trainingPanel.layout();
            this.attributePanel = new ScrollList();
            this.attributePanel.richRows = true;
            // The attribute list begins below four stat rows: if rowHeight is 16, that is 57 + 64
            // + 5 = 126, so the list sits at y 131 and is 213 - 126 - 5 = 82 pixels tall.
            int attributeTop = this.tabHeight + this.trainingPanel.rowHeight * 4 + 5;
            this.attributePanel.setItemsWithColor(this.attributeLines, 16777215);
            this.attributePanel.visible = false;
            this.attributePanel.setBounds(14, attributeTop + 5, 292, 213 - attributeTop - 5, GameConfig.lineHeight + 2);
            this.attributePanel.layout();
            // The tree selection starts at the first node, whose name is the key string used
            // through tab 2.
            this.selectedSkill = this.skillTree.items[0];
            this.selectedSkillKey = this.selectedSkill.name;
            byte count = (byte) this.skillTree.items.length;
            // Asks for the icons of all tree nodes so unlearned nodes can also be drawn, in grey.
            short[] iconIds = new short[count];

            for (byte i = 0; i < count; ++i) {
                iconIds[i] = this.skillTree.items[i].id;
            }

            this.session.sendShortList((byte) 5, iconIds, true);
            // With no owned pets petSprites is left as it was; tab 3 indexes it only through the
            // selected row or focusIndex.
            if (this.ownedPetIds != null && this.ownedPetIds.length > 0) {
                this.petSprites = new EffectTemplate[this.ownedPetIds.length];

                for (int i = 0; i < this.ownedPetIds.length; ++i) {
                    this.petSprites[i] = (EffectTemplate) RecordCache.acquireObject(RecordCache.KIND_OBJ, String.valueOf(this.ownedPetIds[i]), false);
                }
            }

            this.battlePanel = new ScrollList();
            this.battlePanel.richRows = true;
            // Battle list starts below three stat rows, with a 10-pixel gap where the attribute
            // list uses 5.
            int battleTop = this.tabHeight + this.trainingPanel.rowHeight * 3 + 5;
            this.battlePanel.setItemsWithColor(this.battleLines, 16762624);
            this.battlePanel.visible = false;
            this.battlePanel.setBounds(14, battleTop + 10, 292, 213 - battleTop - 10, GameConfig.lineHeight + 2);
            this.battlePanel.layout();
        }

    }

    /**
     * Draws the screen matching canvas.screenId. On the pet panel only the selected tab's content
     * is drawn, and an open option menu is painted last so it lies on top.
     */
    public final void paint(Graphics g) {
        int middle;
        switch (this.canvas.screenId) {
            case -41:
                this.canvas.drawTitle("Chi\u1ebfn th\u00fa h\u00f3a h\u00ecnh", g);
                this.tabs.paint(g);
                // middle is the y of the divider between the sprite area and the lists on tabs 0
                // and 3.
                middle = this.tabHeight + (this.contentHeight >> 1);
                int lineY;
                int row;
                switch (this.tabs.getSelected()) {
                    case 0:
                        lineY = this.tabHeight + 50;
                        this.drawPointer(125, lineY, 30, 5, g);
                        UiPainter.drawString("H\u00ecnh hi\u1ec7n t\u1ea1i", 0, middle - 1, 36, 16762624, 16762624, g);
                        UiPainter.drawString("H\u00ecnh ti\u1ebfn giai", 320, middle - 1, 40, 16762624, 16762624, g);
                        // Current form on the left, next form on the right; when selectedPetId is
                        // -1 the right side gets a placeholder string instead of a sprite.
                        this.drawPetSprite(g, 105, 120, this.currentSprite);
                        if (this.selectedPetId != -1 && this.ownedSprite != null) {
                            this.drawPetSprite(g, 215, 120, this.ownedSprite);
                        }

                        if (this.selectedPetId == -1) {
                            UiPainter.drawString("Ch\u01b0a m\u1edf", 215, 120, 33, 16762624, 16762624, g);
                        }

                        row = this.tabHeight + (this.contentHeight >> 1);
                        g.setColor(8021322);
                        g.drawLine(0, row, this.tabs.width, row);
                        this.infoPanel.paint(g);
                        if (this.mode == 1 && this.canvas.optionMenu != null) {
                            this.canvas.optionMenu.paint(g);
                            return;
                        }
                        break;
                    case 1:
                        // Divider under the fourth stat row, the same y that attributePanel was
                        // laid out from.
                        lineY = this.tabHeight + this.trainingPanel.rowHeight * 4 + 5;
                        g.setColor(8021322);
                        g.drawLine(0, lineY, this.tabs.width, lineY);
                        this.trainingPanel.paint(g);
                        // The free-point count goes on the fourth stat row's line, placed 80
                        // pixels plus the label's width in from the right edge.
                        UiPainter.drawString("\u0110i\u1ec3m thu\u1ed9c t\u00ednh:" + this.attributePoints, 320 - UiPainter.measureText("\u0110i\u1ec3m thu\u1ed9c t\u00ednh") - 80, this.tabHeight + this.trainingPanel.rowHeight * 3 + 5, 20, -1, -1, g);

                        // Values are drawn for three rows starting at scrollTop; statRows has five
                        // rows, so scrollTop must stay at 2 or below.
                        for (row = this.trainingPanel.scrollTop; row < this.trainingPanel.scrollTop + 3; ++row) {
                            this.drawSkillRow(g, row);
                        }

                        this.attributePanel.paint(g);
                        return;
                    case 2:
                        this.paintEvolution(g);
                        return;
                    case 3:
                        // With the list hidden the fighting pet's sprite is shown; with the list
                        // visible the sprite follows the highlighted row instead.
                        if (!this.battlePanel.visible) {
                            if (this.canFight == 0 && this.focusIndex >= 0) {
                                this.drawPetSprite(g, 160, 120, this.petSprites[this.focusIndex]);
                            }
                        } else {
                            int selected;
                            if ((selected = this.battlePanel.selectedRow) >= 0) {
                                this.drawPetSprite(g, 160, 120, this.petSprites[selected]);
                            }
                        }

                        g.setColor(8021322);
                        g.drawLine(0, middle, this.tabs.width, middle);
                        this.battlePanel.paint(g);
                        // The fighting marker goes after the fighting pet's label, text width plus
                        // 10 pixels, and only while that row is inside the visible window of the
                        // list.
                        if (this.canFight == 0 && this.focusIndex >= this.battlePanel.scrollTop && this.focusIndex < this.battlePanel.scrollTop + this.battlePanel.visibleCount) {
                            UiPainter.drawString("(\u0110ang xu\u1ea5t chi\u1ebfn)", this.battlePanel.x + textWidth(this.battlePanel.items[this.focusIndex]) + 10, this.battlePanel.y + (this.focusIndex - this.battlePanel.scrollTop) * this.battlePanel.rowHeight, 20, -1, -1, g);
                        }

                        if (this.mode == 3 && this.canvas.optionMenu != null) {
                            this.canvas.optionMenu.paint(g);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -40:
                this.paintSkillList(g);
                return;
            case -39:
                this.paintShortcuts(g);
                return;
            default:
                break;
        }

    }

    /**
     * Filled bar with an arrowhead on its right end, pointing from the current form to the next;
     * the triangle reaches 4 pixels above and below the bar and its tip is 8 pixels past it.
     */
    private void drawPointer(int x, int y, int width, int height, Graphics g) {
        g.setColor(16711680);
        g.fillRect(x, y, width, height);
        g.fillTriangle(x + width, y - 4, x + width, y + height + 4, x + width + 8, y + (height >> 1));
    }

    /**
     * Draws one stat row's numbers after its label: value [0], a square with a plus sign sized
     * from lineHeight, then the gain [1] when positive. With lineHeight 16 the outer square is 12
     * pixels and the inner one 8.
     */
    private void drawSkillRow(Graphics g, int row) {
        int x = this.trainingPanel.x + GameConfig.font.stringWidth(this.trainingPanel.items[row]) + 5;
        // Row y counts from the first visible row, so row scrollTop + 1 sits one rowHeight below
        // the list top.
        int y = this.trainingPanel.y + this.trainingPanel.rowHeight * (row - this.trainingPanel.scrollTop);
        g.setColor(65280);
        g.drawString("" + this.statRows[row][0], x, y, GameConfig.anchorTopLeft);
        x += textWidth("" + this.statRows[row][0]) + 2;
        g.setColor(65280);
        g.fillRect(x + 2, y + 2, GameConfig.lineHeight - 4, GameConfig.lineHeight - 4);
        g.setColor(0);
        g.fillRect(x + 4, y + 4, GameConfig.lineHeight - 8, GameConfig.lineHeight - 8);
        g.setColor(-1);
        g.drawLine(x + 6, y + (GameConfig.lineHeight >> 1), x + GameConfig.lineHeight - 6, y + (GameConfig.lineHeight >> 1));
        g.drawLine(x + (GameConfig.lineHeight >> 1), y + 6, x + (GameConfig.lineHeight >> 1), y + GameConfig.lineHeight - 6);
        if (this.statRows[row][1] > 0) {
            x += GameConfig.lineHeight - 4 + 5;
            g.setColor(16776960);
            g.drawString("" + this.statRows[row][1], x, y, GameConfig.anchorTopLeft);
        }

    }

    /**
     * Routes keys by screenId in the same way paint routes drawing.
     */
    public final void handleKey(int key) {
        switch (this.canvas.screenId) {
            case -41:
                this.handleMainKey(key);
                break;
            case -40:
                this.handleSkillListKey(key);
                return;
            case -39:
                this.handleSkillKey(key);
                return;
            default:
                break;
        }

    }

    /**
     * In mode 0 the tab bar sees each key first, and the tab content below acts only when the bar
     * sets handled; a content list that is not visible clears handled so later keys go back to the
     * bar. Key -7 in mode 0 changes to state 12 but still reaches the bar.
     */
    private void handleMainKey(int key) {
        byte choice;
        if (this.mode == 0) {
            if (key == -7) {
                this.canvas.changeState((byte) 12, false);
            }

            this.tabs.handleKey(key);
            if (!this.tabs.handled) {
                return;
            }
        }

        int row;
        switch (this.tabs.getSelected()) {
            case 0:
                if (this.mode == 0) {
                    // On tab 0 the list's key result picks the action: -6 or -5 on row 2 opens the
                    // rename form, and on row 0 or 1 opens the two-choice option menu in mode 1.
                    int result = this.infoPanel.handleKey(key);
                    if (!this.infoPanel.visible) {
                        this.tabs.handled = false;
                    }

                    if (this.infoPanel.selectedRow == 2) {
                        if (result == -6 || result == -5) {
                            RenamePetForm renameForm = new RenamePetForm("\u0110\u1ed5i t\u00ean th\u00fa nu\u00f4i");
                            this.session.app.show(renameForm);
                            return;
                        }
                    } else if ((this.infoPanel.selectedRow == 0 || this.infoPanel.selectedRow == 1) && (result == -6 || result == -5)) {
                        this.canvas.optionMenu = new OptionMenu2(new String[]{"Nu\u00f4i d\u01b0\u1ee1ng", "Nu\u00f4i d\u01b0\u1ee1ng 10 l\u1ea7n"});
                        this.mode = 1;
                        return;
                    }
                    break;
                }

                // A result of -2 goes back to mode 0; index 0 or 1 sends request 624 unconfirmed
                // and keeps the index in trainChoice for a confirmed resend.
                if (this.mode == 1 && this.canvas.optionMenu != null) {
                    this.canvas.optionMenu.handleKey(key);
                    choice = this.canvas.optionMenu.takeResult();
                    switch (choice) {
                        case -2:
                            this.mode = 0;
                            break;
                        // Mode stays 1 after a pick; onActionResult sets it back to 0 when the 624
                        // reply arrives.
                        case 0:
                            this.sendSelect((byte) 0, (byte) 0);
                            this.trainChoice = 0;
                            break;
                        case 1:
                            this.sendSelect((byte) 1, (byte) 0);
                            this.trainChoice = 1;
                            break;
                        default:
                            break;
                    }

                    return;
                }
                break;
            case 1:
                this.trainingPanel.handleKey(key);
                this.attributePanel.handleKey(key);
                if (!this.attributePanel.visible) {
                    this.tabs.handled = false;
                }

                // -6 submits only if at least one stat has pending points; after two -5 presses on
                // row 1, statRows[1][4] is 2 and all five pending counts go out as 625.
                if (key == -6) {
                    boolean hasAdded = false;

                    for (int i = 0; i < 5; ++i) {
                        if (this.statRows[i][4] > 0) {
                            hasAdded = true;
                        }
                    }

                    if (hasAdded) {
                        this.sendAttributes();
                    } else {
                        this.session.showMessage("Vui l\u00f2ng t\u0103ng \u0111i\u1ec3m r\u1ed3i h\u00e3y giao");
                    }

                    return;
                }

                // -5 moves one free point onto the highlighted row and recomputes its gain: with
                // multiplier 3, 2 committed and 1 pending, [1] becomes 3 * (2 + 1) = 9.
                if (key == -5 && (row = this.trainingPanel.selectedRow) >= 0 && row < 5) {
                    if (this.attributePoints > 0) {
                        --this.attributePoints;
                        ++this.statRows[row][4];
                        this.statRows[row][1] = this.statRows[row][2] * (this.statRows[row][3] + this.statRows[row][4]);
                    } else {
                        this.session.showMessage("\u0110i\u1ec3m s\u1ed1 kh\u00f4ng \u0111\u1ee7");
                    }

                    return;
                }
                break;
            case 2:
                this.handleTree(key);
                return;
            case 3:
                // Tab 3: -6 or -5 opens the two-choice menu in mode 3; choice 0 sends action 0 and
                // choice 1 action 1 for the highlighted row, and both go back to mode 0 at once.
                if (this.mode == 0) {
                    this.battlePanel.handleKey(key);
                    if (!this.battlePanel.visible) {
                        this.tabs.handled = false;
                    }

                    if (key == -6 || key == -5) {
                        this.canvas.optionMenu = new OptionMenu2(new String[]{"Xu\u00e2\u0301t chi\u00ea\u0301n", "Ngh\u1ec9 ng\u01a1i"});
                        this.mode = 3;
                        return;
                    }
                    break;
                }

                if (this.mode == 3 && this.canvas.optionMenu != null) {
                    this.canvas.optionMenu.handleKey(key);
                    choice = this.canvas.optionMenu.takeResult();
                    if (choice == -2) {
                        this.mode = 0;
                        return;
                    }

                    if (choice == 0) {
                        this.chosenIndex = this.battlePanel.selectedRow;
                        this.sendAction((byte) 0, (byte) this.chosenIndex, (byte) 0);
                        this.mode = 0;
                        return;
                    }

                    if (choice == 1) {
                        // Action 1 also clears focusIndex right away, before the 627 reply.
                        this.chosenIndex = this.battlePanel.selectedRow;
                        System.out.println("--->" + this.canFight);
                        this.sendAction((byte) 1, (byte) this.chosenIndex, (byte) 0);
                        this.mode = 0;
                        this.focusIndex = -1;
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Packet 627: the action byte, and for action 0 also a row byte and the confirm flag. The row
     * written is chosenIndex, so callers set chosenIndex first; action 1 sends only its one byte.
     */
    private boolean sendAction(byte action, byte petIndex, byte confirmed) {
        this.session.setNetState(GameContext.STATE_WAITING);
        this.writer.rewind();
        this.writer.writeByte(action);
        if (action == 0) {
            this.writer.writeByte((byte) this.chosenIndex);
            this.writer.writeByte(confirmed);
        }

        return this.session.connection.send(627, this.writer.toByteArray());
    }

    /**
     * Packet 624: the tab-0 option index and a confirm flag, 0 on the first try and 1 when
     * dispatchCallback resends it.
     */
    private boolean sendSelect(byte choice, byte confirmed) {
        this.session.setNetState(GameContext.STATE_WAITING);
        this.writer.rewind();
        this.writer.writeByte(choice);
        this.writer.writeByte(confirmed);
        return this.session.connection.send(624, this.writer.toByteArray());
    }

    /**
     * Packet 626: the key of the tree skill to learn or raise, as an int; onStatus handles the
     * reply.
     */
    private boolean sendCommand(int skillKey) {
        this.session.setNetState(GameContext.STATE_WAITING);
        this.writer.rewind();
        this.writer.writeInt(skillKey);
        return this.session.connection.send(626, this.writer.toByteArray());
    }

    /**
     * Routes server commands 619 to 628 to their handlers. For 621 it reuses loadPetData and then,
     * if sendSkills asked for a screen, builds petList and enters that screen.
     */
    public final void dispatchServer(int command) {
        switch (command) {
            case 619:
                this.onInit();
                return;
            case 620:
                this.onVisible();
                return;
            case 621:
                this.loadPetData();
                // skillScreen is cleared after use, so a 621 that arrives without a sendSkills
                // request only refreshes the data.
                if (this.skillScreen != 0) {
                    this.session.petList = this.listSkills();
                    this.enterState(this.skillScreen);
                    this.canvas.changeState((byte) this.skillScreen, true);
                    this.skillScreen = 0;
                }
                return;
            case 622:
                this.onReset();
                return;
            case 623:
                this.onMessage();
                return;
            case 624:
                this.onActionResult();
                return;
            case 625:
                this.onAttributes();
                return;
            case 626:
                this.onStatus();
                break;
            case 627:
                this.onResult();
                return;
            case 628:
                this.onPoints();
                return;
            default:
                break;
        }

    }

    /**
     * Reply to 626. A positive status is the skill's new level and costs one point; status 1 is a
     * first learning, so a SkillEntry is built from the selected tree node plus a type byte from
     * the reply. A higher status updates the entry already in skills, and zero or less shows a
     * failure message.
     */
    private void onStatus() {
        ResourceEntry node;
        SkillEntry entry;
        this.session.setNetState(GameContext.STATE_IDLE);
        byte status = this.reader.readByte();
        System.out.println("state:" + status);
        if (status > 0) {
            this.points -= 1;
            if (status == 1) {
                node = this.skillTree.getEntry(this.selectedSkillKey);
                (entry = new SkillEntry()).key = Short.parseShort(this.selectedSkillKey);
                entry.keyString = this.selectedSkillKey;
                entry.type = this.reader.readByte();
                entry.skillId = node.id;
                entry.name = node.label;
                entry.levelCap = (short) node.level;
                if (entry.type == 0) {
                    // A new normal skill takes the first slot holding -1; slots marked -100 by
                    // clearSkills are passed over, and if none is free the skill is learned
                    // without a slot.
                    for (int i = 0; i < this.slotKeys.length; ++i) {
                        if (this.slotKeys[i] == -1) {
                            this.slotKeys[i] = entry.key;
                            this.slotIds[i] = entry.skillId;
                            break;
                        }
                    }
                }

                entry.level = status;
                this.skills.put(entry.keyString, entry);
            } else {
                ((SkillEntry) this.skills.get(this.selectedSkillKey)).level = status;
            }
        } else {
            this.session.showMessage("Kh\u00f4ng th\u00ea\u0309 c\u00f4\u0323ng \u0111i\u00ea\u0309m!");
        }

    }

    /**
     * Reply to 627: a success byte, the new canFight value, a need-confirm byte and a message,
     * plus the next-form id on success. canFight is overwritten even when the request fails.
     */
    private void onResult() {
        this.session.setNetState(GameContext.STATE_IDLE);
        byte success = this.reader.readByte();
        this.canFight = this.reader.readByte();
        byte needConfirm = this.reader.readByte();
        String message = this.reader.readString();
        if (success == 1) {
            this.session.showMessage(message);
            // Any canFight other than 1 makes the chosen pet's sprite the current form; only 0
            // also marks its row as fighting.
            if (this.canFight != 1) {
                this.currentSprite = this.petSprites[this.chosenIndex];
            }

            if (this.canFight == 0) {
                this.focusIndex = (byte) this.chosenIndex;
            }

            // The next-form id is read only on success; -1 drops the next-form sprite.
            this.selectedPetId = this.reader.readInt();
            if (this.selectedPetId != -1) {
                this.ownedSprite = (EffectTemplate) RecordCache.acquireObject(RecordCache.KIND_OBJ, String.valueOf(this.selectedPetId), false);
            } else {
                this.ownedSprite = null;
            }
        } else if (needConfirm == 1) {
            this.session.showConfirm(message, 627);
        } else {
            this.session.showMessage(message);
        }
    }

    /**
     * Packet 625: the pending count statRows[i][4] of each of the five stats, as ints in row
     * order.
     */
    public final boolean sendAttributes() {
        this.session.setNetState(GameContext.STATE_WAITING);
        this.writer.rewind();

        for (byte i = 0; i < 5; ++i) {
            this.writer.writeInt(this.statRows[i][4]);
        }

        return this.session.connection.send(625, this.writer.toByteArray());
    }

    /**
     * Reply to 625. Status 0 carries only a message. Otherwise pending points become committed,
     * which leaves each gain [1] unchanged because [3] + [4] stays the same; life, maxLife, power,
     * maxPower and label/value pairs then rewrite the attribute rows.
     */
    private void onAttributes() {
        this.session.setNetState(GameContext.STATE_IDLE);
        byte status;
        if ((status = this.reader.readByte()) == 0) {
            String message = this.reader.readString();
            this.session.showMessage(message);
        } else {
            for (int i = 0; i < 5; ++i) {
                this.statRows[i][3] += this.statRows[i][4];
                this.statRows[i][4] = 0;
            }

            this.life = this.reader.readInt();
            this.maxLife = this.reader.readInt();
            this.power = this.reader.readInt();
            this.maxPower = this.reader.readInt();
            byte extraCount = this.reader.readByte();
            this.attributePanel.items[0] = TextRenderer.formatText("Sinh m\u1ec7nh:", 16762624, false, 65280, true, -1) + TextRenderer.formatText("" + this.life, 65280, false, 65280, true, -1) + TextRenderer.formatText("/", 16762624, false, 65280, true, -1) + TextRenderer.formatText("" + this.maxLife, 65280, false, 65280, true, -1);
            this.attributePanel.items[1] = TextRenderer.formatText("Ph\u00e1p l\u1ef1c:", 16762624, false, 65280, true, -1) + TextRenderer.formatText("" + this.power, com.evvevia.mmorpg.dreamgame.ColorPalette.getColor((byte) 32), false, 65280, true, -1) + TextRenderer.formatText("/", 16762624, false, 65280, true, -1) + TextRenderer.formatText("" + this.maxPower, com.evvevia.mmorpg.dreamgame.ColorPalette.getColor((byte) 32), false, 65280, true, -1);

            // Rows are replaced in attributePanel.items, whose length came from the 619 reply's
            // extraCount, so extraCount + 2 here must not exceed it.
            for (byte line = 2; line < extraCount + 2; ++line) {
                String label = this.reader.readString();
                String value = this.reader.readString();
                this.attributePanel.items[line] = TextRenderer.formatText(label + ":", 16762624, false, 65280, true, -1) + TextRenderer.formatText(value, 65280, false, 65280, true, -1);
            }

            this.session.showMessage("T\u0103ng \u0111i\u1ec3m th\u00e0nh c\u00f4ng");
        }
    }

    /**
     * Reply to 624: success, need-confirm and a message. Need-confirm 1 opens a confirmation tied
     * to 624, and the plain message is shown only when it is 0. On success rank, tier, three
     * stats, both form ids and free points follow, and both form sprites are fetched again.
     */
    private void onActionResult() {
        this.session.setNetState(GameContext.STATE_IDLE);
        byte success = this.reader.readByte();
        byte needConfirm = this.reader.readByte();
        String message = this.reader.readString();
        if (needConfirm == 1) {
            this.session.showConfirm(message, 624);
        }

        if (success == 1) {
            this.rank = this.reader.readByte();
            this.tier = this.reader.readByte();
            this.strength = this.reader.readInt();
            this.agility = this.reader.readInt();
            this.stamina = this.reader.readInt();
            this.currentPetId = this.reader.readInt();
            this.selectedPetId = this.reader.readInt();
            this.currentSprite = (EffectTemplate) RecordCache.acquireObject(RecordCache.KIND_OBJ, String.valueOf(this.currentPetId), false);
            this.ownedSprite = (EffectTemplate) RecordCache.acquireObject(RecordCache.KIND_OBJ, String.valueOf(this.selectedPetId), false);
            this.attributePoints = this.reader.readInt();
        }

        if (needConfirm == 0) {
            this.session.showMessage(message);
        }

        // Mode goes back to 0 whatever the outcome, closing the tab-0 option menu.
        this.mode = 0;
    }

    /**
     * Reply to the rename request 623: status 1 takes newPetName as the accepted name and rewrites
     * row 2 in both infoLines and the live panel; the server message is shown either way.
     */
    private void onMessage() {
        this.session.setNetState(GameContext.STATE_IDLE);
        byte status;
        if ((status = this.reader.readByte()) == 1) {
            this.petName = this.newPetName;
            this.infoPanel.items[2] = this.infoLines[2] = TextRenderer.formatText("T\ufffdn:", 16762624, false, 65280, true, -1) + TextRenderer.formatText(this.petName, -1, true, 65280, true, 1);
        }

        String message = this.reader.readString();
        this.session.showMessage(message);
    }

    /**
     * Reply to 619 that fills the pet panel: form ids, name, level, an ignored string, experience,
     * rank, tier, three stats, five stat rows, free points, life and power, extra attribute pairs
     * and the owned-pet list, in that order. It ends by switching the canvas to state -41.
     */
    private void onInit() {
        this.session.setNetState(GameContext.STATE_IDLE);
        this.currentPetId = this.reader.readInt();
        this.selectedPetId = this.reader.readInt();
        this.petName = this.reader.readString();
        this.level = this.reader.readInt();
        this.reader.readString();
        this.currentExp = this.reader.readInt();
        this.nextExp = this.reader.readInt();
        this.rank = this.reader.readByte();
        this.tier = this.reader.readByte();
        this.strength = this.reader.readInt();
        this.agility = this.reader.readInt();
        this.stamina = this.reader.readInt();
        this.statRows = new int[5][5];

        byte index;
        for (index = 0; index < 5; ++index) {
            // Each stat row arrives as value, committed points, multiplier; the gain starts at
            // multiplier times committed, e.g. 4 * 5 = 20, with nothing pending.
            this.statRows[index][0] = this.reader.readInt();
            this.statRows[index][3] = this.reader.readInt();
            this.statRows[index][2] = this.reader.readInt();
            this.statRows[index][1] = this.statRows[index][2] * this.statRows[index][3];
            this.statRows[index][4] = 0;
        }

        this.attributePoints = this.reader.readInt();
        this.life = this.reader.readInt();
        this.maxLife = this.reader.readInt();
        this.power = this.reader.readInt();
        this.maxPower = this.reader.readInt();
        byte extraCount = this.reader.readByte();
        this.attributeLines = new String[extraCount + 2];
        this.attributeLines[0] = TextRenderer.formatText("Sinh m\u1ec7nh:", 16762624, false, 65280, true, -1) + TextRenderer.formatText("" + this.life, 65280, false, 65280, true, -1) + TextRenderer.formatText("/", 16762624, false, 65280, true, -1) + TextRenderer.formatText("" + this.maxLife, 65280, false, 65280, true, -1);
        this.attributeLines[1] = TextRenderer.formatText("Ph\u00e1p l\u1ef1c:", 16762624, false, 65280, true, -1) + TextRenderer.formatText("" + this.power, com.evvevia.mmorpg.dreamgame.ColorPalette.getColor((byte) 32), false, 65280, true, -1) + TextRenderer.formatText("/", 16762624, false, 65280, true, -1) + TextRenderer.formatText("" + this.maxPower, com.evvevia.mmorpg.dreamgame.ColorPalette.getColor((byte) 32), false, 65280, true, -1);

        for (index = 2; index < extraCount + 2; ++index) {
            String label = this.reader.readString();
            String value = this.reader.readString();
            this.attributeLines[index] = TextRenderer.formatText(label + ":", 16762624, false, 65280, true, -1) + TextRenderer.formatText(value, 65280, false, 65280, true, -1);
        }

        byte petCount = this.reader.readByte();
        this.battleLines = new String[petCount];
        this.ownedPetIds = new int[petCount];
        int fighting = 0;

        // Each owned pet is an ignored byte, its list label, its sprite id and a fighting flag; if
        // several are flagged the last one becomes focusIndex.
        for (byte pet = 0; pet < petCount; ++pet) {
            this.reader.readByte();
            this.battleLines[pet] = this.reader.readString();
            this.ownedPetIds[pet] = this.reader.readInt();
            if (this.reader.readByte() == 1) {
                fighting = 1;
                this.focusIndex = pet;
            }
        }

        if (fighting != 0) {
            this.canFight = 0;
        } else {
            this.canFight = 1;
        }

        this.canvas.changeState((byte) -41, true);
    }

    /**
     * Updates the unspent tree points only; unlike most replies it leaves the network state as it
     * is.
     */
    private void onPoints() {
        this.points = this.reader.readInt();
    }

    /**
     * Reply to 622: status 1 commits the edited shortcut copy into equipped*, any other status
     * keeps the old shortcuts, and the message is shown either way.
     */
    private void onReset() {
        this.session.setNetState(GameContext.STATE_IDLE);
        byte status;
        if ((status = this.reader.readByte()) == 1) {
            for (int i = 0; i < 5; ++i) {
                getInstance().equippedIndices[i] = getInstance().savedIndices[i];
                getInstance().equippedKeys[i] = getInstance().savedKeys[i];
            }
        }

        String message = this.reader.readString();
        this.session.showMessage(message);
    }

    // Status badge: pet icon, life and power bars and level
    public final void paintStatus(Graphics g) {
        // Nothing is drawn until a 620 message sets visible to nonzero.
        if (this.visible == 0) {
            return;
        }

        g.setColor(97, 55, 41);
        g.fillRect(15, 39, 32, 11);
        g.setColor(246, 236, 167);
        g.fillRect(15, 40, 30, 9);
        g.setColor(54, 37, 43);
        g.fillRect(15, 41, 30, 7);
        g.setColor(199, 187, 127);
        g.fillRect(15, 44, 30, 1);
        g.setColor(246, 236, 167);
        g.fillRect(45, 41, 1, 7);
        g.setColor(230, 0, 17);
        // Bars are 30 pixels at full value and scale linearly: life 45 of maxLife 90 gives 45 * 30
        // / 90 = 15 pixels; multiplying before dividing keeps the integer result from dropping to
        // 0.
        g.fillRect(15, 41, this.life * 30 / this.maxLife, 3);
        g.setColor(0, 104, 183);
        g.fillRect(15, 45, this.power * 30 / this.maxPower, 3);
        g.setColor(3487540);
        g.fillRect(1, 35, 14, 14);
        // The pet image is clipped to a 16 by 16 box at (0, 34), then the clip goes back to the
        // whole 320 by 240 screen.
        g.setClip(0, 34, 16, 16);
        g.drawImage(petImage, 0, 34, GameConfig.anchorTopLeft);
        g.setClip(0, 0, 320, 240);
        UiPainter.drawOutline(0, 34, 16, 16, -1, g);
        UiPainter.drawDigitsValue(21, 34, this.level, g);
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Message 620: a visibility byte, and when it is 1 the level as a short followed by max before
     * current for life and power, the reverse of the order in the 625 reply.
     */
    private void onVisible() {
        this.visible = this.reader.readByte();
        if (this.visible == 1) {
            this.level = this.reader.readShort();
            this.maxLife = this.reader.readInt();
            this.life = this.reader.readInt();
            this.maxPower = this.reader.readInt();
            this.power = this.reader.readInt();
        }
    }

    /**
     * Body of 621: the skill tree, a byte count of skill records for readSkill, a byte count of
     * shortcut keys, then free points and level. Each shortcut gets its key and, through
     * findSkillIndex, the icon id of the learned skill with that key.
     */
    public final void loadPetData() {
        this.skillTree = this.session.readSkillTree(this.reader);
        short skillCount = (short) this.reader.readByte();

        for (byte i = 0; i < skillCount; ++i) {
            this.readSkill(this.reader);
        }

        // Shortcuts not listed keep the -1 that loadResources set when this reply follows
        // sendSkills.
        byte equippedCount = this.reader.readByte();

        for (byte i = 0; i < equippedCount; ++i) {
            this.equippedKeys[i] = this.reader.readInt();
            this.equippedIndices[i] = this.findSkillIndex(this.equippedKeys[i]);
        }

        this.points = this.reader.readInt();
        this.level = this.reader.readInt();
    }

    /**
     * Scans the learned skills for the key and returns that entry's skillId (the icon id), or -1
     * when none matches; the default attack is not in skills, so its key gives -1.
     */
    private int findSkillIndex(int key) {
        short iconId = -1;
        Enumeration elements = getInstance().skills.elements();

        while (elements.hasMoreElements()) {
            SkillEntry entry = (SkillEntry) elements.nextElement();
            if (key == entry.key) {
                iconId = entry.skillId;
            }
        }

        return iconId;
    }

    /**
     * Reads one skill record: a short key and a flag. A flagged record is the default attack,
     * whose fields are skipped and whose key goes to activeSkillId; any other becomes a SkillEntry
     * with name, level cap, required level, type, level and icon id.
     */
    private void readSkill(PacketBuffer packet) {
        short key = packet.readShort();
        if (packet.readBoolean()) {
            // default attack entry: its payload is skipped
            packet.readShort();
            byte count = packet.readByte();

            // Each skipped item is a byte and a short, plus one more short when that short is not
            // -1.
            for (byte i = 0; i < count; ++i) {
                packet.readByte();
                if (packet.readShort() != -1) {
                    packet.readShort();
                }
            }

            this.activeSkillId = key;
            return;
        }

        SkillEntry entry;
        (entry = new SkillEntry()).key = key;
        entry.name = packet.readString();
        // Masking with 255 reads the byte unsigned, so a byte of -56 becomes 200 and caps range
        // from 0 to 255.
        entry.levelCap = (short) (packet.readByte() & 255);
        entry.requiredLevel = (short) (packet.readByte() & 255);
        entry.keyString = String.valueOf(entry.key);
        entry.type = packet.readByte();
        entry.level = packet.readByte();
        entry.skillId = packet.readShort();
        this.skills.put(entry.keyString, entry);
    }

    /**
     * Packet 621 has no body and asks for the pet's skills; the reply enters state (-40 the skill
     * list, -39 the shortcut setup).
     */
    public final boolean sendSkills(int state) {
        this.skillScreen = state;
        this.loadResources();
        this.session.setNetState(GameContext.STATE_WAITING);
        this.writer.rewind();
        return this.session.connection.send(621, this.writer.toByteArray());
    }

    /** The skill list's rows (GameContext.petList): the learned skills in the map's order. */
    private PetSkillList listSkills() {
        PetSkillList list = new PetSkillList();
        int count = this.skills.size();
        list.petNames = new String[count];
        list.petTypes = new byte[count];
        list.petIds = new short[count];
        list.petKeys = new short[count];
        list.petLevels = new short[count][];
        Enumeration elements = this.skills.elements();

        for (int i = 0; i < count; ++i) {
            SkillEntry entry = (SkillEntry) elements.nextElement();
            list.petNames[i] = entry.name;
            list.petTypes[i] = entry.type;
            list.petIds[i] = entry.skillId;
            list.petKeys[i] = entry.key;
            // The level pair is {level, levelCap}; enterState(-40) prints it as level/cap and the
            // previews pass index 0.
            list.petLevels[i] = new short[]{entry.level, entry.levelCap};
            // Only icons already in the image cache are copied, so a skill whose icon has not
            // arrived gets a row without one.
            Object icon = this.session.imageCache.get(String.valueOf(entry.skillId));
            if (icon != null) {
                list.petImages.put(String.valueOf(entry.skillId), icon);
            }
        }

        return list;
    }

    /**
     * Packet 622: a count byte of 5, then the five saved keys; onReset commits them when the
     * server answers with status 1.
     */
    public final boolean sendShortcuts() {
        this.session.setNetState(GameContext.STATE_WAITING);
        this.writer.rewind();
        this.writer.writeByte((byte) 5);

        for (int i = 0; i < 5; ++i) {
            this.writer.writeInt(this.savedKeys[i]);
        }

        return this.session.connection.send(622, this.writer.toByteArray());
    }

    /**
     * While a preview is showing any key only closes it. Otherwise the screen gets the key; 0 (key
     * code 48) previews the highlighted skill, and -6, -7 or -5 close the list.
     */
    private void handleSkillListKey(int key) {
        if (this.session.transitioning) {
            this.canvas.closeOverlay();
            return;
        }

        if (this.canvas.screen != null) {
            this.canvas.screen.handleKey(key);
        }

        if (key != -6 && key != -7 && key != -5) {
            if (key == 48 && this.session.petList != null && this.canvas.screen != null) {
                byte row = (byte) ((IconElement) this.canvas.screen.getElement(this.canvas.screen.activeIndex)).getSelectedIndex();
                // The preview reads icons from the list's own image table until the list closes.
                this.session.skillIcons = this.session.petList.petImages;
                this.session.selectPet(this.session.petList.petKeys[row], this.session.petList.petLevels[row][0]);
                this.session.selectedKey = String.valueOf(this.session.petList.petKeys[row]);
                this.session.selectedName = this.session.petList.petNames[row];
                this.session.selectedId = this.session.petList.petIds[row];
                this.session.selectedCount = 0;
                GameContext.animFrame = 0;
            }
            return;
        }

        if (this.session.petList != null) {
            this.session.petList.release();
        }

        this.session.petList = null;
        // The list's own icons (a preview swapped them in) are gone: the icons by id are back.
        this.session.skillIcons = this.session.imageCache;
        if (this.canvas.screen != null) {
            this.canvas.screen.clearElements();
            this.canvas.screen = null;
        }

        // Returns to state 10 and reopens the menu when the list came from the skill menu,
        // otherwise to state 12.
        if (Screen2.menuSource == MenuSource.SKILL_MENU) {
            this.canvas.changeState((byte) 10, true);
            Screen2.reopenMenu();
            return;
        }

        this.canvas.changeState((byte) 12, false);
    }

    /**
     * Shortcut setup keys in two stages: stage 0 moves over the 18 slots and assigns shortcuts
     * with digits 1 to 5, stage 2 is the submit confirmation.
     */
    private void handleSkillKey(int key) {
        if (this.session.transitioning) {
            this.canvas.closeOverlay();
            return;
        }

        if (this.canvas.selectionStage == 0) {
            this.canvas.moveCursor((byte) 18);
            // Digit keys 1 to 5 (codes 49 to 53) pick a shortcut, so key 49 is shortcut 0 and 53
            // shortcut 4. A slot key equal to activeSkillId stores the default attack, a lower key
            // (such as -1 or -100 when activeSkillId is not negative) clears the shortcut to -1,
            // and a higher key copies the slot's icon id and key.
            if (key >= 49 && key <= 53) {
                int slot = key - 49;
                if (getInstance().slotKeys[this.canvas.cursorIndex] <= getInstance().activeSkillId) {
                    if (getInstance().slotKeys[this.canvas.cursorIndex] == getInstance().activeSkillId) {
                        getInstance().savedIndices[slot] = getInstance().activeSkillId;
                        getInstance().savedKeys[slot] = getInstance().activeSkillId;
                        return;
                    }

                    getInstance().savedIndices[slot] = -1;
                    getInstance().savedKeys[slot] = -1;
                    return;
                }

                getInstance().savedIndices[slot] = getInstance().slotIds[this.canvas.cursorIndex];
                getInstance().savedKeys[slot] = getInstance().slotKeys[this.canvas.cursorIndex];
                // A newly assigned skill's icon is copied once from skillIcons into shortcutIcons,
                // keyed by icon id.
                if (getInstance().savedKeys[slot] != getInstance().activeSkillId) {
                    String iconKey = String.valueOf(getInstance().savedIndices[slot]);
                    if (!this.session.shortcutIcons.containsKey(iconKey)) {
                        this.session.shortcutIcons.put(iconKey, this.session.skillIcons.get(iconKey));
                        return;
                    }
                }
            } else {
                // -7 leaves without sending: to state 12 when menuFlags[4] is set, otherwise back
                // to state 10.
                if (key == -7) {
                    this.canvas.resetSelection((byte) 0);
                    if (this.canvas.menuFlags[4]) {
                        this.canvas.changeState((byte) 12, false);
                        return;
                    }

                    this.canvas.changeState((byte) 10, true);
                    return;
                }

                if (key == -6 || key == -5) {
                    this.canvas.selectionStage = 2;
                    this.canvas.cursorIndex = 0;
                    return;
                }

                // 0 previews the skill under the cursor, taking its level from petList (0 if it is
                // not listed), so petList must exist, as the 621 reply builds it for this screen.
                // Slot 0 previews the default attack with the item in equipment slot 4, or -100
                // when that slot is empty.
                if (key == 48 && getInstance().slotKeys[this.canvas.cursorIndex] != -100 && getInstance().slotKeys[this.canvas.cursorIndex] != -1) {
                    int skillKey = getInstance().slotKeys[this.canvas.cursorIndex];
                    short skillLevel = 0;

                    for (int i = 0; i < this.session.petList.petNames.length; ++i) {
                        if (skillKey == this.session.petList.petKeys[i]) {
                            skillLevel = this.session.petList.petLevels[i][0];
                        }
                    }

                    this.session.selectPet((short) skillKey, skillLevel);
                    if (this.canvas.cursorIndex != 0) {
                        ResourceEntry node = (ResourceEntry) getInstance().skillTree.entries.get(String.valueOf(getInstance().slotKeys[this.canvas.cursorIndex]));
                        this.session.selectedName = node.label;
                        this.session.selectedId = node.id;
                        this.session.selectedCount = 0;
                        return;
                    }

                    this.session.selectedName = "";
                    if (this.session.inventory.equipment[4] == null) {
                        this.session.selectedId = -100;
                    } else {
                        this.session.selectedId = this.session.inventory.equipment[4].id;
                    }

                    this.session.selectedCount = 0;
                    return;
                }
            }
        } else if (this.canvas.selectionStage == 2) {
            if (key == -7) {
                this.canvas.selectionStage = 0;
                return;
            }

            // Confirming sends the five saved keys; equipped* changes only when onReset sees
            // status 1.
            if (key == -6 || key == -5) {
                this.canvas.resetSelection((byte) 0);
                getInstance().sendShortcuts();
                this.canvas.selectionStage = 0;
            }
        }
    }

    /**
     * During a preview the whole screen shows the backdrop animation for selectedId instead of the
     * list.
     */
    private void paintSkillList(Graphics g) {
        if (this.session.transitioning) {
            this.canvas.drawBackdrop((short) 0, (short) 0, (short) 320, (short) 240, this.session.backdrop, g, this.session.backdropOffset, GameContext.animFrame, this.session.selectedId, true);
            return;
        }

        this.canvas.drawTitle("Danh sa\u0301ch ki\u0303 n\u0103ng", g);
        this.canvas.drawHint("Ph\u00edm t\u1eaft 0 \u0111\u1ec3 xem", g);
        if (this.canvas.screen != null) {
            this.canvas.screen.paint(g);
        }
    }

    /**
     * Draws one animation frame of a pet sprite at (x, y), falling back to defaultSprite when the
     * given one is null or not loaded; nothing is drawn if neither is loaded or the sprite has no
     * cell for (0, 3, 3).
     */
    private void drawPetSprite(Graphics g, int x, int y, EffectTemplate candidate) {
        EffectTemplate sprite;
        if (candidate != null && candidate.isLoaded()) {
            sprite = candidate;
        } else {
            sprite = this.defaultSprite;
        }

        if (sprite != null && sprite.isLoaded()) {
            byte action = sprite.lookupCell(0, 3, 3);
            if (action == -1) {
                return;
            }
            // The block's first two bytes are skipped before the frame count.
            int offset = sprite.blockOffsets[action] + 2;
            // a frame count byte followed by four bytes per frame: id, flags, dx, dy
            byte frameCount = sprite.blockData[offset++];
            int frame;
            // The shared frameTick picks the frame, clamped below at 0 and wrapped: tick 7 with 3
            // frames gives frame 1.
            if ((frame = GameContext.frameTick) < 0) {
                frame = 0;
            }

            if (frame >= frameCount) {
                frame %= frameCount;
            }

            int frameOffset = offset + (frame << 2);
            byte frameId = sprite.blockData[frameOffset];
            byte flags = sprite.blockData[frameOffset + 1];
            // Flag bit 2 flips horizontally, bit 1 vertically, and bit 4 adds the signed dx and dy
            // bytes to the position.
            boolean flipH = (flags & 2) > 0;
            boolean flipV = (flags & 1) > 0;
            int drawX = x;
            int drawY = y;
            if ((flags & 4) > 0) {
                drawX += sprite.blockData[frameOffset + 2];
                drawY += sprite.blockData[frameOffset + 3];
            }

            // All four layers are drawn, each with the tile map's clip set before and reset after.
            for (int layer = 0; layer < 4; ++layer) {
                sprite.setClip(this.session.tileMap);
                sprite.drawFrame(g, frameId, drawX, drawY, flipH, flipV, null, layer, (byte) 0);
                sprite.resetClip();
            }
        }
    }

    /**
     * Draws the shortcut setup: the five shortcuts on top, the pickable slot grid, a wrapped help
     * text, and then either the cursor with a name or hint label, or the submit dialog in stage 2.
     */
    private void paintShortcuts(Graphics g) {
        if (this.session.transitioning) {
            this.canvas.drawBackdrop((short) 0, (short) 0, (short) 320, (short) 240, this.session.backdrop, g, this.session.backdropOffset, GameContext.animFrame, this.session.selectedId, true);
            return;
        }

        this.canvas.drawTitle("B\u1ea3ng th\u00fa nu\u00f4i t\u1ef1 chi\u1ebfn \u0111\u1ea5u", g);
        this.canvas.drawHint("Ph\u00edm t\u1eaft 0 \u0111\u1ec3 xem", g);
        UiPainter.drawString("Pha\u0301p thu\u00e2\u0323t", 10, 60, GameConfig.textFlags, -1, 16777215, g);
        UiPainter.drawPanelFrame(98, 30, 124, 30, 1184274, g);

        // Shortcuts sit 19 pixels apart from x 113 and are numbered 1 to 5; the default attack
        // uses the shared attack icon, other skills the icon stored under their saved icon id.
        for (byte slot = 0; slot < 5; ++slot) {
            this.canvas.drawSlotFrame(113 + slot * 19, 35, g);
            if (getInstance().savedKeys[slot] == getInstance().activeSkillId) {
                g.drawImage(GameConfig.attackIcon, 115 + slot * 19, 37, GameConfig.textFlags);
            } else {
                Image icon;
                if ((icon = (Image) this.session.skillIcons.get(String.valueOf(getInstance().savedIndices[slot]))) != null) {
                    g.drawImage(icon, 115 + slot * 19, 37, GameConfig.textFlags);
                }
            }

            UiPainter.drawDigitsValue(113 + slot * 19 + 1, 36, slot + 1, g);
        }

        // Grid cells repeat every spareCount columns, 19 pixels apart: with spareCount 9, slot 11
        // is drawn at x 80 + 2 * 19 = 118 on the second row at y 90. The count of cells comes from
        // inventory.buffSlotCount, while their contents come from slotKeys and slotIds, and only
        // icon ids above 0 get an icon.
        byte slotCount = this.session.inventory.buffSlotCount;
        for (byte slot = 0; slot < slotCount; ++slot) {
            int rowOffset;
            if (slot < 9) {
                rowOffset = 5;
            } else {
                rowOffset = 30;
            }

            int columnOffset = slot % this.session.inventory.spareCount * 19;
            this.canvas.drawSlotFrame(80 + columnOffset, 60 + rowOffset, g);
            if (getInstance().slotKeys[slot] == getInstance().activeSkillId) {
                g.drawImage(GameConfig.attackIcon, 82 + columnOffset, 60 + rowOffset + 2, GameConfig.textFlags);
            } else {
                Image icon;
                if (getInstance().slotIds[slot] > 0 && (icon = (Image) this.session.skillIcons.get(String.valueOf(getInstance().slotIds[slot]))) != null) {
                    g.drawImage(icon, 82 + columnOffset, 60 + rowOffset + 2, GameConfig.textFlags);
                }
            }
        }

        String[] lines = UiPainter.wrapText("Ha\u0303y thi\u00ea\u0301t l\u00e2\u0323p c\u00e2\u0301p \u01b0u ti\u00ean ki\u0303 n\u0103ng thi tri\u00ea\u0309n trong t\u01b0\u0323 \u0111\u00f4\u0323ng t\u00e2\u0301n c\u00f4ng, khi ki\u0303 n\u0103ng hi\u00ea\u0323n ta\u0323i kh\u00f4ng th\u00ea\u0309 thi tri\u00ea\u0309n m\u01a1\u0301i thi tri\u00ea\u0309n ki\u0303 n\u0103ng \u0111\u0103\u0300ng sau, n\u00ea\u0301u kh\u00f4ng se\u0303 chi\u0309 thi tri\u00ea\u0309n ki\u0303 n\u0103ng \u0111\u0103\u0300ng tr\u01b0\u01a1\u0301c, nhi\u00ea\u0300u nh\u00e2\u0301t co\u0301 th\u00ea\u0309 thi\u00ea\u0301t l\u00e2\u0323p 5 ki\u0303 n\u0103ng, \u0111\u00ea\u0309 tr\u00f4ng toa\u0300n b\u00f4\u0323 la\u0300 s\u01b0\u0309 du\u0323ng t\u00e2\u0301n c\u00f4ng ph\u00f4\u0309 th\u00f4ng.",
                290, GameConfig.font);
        byte lineCount = (byte) lines.length;
        UiPainter.drawBox(10, 115, 300, 160, 1184274, g);
        for (byte line = 0; line < lineCount; ++line) {
            String text = lines[line];
            UiPainter.drawString(text, 15, 135 + line * GameConfig.lineHeight, GameConfig.textFlags, -1, 16777215, g);
        }

        g.setColor(255, 255, 0);
        if (this.canvas.selectionStage == 0) {
            int rowOffset;
            // The cursor counts cursorIndex below spareCount as the first row and uses the same
            // column spacing as the grid.
            if (this.canvas.cursorIndex < this.session.inventory.spareCount) {
                rowOffset = 5;
            } else {
                rowOffset = 30;
            }

            int columnOffset = this.canvas.cursorIndex % this.session.inventory.spareCount * 19;
            this.canvas.drawSelection(80 + columnOffset, 60 + rowOffset, g);
            // With a selection shown, slot 0 is labelled as the default attack, and a slot with a
            // positive key gets the learned skill's name, so that key must be in skills.
            if (this.canvas.hasSelection()) {
                if (this.canvas.cursorIndex == 0) {
                    this.canvas.drawLabel("T\u00e2\u0301n c\u00f4ng ph\u00f4\u0309 th\u00f4ng", 80 + columnOffset + 20, 60 + rowOffset + 20, g, 16762624);
                    return;
                }

                if (getInstance().slotKeys[this.canvas.cursorIndex] > 0) {
                    String skillName = ((SkillEntry) getInstance().skills.get(String.valueOf(getInstance().slotKeys[this.canvas.cursorIndex]))).name;
                    this.canvas.drawLabel(skillName, 80 + columnOffset + 20, 60 + rowOffset + 20, g, 16762624);
                    return;
                }
            } else if (this.canvas.hintTick > 1 && this.canvas.hintTick < 80) {
                this.canvas.drawLabel("\u00c2\u0301n phi\u0301m 1-5 thi\u00ea\u0301t l\u00e2\u0323p \u01b0u ti\u00ean", 80 + columnOffset + 20, 60 + rowOffset + 20, g, 16762624);
                this.canvas.hintTick++;
                return;
            }
        } else if (this.canvas.selectionStage == 2) {
            UiPainter.drawDialogButtons(g, "Xa\u0301c nh\u00e2\u0323n n\u00f4\u0323p?", (byte) 3);
        }
    }

    /**
     * Forgets each learned skill whose key is in the current skill tree and marks all 18 slots and
     * both shortcut copies as cleared (key -100, icon id -1). onStatus fills only slots holding
     * -1, so cleared slots stay unused until loadResources resets them.
     */
    public final void clearSkills() {
        Enumeration keys = this.skills.keys();
        Vector removed = new Vector();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (this.skillTree.entries.containsKey(key)) {
                this.skills.remove(key);
                removed.addElement(key);
            }
        }

        for (int i = 0; i < this.slotKeys.length; ++i) {
            this.slotKeys[i] = -100;
            this.slotIds[i] = -1;
        }

        for (int i = 0; i < this.equippedKeys.length; ++i) {
            this.equippedKeys[i] = -100;
            this.savedKeys[i] = -100;
            this.equippedIndices[i] = -1;
            this.savedIndices[i] = -1;
        }

    }

    /**
     * Width of a string as the sum of the font's per-character widths, used to place text right
     * after a label.
     */
    private static int textWidth(String text) {
        int width = 0;
        char[] chars = text.toCharArray();

        for (byte i = 0; i < chars.length; ++i) {
            width += GameConfig.font.charWidth(chars[i]);
        }

        return width;
    }

    /**
     * Tab 2: the skill tree, the free points on the last text line above y 213, and by mode either
     * the selected node's name with the preview backdrop (mode 4) or the learn confirmation dialog
     * (mode 2).
     */
    private void paintEvolution(Graphics g) {
        int top = this.tabHeight + 5;
        this.drawSkillTree(g, this.skillTree, this.skills, this.selectedSkillKey, (short) this.level);
        int textY = 213 - GameConfig.lineHeight;
        UiPainter.drawString("\u0110i\u00ea\u0309m co\u0300n d\u01b0:" + this.points, 5, textY, GameConfig.textFlags, -1, 16777215, g);
        if (this.mode == 4) {
            if (this.canvas.hasSelection()) {
                this.canvas.drawLabel(this.selectedSkill.label, this.selectedSkill.kind * 20 + 20 - 2, this.selectedSkill.flag * 18 + top + 20, g, 16762624);
            }

            if (this.session.transitioning) {
                this.canvas.drawBackdrop((short) 0, (short) 0, (short) 320, (short) 240, this.session.backdrop, g, this.session.backdropOffset, GameContext.animFrame, this.session.selectedId, true);
            }
        } else if (this.mode == 2) {
            UiPainter.drawDialogButtons(g, "N\u00f4\u0323p thi\u00ean ch\u00e2\u0301t?", (byte) 3);
        }

    }

    /**
     * Places tree nodes on a grid, column kind times 20 pixels from x 10 and row flag times 18
     * pixels from top, clipped to the content area. Connectors are drawn in a first pass, so the
     * frames and icons of the second pass cover their ends.
     */
    public final void drawSkillTree(Graphics g, ResourcePack tree, Hashtable learned, String selectedKey, short playerLevel) {
        int top = this.tabHeight + 10;
        this.canvas.drawHint("Ph\u00edm t\u1eaft 0 \u0111\u1ec3 xem", g);
        g.setClip(0, this.tabHeight + 5, 320, this.contentHeight);
        ResourceEntry selected = (ResourceEntry) tree.entries.get(selectedKey);
        byte selectedRow = selected.flag;
        // scroll so the selected node stays inside the visible area
        if (top + selectedRow * 18 > 139) {
            top -= top + selectedRow * 18 - 144;
        }

        for (int i = 0; i < tree.items.length; ++i) {
            ResourceEntry node = tree.items[i];
            this.session.skillIcons.get(String.valueOf(node.id));
            byte column = node.kind;
            byte row = node.flag;
            int x = 10 + column * 20;
            int y = top + row * 18;
            g.setColor(255, 0, 0);
            // Each key in childKeys gets a connector to that node ending in an arrowhead of six
            // lines, 11 pixels wide narrowing to 1, whose tip is 5 pixels above the node.
            if (node.childKeys != null) {
                for (int j = 0; j < node.childKeys.length; ++j) {
                    ResourceEntry prereq = (ResourceEntry) tree.entries.get(node.childKeys[j]);
                    byte prereqColumn = prereq.kind;
                    byte prereqRow = prereq.flag;
                    int prereqX = 10 + prereqColumn * 20;
                    int prereqY = top + prereqRow * 18;
                    // Same column: a vertical bar from 20 pixels below this node down to 6 pixels
                    // above the other node, which is taken to lie lower.
                    if (column == prereqColumn) {
                        g.fillRect(x + 5, y + 20, 6, prereqY - y - 26);

                        for (int step = 0; step < 6; ++step) {
                            g.drawLine(prereqX + 2 + step, prereqY - 10 + step, prereqX + 13 - step, prereqY - 10 + step);
                        }
                    } else {
                        // Different column: a horizontal bar along this node's row toward the
                        // other column, then a vertical bar down that column to the arrowhead.
                        int direction;
                        if (prereq.kind < node.kind) {
                            direction = -1;
                        } else {
                            direction = 1;
                        }

                        byte cornerColumn = prereq.kind;
                        byte cornerRow = node.flag;
                        int cornerX = 10 + cornerColumn * 20;
                        int cornerY = top + cornerRow * 18;
                        if (direction == -1) {
                            g.fillRect(cornerX + 5, cornerY + 6, x - cornerX - 7, 6);
                        } else {
                            g.fillRect(x + 20, y + 6, cornerX - x - 7 - 2, 6);
                        }

                        g.fillRect(cornerX + 5, cornerY + 7, 6, prereqY - cornerY - 7 - 7);

                        for (int step = 0; step < 6; ++step) {
                            g.drawLine(prereqX + 2 + step, prereqY - 10 + step, prereqX + 13 - step, prereqY - 10 + step);
                        }
                    }
                }
            }
        }

        for (int i = 0; i < tree.items.length; ++i) {
            ResourceEntry node = tree.items[i];
            Image icon = (Image) this.session.skillIcons.get(String.valueOf(node.id));
            byte column = node.kind;
            byte row = node.flag;
            int x = 10 + column * 20;
            int y = top + row * 18;
            this.canvas.drawSlotFrame(x - 2, y - 2, g);
            // Nodes that canvas.hasLearned rejects are drawn grey with level 0; the rest are drawn
            // in colour with the level from learned, or 0 when the key is not there yet.
            if (!this.canvas.hasLearned(node, learned, playerLevel)) {
                if (icon != null) {
                    UiPainter.drawGrayscaleImage(icon, g, x, y, 0, 0, icon.getWidth(), icon.getHeight());
                }

                UiPainter.drawDigitsValue(x, y, 0, g);
            } else {
                if (icon != null) {
                    g.drawImage(icon, x, y, GameConfig.textFlags);
                }

                SkillEntry entry;
                if ((entry = (SkillEntry) learned.get(tree.items[i].name)) != null) {
                    UiPainter.drawDigitsValue(x, y, (int) entry.level, g);
                } else {
                    UiPainter.drawDigitsValue(x, y, 0, g);
                }
            }
        }

        // The selection frame uses the same scrolled top as the nodes; afterwards the clip goes
        // back to the whole screen.
        this.canvas.drawSelection(selected.kind * 20 + 10 - 2, selected.flag * 18 + top - 2, g);
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Tab 2 keys. During a preview any key closes it and returns to mode 0. In mode 0, -6 or -5
     * asks to confirm learning (mode 2), -1 to -4 move to a neighbour, -7 leaves and 0 (code 48)
     * starts a preview in mode 4; mode 2 sends the learn request on confirm or backs out on -7.
     */
    private void handleTree(int key) {
        if (this.session.transitioning) {
            this.canvas.closeOverlay();
            this.mode = 0;
        } else {
            if (this.mode == 0) {
                this.selectedSkill = (ResourceEntry) this.skillTree.entries.get(this.selectedSkillKey);
                if (key != -5 && key != -6) {
                    if (key == -7) {
                        // Leaving is held back only when the tree's first skill is not learned and
                        // level is exactly 2; in every other case -7 goes to state 10.
                        if (this.skills.get(this.skillTree.items[0].name) != null || this.level != 2) {
                            this.canvas.changeState((byte) 10, true);
                        }
                    } else if (key == -1) {
                        if (this.selectedSkill.bounds[0] != -1) {
                            this.selectedSkillKey = String.valueOf(this.selectedSkill.bounds[0]);
                            this.canvas.hintTick = 0;
                        } else {
                            this.tabs.handled = false;
                        }
                    } else if (key == -2) {
                        if (this.selectedSkill.bounds[2] != -1) {
                            this.selectedSkillKey = String.valueOf(this.selectedSkill.bounds[2]);
                            this.canvas.hintTick = 0;
                        }
                    } else if (key == -3) {
                        if (this.selectedSkill.bounds[3] != -1) {
                            this.selectedSkillKey = String.valueOf(this.selectedSkill.bounds[3]);
                            this.canvas.hintTick = 0;
                        }
                    } else if (key == -4) {
                        if (this.selectedSkill.bounds[1] != -1) {
                            this.selectedSkillKey = String.valueOf(this.selectedSkill.bounds[1]);
                            this.canvas.hintTick = 0;
                        }
                    } else if (key == 48) {
                        SkillEntry entry = (SkillEntry) this.skills.get(this.selectedSkillKey);
                        short skillLevel = 0;
                        if (entry != null) {
                            skillLevel = (short) entry.level;
                        }

                        // The preview takes the selected node's learned level (0 when not learned)
                        // and shows the node's label and icon id.
                        this.session.selectPet(Short.parseShort(this.selectedSkillKey), skillLevel);
                        this.selectedSkill = (ResourceEntry) this.skillTree.entries.get(this.selectedSkillKey);
                        this.session.selectedKey = this.selectedSkillKey;
                        this.session.selectedName = this.selectedSkill.label;
                        this.session.selectedId = this.selectedSkill.id;
                        this.session.selectedCount = 0;
                        GameContext.animFrame = 0;
                        this.mode = 4;
                    }
                } else {
                    this.mode = 2;
                }

                // selectedSkill is refreshed after every key so mode 2 and paintEvolution use the
                // node now selected.
                this.selectedSkill = (ResourceEntry) this.skillTree.entries.get(this.selectedSkillKey);
                return;
            }

            if (this.mode == 2) {
                if (key == -6 || key == -5) {
                    // Learning needs canvas.canLearn to accept the node with the current skills
                    // and level; the 626 reply is matched through selectedSkillKey, which still
                    // names the skill just sent.
                    if (this.canvas.canLearn(this.selectedSkill, this.skills, (short) this.level)) {
                        this.sendCommand(Integer.parseInt(this.selectedSkillKey));
                        this.mode = 0;
                        return;
                    }

                    this.session.showMessage("Kh\u00f4ng th\u00ea\u0309 c\u00f4\u0323ng \u0111i\u00ea\u0309m");
                    return;
                }

                if (key == -7) {
                    this.mode = 0;
                }
            }
        }
    }

    /**
     * Packet 619 with no body; its reply fills the pet panel through onInit and opens it.
     */
    public final boolean sendCheck() {
        this.session.setNetState(GameContext.STATE_WAITING);
        this.writer.rewind();
        return this.session.connection.send(619, this.writer.toByteArray());
    }

    /**
     * Packet 623 with the new name as a string; onMessage adopts newPetName when the server
     * accepts it.
     */
    public final boolean sendName(String name) {
        this.session.setNetState(GameContext.STATE_WAITING);
        this.writer.rewind();
        this.writer.writeString(name);
        return this.session.connection.send(623, this.writer.toByteArray());
    }

    /**
     * Resends a request with confirmed 1: for 624 the remembered trainChoice, for 627 the fight
     * request for chosenIndex; other commands are ignored.
     */
    public final void dispatchCallback(int command) {
        switch (command) {
            case 624:
                this.sendSelect(this.trainChoice, (byte) 1);
                return;
            case 627:
                this.sendAction((byte) 0, (byte) this.chosenIndex, (byte) 1);
                break;
            default:
                break;
        }

    }
}
