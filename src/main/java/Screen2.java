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
    // The bag page (sub-screen 3 over the world).
    public BagScreen bag;
    // Where the belongings screens show: enhancing (EnhanceScreen's command -31), the treasure
    // skill menu (the screen its replies go back to, SkillUpgradeMenu's nextScreen 29).
    public static final byte ENHANCE_SCREEN = -31;
    public static final byte SKILL_SCREEN = 29;

    private Thread loop;
    private final Object painting = new Object();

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
            // Keys come on the host's own thread: a frame and a key never run at once.
            synchronized (this) {
                this.context.update();
                // Fetched resources go to their record stores a frame at a time.
                RecordCache.update(frameMs);
                this.updateTalk();
                this.paint(this.getGraphics());
            }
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
        this.tutorial = new TutorialDialog(this);
        TutorialDialog.stepPending = false;
        this.app.show(this);
        if (this.context.tileMap == null) {
            // The world: the server names the scene and its actors (GameContext.onScene).
            this.context.requestScene();
        }
    }

    protected final synchronized void keyPressed(int keyCode) {
        this.handleKey(GameConfig.mapKey(keyCode));
    }

    protected final synchronized void keyRepeated(int keyCode) {
        this.handleKey(GameConfig.mapKey(keyCode));
    }

    public final void handleKey(int key) {
        this.lastKey = key;
        if (this.context.characterScreen != null) {
            this.context.characterScreen.onKeyEvent(key);
            return;
        }
        if (this.context.noticeShown) {
            // A notice takes the next key just to close it; a question's yes answers it.
            this.context.noticeShown = false;
            if (this.context.confirmCommand != 0 && (key == -5 || key == -6)) {
                this.context.confirm(this.context.confirmCommand);
            } else if (this.context.confirmCommand != 0) {
                this.context.cancel(this.context.confirmCommand);
            }
            this.context.confirmCommand = 0;
            return;
        }
        if (this.context.tutorialHints != null && !this.tutorialOpen() && !this.simulatedKey
                && this.context.tutorialHints.isStepKey(key)) {
            // The player's own key, one that the step's hint asks for: the guide checks its step's
            // screen.
            this.context.tutorialHints.pendingCheck = true;
        }
        if (this.handleTalkOverlay(key)) {
            return;
        }
        if (this.chatInputState == 1) {
            this.pickFace(key);
            return;
        }
        // The sub-screen shown over the world takes the keys (each area its own case lines).
        switch (this.screenId) {
        case 11:
        case 17:
        case 124:
            this.talkMenuKey(key);
            return;
        case GameContext.RECHARGE_SCREEN:
            UiManager.getInstance().handleKey(key);
            return;
        case -36:
        case -35:
        case -34:
            RechargeMenu.getInstance().dispatchKey(key);
            return;
        case GameContext.IN_GAME:
            if (this.subScreenId == 3 && this.bag != null) {
                this.bag.handleKey(key);
                return;
            }
            break;
        case ENHANCE_SCREEN:
            EnhanceScreen.getInstance().handleKey(key);
            return;
        case -23:
        case -22:
            this.spiritPanel.handleCommand(this.screenId, key);
            return;
        case -28:
            this.transformPanel.onKey(key);
            return;
        case SKILL_SCREEN:
            this.skillMenu.handleKey(key);
            // Back (nextScreen 0) leaves for the screen the menu was opened from.
            if (key == -7 && this.nextScreen == 0) {
                this.changeState(this.previousScreen, false);
            }
            return;
        case -41:
        case -40:
        case -39:
            PetPanel.getInstance().handleKey(key);
            if (reopenPending) {
                // The skill list's back: the skill menu it came from (main menu entry 7) again.
                reopenPending = false;
                this.openMainMenu(false, (byte) 0, 6);
                this.pressSelect();
            }
            return;
        case -30:
            this.context.constellationScreen.onKey(key);
            return;
        case -21:
            this.context.divinationScreen.handleKey(key);
            return;
        case GameContext.WUXING_SCREEN:
            if (this.wuxingOpen) {
                this.context.wuxingScreen.handleKey(key);
            }
            return;
        case GameContext.VIP_SCREEN:
            this.context.vipScreen.handleKey(key);
            return;
        case -24:
            this.context.strongholdScreen.handleKey(key);
            return;
        case GameContext.challengeListScreen:
            this.context.challengeList.handleKey(key);
            return;
        case -38:
            BossRewardView.getInstance().onKey(key);
            return;
        case -32:
            MemberListScreen.getInstance().onKeyPressed(key);
            return;
        case 12:
        case -11:
            // Where the activity screens go back to: the world (no screen of their own).
            this.changeState(GameContext.IN_GAME, false);
            break;
        default:
            break;
        }
        if (this.menu != null) {
            this.menu.handleKey(key);
            byte choice = this.menu.takeResult();
            if (choice != -1) {
                this.menu = null;
            }
        } else if (this.screenId == GameContext.IN_GAME && this.context.tileMap != null
                && this.context.tileMap.currentUnit != null) {
            // The world: arrows walk the hero while held (keyReleased stops it), fire attacks.
            if (key <= -1 && key >= -4) {
                this.context.tileMap.currentUnit.handleAction(key);
            } else if (key == -5 || key == 53) {
                this.context.attack();
            }
        }
    }

    protected final synchronized void keyReleased(int keyCode) {
        int key = GameConfig.mapKey(keyCode);
        if (this.context.characterScreen == null && this.screenId == GameContext.IN_GAME && key <= -1 && key >= -4
                && this.context.tileMap != null && this.context.tileMap.currentUnit != null) {
            this.context.tileMap.currentUnit.handleCommand(key);
        }
    }

    // The host paints on its own thread too (each flushGraphics): one paint at a time, so the
    // character screen's steps, which send, run once.
    public final void paint(Graphics g) {
        synchronized (this.painting) {
            this.paintScreen(g);
        }
    }

    private void paintScreen(Graphics g) {
        if (this.context.characterScreen != null) {
            this.context.characterScreen.paint(g);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (this.screenId == GameContext.IN_GAME && this.context.tileMap != null) {
            this.context.tileMap.paint(g);
            this.context.tileMap.paintLabels(g);
        }
        // The sub-screen shown over the world (each area its own case lines).
        switch (this.screenId) {
        case 124:
            if (MenuPanel.getCurrent() != null) {
                MenuPanel.getCurrent().paint(g);
            }
            break;
        case 3:
            // Screen 3 is the bag (the refine screens' back goes there); its back leads to the world.
            this.openInventory();
            this.previousScreen = GameContext.IN_GAME;
            break;
        case 10:
            // The letter and register forms go back to screen 10, a social panel this build has
            // none of: the world.
            this.changeState(GameContext.IN_GAME, false);
            break;
        case GameContext.IN_GAME:
            this.drawChat(g);
            if (this.subScreenId == 3 && this.bag != null) {
                this.bag.paint(g);
            }
            break;
        case ENHANCE_SCREEN:
            EnhanceScreen.getInstance().paint(g);
            break;
        case -23:
        case -22:
            this.spiritPanel.renderPanel(this.screenId, g);
            break;
        case -28:
            this.transformPanel.render(g);
            break;
        case SKILL_SCREEN:
            this.skillMenu.paint(g);
            break;
        case -41:
        case -40:
        case -39:
            PetPanel.getInstance().paint(g);
            break;
        case -30:
            this.context.constellationScreen.paint(g);
            break;
        case -21:
            this.context.divinationScreen.drawCurrentScreen(g);
            break;
        case GameContext.WUXING_SCREEN:
            if (this.wuxingOpen) {
                this.context.wuxingScreen.paint(g);
            }
            break;
        case GameContext.VIP_SCREEN:
            this.context.vipScreen.paint(g);
            break;
        case -24:
            this.context.strongholdScreen.paint(g);
            break;
        case GameContext.challengeListScreen:
            this.context.challengeList.paint(g);
            break;
        case -38:
            BossRewardView.getInstance().paint(g);
            break;
        case -32:
            MemberListScreen.getInstance().paint(g);
            break;
        case 12:
        case -11:
            this.changeState(GameContext.IN_GAME, false);
            break;
        case GameContext.RECHARGE_SCREEN:
            UiManager.getInstance().paint(g);
            break;
        case -36:
        case -35:
        case -34:
            RechargeMenu.getInstance().paint(g);
            break;
        default:
            break;
        }
        g.setColor(0xFFFFFF);
        g.setFont(GameConfig.font);
        String name = GameContext.roleInfo[GameContext.ROLE_NAME];
        if (name != null && this.screenId == GameContext.IN_GAME && this.subScreenId == 0) {
            g.drawString(name, this.getWidth() / 2, 4, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.menu != null) {
            this.menu.paint(g);
        }
        if (this.chatInputState == 1) {
            this.drawFaces(g);
        }
        this.paintTalkOverlay(g);
        if (this.context.netState == GameContext.STATE_WAITING && GameContext.frameCounter % 6 < 3) {
            g.setColor(0xFFC800);
            g.fillRect(this.getWidth() - 8, 2, 6, 6);
        }
        if (this.context.noticeShown) {
            // Wrapped to the box; a question (confirmCommand) shows its yes / no keys.
            String[] lines = UiPainter.wrapText(this.context.noticeText, 264, GameConfig.font);
            int h = lines.length * GameConfig.lineHeight + 20;
            g.setColor(0x3C0008);
            g.fillRect(20, 120 - h / 2, 280, h);
            g.setColor(0xFFFFFF);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], 160, 130 - h / 2 + i * GameConfig.lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.context.confirmCommand != 0) {
                UiPainter.drawFooter("\u0110\u1ed3ng \u00fd", "H\u1ee7y", g);
            }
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
        this.pickIndex = 0;
        if (picker == 1) {
            this.openInventory();
        }
    }

    /**
     * The insert picker ends: code (null none) joins the saved chat text, and the chat form opens
     * again as it was.
     */
    public final void endPick(String code) {
        this.chatInputState = 0;
        if (code != null) {
            chatText = chatText + code;
        }
        this.app.show(new GameInputForm(savedMode, false, savedInput, this, savedTargetType));
    }

    // The faces of the glyph sheet ("=NN" in a line, NN below 94), 16 a row.
    public static final int FACES = 94;

    /** The face picker: arrows move over the faces, fire or the left key picks, right goes back. */
    private void pickFace(int key) {
        if (key == -5 || key == -6) {
            this.endPick((this.pickIndex < 10 ? "=0" : "=") + this.pickIndex);
        } else if (key == -7) {
            this.endPick(null);
        } else {
            int step = key == -3 ? -1 : key == -4 ? 1 : key == -1 ? -16 : key == -2 ? 16 : 0;
            this.pickIndex = (this.pickIndex + step + FACES) % FACES;
        }
    }

    private void drawFaces(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        this.drawTitle("Ch\u1ecdn bi\u1ec3u t\u01b0\u1ee3ng", g);
        UiPainter.drawFooter("Ch\u1ecdn", "Tr\u1edf l\u1ea1i", g);
        for (int i = 0; i < FACES; i++) {
            int x = i % 16 * 20;
            int y = 40 + i / 16 * 20;
            this.drawSlotFrame(x, y, g);
            UiPainter.drawRichText(g, (i < 10 ? "=0" : "=") + i, x + 4, y + 4);
            if (i == this.pickIndex) {
                this.drawFocusBox(x, y, 19, 19, g);
            }
        }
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

    // The tutorial dialog has loaded a dialog (GameContext.onTutorial); a key pressed for the
    // player by the tutorial (pressSelect...) is going through handleKey; the screen (11 main
    // menu, 17 NPC menu) the current menu was built for, and the main-menu entry whose sub-list
    // is shown (-1 the top list).
    public boolean tutorialLoaded;
    private boolean simulatedKey;
    private byte talkMenuScreen;
    private int talkMenuLevel = -1;

    // The chat sub-list of the main menu: codes 7000 + channel open the chat form on that channel
    // (GameInputForm mode 1: 0 private, 1 team, 2 guild, 3 world, 4 country, 5 region), codes
    // 7100 + mode open GameInputForm's other entries (openFeature).
    public static final String[] CHAT_MENU = { "K\u00eanh th\u1ebf gi\u1edbi", "K\u00eanh qu\u1ed1c gia",
            "K\u00eanh khu v\u1ef1c", "K\u00eanh bang", "K\u00eanh \u0111\u1ed9i", "Chat ri\u00eang",
            "M\u1eddi t\u1ed5 \u0111\u1ed9i", "Th\u00eam b\u1ea1n", "Danh s\u00e1ch \u0111en", "B\u1ea3ng \u00e2n o\u00e1n",
            "G\u1eedi th\u01b0", "Tin nh\u1eafn bang", "K\u00fd t\u00ean", "T\u00ecm v\u1eadt ph\u1ea9m",
            "M\u1eadt kh\u1ea9u c\u1ea5p cao" };
    public static final int[] CHAT_CODES = { 7003, 7004, 7005, 7002, 7001, 7000, 7103, 7105, 7106, 7130, 7108,
            7110, 7129, 7109, 7117 };

    // The main menu (screen 11, opened by the left soft key in the world): its entries, the
    // sub-list of each (null: a leaf) and the code each leaf opens (openFeature).
    public static final String[] MAIN_MENU = { "Ho\u1ea1t \u0111\u1ed9ng", "Bang h\u1ed9i", "VIP",
            "Th\u00fa c\u01b0ng", "N\u1ea1p ti\u1ec1n", "Bi\u1ebfn th\u00e2n", "K\u1ef9 n\u0103ng",
            "V\u1eadt ph\u1ea9m", "H\u1ed7 tr\u1ee3", "Tr\u00f2 chuy\u1ec7n" };
    public static final String[][] MAIN_SUBMENUS = {
            { "B\u00f3i to\u00e1n", "C\u1ee9 \u0111i\u1ec3m", "Ng\u0169 h\u00e0nh", "Tinh t\u00fa",
                    "Th\u1eed th\u00e1ch", "Th\u01b0\u1edfng boss" },
            null, null, null, { "N\u1ea1p th\u1ebb", "T\u00edch l\u0169y n\u1ea1p th\u1ebb",
                    "N\u1ea1p th\u1ebb tu\u1ea7n ho\u00e0n", "L\u1ea7n \u0111\u1ea7u n\u1ea1p th\u1ebb" }, null,
            { "K\u1ef9 n\u0103ng ph\u00e1p kh\u00ed", "K\u1ef9 n\u0103ng chi\u1ebfn th\u00fa", "Ph\u00edm t\u1eaft chi\u1ebfn th\u00fa" },
            { "H\u00e0nh trang", "C\u01b0\u1eddng h\u00f3a", "Luy\u1ec7n linh" }, null, CHAT_MENU };
    public static final int[][] MAIN_CODES = { { 566, 578, 600, 605, 618, 616 }, { 610 }, { 612 }, { 619 },
            { 497, 609, -35, -34 }, { 588 }, { 595, -40, -39 }, { 3, 602, 570 }, { GameContext.CMD_MENU_PANEL }, CHAT_CODES };

    /** The tutorial dialog is showing a loaded dialog that has not finished. */
    public final boolean tutorialOpen() {
        return this.tutorial != null && this.tutorialLoaded && !this.tutorial.isCompleted();
    }

    /**
     * Once a frame: the tutorial asks for its next dialog (when the world is ready) and runs its
     * waits; the guide's hints (a new player's) run their step.
     */
    private void updateTalk() {
        if (this.context.gameState == GameContext.IN_GAME && this.tutorial != null) {
            this.tutorial.update();
        }
        if (this.context.tutorialHints != null) {
            this.context.tutorialHints.update(this.context);
        }
        this.syncMenu();
    }

    /**
     * Keys the talk overlays take before any screen: the tutorial dialog (not the keys it presses
     * itself), the server's player menu (closed once it ends or leaves the screen), then an open
     * server dialog (a confirmation, a choice list, a list dialog), each
     * dropped once its close bits have cleared its flag; in the world the left soft key opens the
     * main menu and fire beside an NPC talks to it. False when the key is none of theirs.
     */
    private boolean handleTalkOverlay(int key) {
        if (this.tutorialOpen() && !this.simulatedKey) {
            this.tutorial.onKey(key);
            return true;
        }
        MenuNavigator nav = this.context.activeMenu;
        if (nav != null) {
            byte at = this.screenId;
            nav.onSelect(key);
            // Ended by its flags, cancelled or picked (the screen changed): the menu closes.
            if (!this.context.busy || this.screenId != at) {
                this.context.activeMenu = null;
                this.menu2 = null;
                this.context.busy = false;
            }
            return true;
        }
        Object dialog = this.context.dialog;
        if (dialog instanceof ConfirmScreen) {
            ((ConfirmScreen) dialog).handleKey(key);
            if (!this.context.busy) {
                this.context.closeDialog();
            }
            return true;
        } else if (dialog instanceof ChoiceMenu2) {
            ((ChoiceMenu2) dialog).onKey(key);
            if (!this.context.dialogVisible) {
                this.context.closeDialog();
            }
            return true;
        } else if (dialog instanceof DialogController) {
            ((DialogController) dialog).handleKey(key);
            if (!this.context.hintsVisible || this.context.navDepth == 0) {
                this.context.closeDialog();
            }
            return true;
        }
        if (this.screenId != GameContext.IN_GAME || this.subScreenId != 0 || this.menu != null) {
            return false;
        }
        if (key == -6) {
            this.openMainMenu(true, (byte) 0, 0);
            return true;
        }
        // Fire beside an NPC talks to it (else it is the world's attack).
        Actor npc = key == -5 || key == 53 ? this.context.nearNpc() : null;
        if (npc != null) {
            this.context.openNpcMenu(npc.entityId);
            return true;
        }
        return false;
    }

    /**
     * Draws the guide's hint bubble, the server's player menu, the open server dialog, then the
     * tutorial dialog, over everything else.
     */
    private void paintTalkOverlay(Graphics g) {
        if (this.context.tutorialHints != null) {
            this.context.tutorialHints.render(g, this.context);
        }
        if (this.context.activeMenu != null) {
            this.context.activeMenu.render(g);
        }
        Object dialog = this.context.dialog;
        if (dialog instanceof ConfirmScreen) {
            ((ConfirmScreen) dialog).paint(g);
        } else if (dialog instanceof ChoiceMenu2) {
            ((ChoiceMenu2) dialog).paint(g);
        } else if (dialog instanceof DialogController) {
            ((DialogController) dialog).draw(g);
        }
        if (this.tutorialOpen()) {
            this.tutorial.render(g);
        }
    }

    /**
     * Screens 11 and 17 show menu as the main menu or the talking NPC's entries (context.menuItems);
     * it is built when the screen has none of its own yet.
     */
    private void syncMenu() {
        if ((this.screenId == 11 || this.screenId == 17) && (this.menu == null || this.talkMenuScreen != this.screenId)) {
            if (this.screenId == 11) {
                this.menu = new OptionMenu2(MAIN_MENU);
                this.talkMenuLevel = -1;
            } else {
                String[] names = new String[this.context.menuItems.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = ((MenuEntry) this.context.menuItems.elementAt(i)).name;
                }
                this.menu = new OptionMenu2(names);
            }
            this.talkMenuScreen = this.screenId;
            cursorIndex = 0;
        }
    }

    /**
     * Keys of the help menu (124, the current MenuPanel node), the main menu (11) and the NPC menu
     * (17). An NPC entry is sent to the server (its answer opens the next dialog); a main-menu entry
     * opens its sub-list or, as a leaf, its screen (openFeature); back leaves for the world.
     */
    private void talkMenuKey(int key) {
        if (this.screenId == 124) {
            if (MenuPanel.getCurrent() != null) {
                MenuPanel.getCurrent().handleKey(key);
            }
            return;
        }
        this.syncMenu();
        this.menu.handleKey(key);
        cursorIndex = this.menu.selectedIndex;
        byte choice = this.menu.takeResult();
        if (choice == -1) {
            return;
        }
        if (choice == -2 && this.talkMenuLevel >= 0) {
            this.menu = new OptionMenu2(MAIN_MENU);
            this.menu.selectedIndex = (byte) this.talkMenuLevel;
            this.talkMenuLevel = -1;
            return;
        }
        if (choice >= 0 && this.screenId == 11 && this.talkMenuLevel < 0 && MAIN_SUBMENUS[choice] != null) {
            this.talkMenuLevel = choice;
            this.menu = new OptionMenu2(MAIN_SUBMENUS[choice]);
            return;
        }
        boolean npc = this.screenId == 17;
        int level = this.talkMenuLevel;
        this.menu = null;
        this.talkMenuLevel = -1;
        // The entry's screen takes the place of the bag that the tutorial's scripts leave under
        // the menu, as the bag's own back does: its page leaves the canvas (a screen that clears
        // it would leave the bag without its grids).
        if (this.subScreenId == 3) {
            this.screen = null;
        }
        this.subScreenId = 0;
        this.changeState(GameContext.IN_GAME, false);
        if (choice >= 0 && npc) {
            this.context.pickNpcEntry(choice);
        } else if (choice >= 0) {
            this.openFeature(level < 0 ? MAIN_CODES[choice][0] : MAIN_CODES[level][choice]);
        }
    }

    /**
     * Opens the screen behind a main-menu leaf: 3 the bag, CMD_MENU_PANEL the help menu's root
     * (entry id 0); any other code is that screen's own opening request, whose reply opens the
     * screen. Each area puts its screen's request call in a case here; without one the code goes
     * with an empty body.
     */
    public final void openFeature(int code) {
        switch (code) {
        case 3:
            this.openInventory();
            break;
        case GameContext.CMD_MENU_PANEL:
            // A tree left open some other way is dropped: the reply starts a new root.
            if (MenuPanel.getCurrent() != null) {
                MenuPanel.getCurrent().release();
            }
            this.context.sendMenuRequest(0);
            break;
        case 566:
            this.context.openDivination();
            break;
        case 600:
            this.context.openWuxing();
            break;
        case 605:
            this.context.openConstellation();
            break;
        case 612:
            this.context.openVip();
            break;
        case 570:
            // Refining works on a bag item: the bag opens, its item options offer it.
            this.openInventory();
            break;
        case 588:
            this.openTransform();
            break;
        case 595:
            this.openSkillMenu();
            break;
        case 602:
            this.openEnhance();
            break;
        case 619:
            this.openPet();
            break;
        case -40:
        case -39:
            // The skill menu's pet skill list and shortcut setup: the pet's skills (621) come first.
            menuSource = MenuSource.SKILL_MENU;
            PetPanel.getInstance().setCanvas(this);
            PetPanel.getInstance().sendSkills(code);
            break;
        case 497:
            this.openRecharge();
            break;
        case 609:
            this.openRewards((byte) 9);
            break;
        case -35:
        case -34:
            // The reward screens by their screen id: -35 recurring (kind 7), -34 first-time (8).
            this.openRewards((byte) (code == -35 ? 7 : 8));
            break;
        case 7000:
        case 7001:
        case 7002:
        case 7003:
        case 7004:
        case 7005:
            this.openChat(code - 7000, "");
            break;
        case 7103:
        case 7105:
        case 7106:
        case 7108:
        case 7109:
        case 7110:
        case 7117:
        case 7129:
        case 7130:
            this.openInputForm(code - 7100, 0);
            break;
        default:
            this.context.setNetState(GameContext.STATE_WAITING);
            this.context.send(code, new byte[0]);
            break;
        }
    }

    /** Row i of the current page. */
    public final InputRowItem getRow(int i) {
        return (InputRowItem) this.screen.getElement((byte) i);
    }

    /**
     * A key the tutorial presses for the player: the canvas takes it as its own, then the
     * tutorial's input (locked before each press) is free again.
     */
    private void pressKey(int key) {
        this.simulatedKey = true;
        this.handleKey(key);
        this.simulatedKey = false;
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
        this.syncMenu();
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

    /** The bag: sub-screen 3 over the world, filled by the server (BagScreen). */
    public final void openInventory() {
        if (this.bag == null) {
            this.bag = new BagScreen(this);
        }
        // The bag takes the canvas from a menu the tutorial's script opened it over.
        this.menu = null;
        this.bag.open();
    }

    /** Enhancing: EnhanceScreen asks for its options (602), whose reply draws it. */
    public final void openEnhance() {
        EnhanceScreen.getInstance().attach(this);
        EnhanceScreen.getInstance().requestEnhance();
        this.changeState(ENHANCE_SCREEN, true);
    }

    /** Refining the bag item in slot: its spirit is asked for (572), the reply opens screen -23. */
    public final void openRefine(byte slot) {
        if (this.spiritPanel == null) {
            this.spiritPanel = new SpiritRefinePanel(this);
        }
        this.spiritPanel.mode = 0;
        this.spiritPanel.sealArg = slot;
        this.spiritPanel.sealArg2 = slot;
        this.selectedItem = this.context.inventory.getItemAt((byte) 0, slot);
        this.menuState = 0;
        this.spiritPanel.sendRefineAt(slot, (short) -1);
    }

    /** The transformation panel: asks for its forms (588 type 0), the reply opens screen -28. */
    public final void openTransform() {
        if (this.transformPanel == null) {
            this.transformPanel = new TransformPanel(this);
        }
        this.transformPanel.sendRequest(588, (byte) 0);
    }

    /** The treasure's skill slots: asks for them (595 action 0) and shows them. */
    public final void openSkillMenu() {
        if (this.skillMenu == null) {
            this.skillMenu = new SkillUpgradeMenu(this);
        }
        this.changeState(SKILL_SCREEN, true);
        this.context.setNetState(GameContext.STATE_WAITING);
        this.skillMenu.submitRequest((byte) 0, (byte) 0, (byte) -1, (byte) 0);
    }

    /** The pet panel: asks for the pet (619), whose reply opens screen -41. */
    public final void openPet() {
        PetPanel.getInstance().setCanvas(this);
        PetPanel.getInstance().loadResources();
        PetPanel.getInstance().sendCheck();
    }

    /** Puts the cursor on entry or slot index of the current list. */
    public final void selectItem(int index) {
        cursorIndex = index;
        if (this.menu != null) {
            this.menu.selectedIndex = (byte) index;
        }
    }

    /** Puts the game cursor and the page's focused grid's (the bag's) on slot. */
    public final void selectSlot(byte tab, byte slot) {
        this.tabIndex = tab;
        this.selectItem(slot);
        ItemGrid grid = (ItemGrid) this.screen.getFocusedElement();
        grid.row = (byte) (slot / grid.columns);
        grid.col = (byte) (slot % grid.columns);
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

    // Rows of the chat box over the world.
    public static final int CHAT_ROWS = 4;

    /** The newest chat lines (context.textBlocks) over the bottom of the world, oldest on top. */
    public final void drawChat(Graphics g) {
        java.util.Vector blocks = this.context.textBlocks;
        int rows = 0;
        int first = blocks.size();
        while (first > 0 && rows < CHAT_ROWS) {
            String[] lines = ((TextBlock) blocks.elementAt(--first)).lines;
            rows += lines == null ? 0 : lines.length;
        }
        int skip = rows > CHAT_ROWS ? rows - CHAT_ROWS : 0;
        int y = this.getHeight() - 4 - (rows - skip) * GameConfig.lineHeight;
        for (int i = first; i < blocks.size(); i++) {
            TextBlock block = (TextBlock) blocks.elementAt(i);
            int count = block.lines == null ? 0 : block.lines.length;
            int from = i == first ? skip : 0;
            block.render(4, y, g, from, count);
            y += (count - from) * GameConfig.lineHeight;
        }
    }

    /**
     * Opens the chat form (GameInputForm mode 1) on channel 0 private (to receiver), 1 team,
     * 2 guild, 3 world, 4 country or 5 region.
     */
    public final GameInputForm openChat(int channel, String receiver) {
        GameInputForm form = new GameInputForm(1, false, receiver, this, channel);
        this.app.show(form);
        return form;
    }

    /**
     * Opens GameInputForm's entry mode: 9 item search, 15 auction prices, 18 split amount (0 to
     * limit), 28 money, 29 signature and 33 high-level password check are built by their titled
     * constructors; the other modes (3 team invite, 5 friend, 6 blacklist, 8 letter, 10 guild
     * message, 12 name, 16 register, 17 high-level password, 30 grudge, 32 quantity, 34 faction
     * search, 36 merge fix, 37 the server's password request...) by the mode constructor.
     */
    public final GameInputForm openInputForm(int mode, int limit) {
        GameInputForm form;
        if (mode == 18) {
            form = new GameInputForm("Nh\u00e2\u0323p", this, mode, limit);
        } else if (mode == 9 || mode == 15 || mode == 28 || mode == 29 || mode == 33) {
            form = new GameInputForm("Nh\u00e2\u0323p", this, mode);
        } else {
            form = new GameInputForm(mode, false, "", this, 0);
        }
        this.app.show(form);
        return form;
    }

    /** The recharge screen (server option menu, card and SMS forms) over the world. */
    public final void openRecharge() {
        this.context.openRechargePanel();
    }

    /**
     * Asks for a recharge reward screen (command 609): 7 recurring, 8 first-time, 9 accumulated;
     * the reply opens it (GameContext.dispatch).
     */
    public final boolean openRewards(byte kind) {
        RechargeMenu.getInstance().bind(this);
        return RechargeMenu.getInstance().sendRequest(kind);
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
