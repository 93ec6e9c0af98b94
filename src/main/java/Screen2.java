import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game canvas shown after the server choice: runs the frame loop (packets, counters, painting)
 * and hands keys to the character screen, then to the game once a character has entered it.
 */
public final class Screen2 extends GameCanvas implements Runnable {
    // Length of one frame in milliseconds; movement and idle timers scale by it.
    public static int frameMs = 100;
    public static int frameTick;
    // Counts down once a frame while a timed event is running.
    public static int eventTimer;
    // Display detail: 0 full, 1 reduced, 2 minimal (Actor draws less as it rises).
    public static int screenMode;
    // Path-finding limits for the hero's auto-move.
    public static int maxPathSteps = 40;
    public static int pathSpeed = 4;
    public static int cursorIndex;

    // Chat form state kept while the player picks an item, skill or face to insert.
    public static String chatText = "";
    public static String savedInput = "";
    public static int savedMode;
    public static int savedTargetType;
    public static boolean forceOpen;

    public final ScreenManager app;
    public final GameContext context;
    public final GameContext session;
    public final GameContext controller;
    public final GameContext game;
    public final GameContext gameContext;
    public final GameContext host;
    public final GameContext client;

    public OptionMenu2 menu;
    public OptionMenu2 menu2;
    public OptionMenu2 optionMenu;
    public OptionMenu2 subMenu;
    public Screen screen;
    // The sub-screen shown over the world (30 is the world itself) and the one to go back to.
    public byte screenId = GameContext.IN_GAME;
    public byte previousScreen = GameContext.IN_GAME;

    // Sub-screen details: the panel inside the current sub-screen, its tab, menu state and the
    // command code the sub-screen runs (EnhanceScreen, RechargeMenu).
    public int subScreenId;
    public int tabIndex;
    public int menuState;
    public byte command;
    public int nextScreen;
    public byte returnCode;
    public byte actionCode;
    public int pickIndex;
    public int selectionStage;
    public int hintTick;
    // The menu that opened the current sub-screen (MenuSource), and a request to show that menu
    // again once the sub-screen closes (PetPanel's skill list).
    public static byte menuSource;
    public static boolean reopenPending;
    // Where the shortcut setup returns: flag 4 set goes back to the world (12), else to the menu.
    public final boolean[] menuFlags = new boolean[5];
    // The last key handleKey got (moveCursor moves by it).
    public int lastKey;
    public boolean wuxingOpen;
    public String pendingCode = "";
    // The split amount the player typed (GameInputForm mode 18).
    public String bonusValue = "";

    // The chat and letter forms' (GameInputForm) state while they are away from the canvas.
    public boolean inputActive;
    public boolean keepOpen;
    public int chatInputState;
    public int channelId;
    public int subMode;
    public int stateIndex;
    public String currentName = "";
    public String recipientName = "";
    public String savedUser = "";
    public String savedExtra = "";
    public String[] levelParts = new String[] { "", "", "" };
    // The choice the player's menu (MenuNavigator) last picked.
    public String selectedItemName;
    public String selectedTargetName;
    private Alert alert;
    // 0 when the account has no second password: deleting a role then asks for the word delete.
    public int accountMode;
    // The belongings screens open over the world (items): the spirit refine panel (-22/-23), the
    // transformation panel (-28), the treasure skill menu, and the bag item being sealed.
    public SpiritRefinePanel spiritPanel;
    public TransformPanel transformPanel;
    public SkillUpgradeMenu skillMenu;
    public GameItem selectedItem;

    private Thread loop;

    public Screen2(ScreenManager app) {
        super(false);
        this.setFullScreenMode(true);
        this.app = app;
        this.context = new GameContext(this, app);
        this.session = this.context;
        this.controller = this.context;
        this.game = this.context;
        this.gameContext = this.context;
        this.host = this.context;
        this.client = this.context;
        this.loop = new Thread(this);
        this.loop.start();
    }

    public final void run() {
        Thread current = Thread.currentThread();
        while (current == this.loop) {
            long start = System.currentTimeMillis();
            GameContext.advanceFrame();
            ++frameTick;
            if (eventTimer > 0) {
                --eventTimer;
            }
            this.context.update();
            this.paint(this.getGraphics());
            this.flushGraphics();
            long spent = System.currentTimeMillis() - start;
            try {
                Thread.sleep(spent < frameMs ? frameMs - spent : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Stops the frame loop (the screen is being left). */
    public final void stop() {
        this.loop = null;
    }

    /** The chosen character has entered the game: its keys and painting go to the game now. */
    public final void startGame() {
        if (this.context.characterScreen != null) {
            this.context.characterScreen.reset();
            this.context.characterScreen = null;
        }
        this.context.currentView = null;
        this.context.gameState = GameContext.IN_GAME;
        this.app.show(this);
    }

    protected final void keyPressed(int keyCode) {
        this.handleKey(GameConfig.mapKey(keyCode));
    }

    protected final void keyRepeated(int keyCode) {
        this.handleKey(GameConfig.mapKey(keyCode));
    }

    public final void handleKey(int key) {
        this.lastKey = key;
        if (this.context.characterScreen != null) {
            this.context.characterScreen.onKeyEvent(key);
            return;
        }
        if (this.context.noticeShown) {
            // A notice takes the next key just to close it.
            this.context.noticeShown = false;
            return;
        }
        if (this.menu != null) {
            this.menu.handleKey(key);
            byte choice = this.menu.takeResult();
            if (choice != -1) {
                this.menu = null;
            }
        }
    }

    public final void paint(Graphics g) {
        if (this.context.characterScreen != null) {
            this.context.characterScreen.paint(g);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0xFFFFFF);
        g.setFont(GameConfig.font);
        String name = GameContext.roleInfo[GameContext.ROLE_NAME];
        if (name != null) {
            g.drawString(name, this.getWidth() / 2, 4, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.menu != null) {
            this.menu.paint(g);
        }
        if (this.context.netState == GameContext.STATE_WAITING && GameContext.frameCounter % 6 < 3) {
            g.setColor(0xFFC800);
            g.fillRect(this.getWidth() - 8, 2, 6, 6);
        }
        if (this.context.noticeShown) {
            g.setColor(0x3C0008);
            g.fillRect(20, 100, 280, 40);
            g.setColor(0xFFFFFF);
            g.drawString(this.context.noticeText, 160, 110, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Shows sub-screen id over the world; with remember, the current one becomes the screen to go
     * back to.
     */
    public final void changeState(byte id, boolean remember) {
        if (remember) {
            this.previousScreen = this.screenId;
        }
        this.screenId = id;
    }

    public final void setCommand(byte command) {
        this.command = command;
    }

    public final void sendCommand(byte command) {
        this.setCommand(command);
    }

    /** A text alert over whatever is shown (a form or this canvas) for ms milliseconds. */
    public final void showNotice(String text, int ms) {
        if (this.alert == null) {
            this.alert = new Alert("");
        }
        this.alert.setString(text);
        this.alert.setTimeout(ms);
        Display.getDisplay(this.app.midlet).setCurrent(this.alert);
    }

    /** Shows this canvas again after a form or alert. */
    public final void returnToGame() {
        this.app.show(this);
    }

    /** Text field i of the current page. */
    public final TextInputField getField(int i) {
        return (TextInputField) this.screen.getElement((byte) i);
    }

    // Drawing helpers the sub-screens call: titles, hints and the item / slot cells.
    public final void drawTitle(String title, Graphics g) {
        UiPainter.drawTitleScreen(title, g);
    }

    public static final void drawDescription(String text, int x, int y, int color, Graphics g) {
        UiPainter.drawWrappedText(text, x, y, color, g);
    }

    /** One hint line at the bottom of the screen. */
    public final void drawHint(String text, Graphics g) {
        UiPainter.drawString(text, 160, 240 - GameConfig.lineHeight - 2, GameConfig.anchorTopCenter, -1, UiConstants.colors[2], g);
    }

    public final void drawText(String text, int x, int y, Graphics g, int color) {
        UiPainter.drawString(text, x, y, GameConfig.anchorTopLeft, -1, color, g);
    }

    /** The selection frame around a 16-pixel icon placed at x + 2, y + 2. */
    public final void drawSelection(int x, int y, Graphics g) {
        this.drawFocusBox(x, y, 20, 20, g);
    }

    public final void drawFocusBox(int x, int y, int w, int h, Graphics g) {
        g.setColor(0xFFFF00);
        g.drawRect(x, y, w, h);
        if (GameContext.frameCounter % 4 < 2) {
            g.drawRect(x - 1, y - 1, w + 2, h + 2);
        }
    }

    public final void drawSlotFrame(int x, int y, Graphics g) {
        g.setColor(0x8C6E3C);
        g.drawRect(x, y, 19, 19);
    }

    public final void drawSlotFill(int x, int y, Graphics g, int frameColor, int fillColor) {
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, 18, 18);
        g.setColor(frameColor);
        g.drawRect(x, y, 19, 19);
    }

    /** A slot not opened yet: a dark cell crossed out. */
    public final void drawSlotEmpty(int x, int y, Graphics g) {
        g.setColor(0x121212);
        g.fillRect(x, y, 20, 20);
        g.setColor(0x5A5A5A);
        g.drawRect(x, y, 19, 19);
        g.drawLine(x, y, x + 19, y + 19);
        g.drawLine(x + 19, y, x, y + 19);
    }

    public final void drawSlotHighlight(int x, int y, Graphics g) {
        this.drawFocusBox(x - 1, y - 1, 21, 21, g);
    }

    /** ItemGrid / Cursor cells: an item's icon (from iconCache, by item id) in a 20-pixel cell. */
    public final void drawItem(int x, int y, Graphics g, BaseRecord item) {
        Image icon = item == null ? null : (Image) this.context.iconCache.get(String.valueOf(item.id));
        if (icon != null) {
            g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (item != null) {
            g.setColor(item.enabled ? 0xC8A050 : 0x646464);
            g.fillRect(x, y, 16, 16);
        }
    }

    public final void drawTarget(int x, int y, Graphics g, BaseRecord target) {
        this.drawItem(x, y, g, target);
    }

    /** An item's detail box beside its cell: id and type. */
    public final void drawItem(BaseRecord item, int x, int y, Graphics g) {
        if (item == null) {
            return;
        }
        String text = String.valueOf(item.id);
        int w = g.getFont().stringWidth(text) + 8;
        if (x + w > 320) {
            x = 320 - w;
        }
        g.setColor(0x121212);
        g.fillRect(x, y, w, GameConfig.lineHeight + 4);
        g.setColor(0xFFC800);
        g.drawRect(x, y, w, GameConfig.lineHeight + 4);
        g.drawString(text, x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawTargetDetails(BaseRecord target, int x, int y, Graphics g) {
        this.drawItem(target, x, y, g);
    }

    public final void drawLabel(String text, int x, int y, Graphics g, int color) {
        if (text == null) {
            return;
        }
        int w = g.getFont().stringWidth(text) + 8;
        if (x + w > 320) {
            x = 320 - w;
        }
        g.setColor(0x121212);
        g.fillRect(x, y, w, GameConfig.lineHeight + 4);
        g.setColor(color);
        g.drawString(text, x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawEmptyFrame(int x, int y, Graphics g) {
        g.setColor(0x5A3C1E);
        g.drawRect(x + 1, y + 1, 17, 17);
    }

    public final void drawEmptySlot(int x, int y, Graphics g) {
        g.setColor(0x282828);
        g.fillRect(x + 1, y + 1, 17, 17);
    }

    public final void drawIdle(int x, int y, Graphics g) {
        this.drawEmptyFrame(x, y, g);
    }

    /** An icon by its id (iconCache); nothing until it has loaded. */
    public final void drawIcon(int x, int y, byte iconId, Graphics g) {
        Image icon = (Image) this.context.iconCache.get(String.valueOf(iconId));
        if (icon != null) {
            g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Buys quantity of the item the player picked (context.itemId): command 713. */
    public final boolean sendCode(String quantity) {
        this.context.setNetState(GameContext.STATE_WAITING);
        this.context.packet.rewind();
        this.context.packet.writeShort(this.context.itemId);
        this.context.packet.writeShort(Short.parseShort(quantity));
        return this.context.send(713, this.context.packet.toByteArray());
    }

    /**
     * Opens one of the chat form's insert pickers (GameInputForm): 0 faces, 1 an item of the bag,
     * 2 a magic treasure; chatInputState holds it plus 1 (0 none) until the pick or back.
     */
    public final void openMode(int picker) {
        this.chatInputState = picker + 1;
    }

    /** The bag picker starts on its first tab and item. */
    public final void prepareNext() {
        this.tabIndex = 0;
        this.pickIndex = 0;
    }

    /** The money form (GameInputForm mode 28) has set context.offerMoney: the page's coin field shows it. */
    public final void applyChanges() {
        if (this.screen != null && this.screen.getElement((byte) 3) instanceof CoinElement) {
            ((CoinElement) this.screen.getElement((byte) 3)).amount = this.context.offerMoney;
        }
    }

    /**
     * While a picked item's details are up (context.keyLocked, RechargeMenu) draws them in a box
     * and returns true: the screen under it is not drawn then.
     */
    public final boolean isOverlayActive(Graphics g) {
        if (!this.context.keyLocked) {
            return false;
        }
        int h = GameConfig.lineHeight * 2 + 28;
        int y = 120 - h / 2;
        g.setColor(0x121212);
        g.fillRect(40, y, 240, h);
        g.setColor(0xFFC800);
        g.drawRect(40, y, 240, h);
        this.drawItemImage(String.valueOf(this.context.itemValue), 48, y + 6, g);
        this.drawText(this.context.itemName, 70, y + 6, g, 0xFFC800);
        this.drawText("x" + this.context.itemLimit, 70, y + 8 + GameConfig.lineHeight, g,
                this.context.itemEnabled ? 0xFFFFFF : 0x808080);
        return true;
    }

    /** The 16-pixel image cached under key (context.imageCache, an item id); the key until it has loaded. */
    public final void drawItemImage(String key, int x, int y, Graphics g) {
        Image image = (Image) this.context.imageCache.get(key);
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            this.drawText(key, x, y, g, 0xFFFFFF);
        }
    }

    public static final void reopenMenu() {
        reopenPending = true;
        menuSource = 0;
    }

    /** Closes the preview box GameContext.selectPet opened. */
    public final void closeOverlay() {
        this.context.transitioning = false;
    }

    /** The cursor has just moved onto a cell: its name is shown (else the key hint, hintTick 2-79). */
    public final boolean hasSelection() {
        return this.hintTick == 0;
    }

    public final void resetSelection(byte stage) {
        this.selectionStage = stage;
        cursorIndex = 0;
        this.hintTick = 2;
    }

    /** Moves cursorIndex over a grid of count cells in two rows by the last arrow key, wrapping. */
    public final void moveCursor(byte count) {
        int step = this.lastKey == -3 ? -1 : this.lastKey == -4 ? 1
                : this.lastKey == -1 || this.lastKey == -2 ? count / 2 : 0;
        if (step != 0) {
            cursorIndex = (cursorIndex + step + count) % count;
            this.hintTick = 0;
        }
    }

    /** A skill-tree node is open when every prerequisite is among the learned skills. */
    public final boolean hasLearned(ResourceEntry node, Hashtable learned, short playerLevel) {
        if (node.childKeys != null) {
            for (int i = 0; i < node.childKeys.length; i++) {
                if (learned.get(node.childKeys[i]) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A point can go into an open node that is below its level cap. */
    public final boolean canLearn(ResourceEntry node, Hashtable learned, short playerLevel) {
        SkillEntry entry = (SkillEntry) learned.get(node.name);
        return this.hasLearned(node, learned, playerLevel) && (entry == null || entry.level < node.level);
    }

    /** The preview box: the skill's icon and name, then its lines from the first shown one. */
    public final void drawBackdrop(short x, short y, short w, short h, String[] lines, Graphics g,
            int firstLine, int frame, int iconId, boolean framed) {
        if (framed) {
            UiPainter.drawBox(x, y, w, h, 0, g);
        }
        Image icon = (Image) this.context.skillIcons.get(String.valueOf(iconId));
        if (icon != null) {
            g.drawImage(icon, x + 10, y + 10, Graphics.TOP | Graphics.LEFT);
        }
        this.drawText(this.context.selectedName, x + 34, y + 12, g, 0xFFC800);
        for (int i = firstLine; lines != null && i < lines.length; i++) {
            this.drawText(lines[i], x + 10, y + 34 + (i - firstLine) * GameConfig.lineHeight, g, 0xFFFFFF);
        }
    }

    // The tutorial dialog over the canvas; the pick the player's menu (MenuNavigator) made; the
    // marks shown on the menu button by id; whether the hotkey bar is shown.
    public TutorialDialog tutorial;
    public int selectedTargetCode;
    public final boolean[] indicators = new boolean[16];
    public boolean hotkeyBarVisible;

    /** Row i of the current page. */
    public final InputRowItem getRow(int i) {
        return (InputRowItem) this.screen.getElement((byte) i);
    }

    /**
     * A key the tutorial presses for the player: the canvas takes it as its own, then the
     * tutorial's input (locked before each press) is free again.
     */
    private void pressKey(int key) {
        this.handleKey(key);
        if (this.tutorial != null) {
            this.tutorial.unlockInput();
        }
    }

    public final void pressSelect() {
        this.pressKey(-5);
    }

    public final void pressOption() {
        this.pressKey(-6);
    }

    public final void pressBack() {
        this.pressKey(-7);
    }

    public final void pressHotkey() {
        this.pressKey(49);
    }

    /** The game cursor (cursorIndex, over the menu entries) moves one on, the menu with it. */
    public final void moveCursorDown() {
        ++cursorIndex;
        this.pressKey(-2);
    }

    public final void moveCursorLeft() {
        --cursorIndex;
        this.pressKey(-3);
    }

    public final void moveCursorRight() {
        ++cursorIndex;
        this.pressKey(-4);
    }

    /** The cursor's column in a two-column choice. */
    public final int getCursorColumn() {
        return cursorIndex & 1;
    }

    public final void setIndicator(byte id, boolean shown) {
        this.indicators[id] = shown;
    }

    /** Opens the main menu (screen 11) on tab tab with entry entry under the cursor. */
    public final void openMainMenu(boolean remember, byte tab, int entry) {
        this.changeState((byte) 11, remember);
        this.tabIndex = tab;
        this.selectItem(entry);
        if (this.tutorial != null) {
            this.tutorial.unlockInput();
        }
    }

    // Screens reached through main-menu entries, as the tutorial scripts reach them: talents
    // (tab 1, entry 3), settings (1, 8), the bags menu holding mounts and treasures (1, 7).
    public final void openTalents() {
        this.openMainMenu(true, (byte) 1, 3);
        this.pressSelect();
    }

    public final void openSettings() {
        this.openMainMenu(true, (byte) 1, 8);
        this.pressSelect();
    }

    public final void openMounts() {
        this.openMainMenu(true, (byte) 1, 7);
        this.pressSelect();
    }

    public final void openTreasures() {
        this.openMounts();
    }

    /** The bag: sub-screen 3 over the world. */
    public final void openInventory() {
        this.changeState(GameContext.IN_GAME, true);
        this.subScreenId = 3;
    }

    /** Puts the cursor on entry or slot index of the current list. */
    public final void selectItem(int index) {
        cursorIndex = index;
        if (this.menu != null) {
            this.menu.selectedIndex = (byte) index;
        }
    }

    public final void selectSlot(byte tab, byte slot) {
        this.tabIndex = tab;
        this.selectItem(slot);
    }

    public final void selectTab(int tab) {
        this.tabIndex = tab;
    }

    /** The focused item grid of the page has an item under its cursor. */
    public final boolean hasSelectedItem() {
        Widget focused = this.screen == null ? null : this.screen.getFocusedElement();
        return focused instanceof ItemGrid && ((ItemGrid) focused).getCurrentItem() != null;
    }

    /** Closes every menu and goes back to the world. */
    public final void closeAllMenus() {
        this.menu = null;
        this.menu2 = null;
        this.optionMenu = null;
        this.subMenu = null;
        this.subScreenId = 0;
        this.changeState(GameContext.IN_GAME, false);
    }

    /** The menu's own cursor back to the top (cursorIndex is kept). */
    public final void resetMenu() {
        if (this.menu != null) {
            this.menu.selectedIndex = 0;
        }
    }

    public final void showHotkeyBar() {
        this.hotkeyBarVisible = true;
    }

    /** A message dialog's result (type 3) to the code it names: kind byte and two ints. */
    public final boolean sendDialogResult(byte kind, short code, int first, int second) {
        this.context.packet.rewind();
        this.context.packet.writeByte(kind);
        this.context.packet.writeInt(first);
        this.context.packet.writeInt(second);
        return this.context.send(code, this.context.packet.toByteArray());
    }

    /** The player's own dialog (the menu's code 3). */
    public final void openDialog() {
        this.context.openDialog((byte) 0, GameContext.playerEntityId, -1);
    }

    /** The first list (IconElement) among a page's elements, or null. */
    public final IconElement findList(Hashtable elements) {
        for (java.util.Enumeration e = elements.elements(); e.hasMoreElements();) {
            Object element = e.nextElement();
            if (element instanceof IconElement) {
                return (IconElement) element;
            }
        }
        return null;
    }

    /** Goes back to sub-screen id with the cursor on entry or slot slot. */
    public final void returnToScreen(byte id, int slot) {
        this.changeState(id, false);
        this.selectItem(slot);
    }

    /** True while a server request is out: item details then stay shown instead of blinking. */
    public final boolean isActive() {
        return this.context.netState == GameContext.STATE_WAITING;
    }

    /** Forgets the chat form state saved for an insert pick. */
    public static final void clearInput() {
        chatText = "";
        savedInput = "";
        savedMode = 0;
        savedTargetType = 0;
        forceOpen = false;
    }

    /**
     * Vertical scroll bar of a list: lastIndex is the index of its last row, visible the rows
     * shown, first the first row shown; drawn as a track with a thumb of height x, y, height.
     */
    public static final void drawScrollBar(int lastIndex, int visible, int first, int x, int y, int height, Graphics g) {
        int rows = lastIndex + 1;
        if (rows <= visible || height <= 0) {
            return;
        }
        if (first < 0) {
            first = 0;
        }
        int thumb = height * visible / rows;
        if (thumb < 4) {
            thumb = 4;
        }
        int top = y + (height - thumb) * first / (rows - visible);
        if (top > y + height - thumb) {
            top = y + height - thumb;
        }
        g.setColor(0x5A3C1E);
        g.fillRect(x, y, 3, height);
        g.setColor(0xFFC800);
        g.fillRect(x, top, 3, thumb);
    }
}
