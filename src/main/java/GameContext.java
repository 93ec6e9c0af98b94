import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The game's network and state hub, built by Screen2. It owns the connection to the game server,
 * the shared outgoing packet and the incoming packet buffer, reads each buffered server packet
 * (a short command code, then that command's body) and hands it to the screen that owns the code.
 */
public final class GameContext {
    // Net states: a request is out and its reply awaited, or the reply has been read.
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_WAITING = 1;
    // Other names the screens use for the same two states.
    public static final byte STATE_READY = STATE_IDLE;
    public static final byte STATE_WAIT = STATE_IDLE;
    public static final byte STATE_LOADING = STATE_IDLE;
    public static final byte READ_OP = STATE_IDLE;
    public static final byte STATE_SEND = STATE_WAITING;
    public static final byte STATE_MENU = STATE_WAITING;
    public static final byte STATE_TRANSFORM = STATE_WAITING;
    public static final byte WRITE_OP = STATE_WAITING;
    public static final byte ACTION_CONFIRM = STATE_WAITING;
    public static final byte MSG_DIALOG = STATE_WAITING;
    public static final byte SOUND_CLICK = STATE_WAITING;
    public static byte waitState = STATE_WAITING;

    public static final int ERROR_LOAD = 1;

    // Controller states: choosing a character, entering the world (16, or 21 for a locked
    // account), in the world (30), back to the login screens (-11).
    public static final byte SELECTING = 0;
    public static final byte PLAYING = 16;
    public static final byte LOCKED = 21;
    public static final byte IN_GAME = 30;
    public static final byte BACK_TO_LOGIN = -11;

    // Screen ids handed to Screen2.
    public static final byte challengeListScreen = -37;
    // The five elements and the VIP tiers (activities).
    public static final byte WUXING_SCREEN = -25;
    public static final byte VIP_SCREEN = -33;
    // (-38 is BossRewardView's screen; -34..-36 are RechargeMenu's reward screens, by its command.)
    public static final byte RECHARGE_SCREEN = -42;

    // Role fields kept in roleInfo.
    public static final int ROLE_ID = 0;
    public static final int ROLE_NAME = 1;
    public static final int ROLE_PROFESSION = 2;
    public static final int ROLE_GENDER = 3;
    public static final int ROLE_COUNTRY = 4;
    public static final int ROLE_LEVEL = 5;

    public static String[] roleInfo = new String[6];
    public static boolean backToLogin;
    public static boolean directCreate;
    public static boolean lockedMode;

    // Frame counters, advanced once a frame by advanceFrame().
    public static int frameCounter;
    // Advanced by the scene (TileMap2) once per scene frame.
    public static int frameCount;
    public static int frameTick;
    public static int animFrame;
    public static int animTick;
    public static int tick;

    public static int playerEntityId = -1;
    public static int focusedId = -1;

    public final ScreenManager app;
    public final Screen2 screen;
    public final Screen2 navigator;
    public final NetworkConnection connection;
    public final NetworkConnection network;
    public final PacketBuffer packet = new PacketBuffer();
    public final PacketBuffer writer = packet;
    public final PacketBuffer outPacket = packet;
    public final PacketBuffer packetWriter = packet;
    public final PacketBuffer sendBuffer = packet;
    public final PacketBuffer outBuffer = packet;
    public final PacketBuffer packetBuffer = new PacketBuffer();
    public final PacketBuffer reader = packetBuffer;
    public final PacketBuffer inBuffer = packetBuffer;
    public final GameContext session = this;

    public int lastSentOpcode;
    public int lastCommand;
    public byte netState = STATE_IDLE;
    public byte gameState = SELECTING;
    public int errorState;

    public CharacterScreen characterScreen;
    public Object currentView;
    public TileMap2 tileMap;
    public int playerIndex;
    // Ids of the objects that belong to the player (TileMap2 draws them apart).
    public final Hashtable ownedIds = new Hashtable();
    public boolean selectionDirty;
    // Extra info shown over actors, by actor key.
    public final Hashtable entryMap = new Hashtable();
    public int screenTime;
    public final Hashtable imageCache = new Hashtable();
    // The same icons by id under the name Screen2 and SkillUpgradeMenu read (command 714 fills them).
    public final Hashtable iconCache = this.imageCache;
    // The pet and skill screens (PetPanel): the skill list screen's rows, the skill icons by icon
    // id (the images command 714 fills; the list screen swaps in its own table), the icons kept
    // for the shortcut bar, and the hint lines of the shortcut setup.
    // The player's belongings: bag, equipment, potions, gems, scrolls and the shortcut grid sizes.
    public final Inventory inventory = new Inventory();
    public PetSkillList petList;
    public Hashtable skillIcons = this.imageCache;
    public final Hashtable shortcutIcons = new Hashtable();
    // The hero's shortcut slots (TransformPanel's 599 clears and refills them).
    public final ItemSlot[] itemSlots = new ItemSlot[18];
    public final Vector[] menuLines = new Vector[] { new Vector() };
    // The skill shown in the preview box (selectPet opens it, Screen2.closeOverlay closes it):
    // its key, name, icon id and count, and the preview's text lines and first shown line.
    public String selectedKey;
    public String selectedName;
    public int selectedId;
    public int selectedCount;
    public String[] backdrop;
    public int backdropOffset;
    // Resource entries (RecordCache) waiting to be fetched from the server.
    public final Vector fetchQueue = new Vector();
    // Floating lines over the scene (experience gained...), oldest first.
    public final Vector textBlocks = new Vector();

    // The hero's state as the server flags it (Actor): control mode, and its pending resets.
    public byte mode;
    public boolean resetFlag;
    public boolean menuOpen;
    public boolean pendingEnter;
    public boolean actionFinished;

    // The hero's walk and turn bookkeeping (TroopUnit): units whose new step or facing is to be
    // reported, the moving flag, pending locks and turn state.
    public final Vector unitQueue = new Vector();
    // The hero's world commands: a unit's step report and an attack go without awaiting a reply
    // (NetworkConnection leaves their codes out of lastSentOpcode); entering a scene label's area.
    public static final int CMD_ATTACK = 133;
    public static final int CMD_ENTER_AREA = 136;
    public static final int CMD_UNIT_MOVE = 143;
    // Map pixels within which the hero's attack reaches its target.
    public int attackReach = 32;
    public byte inUse;
    public boolean pendingFlag;
    public boolean pendingLock;
    public int pendingOps;
    public int phase2;
    public boolean selectPending;
    public int focusIndex = -1;
    public byte navState;
    public byte turnState;
    public final boolean[] flagsB = new boolean[1];
    public int viewRange = 100;

    // The player's own form fields (GameInputForm): account, chat channel, attribute and auction
    // filters.
    public String accountName = "";
    public String password = "";
    public String characterName = "";
    public String channelName = "";
    public String passwordPrompt = "";
    public String[] mergeNotes;
    public final byte[] attrIndices = new byte[5];
    public final String[] attrValues = new String[8];
    public final String[] auctionValues = new String[8];
    public boolean usable;
    public int pageIndex;
    public final Vector teamMembers = new Vector();
    // Who invited the player to a team (701 result 2): yes to the question names them back.
    public String teamInviter;
    // The signature last sent (708): the signature form shows it once the server keeps it.
    public String signature = "";
    public byte selectedSide;
    // The shop row the recharge menu picked (RechargeMenu).
    public String itemName;
    public short itemId;
    public int itemValue;
    public boolean itemEnabled;
    // The picked row's item kind, index and limit (setItemInfo), shown over the reward screen.
    public byte itemKind;
    public byte itemIndex;
    public int itemLimit;
    // The player's money in copper (gold * 10000 + silver * 100 + copper), as the server last
    // sent it (command 717), and the amount the money form (GameInputForm mode 28) offers.
    public long money;
    public long offerMoney;
    // The id the server asked the high-level password for (command 718), sent back with it.
    public int adminId;
    // The player's guild and social entries (GameInputForm).
    public final SocialInfo social = new SocialInfo(this);

    // A server dialog (menu, confirmation) is open; its close count and visibility.
    public boolean busy;
    public Object dialog;
    public int dialogCloseCount;
    public boolean dialogVisible;
    public boolean dialogOpen;
    public boolean dialogReady;
    public boolean hintsVisible;
    public boolean menuLocked;
    public boolean keyLocked;
    public boolean transitioning;
    // The code whose reply opens the next sub-screen (0 none).
    public int nextScreen;

    // The activity screens the server's replies go to (created by their opening reply).
    public ConstellationScreen constellationScreen;
    public DivinationScreen divinationScreen;
    public WuxingScreen wuxingScreen;
    public VipAttributeScreen vipScreen;
    public StrongholdScreen strongholdScreen;
    public ChallengeListScreen challengeList;
    // The player's VIP tier (-1 none), its remaining time and the moment that time was taken.
    public byte vipLevel = -1;
    public int vipRemainTime;
    public long vipTimeBase;

    public boolean noticeShown;
    public String noticeText = "";
    public int noticeCommand;

    // The name form (NameInputForm): input mode 1 a phone-number field, 2 a URL field; its
    // default text and the name typed.
    public int inputMode;
    public String nameDefault = "";
    public String playerName = "";

    public boolean authorized;
    public boolean sessionReady;

    public GameContext(Screen2 screen, ScreenManager app) {
        this.screen = screen;
        this.navigator = screen;
        this.app = app;
        this.connection = new NetworkConnection(this);
        this.network = this.connection;
        // Resources not stored yet are fetched through this game.
        RecordCache.host = this;
        this.characterScreen = new CharacterScreen(this);
        this.currentView = this.characterScreen;
        if (this.connection.state == NetworkConnection.STATE_CONNECTED) {
            this.characterScreen.sendRoleListRequest(false);
            this.characterScreen.setMode((byte) -3, (byte) -5);
        } else {
            // "Lost connection": confirming it quits, as a failed role list does.
            this.characterScreen.setMode((byte) -3, (byte) -5);
            this.characterScreen.state = 10;
        }
    }

    public static final void advanceFrame() {
        ++frameCounter;
        ++frameTick;
        ++animFrame;
        ++animTick;
        ++tick;
    }

    public static final void setLockedMode(boolean locked) {
        lockedMode = locked;
    }

    /**
     * Marks a request as sent (STATE_WAITING) or its reply as read (STATE_IDLE); Screen2 shows a
     * waiting mark while a request is out.
     */
    public final void setNetState(byte netState) {
        this.netState = netState;
    }

    // The screens call setNetState under these names too.
    public final void setState(byte netState) {
        this.setNetState(netState);
    }

    public final void sendAction(byte netState) {
        this.setNetState(netState);
    }

    public final void sendMessage(byte netState) {
        this.setNetState(netState);
    }

    public final void playSound(byte netState) {
        this.setNetState(netState);
    }

    public final void begin(byte netState) {
        this.setNetState(netState);
    }

    public final boolean send(int opcode, byte[] body) {
        return this.connection.sendPacket(opcode, body);
    }

    /**
     * Reads every packet the connection has buffered: each is a short command code followed by
     * that command's body, which the owning screen's response method reads in full.
     */
    public final void update() {
        this.connection.flushBuffer();
        try {
            while (this.packetBuffer.length > 0
                    && this.packetBuffer.getPosition() < this.packetBuffer.length) {
                int command = this.packetBuffer.readShort() & 0xFFFF;
                this.lastCommand = command;
                this.dispatch(command);
            }
        } catch (RuntimeException e) {
            // A body shorter than its reader expects: drop the rest of this batch.
            e.printStackTrace();
        }
        this.packetBuffer.clear();
        if (this.tileMap != null) {
            this.tileMap.update();
        }
        this.sendUnitMoves();
        this.sendFetches();
    }

    /** Hands a command's body to the response method of the screen that owns the code. */
    public final void dispatch(int command) {
        this.setNetState(STATE_IDLE);
        switch (command) {
        case 16:
        case 18:
        case 20:
        case 22:
        case 303:
            if (this.characterScreen != null) {
                this.characterScreen.onServerReply(command);
            }
            break;
        case 470:
        case 497:
        case 508:
            UiManager.getInstance().handleAction(command);
            break;
        case 609:
            RechargeMenu.getInstance().bind(this.screen);
            RechargeMenu.getInstance().load();
            this.screen.changeState(this.screen.command, this.screen.screenId != this.screen.command);
            break;
        case 619:
            PetPanel.getInstance().setCanvas(this.screen);
            PetPanel.getInstance().dispatchServer(command);
            // The whole pet has come (its skill tree before it, 621): the panel is built from it.
            PetPanel.getInstance().enterState(-41);
            break;
        case BagScreen.CMD_BAG:
        case BagScreen.CMD_EQUIP:
            this.screen.bag.onReply(command);
            break;
        case 620:
        case 621:
        case 622:
        case 623:
        case 624:
        case 625:
        case 626:
        case 627:
        case 628:
            PetPanel.getInstance().setCanvas(this.screen);
            PetPanel.getInstance().dispatchServer(command);
            break;
        case CMD_ENTER_WORLD:
        case CMD_ENTER_AREA:
            this.onScene();
            break;
        case CMD_RESOURCE:
            this.onResource();
            break;
        case CMD_ATTACK:
            this.onCombat();
            break;
        case 700:
            this.onChatMessage();
            break;
        case 701:
        case 702:
        case 703:
        case 704:
        case 705:
        case 706:
        case 707:
        case 708:
        case 709:
        case 710:
        case 711:
        case 712:
        case 713:
        case 715:
        case 716:
            this.onFormReply();
            break;
        case 714:
            this.onItemImages();
            break;
        case 717:
            this.money = this.packetBuffer.readLong();
            break;
        case 718:
            this.adminId = this.packetBuffer.readInt();
            this.passwordPrompt = this.packetBuffer.readString();
            this.screen.openInputForm(37, 0);
            break;
        case 566:
        case 568:
        case 569:
            if (this.divinationScreen == null) {
                this.divinationScreen = new DivinationScreen(this.screen);
            }
            this.divinationScreen.dispatchResponse(command, this.packetBuffer);
            this.divinationScreen.handleCommit(command);
            break;
        case 578:
        case 579:
        case 580:
        case 586:
            if (this.strongholdScreen == null) {
                this.strongholdScreen = new StrongholdScreen(this.screen);
            }
            this.strongholdScreen.handleMessage(command);
            break;
        case 600:
            if (this.wuxingScreen == null) {
                this.wuxingScreen = new WuxingScreen(this.screen);
            }
            this.wuxingScreen.loadData(this.packetBuffer);
            this.screen.wuxingOpen = true;
            break;
        case 601:
            this.wuxingScreen.readUpdate(this.packetBuffer);
            break;
        case 605:
            if (this.constellationScreen == null) {
                this.constellationScreen = new ConstellationScreen(this.screen);
            }
            this.constellationScreen.readElements();
            this.constellationScreen.onServerResponse(command);
            break;
        case 606:
            this.constellationScreen.readStarData();
            this.constellationScreen.onServerResponse(command);
            break;
        case 607:
            this.constellationScreen.readResult();
            this.constellationScreen.onServerResponse(command);
            break;
        case 610:
        case 611:
            MemberListScreen.getInstance().attach(this.screen);
            MemberListScreen.getInstance().onMessage(command);
            break;
        case 612:
            if (this.vipScreen == null) {
                this.vipScreen = new VipAttributeScreen(this.screen);
            }
            this.vipScreen.load(this.packetBuffer);
            this.screen.changeState(VIP_SCREEN, true);
            break;
        case 613:
            this.vipScreen.loadDelta(this.packetBuffer);
            break;
        case 616:
            BossRewardView.getInstance().bind(this.screen);
            BossRewardView.getInstance().loadRewards();
            BossRewardView.getInstance().show();
            break;
        case CMD_MENU_PANEL:
            this.onMenuPanel();
            break;
        case CMD_LIST_DIALOG:
            this.onListDialog();
            break;
        case CMD_NPC_MENU:
            this.onNpcMenu();
            break;
        case CMD_FORM:
            this.onForm();
            break;
        case CMD_CONFIRM:
            this.onConfirm();
            break;
        case CMD_CHOICE:
            this.onChoice();
            break;
        case CMD_TUTORIAL:
            this.onTutorial();
            break;
        case CMD_HINTS:
            this.onHints();
            break;
        case CMD_PLAYER_MENU:
            this.onPlayerMenu();
            break;
        case 618:
            if (this.challengeList == null) {
                this.challengeList = new ChallengeListScreen(this.screen);
            }
            this.challengeList.loadData(command);
            break;
        case 570:
        case 571:
        case 572:
        case 573:
        case 574:
        case 577:
            if (this.screen.spiritPanel == null) {
                this.screen.spiritPanel = new SpiritRefinePanel(this.screen);
            }
            this.screen.spiritPanel.onRequest(command);
            break;
        case 588:
        case 589:
        case 590:
        case 599:
            if (this.screen.transformPanel == null) {
                this.screen.transformPanel = new TransformPanel(this.screen);
            }
            this.screen.transformPanel.handleResponse(command);
            break;
        case 595:
            if (this.screen.skillMenu == null) {
                this.screen.skillMenu = new SkillUpgradeMenu(this.screen);
            }
            this.screen.skillMenu.readState();
            break;
        case 602:
            // The option list opens the screen: it reads and sends through this hub from now on.
            EnhanceScreen.getInstance().attach(this.screen);
            EnhanceScreen.getInstance().handleCommand(command);
            break;
        case 603:
        case 604:
            EnhanceScreen.getInstance().handleCommand(command);
            break;
        default:
            System.out.println("[net] no handler for command " + command);
            break;
        }
    }

    /**
     * The five elements (WuxingScreen, command 601): action 0 asks the training cost of element
     * index, -1 confirms the training; the reply is WuxingScreen.readUpdate's.
     */
    public final boolean requestWuxing(byte action, byte index) {
        this.beginRequest().writeByte(action);
        this.packet.writeByte(index);
        return this.finishRequest(601);
    }

    /**
     * The constellation (605 [byte map id]): the main screen opens from the reply; its back from
     * another caller's path returns to the screen it was opened from.
     */
    public final void openConstellation() {
        this.constellationScreen = new ConstellationScreen(this.screen);
        this.constellationScreen.setReturnTarget(this.screen.screenId, (byte) 0, (byte) 0);
        this.constellationScreen.openElement(this.tileMap == null ? 0 : this.tileMap.mapId, true);
    }

    /** Divination (566 mode 0): the reply's counts and treasures open the screen (-21). */
    public final boolean openDivination() {
        this.divinationScreen = new DivinationScreen(this.screen);
        this.divinationScreen.setResultMode((byte) 0);
        return this.divinationScreen.requestDivine((byte) 0, (byte) 0);
    }

    /**
     * The player's own five elements (600 [int id]), shown over his own page (-11): from there
     * they can be trained, and back returns to it.
     */
    public final boolean openWuxing() {
        this.screen.changeState((byte) -11, false);
        this.screen.changeState(WUXING_SCREEN, true);
        this.beginRequest().writeInt(playerEntityId);
        return this.finishRequest(600);
    }

    /** The VIP tiers (612): a closed screen has dropped its tables, so the reply builds a new one. */
    public final boolean openVip() {
        this.vipScreen = null;
        this.beginRequest();
        return this.finishRequest(612);
    }

    /**
     * A VIP tier action (VipAttributeScreen, command 613): 0 asks the tier's offer, 1 buys it
     * (after the offer's confirmation), 2 activates it; the reply is VipAttributeScreen.loadDelta's.
     */
    public final boolean sendVipAction(byte action, byte tier) {
        this.beginRequest().writeByte(action);
        this.packet.writeByte(tier);
        return this.finishRequest(613);
    }

    // The talk screens' commands: a help-menu node (MenuPanel), a list dialog (DialogController),
    // an NPC's menu (menuItems), a form (OptionForm), a confirmation (ConfirmScreen), a choice
    // list (ChoiceMenu2), a tutorial dialog (TutorialDialog); the answers to a dialog, a menu
    // choice and a tutorial battle.
    public static final int CMD_MENU_PANEL = 440;
    public static final int CMD_LIST_DIALOG = 441;
    public static final int CMD_NPC_MENU = 442;
    public static final int CMD_FORM = 443;
    public static final int CMD_CONFIRM = 444;
    public static final int CMD_CHOICE = 445;
    public static final int CMD_TUTORIAL = 446;
    public static final int CMD_DIALOG_ANSWER = 447;
    public static final int CMD_BATTLE = 448;
    public static final int CMD_MENU_CHOICE = 449;
    // The guide's hints (Tutorial): the server marks a new player (byte 1), the client reports a
    // finished group (byte 0); the server's player menu (MenuNavigator, onPlayerMenu).
    public static final int CMD_HINTS = 427;
    public static final int CMD_PLAYER_MENU = 439;

    // The guide whose portrait the tutorial shows (7167: the bundled tip image instead).
    public int guideId = 7167;
    // The entries (MenuEntry) of the NPC menu the game cursor walks (screen 17).
    public final Vector menuItems = new Vector();
    // The open player menu (MenuNavigator), its option table {value, category} per sub-entry and
    // the option picked; how many dialogs are stacked; where a cancelled menu goes (2: screen 11).
    public MenuNavigator activeMenu;
    // The guide's hint bubbles, for a player the server marks as new (CMD_HINTS).
    public Tutorial tutorialHints;
    public String[][][] optionTable;
    public byte menuCategory;
    public int optionValue;
    public int navDepth;
    public int returnState = 2;
    // The item or target the player's menu picked, and its select mode.
    public int pickedCode = -1;
    public int pickedMode;

    /** Asks for the help-menu node under entry id (CMD_MENU_PANEL: int id). */
    public final boolean sendMenuRequest(int id) {
        this.beginRequest().writeInt(id);
        return this.finishRequest(CMD_MENU_PANEL);
    }

    /** Shows panel id inside the current sub-screen. */
    public final void openPanel(byte id) {
        this.screen.subScreenId = id;
    }

    /** The player's menu picked an item (level 0): kept, and the menu goes back. */
    public final void selectItem(int code, byte mode) {
        this.pickedCode = code;
        this.pickedMode = mode;
        this.screen.changeState(this.screen.previousScreen, false);
    }

    /** The player's menu picked a target (level 1) in select mode mode. */
    public final void selectTarget(int code, int mode, byte flag) {
        this.selectItem(code, (byte) mode);
    }

    /**
     * A server menu's choice (level 3), as DialogController answers its rows: accept or reject
     * byte and the entry's code; with notify the waiting mark shows (CMD_MENU_CHOICE kind 3).
     */
    public final boolean applyChoice(boolean accept, int code, byte notify) {
        return this.sendMenuChoice(accept ? (byte) 1 : (byte) 0, code, notify == 1);
    }

    /** The option picked from optionTable: its category and value (CMD_MENU_CHOICE kind 2). */
    public final boolean confirmOption() {
        this.beginRequest().writeByte((byte) 2);
        this.packet.writeByte(this.menuCategory);
        this.packet.writeInt(this.optionValue);
        return this.finishRequest(CMD_MENU_CHOICE);
    }

    public final boolean applyValue(int value) {
        return this.sendMenuChoice((byte) 4, value, true);
    }

    public final boolean applyCode(int code) {
        return this.sendMenuChoice((byte) 5, code, true);
    }

    /** CMD_MENU_CHOICE: kind byte (0 reject, 1 accept, 4 value, 5 code, 6 NPC menu entry) and an int. */
    private boolean sendMenuChoice(byte kind, int value, boolean wait) {
        this.packet.rewind();
        this.packet.writeByte(kind);
        this.packet.writeInt(value);
        if (wait) {
            this.setNetState(STATE_WAITING);
        }
        return this.send(CMD_MENU_CHOICE, this.packet.toByteArray());
    }

    /** A form's answer (OptionForm) under its action code; wait mode 1 shows the waiting mark. */
    public final boolean sendCommand(int code, byte[] body, int waitMode) {
        if (waitMode == 1) {
            this.setNetState(STATE_WAITING);
        }
        return this.send(code, body);
    }

    /** A tutorial message dialog's confirm (type 4): action and value bytes (CMD_DIALOG_ANSWER). */
    public final boolean respond(byte action, byte value) {
        this.beginRequest().writeByte(action);
        this.packet.writeByte(value);
        return this.finishRequest(CMD_DIALOG_ANSWER);
    }

    /**
     * The NPC (side 0, not the hero) the hero stands within 50 pixels of, whom fire talks to, as
     * the tutorial's "press the middle key to talk" step measures it; null when none.
     */
    public final Actor nearNpc() {
        TroopUnit hero = this.tileMap == null ? null : this.tileMap.currentUnit;
        if (hero == null) {
            return null;
        }
        for (java.util.Enumeration e = this.tileMap.actorsById.elements(); e.hasMoreElements();) {
            Actor actor = (Actor) e.nextElement();
            if (actor != hero && actor.side == 0 && actor.active
                    && UiPainter.isWithinRadius(actor.tileX, actor.tileY, hero.tileX, ((GameObject2) hero).tileY, 50)) {
                return actor;
            }
        }
        return null;
    }

    /** Asks for entity id's menu (CMD_NPC_MENU: int id); the reply fills menuItems. */
    public final boolean openNpcMenu(int entityId) {
        this.beginRequest().writeInt(entityId);
        return this.finishRequest(CMD_NPC_MENU);
    }

    /** In the world, the scene and hero loaded and no request out. */
    public final boolean isReady() {
        return this.gameState == IN_GAME && this.tileMap != null && this.tileMap.currentUnit != null
                && this.netState == STATE_IDLE;
    }

    /**
     * Asks for the tutorial dialog due now (CMD_TUTORIAL, empty body). A poll: the server answers
     * only when a dialog is due, so no waiting mark is shown.
     */
    public final boolean prepareTutorial() {
        this.packet.rewind();
        return this.finishRequest(CMD_TUTORIAL);
    }

    /** The player picked entry index of the talking NPC's menu (screen 17): CMD_MENU_CHOICE kind 6. */
    public final boolean pickNpcEntry(int index) {
        return this.sendMenuChoice((byte) 6, index, true);
    }

    /** Starts the tutorial's fight of the player against a monster (CMD_BATTLE: two ints). */
    public final boolean startBattle(int playerId, int monsterId) {
        this.beginRequest().writeInt(playerId);
        this.packet.writeInt(monsterId);
        return this.finishRequest(CMD_BATTLE);
    }

    /** CMD_NPC_MENU reply: entry count, then each entry's name; shows the menu (screen 17). */
    public final void onNpcMenu() {
        this.menuItems.removeAllElements();
        int count = this.packetBuffer.readByte();
        for (int i = 0; i < count; ++i) {
            MenuEntry entry = new MenuEntry();
            entry.name = this.packetBuffer.readString();
            this.menuItems.addElement(entry);
        }
        Screen2.cursorIndex = 0;
        this.screen.menu = null;
        this.screen.changeState((byte) 17, true);
    }

    /** CMD_MENU_PANEL reply: the root help menu, or the child of the entry the current one opened. */
    public final void onMenuPanel() {
        MenuPanel current = MenuPanel.getCurrent();
        MenuPanel node = new MenuPanel(current, this.screen);
        if (current != null) {
            current.setChild(node);
        }
        node.load(this.packetBuffer);
        node.activate();
        MenuPanel.setCurrent(node);
    }

    /** CMD_LIST_DIALOG reply: a list dialog (DialogController.load's layout). */
    public final void onListDialog() {
        DialogController list = new DialogController(this);
        list.load(this.packetBuffer);
        list.payload = new byte[0];
        this.dialog = list;
        this.busy = true;
        this.hintsVisible = true;
        ++this.navDepth;
    }

    /** CMD_FORM reply: the form's title, then OptionForm's layout; the form replaces the canvas. */
    public final void onForm() {
        this.app.show(new OptionForm(this.packetBuffer.readString(), this.packetBuffer, this));
    }

    /**
     * CMD_CONFIRM reply: message, OK and Back labels ("" = no key), button mask, the code the
     * answer goes to, payload length and bytes.
     */
    public final void onConfirm() {
        ConfirmScreen confirm = new ConfirmScreen(this.packetBuffer.readString(), this);
        String ok = this.packetBuffer.readString();
        String back = this.packetBuffer.readString();
        confirm.okLabel = ok.equals("") ? null : ok;
        confirm.backLabel = back.equals("") ? null : back;
        confirm.buttonMask = this.packetBuffer.readByte();
        confirm.serviceCode = this.packetBuffer.readInt();
        confirm.payload = new byte[this.packetBuffer.readByte()];
        for (int i = 0; i < confirm.payload.length; ++i) {
            confirm.payload[i] = this.packetBuffer.readByte();
        }
        this.dialog = confirm;
        this.busy = true;
    }

    /**
     * CMD_CHOICE reply: prompt, option count and options, the soft-key flags (ChoiceMenu2 bits),
     * the code the answer goes to, then the selection bytes sent back with it.
     */
    public final void onChoice() {
        String text = this.packetBuffer.readString();
        String[] options = new String[this.packetBuffer.readByte()];
        for (int i = 0; i < options.length; ++i) {
            options[i] = this.packetBuffer.readString();
        }
        ChoiceMenu2 choice = new ChoiceMenu2(text, this, options);
        choice.softKeyFlags = this.packetBuffer.readByte();
        choice.saveSlot = this.packetBuffer.readInt();
        choice.selections = new byte[this.packetBuffer.readByte()];
        for (int i = 0; i < choice.selections.length; ++i) {
            choice.selections[i] = this.packetBuffer.readByte();
        }
        this.dialog = choice;
        this.busy = true;
        this.dialogVisible = true;
    }

    /** CMD_TUTORIAL reply: a tutorial or message dialog (TutorialDialog.load's layout). */
    public final void onTutorial() {
        if (this.screen.tutorial == null) {
            this.screen.tutorial = new TutorialDialog(this.screen);
        }
        this.screen.tutorial.load(this.packetBuffer);
        this.screen.tutorialLoaded = true;
    }

    /** CMD_HINTS: byte 1 marks a new player, whose guide picks its first group of hints. */
    public final void onHints() {
        if (this.packetBuffer.readByte() == 1) {
            this.tutorialHints = new Tutorial();
            this.tutorialHints.firstHint = true;
            this.tutorialHints.state = 1;
        }
    }

    /**
     * CMD_PLAYER_MENU: the server's player menu (MenuNavigator). Byte level, byte where a cancel
     * goes (returnState), byte count, then per entry its label, action type (-1: no sub-list),
     * action code, flags and sub-entry count, and per sub-entry its label, code, flags and
     * option (optionTable: value and category strings). It stays open while busy.
     */
    public final void onPlayerMenu() {
        MenuNavigator nav = new MenuNavigator();
        nav.owner = this.screen;
        nav.level = this.packetBuffer.readByte();
        this.returnState = this.packetBuffer.readByte();
        int count = this.packetBuffer.readByte();
        nav.labels = new String[count];
        nav.actionTypes = new byte[count];
        nav.actionCodes = new int[count];
        nav.flags = new byte[count];
        nav.subLabels = new String[count][];
        nav.subCodes = new int[count][];
        nav.subFlags = new byte[count][];
        this.optionTable = new String[count][][];
        for (int i = 0; i < count; ++i) {
            nav.labels[i] = this.packetBuffer.readString();
            nav.actionTypes[i] = this.packetBuffer.readByte();
            nav.actionCodes[i] = this.packetBuffer.readInt();
            nav.flags[i] = this.packetBuffer.readByte();
            int subs = this.packetBuffer.readByte();
            nav.subLabels[i] = new String[subs];
            nav.subCodes[i] = new int[subs];
            nav.subFlags[i] = new byte[subs];
            this.optionTable[i] = new String[subs][2];
            for (int j = 0; j < subs; ++j) {
                nav.subLabels[i][j] = this.packetBuffer.readString();
                nav.subCodes[i][j] = this.packetBuffer.readInt();
                nav.subFlags[i][j] = this.packetBuffer.readByte();
                this.optionTable[i][j][0] = this.packetBuffer.readString();
                this.optionTable[i][j][1] = this.packetBuffer.readString();
            }
        }
        nav.createMenu();
        this.activeMenu = nav;
        this.busy = true;
    }

    /** The focused actor is the player's own hero. */
    public final boolean isFocused(Actor actor) {
        return actor.entityId == playerEntityId;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    /** The hero's one-shot action (state 2) has played out. */
    public final void finishAction() {
        this.actionFinished = true;
    }

    /** A unit's step or facing changed: it is reported to the server once per frame. */
    public final void queueUnit(TroopUnit unit) {
        if (!this.unitQueue.contains(unit)) {
            this.unitQueue.addElement(unit);
        }
    }

    /** Reports each queued unit once: entity id, pixel position, facing and action state (1 walking). */
    public final void sendUnitMoves() {
        for (int i = 0; i < this.unitQueue.size(); i++) {
            TroopUnit unit = (TroopUnit) this.unitQueue.elementAt(i);
            this.packet.rewind();
            this.packet.writeInt(unit.entityId);
            this.packet.writeShort(unit.tileX);
            this.packet.writeShort(unit.tileY);
            this.packet.writeByte(unit.facing);
            this.packet.writeByte(unit.actionState);
            this.send(CMD_UNIT_MOVE, this.packet.toByteArray());
        }
        this.unitQueue.removeAllElements();
    }

    /** The hero's attack with skill slot -1 (the plain attack): see claimSlotAt. */
    public final boolean claimSlot(boolean test) {
        return this.claimSlotAt(-1, test);
    }

    /**
     * The hero's attack on the scene's current target with skill slot. With test, only whether it
     * can go now: a live target other than the hero, within attackReach, and no action pending
     * (busy, which the caller sets after the attack and the combat result clears). Else the attack
     * is sent: target id, target type, slot.
     */
    public final boolean claimSlotAt(int slot, boolean test) {
        TileMap2 map = this.tileMap;
        if (map == null || map.currentUnit == null) {
            return false;
        }
        TroopUnit hero = map.currentUnit;
        Actor target = map.getEntity(map.targetId, map.targetType);
        if (test) {
            return !this.busy && target != null && target != hero && target.hp > 0
                    && UiPainter.isWithinRadius(target.tileX, target.tileY, hero.tileX, hero.tileY, this.attackReach);
        }
        if (target == null) {
            return false;
        }
        this.packet.rewind();
        this.packet.writeInt(target.entityId);
        this.packet.writeByte(target.kind);
        this.packet.writeByte((byte) slot);
        return this.send(CMD_ATTACK, this.packet.toByteArray());
    }

    /**
     * The hero walked into the area of scene label labelId: asks the server for it. phase2 40 holds
     * further asks until the reply or the next scene sets it back to 0.
     */
    public final void openAt(short labelId) {
        this.phase2 = 40;
        this.beginRequest().writeShort(labelId);
        this.finishRequest(CMD_ENTER_AREA);
    }

    // Entering the world: the client asks for the chosen role's scene (int role id); the reply
    // names the scene (scn key), the hero's id and the actors in it (onScene).
    public static final int CMD_ENTER_WORLD = 130;

    /** Asks the server for the scene the chosen role stands in (CMD_ENTER_WORLD). */
    public final boolean requestScene() {
        this.beginRequest().writeInt(Integer.parseInt(roleInfo[ROLE_ID]));
        return this.finishRequest(CMD_ENTER_WORLD);
    }

    /**
     * CMD_ENTER_WORLD reply: short scene key, int hero id, byte actor count, then per actor int id,
     * byte kind (3 the hero or a troop, 2 an NPC or monster), byte side (0 friendly, 1 hostile),
     * string name, short body model, short x, short y (map pixels), byte facing, int hp, int max
     * hp. The scene becomes tileMap; it loads from its bundled file or its record store, or once
     * the server has sent it (onResource). CMD_ENTER_AREA's reply is the same: the scene the area
     * leads to.
     */
    public final void onScene() {
        TileMap2 map = new TileMap2(this);
        map.setIdString(String.valueOf(this.packetBuffer.readShort()));
        // Bundled, stored, or asked of the server (onResource loads it then).
        RecordCache.ensureLoaded(map, false);
        int heroId = this.packetBuffer.readInt();
        for (int i = this.packetBuffer.readByte(); i > 0; --i) {
            int id = this.packetBuffer.readInt();
            byte kind = this.packetBuffer.readByte();
            Actor actor = (Actor) RecordCache.takeFromPool(kind);
            actor.gameData = map;
            actor.entityId = id;
            actor.key = String.valueOf(id);
            actor.side = this.packetBuffer.readByte();
            actor.displayName = this.packetBuffer.readString();
            actor.allocFrames(0);
            actor.setBody(this.packetBuffer.readShort());
            actor.moveTo(this.packetBuffer.readShort(), this.packetBuffer.readShort(), false);
            actor.startX = actor.spawnX = actor.tileX;
            actor.startY = actor.spawnY = actor.tileY;
            actor.active = true;
            actor.setActionState((byte) 0);
            actor.setAction((byte) 0, this.packetBuffer.readByte());
            actor.hp = this.packetBuffer.readInt();
            actor.maxHp = this.packetBuffer.readInt();
            if (id == heroId && actor instanceof TroopUnit) {
                TroopUnit hero = (TroopUnit) actor;
                TroopUnit before = this.tileMap == null ? null : this.tileMap.currentUnit;
                if (before != null && before.entityId == id) {
                    // The same hero keeps what it says (the guide's hint) in its new scene.
                    hero.bubbleText = before.bubbleText;
                    hero.bubbleState = before.bubbleState;
                    hero.bubbleStart = before.bubbleStart;
                }
                playerEntityId = id;
                hero.autoMove = true;
                hero.controlMode = 1;
                map.setCurrentUnit(hero);
                if (map.loaded) {
                    // The view follows the hero (a scene still on its way: once it has come).
                    hero.moveTo(hero.tileX, hero.tileY, false);
                }
                // The reach within which the guide's hints find an NPC (as nearNpc's).
                hero.cycleCount = 50;
            } else {
                // A friendly NPC (kind 2, side 0) is the guide's talk target (Tutorial.isNearNpc).
                actor.actorType = (byte) (kind == 2 && actor.side == 0 ? 1 : 0);
                map.addActor(actor);
            }
        }
        map.resetTarget();
        this.phase2 = 0;
        this.busy = false;
        this.tileMap = map;
    }

    /**
     * The fire key: attacks the scene's current target if it is a live monster in reach;
     * otherwise picks the nearest monster (TileMap2.findTarget) and, out of reach, walks the hero
     * to it (moveMode 3: TroopUnit attacks on arrival).
     */
    public final void attack() {
        TileMap2 map = this.tileMap;
        TroopUnit hero = map.currentUnit;
        Actor target = map.getEntity(map.targetId, map.targetType);
        if (target == null || target == hero || target.hp <= 0) {
            target = map.findTarget();
        }
        if (this.claimSlot(true)) {
            hero.setActionState((byte) 0);
            hero.setAction((byte) 0, hero.facing);
            this.claimSlot(false);
            this.busy = true;
        } else if (target != null && !this.busy) {
            hero.startMoveTo(target.tileX, target.tileY, (byte) 3);
            hero.moveMode = 3;
        }
    }

    /**
     * CMD_ATTACK reply, the combat result: int attacker id, int target id, byte target type,
     * int damage, int hp left, short effect template (obj key, -1 none), byte its entry. The
     * damage floats over the target, the skill effect plays on it, at 0 hp it dies (action state
     * 2); the hero may act again (busy cleared).
     */
    public final void onCombat() {
        this.packetBuffer.readInt();
        int targetId = this.packetBuffer.readInt();
        byte type = this.packetBuffer.readByte();
        int damage = this.packetBuffer.readInt();
        int hp = this.packetBuffer.readInt();
        short effect = this.packetBuffer.readShort();
        byte entry = this.packetBuffer.readByte();
        this.busy = false;
        Actor target = this.tileMap == null ? null : this.tileMap.getEntity(targetId, type);
        if (target == null) {
            return;
        }
        target.hp = hp;
        target.queueFloatText(-damage, target.tileX, (short) (target.tileY - 30), -1);
        target.addEffect(effect, entry, 0, 0, 0);
        if (hp <= 0) {
            target.setActionState((byte) 2);
        }
    }

    /** The hero's auto-hunt starts again from here: the target choice is to be made afresh. */
    public final void refresh() {
        this.selectionDirty = true;
    }

    /** The server has moved the hero: a pick or lock the player's keys left pending is dropped. */
    public final void resetInput() {
        this.selectPending = false;
        this.focusIndex = -1;
        this.pendingLock = false;
    }

    /** The hero's moving state (TroopUnit.state: 1 moving, 0 still). */
    public final void setInUse(byte state) {
        this.inUse = state;
    }

    public final void addTextBlock(TextBlock block) {
        this.textBlocks.addElement(block);
        if (this.textBlocks.size() > CHAT_LINES_KEPT) {
            this.textBlocks.removeElementAt(0);
        }
    }

    /** RecordCache hands over an entry it has not stored yet, to be fetched from the server. */
    public final void enqueueEntry(SaveRecord entry) {
        if (!this.fetchQueue.contains(entry)) {
            this.fetchQueue.addElement(entry);
        }
    }

    // A resource not bundled nor stored: asked of the server by kind and key (byte, short); the
    // reply repeats them, then int length and the bytes (length 0: the server has none).
    public static final int CMD_RESOURCE = 139;

    /** Asks the server once for each queued entry; state 1 marks it asked (RecordCache.ensureLoaded). */
    public final void sendFetches() {
        for (int i = 0; i < this.fetchQueue.size(); i++) {
            SaveRecord entry = (SaveRecord) this.fetchQueue.elementAt(i);
            this.packet.rewind();
            this.packet.writeByte(entry.getDataType());
            this.packet.writeShort((short) Integer.parseInt(entry.dataId));
            if (this.send(CMD_RESOURCE, this.packet.toByteArray())) {
                entry.state = 1;
            }
        }
        this.fetchQueue.removeAllElements();
    }

    /**
     * CMD_RESOURCE reply: the bytes go into the entry, which waits in RecordCache's pending queue
     * for its record store; the resource waiting for it (the cached one of its kind and key, or the
     * scene) loads from them. Without bytes the entry is marked not loadable (state 2).
     */
    public final void onResource() {
        byte kind = this.packetBuffer.readByte();
        String key = String.valueOf(this.packetBuffer.readShort());
        byte[] data = new byte[this.packetBuffer.readInt()];
        for (int i = 0; i < data.length; ++i) {
            data[i] = this.packetBuffer.readByte();
        }
        SaveRecord entry = RecordCache.getRecordEntry(kind, key);
        if (data.length == 0) {
            entry.state = 2;
            return;
        }
        entry.raw = data;
        entry.dataSize = (short) data.length;
        entry.state = 3;
        RecordCache.addPending(entry);
        Resource waiting = RecordCache.peekObject(kind, key);
        if (waiting == null && this.tileMap != null && this.tileMap.folderIndex == kind
                && key.equals(this.tileMap.resourceName)) {
            waiting = this.tileMap;
        }
        if (waiting != null) {
            RecordCache.ensureLoaded(waiting, false);
            if (waiting == this.tileMap && this.tileMap.currentUnit != null) {
                this.tileMap.currentUnit.moveTo(this.tileMap.currentUnit.tileX, this.tileMap.currentUnit.tileY, false);
            }
        }
    }

    /**
     * One worn item as the transformation reply (590) gives it: its item id and tier, and with
     * look the sprite id its part shows (SkillBuffState.cooldown, as TroopUnit.applyPart reads it).
     */
    public final BaseRecord newSkill(boolean look) {
        SkillBuffState item = new SkillBuffState();
        item.id = this.packetBuffer.readShort();
        item.tier = this.packetBuffer.readByte();
        if (look) {
            item.cooldown = this.packetBuffer.readShort();
        }
        return item;
    }

    /** Marks the item unit wears in slot with state (1 worn) and shows its part. */
    public final void bindSkill(TroopUnit unit, byte slot, byte state) {
        SkillBuffState item = unit.units[slot];
        if (item != null) {
            item.state = state;
            unit.applyPart(item.cooldown, slot);
        }
    }

    /**
     * Shortcut slot index as the transformation's slot list (599) gives it: kind, item id and
     * level; without read it stays a blank slot.
     */
    public final ItemSlot createItem(byte index, boolean read) {
        ItemSlot slot = new ItemSlot();
        if (read) {
            slot.kind = this.packetBuffer.readShort();
            slot.itemId = this.packetBuffer.readShort();
            slot.level = this.packetBuffer.readByte();
        }
        return slot;
    }

    /** Drops the shortcut slots left blank (kind -1), unless keepBlank. */
    public final void refreshItems(boolean keepBlank) {
        for (int i = 0; i < this.itemSlots.length; i++) {
            if (!keepBlank && this.itemSlots[i] != null && this.itemSlots[i].kind == -1) {
                this.itemSlots[i] = null;
            }
        }
    }

    public final void closeDialog() {
        this.busy = false;
        this.dialog = null;
    }

    /** Shows sub-screen id on the canvas. */
    public final void setScreen(byte id) {
        this.screen.changeState(id, true);
    }

    /** Moves the controller on: PLAYING (16) or LOCKED (21) enters the game, -11 goes back to login. */
    public final void changeState(byte newState) {
        this.gameState = newState;
        if (newState == BACK_TO_LOGIN) {
            this.connection.disconnect();
            this.screen.stop();
            this.characterScreen = null;
            this.app.releaseGameScreen();
            this.app.showMenu();
        } else if (newState == PLAYING || newState == LOCKED) {
            this.screen.startGame();
        }
    }

    /** Drops the scene and its cached resources. */
    public final void releaseScene() {
        this.tileMap = null;
        this.imageCache.clear();
        RecordCache.collectGarbage();
    }

    /** Keeps the account and the chosen role for the next start. */
    public final void saveLogin(String userId, String password, String roleId) {
        GameConfig.account[2] = userId;
        GameConfig.account[1] = password;
        roleInfo[ROLE_ID] = roleId;
        RecordCache.saveUserInfo();
    }

    /**
     * Renames a role whose name the server refused: role id and new name, as command 303, whose
     * reply CharacterScreen.onLoadReply reads (1 done, -1 empty or too long, -2 bad characters,
     * -3 taken).
     */
    public final void renameRole(String name, int roleId) {
        this.setNetState(STATE_WAITING);
        this.packet.rewind();
        this.packet.writeInt(roleId);
        this.packet.writeString(name);
        this.connection.sendPacket(303, this.packet.toByteArray());
    }

    /** Starts a request: the shared packet is cleared for its body. */
    private PacketBuffer beginRequest() {
        this.setNetState(STATE_WAITING);
        this.packet.rewind();
        return this.packet;
    }

    /** Sends the body beginRequest started under opcode. */
    private boolean finishRequest(int opcode) {
        return this.send(opcode, this.packet.toByteArray());
    }

    /**
     * A chat line (command 700): channel 1 private, 2 team, 3 guild, 4 world, 5 country, 6 region;
     * the text, the receiver's name (private only, else empty) and the channel id.
     */
    public final boolean sendMessage(byte channel, String text, String receiver, int channelId) {
        this.beginRequest().writeByte(channel);
        this.packet.writeString(text);
        this.packet.writeString(receiver);
        this.packet.writeInt(channelId);
        return this.finishRequest(700);
    }

    /**
     * A chat line the server relays (command 700): the tag (ColorTable.tagLabels: 0 world,
     * 1 country, 2 guild, 3 team, 4 private, 5 speaker, 6 announcement, 7 system), the sender and
     * the text; it joins the chat lines shown over the scene.
     */
    public final void onChatMessage() {
        byte tag = this.packetBuffer.readByte();
        if (tag < 0 || tag >= ColorTable.tagLabels.length) {
            tag = 7;
        }
        TextBlock line = new TextBlock();
        line.colorIndex = tag;
        line.prefix = this.packetBuffer.readString();
        line.allocate(0, 0);
        String text = this.packetBuffer.readString();
        line.layoutText(line.prefix.length() > 0 ? line.prefix + ": " + text : text);
        this.addTextBlock(line);
    }

    // The chat lines kept for the scene's chat box (Screen2.drawChat), the oldest dropped first.
    public static final int CHAT_LINES_KEPT = 20;

    /**
     * The reply to a form's request (701 to 716): a result byte (1 done) and the text shown. A
     * team's (701) then names its other members (a count byte, then the names): done, they are
     * the team; 2 is an invitation from the one named, whose yes names them back. The letter and
     * signature forms wait for theirs: done closes them, else the text shows over them.
     */
    public final void onFormReply() {
        byte result = this.packetBuffer.readByte();
        String text = this.packetBuffer.readString();
        switch (this.lastCommand) {
        case 701: {
            Vector names = new Vector();
            for (int i = this.packetBuffer.readByte(); i > 0; i--) {
                names.addElement(this.packetBuffer.readString());
            }
            if (result == 2) {
                this.teamInviter = (String) names.elementAt(0);
                this.showConfirm(text, 701);
                return;
            }
            if (result == 1) {
                this.teamMembers.removeAllElements();
                for (int i = 0; i < names.size(); i++) {
                    this.teamMembers.addElement(names.elementAt(i));
                }
            }
            break;
        }
        case 703:
        case 708:
            if (result != 1) {
                this.screen.showNotice(text, 2000);
                return;
            }
            if (this.lastCommand == 708) {
                this.screen.currentName = this.signature;
            }
            this.screen.returnToGame();
            break;
        case 712:
            if (this.screen.chatInputState == 3) {
                // The chat form's treasure picker: the player's treasure (bag 6, first) goes into
                // the line; without one, the answer shows over the form again.
                this.screen.endPick(result == 1 ? "/bag601" : null);
                if (result != 1) {
                    this.screen.showNotice(text, 2000);
                }
                return;
            }
            break;
        default:
            break;
        }
        this.showMessage(text, this.lastCommand);
    }

    /** Invites the named player to the team (command 701). */
    public final boolean addTeamMate(String name) {
        this.beginRequest().writeString(name);
        return this.finishRequest(701);
    }

    /**
     * Adds (or with add false removes) a player on relation list list: 0 friends, 1 blacklist,
     * 2 grudge list; by id, or by name when the id is 0 (command 702).
     */
    public final boolean sendTarget(byte list, boolean add, int id, String name) {
        this.beginRequest().writeByte(list);
        this.packet.writeBoolean(add);
        this.packet.writeInt(id);
        this.packet.writeString(name);
        return this.finishRequest(702);
    }

    public final boolean sendTarget(byte list, int id, String name) {
        return this.sendTarget(list, true, id, name);
    }

    public final boolean addFriend(boolean add, String name) {
        return this.sendTarget((byte) 0, add, 0, name);
    }

    public final boolean addBlacklist(boolean add, String name) {
        return this.sendTarget((byte) 1, add, 0, name);
    }

    /** A letter: title, receiver and text (command 703). */
    public final boolean sendLetter(String title, String receiver, String text) {
        this.beginRequest().writeString(title);
        this.packet.writeString(receiver);
        this.packet.writeString(text);
        return this.finishRequest(703);
    }

    /**
     * Searches items by the filter the search form stored (command 704): name, lowest and highest
     * level (-1 none), quality, usable only, and the category indices of the four levels.
     */
    public final boolean saveAttributes() {
        this.beginRequest().writeString(this.attrValues[0]);
        this.packet.writeShort(Short.parseShort(this.attrValues[1]));
        this.packet.writeShort(Short.parseShort(this.attrValues[2]));
        this.packet.writeByte(this.attrIndices[4]);
        this.packet.writeBoolean(this.usable);
        for (int i = 0; i < 4; i++) {
            this.packet.writeByte(this.attrIndices[i]);
        }
        return this.finishRequest(704);
    }

    /**
     * Registers the guest's account (command 705): account, password, character name, server
     * suffix, real name, paper type (1-based) and paper number.
     */
    public final boolean createAccount(String[] fields) {
        this.beginRequest();
        for (int i = 0; i < fields.length; i++) {
            this.packet.writeString(fields[i]);
        }
        return this.finishRequest(705);
    }

    /** Sets the high-level password: account, game password, new high-level password (706). */
    public final boolean createHighPassword(String account, String password, String highPassword) {
        this.beginRequest().writeString(account);
        this.packet.writeString(password);
        this.packet.writeString(highPassword);
        return this.finishRequest(706);
    }

    /** The money offered (copper units) in slot slot of kind kind's exchange (command 707). */
    public final boolean setGold(byte kind, byte slot, long amount, boolean confirm) {
        this.beginRequest().writeByte(kind);
        this.packet.writeByte(slot);
        this.packet.writeLong(amount);
        this.packet.writeBoolean(confirm);
        return this.finishRequest(707);
    }

    /** The player's signature line of kind kind (2 the signature) with its flag (command 708). */
    public final boolean sendSignature(byte kind, String text, byte flag) {
        this.signature = text;
        this.beginRequest().writeByte(kind);
        this.packet.writeString(text);
        this.packet.writeByte(flag);
        return this.finishRequest(708);
    }

    /**
     * The corrected entry after a server merge (command 709): the sub-mode (0 role name, 1 guild
     * name, 2 guild short name, 3 new account for the extra roles, 4 sworn title, 5 personal
     * title), up to three texts and a flag.
     */
    public final boolean sendEntry(int subMode, String first, String second, String third, byte flag) {
        this.beginRequest().writeByte((byte) subMode);
        this.packet.writeString(first);
        this.packet.writeString(second);
        this.packet.writeString(third);
        this.packet.writeByte(flag);
        return this.finishRequest(709);
    }

    /** The high-level password for the request the server asked it for (command 710). */
    public final boolean setAdminPass(int id, String password) {
        this.beginRequest().writeInt(id);
        this.packet.writeString(password);
        return this.finishRequest(710);
    }

    /** Asks again for the friend list from its first page, to pick a letter's receiver (711). */
    public final boolean clearList() {
        this.pageIndex = 0;
        this.beginRequest().writeByte((byte) 0);
        this.packet.writeShort((short) this.pageIndex);
        return this.finishRequest(711);
    }

    /** Opens the owner's item list of kind kind (0 magic treasures) from slot (-1 all) (712). */
    public final boolean openDialog(byte kind, int ownerId, int slot) {
        this.beginRequest().writeByte(kind);
        this.packet.writeInt(ownerId);
        this.packet.writeInt(slot);
        return this.finishRequest(712);
    }

    /** Copies the picked reward row's kind, index and limit (RechargeMenu). */
    public final void setItemInfo(byte kind, byte index, int limit) {
        this.itemKind = kind;
        this.itemIndex = index;
        this.itemLimit = limit;
    }

    /**
     * Asks for the images of items ids (padding -1 skipped; with missingOnly, those already in
     * imageCache too) of kind kind (command 714): the kind, a count and the ids.
     */
    public final boolean sendShortList(byte kind, short[] ids, boolean missingOnly) {
        Vector wanted = new Vector();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != -1 && !(missingOnly && this.imageCache.containsKey(String.valueOf(ids[i])))) {
                wanted.addElement(new Short(ids[i]));
            }
        }
        if (wanted.size() == 0) {
            return true;
        }
        this.beginRequest().writeByte(kind);
        this.packet.writeShort((short) wanted.size());
        for (int i = 0; i < wanted.size(); i++) {
            this.packet.writeShort(((Short) wanted.elementAt(i)).shortValue());
        }
        return this.finishRequest(714);
    }

    /** Opens the preview box of skill key at level (transitioning until Screen2.closeOverlay). */
    public final void selectPet(short key, short level) {
        this.selectedKey = String.valueOf(key);
        this.backdrop = new String[] { "C\u1ea5p: " + level };
        this.backdropOffset = 0;
        this.transitioning = true;
    }

    /** Empties the hint lines. */
    public final void clearMenus() {
        for (int i = 0; i < this.menuLines.length; i++) {
            this.menuLines[i].removeAllElements();
        }
    }

    /**
     * A skill tree (PetPanel, command 621): a count byte, then per node its key (short), name,
     * icon id (short), level cap, column and row (bytes), the keys of its up, right, down and
     * left neighbours (shorts, -1 none), and a count byte of prerequisite keys (shorts).
     */
    public final ResourcePack readSkillTree(PacketBuffer p) {
        ResourcePack tree = new ResourcePack();
        int count = p.readUnsignedByte();
        tree.items = new ResourceEntry[count];
        tree.entries = new Hashtable();
        for (int i = 0; i < count; i++) {
            ResourceEntry node = new ResourceEntry(tree);
            node.name = String.valueOf(p.readShort());
            node.label = p.readString();
            node.id = p.readShort();
            node.level = p.readByte();
            node.kind = p.readByte();
            node.flag = p.readByte();
            node.bounds = new short[4];
            for (int j = 0; j < 4; j++) {
                node.bounds[j] = p.readShort();
            }
            node.childKeys = new String[p.readUnsignedByte()];
            for (int j = 0; j < node.childKeys.length; j++) {
                node.childKeys[j] = String.valueOf(p.readShort());
            }
            tree.items[i] = node;
            tree.entries.put(node.name, node);
        }
        for (int i = 0; i < count; i++) {
            tree.items[i].linkChildren();
        }
        return tree;
    }

    /** Item images (command 714): a count, then per image its item id, byte length and PNG bytes. */
    public final void onItemImages() {
        short count = this.packetBuffer.readShort();
        for (int i = 0; i < count; i++) {
            short id = this.packetBuffer.readShort();
            byte[] png = this.packetBuffer.readBytes(this.packetBuffer.readShort());
            try {
                this.imageCache.put(String.valueOf(id), Image.createImage(png, 0, png.length));
            } catch (RuntimeException e) {
                // Not an image: the cell keeps showing the id.
            }
        }
    }

    /**
     * Opens the recharge screen (UiManager's RechargeScreen) over the game on the reward screens'
     * left key: it sends and reads through this hub, and asks the server for its options.
     */
    public final void openRechargePanel() {
        UiManager recharge = UiManager.getInstance();
        recharge.setConnection(this.screen);
        recharge.setContext(this.connection, this.packet, this.packetBuffer);
        recharge.handleCode((byte) 0);
        recharge.reset();
        // Its own origin: a reward screen it is opened from keeps the one it goes back to.
        recharge.origin = this.screen.screenId;
        this.screen.changeState(RECHARGE_SCREEN, false);
    }

    public final void showNotice(String text) {
        this.noticeText = text;
        this.noticeCommand = 0;
        this.confirmCommand = 0;
        this.noticeShown = true;
    }

    public final void showMessage(String text) {
        this.showNotice(text);
    }

    /** A notice tied to the command it answers. */
    public final void showMessage(String text, int command) {
        this.showNotice(text);
        this.noticeCommand = command;
    }

    // The screens show a notice under these names too; a refusal that asks (divination) is a question.
    public final void showErrorDialog(String text, int command) {
        this.showConfirm(text, command);
    }

    public final void showDialog(String text, int command) {
        this.showMessage(text, command);
    }

    /**
     * A question whose yes (the select or left key while it shows) runs confirm(command); any
     * other key closes it and runs cancel(command).
     */
    public final void showConfirm(String text, int command) {
        this.showMessage(text, command);
        this.confirmCommand = command;
    }

    // The command of the question shown (0 none), and its answer: the request asked about goes
    // again, confirmed.
    public int confirmCommand;

    public final void confirm(int command) {
        switch (command) {
        case 571:
        case 573:
        case 577:
            this.screen.spiritPanel.onMessage(command);
            break;
        case 595:
            this.screen.skillMenu.onCommand(command);
            break;
        case 604:
            EnhanceScreen.getInstance().requestEnhanceTo((byte) 1);
            break;
        case 701:
            this.addTeamMate(this.teamInviter);
            break;
        case 624:
        case 627:
            PetPanel.getInstance().dispatchCallback(command);
            break;
        case 566:
        case 569:
            this.divinationScreen.handleSoftKey(command);
            break;
        case 607:
            this.constellationScreen.tryUpgrade();
            break;
        default:
            break;
        }
    }

    /** A question closed without yes: the screen that asked drops the request. */
    public final void cancel(int command) {
        switch (command) {
        case 566:
        case 569:
            this.divinationScreen.handleCancel(command);
            break;
        default:
            break;
        }
    }

    // A text that asks before command goes on (the constellation's training).
    public final void showTextThen(String text, int command) {
        this.showConfirm(text, command);
    }

    public final void showText(String text) {
        this.showNotice(text);
    }

    public final void showError(String text) {
        this.showNotice(text);
    }
}
