import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's static settings and shared state: screen and font metrics for the 320x240 screen,
 * anchors, colours, the shared images, the account and server settings that RecordCache keeps
 * in the "userinfo" store, and the run state of the start and the network.
 */
public final class GameConfig {
    // ------------------------------------------------------------------
    // Anchors (Graphics constants). TOP|LEFT = 20, TOP|HCENTER = 17, TOP|RIGHT = 24.
    // ------------------------------------------------------------------
    public static final int anchorLeft = Graphics.TOP | Graphics.LEFT;
    public static final int anchorTopLeft = Graphics.TOP | Graphics.LEFT;
    public static final int anchor = Graphics.TOP | Graphics.LEFT;
    public static final int defaultAnchor = Graphics.TOP | Graphics.LEFT;
    public static final int textAnchor = Graphics.TOP | Graphics.LEFT;
    public static final int titleAnchor = Graphics.TOP | Graphics.LEFT;
    public static final int textFlags = Graphics.TOP | Graphics.LEFT;
    public static final int textHeight = Graphics.TOP | Graphics.LEFT;
    public static final int fontSize = Graphics.TOP | Graphics.LEFT;
    public static final int drawFlag = Graphics.TOP | Graphics.LEFT;
    public static final int anchorCenter = Graphics.TOP | Graphics.HCENTER;
    public static final int anchorTopCenter = Graphics.TOP | Graphics.HCENTER;
    public static final int centerAnchor = Graphics.TOP | Graphics.HCENTER;
    public static final int messageStyle = Graphics.TOP | Graphics.HCENTER;
    public static final int titleSize = Graphics.TOP | Graphics.HCENTER;
    public static final int smallTextHeight = Graphics.TOP | Graphics.HCENTER;
    /** Status words drawn over an actor sit centred on the point, like the damage numbers. */
    public static final int anchorFlags = Graphics.TOP | Graphics.HCENTER;
    public static final int anchorRight = Graphics.TOP | Graphics.RIGHT;

    // ------------------------------------------------------------------
    // Screen and text metrics. The font ones are set by loadDefaults from the device font.
    // ------------------------------------------------------------------
    public static Font font;
    /** The font that text is wrapped with; the same font the canvas draws with. */
    public static Font textFont;
    public static int fontHeight = 15;
    /** Row pitch of text: the font height plus 1 px (16 with a 15 px font). */
    public static int lineHeight = 16;
    /** lineSpacing + 1 and rowSpacing + 1 are the text row pitch. */
    public static int lineSpacing = 15;
    public static int rowSpacing = 15;
    /** Rows of icon lists: 4 px more than a text line. */
    public static int rowHeight = 20;
    /** Height of the small font, for map labels. */
    public static int smallHeight = 12;
    /** Width of one full-width character; speech bubbles are 8 of them wide. */
    public static int charWidth = 15;
    public static final int glyphWidth = 12;
    public static final int glyphHeight = 12;
    public static final int arrowSize = 5;
    public static final int sidePadding = 10;
    public static final int softkeyMargin = 20;
    public static final int labelOffset = 8;
    public static final byte visibleRows = 5;
    public static final int maxVisibleLines = 8;
    /** Text outline: 0 none, 1 four-way outline, 2 drop shadow. */
    public static byte shadowMode = 0;
    /** Bytes per effect slot are 20 times this. */
    public static final int scale = 1;

    // ------------------------------------------------------------------
    // Colours (0xRRGGBB), some of them in UiConstants.colors.
    // ------------------------------------------------------------------
    /** Quality 1 (green) and highlighted table rows. */
    public static final int colorPrimary = 0x00FF00;
    public static final int colorSecondary = 0x00FFFF;
    public static final int colorFrame = 0x8C6A3C;
    /** Locked or unavailable text. */
    public static final int colorShadow = 0x808080;
    public static final int colorPositive = 0x00FF00;
    public static final int colorAccent = 0xFF9900;
    public static final int arrowColor = 0x00FF00;
    public static final int panelFill = 0x302010;
    public static final int panelTopLine = 0x8C6A3C;
    public static final int panelBottomLine = 0x1A1008;
    public static final int selectedColor = 0xFFC700;
    public static final int unselectedColor = 0xFFFFFF;
    /** Server list rows. */
    public static final int rowStyle = 0xFFFFFF;
    /** Style passed to the game screen's drawScrollList. */
    public static final int listStyle = 0;
    /** Item borders by quality: white, green, blue, purple, orange, red. */
    public static final int[] borderColors = {0xFFFFFF, 0x00FF00, 0x0070DD, 0xA335EE, 0xFFC700, 0xFF0000};
    /** Chat tag colours, one per tag label. */
    public static final int[] tagColors = {0xFFFFFF, 0xFFC700, 0x00FF00, 0x00FFFF, 0xFF66FF, 0xFF9900, 0xFF0000, 0x66CCFF, 0xCCFF66};

    // ------------------------------------------------------------------
    // Shared images: loaded by loadDefaults; coin and timer strips on first use.
    // ------------------------------------------------------------------
    public static Image arrowSheet, badgeSheet, barSheet, stateIcons, attackIcon, questIconImage;
    public static Image iconUp, iconDown, iconAlert, iconHelp, iconHeal, iconMagic, iconAttack,
            iconDefend, iconBlock, iconStun, iconBuff;
    public static Image cornerImage, frameCorners, boxCorners, cornerSquare, boxImage, missionFont;
    public static Image digitImage, numberImage, bigDigits, softKeyBar;
    public static Image[] digitImages = new Image[3];
    public static Image[] numberImages = new Image[2];
    /** Glyph sheet of the "=NN" codes 0 to 93, 16 to a row. */
    public static Image[] glyphImages = new Image[1];
    /** One row of 12x12 cells: the coins, then the glyphs of codes 94 to 105. */
    public static Image coinIcon;
    public static Image timerBg, timerTick, timerDigits;
    /** The resident sheet 1000 that RecordCache.createDefaults loads. */
    public static SpriteSheet mainSheet;
    public static MidiPlayer music;

    // ------------------------------------------------------------------
    // Account and server settings (RecordCache saves and loads them).
    // ------------------------------------------------------------------
    /** Account name, password, user id (from the server list). */
    public static final String[] account = {"", "", ""};
    public static final String[] playerNames = {"", "", "", "", "", "", "", ""};
    public static String version = "2009-04-07-00";
    public static byte lastSlot;
    public static String nickname = "";
    public static String serverAddress = "";
    public static byte difficulty;
    public static String accountTag = "";
    public static boolean rememberAccount = true;
    public static boolean rememberPassword = true;
    public static boolean hasSavedAccount;
    public static byte accountState;
    public static String deviceAccount = "";
    public static String lastRegisteredName = "";
    public static int registerCount;
    public static String clientVersion = "1.13.01";
    public static String partnerId = "1";
    public static String corpId = "";
    public static int corpStatus;
    public static String userId = "1";
    public static String userKey = "1";
    /** 0: through the operator gateway; 1: direct. */
    public static byte connectionMode = 1;
    /** 0: gateway host list; 1: default host; 2: test host. */
    public static byte serverMode = 1;
    public static byte serverIndex;
    public static String[] serverHosts;
    public static String urlPrefix = "http://";
    public static String baseUrl = "http://";
    /** Login server address and servlet path; /Channels.bin may replace them. */
    public static String defaultHost;
    public static String defaultPath;
    public static String hostAddress;
    public static String servicePath;
    public static String serverBase;
    public static String serverPath = "";
    public static String serverQuery = "";
    public static String serverSuffix = "";
    public static String channelName = "";
    public static String downloadUrl = "";
    public static String portalUrl = "http://portal.example/";
    public static boolean pickServer;
    // The main menu shows at once while the saved account logs in behind it.
    public static boolean autoConnect = true;
    public static byte realNameMode;
    public static boolean registerBackFlag;

    // ------------------------------------------------------------------
    // Texts (loadLocale).
    // ------------------------------------------------------------------
    public static String[] mainMenuLabels;
    /** Text replacements applied in table order. */
    public static String[] replaceFrom = {};
    public static String[] replaceTo = {};

    // ------------------------------------------------------------------
    // Run state.
    // ------------------------------------------------------------------
    public static boolean loading = true;
    public static boolean updating;
    public static boolean hasSaveData;
    public static boolean inputLocked;
    public static boolean pendingReset;
    public static boolean restoreMode;
    public static boolean lowEndDevice;
    public static boolean noImages;
    public static boolean noMapBackground;
    public static boolean useCalendarTime;
    /** A timed message shows (UiPainter.drawTimedMessage clears it); the main menu takes no keys meanwhile. */
    public static boolean fadeActive;
    public static int fadeTicks = 20;
    // Connects left before the next guild sync (CorpSync): the first connect syncs, LoginScreen
    // then sets 98 and counts it down.
    public static int syncCountdown;
    public static byte serverId;
    public static byte clientType;
    public static int sessionId;
    public static int packetCount;
    public static long currentTime;
    public static byte lastCode;
    public static byte nameTagMode;
    /** 2 and up draws the full detail. */
    public static byte detailLevel = 2;
    public static final int minCount = 3;
    public static boolean useFastPath;
    public static final byte selectMode = 1;
    /** Feature flags by group and bit: [0][5] translucent boxes, [0][6] queued image loading. */
    public static final boolean[][] flags = new boolean[3][8];

    static {
        flags[0][5] = true;
        flags[1][5] = true;
    }

    private GameConfig() {
    }

    /**
     * Sets what the start needs before the record stores open (fonts, metrics, the login server
     * address, the music player) and loads the shared images. The server address is taken from
     * the system properties game.host and game.path, else this machine.
     */
    public static void loadDefaults() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        textFont = font;
        fontHeight = font.getHeight();
        lineHeight = fontHeight + 1;
        lineSpacing = fontHeight;
        rowSpacing = fontHeight;
        rowHeight = lineHeight + 4;
        charWidth = fontHeight;
        smallHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();

        defaultHost = setting("game.host", "127.0.0.1:8080");
        defaultPath = setting("game.path", "/login");
        hostAddress = defaultHost;
        servicePath = defaultPath;
        serverBase = urlPrefix + defaultHost;
        serverHosts = new String[] {defaultHost};
        music = new MidiPlayer(-1);

        arrowSheet = UiPainter.loadImage("/ui/arrow.png");
        badgeSheet = UiPainter.loadImage("/ui/badge.png");
        barSheet = UiPainter.loadImage("/ui/select.png");
        stateIcons = UiPainter.loadImage("/ui/state.png");
        attackIcon = UiPainter.loadImage("/ui/attack.png");
        questIconImage = UiPainter.loadImage("/ui/quest.png");
        iconUp = UiPainter.loadImage("/ui/up.png");
        iconDown = UiPainter.loadImage("/ui/down.png");
        iconAlert = UiPainter.loadImage("/ui/word_alert.png");
        iconHelp = UiPainter.loadImage("/ui/word_help.png");
        iconHeal = UiPainter.loadImage("/ui/word_heal.png");
        iconMagic = UiPainter.loadImage("/ui/word_magic.png");
        iconAttack = UiPainter.loadImage("/ui/word_attack.png");
        iconDefend = UiPainter.loadImage("/ui/word_defend.png");
        iconBlock = UiPainter.loadImage("/ui/word_block.png");
        iconStun = UiPainter.loadImage("/ui/word_stun.png");
        iconBuff = UiPainter.loadImage("/ui/word_buff.png");
        cornerImage = UiPainter.loadImage("/ui/corner.png");
        frameCorners = UiPainter.loadImage("/ui/frame.png");
        boxCorners = UiPainter.loadImage("/ui/boxcorner.png");
        cornerSquare = UiPainter.loadImage("/ui/square.png");
        boxImage = UiPainter.loadImage("/ui/box.png");
        missionFont = UiPainter.loadImage("/ui/MissionFont.png");
        softKeyBar = UiPainter.loadImage("/ui/softkey.png");
        digitImage = UiPainter.loadImage("/ui/digit.png");
        numberImage = UiPainter.loadImage("/ui/number.png");
        bigDigits = UiPainter.loadImage("/ui/bignum.png");
        for (int i = 0; i < digitImages.length; i++) {
            digitImages[i] = UiPainter.loadImage("/ui/num" + i + ".png");
        }
        numberImages[0] = UiPainter.loadImage("/ui/numa.png");
        numberImages[1] = UiPainter.loadImage("/ui/numb.png");
        glyphImages[0] = UiPainter.loadImage("/ui/face.png");
    }

    /** The start's texts in the game's language (Vietnamese). */
    public static void loadLocale() {
        mainMenuLabels = new String[] {
            "\u0110\u0103ng nh\u1eadp",
            "\u0110\u0103ng nh\u00e2\u0323p tro\u0300 ch\u01a1i",
            "Kh\u00f4i phu\u0323c tro\u0300 ch\u01a1i",
            "\u0110\u1ed5i m\u1eadt kh\u1ea9u",
            "Cho\u0323n ma\u0301y chu\u0309"
        };
    }

    /**
     * Turns a device key code into the game's key code: -1 up, -2 down, -3 left, -4 right,
     * -5 fire, -6 left soft key, -7 right soft key; digits, '*' and '#' keep their codes. The
     * default device already sends these; other makers' soft and fire keys are mapped to them.
     */
    public static int mapKey(int keyCode) {
        switch (keyCode) {
            case -21:
                return -6;
            case -22:
                return -7;
            case -20:
                return -5;
            default:
                return keyCode;
        }
    }

    public static boolean checkFlag(byte group, byte bit) {
        return flags[group][bit];
    }

    /** Loads the 12x12 coin and glyph strip, or frees it when load is false. */
    public static void loadCoinIcon(boolean load) {
        coinIcon = load ? UiPainter.loadImage("/ui/coin.png") : null;
    }

    /** Loads the countdown timer's frame, tick and digit strips, or frees them. */
    public static void loadTimerImages(boolean load) {
        timerBg = load ? UiPainter.loadImage("/ui/timer_bg.png") : null;
        timerTick = load ? UiPainter.loadImage("/ui/timer_tick.png") : null;
        timerDigits = load ? UiPainter.loadImage("/ui/timer_num.png") : null;
    }

    private static String setting(String key, String fallback) {
        String value = System.getProperty(key);
        return value == null || value.length() == 0 ? fallback : value;
    }

}
