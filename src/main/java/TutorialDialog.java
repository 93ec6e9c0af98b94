/*
 * Runs an in-game dialog that either pages through lines sent by the server or plays a built-in
 * tutorial script that drives the game canvas's own menus. load() reads one packet, fills lines
 * and resets the position. render() draws the current line in a shadowed box with a picture, and
 * onKey() sends player keys to handleKey(), which advances the line and, for scripts, calls
 * advanceDialog() to issue simulated presses on the canvas. Some script steps pause themselves;
 * update() then polls canvas state each frame and resumes them, but until stepPending is set it
 * only runs tick(), which waits for the client to be ready. Closing goes through finish(), which
 * marks the dialog done and starts any battle that load() queued.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scripted tutorial and message dialog. The server picks a dialogType in load(); type 2 plays a
 * built-in script from tutorialTexts, advancing one line per confirm key and driving menus through
 * the game canvas (Screen2). Other types show server-sent lines.
 */
public final class TutorialDialog {
    /**
     * Bundled picture used only when usesPortraitImage() is false. It stays null if loading fails
     * or after clearImage(), and drawText() then draws no picture at all.
     */
    private Image tipImage;
    private Screen2 game;

    /**
     * Static, so its value is shared by every instance. It is false until tick() has waited enough
     * and called prepareTutorial(), and finish() clears it again; update() reads it to choose
     * between waiting and polling.
     */
    public static boolean stepPending = false;
    /**
     * Counts calls to tick() made while the client is ready, up to 5. It is only ever incremented
     * in this class, so once it reaches 5 every later tick() with a ready client triggers at once.
     */
    private byte waitTicks = 0;
    public static int defaultLimit = 100;
    /**
     * Static monster id read by load(). finish() passes it to startBattle() only when it is above
     * zero, and both methods set it back to -1 afterwards so the battle is requested at most once
     * per load.
     */
    public static int pendingBattleId = -1;

    /**
     * Chooses the behaviour of the dialog: 0, 1 and 3 page through server lines and run
     * finishDialog() at the end, 2 runs a script from tutorialTexts, and 4 answers the client on
     * confirm without advancing. onKey() ignores keys for any other value.
     */
    public byte dialogType = 0;
    /**
     * Text of each page. For type 2, load() replaces what the server sent with a copy of the
     * script row for tutorialId.
     */
    private String[] lines;
    /**
     * Index of the page on screen. When it equals lines.length the dialog is done and render()
     * draws nothing; a byte is enough, since the longest script row has 11 entries.
     */
    private byte lineIndex = 0;
    /**
     * finished and completed are set together only in finish() and cleared together in load(), so
     * isCompleted() is true exactly between a finish() and the next load().
     */
    private boolean finished = false;
    private boolean completed = false;

    /**
     * For type 1 with subType 0, the item index finishDialog() selects. For scripts it is the slot
     * or item index used by tutorials 5, 9, 11, 13, 14 and 16, and tutorial 9 treats -1 as meaning
     * that pressOption() is used instead of selecting a slot.
     */
    private byte param = 0;
    /**
     * For type 1 only, selects the screen finishDialog() opens: 0 inventory with an item selected,
     * 1 talents, 2 mounts, 3 settings, 4 treasures; other values open nothing.
     */
    private byte subType = 0;
    /**
     * subParam, shortParam, intParam1 and intParam2 are read only for type 3 and are passed on
     * unchanged to sendDialogResult() when that dialog reaches its end.
     */
    private byte subParam = 0;
    private short shortParam = 0;
    private int intParam1 = 0;
    private int intParam2 = -1;
    /**
     * Row of tutorialTexts to show and the case chosen in advanceDialog(), handleKey() and
     * update(). It stays from the last script load, so a later non-script dialog still carries the
     * old id.
     */
    private byte tutorialId = 0;
    /**
     * Set on the last guided step of tutorials 1, 2 and 3 and reported by isEnded(). load() does
     * not clear it, so once set it stays true for this instance.
     */
    private boolean ended = false;

    /**
     * One row of script pages per tutorialId. Rows 4, 8 and 10 are empty, and load() reads
     * lines[0] right after copying a row, so a script id has to point at a non-empty row. Some
     * rows end with an empty page that is only there to be stepped past.
     */
    private final String[][] tutorialTexts = new String[][]{
        new String[]{"Chu\u0309 nh\u00e2n mu\u00f4\u0301n ho\u0323c ki\u0303 n\u0103ng h\u00f4 phong hoa\u0301n vu\u0303 kh\u00f4ng? V\u00e2\u0323y thi\u0300 nghe t\u00f4i gia\u0309i thi\u0301ch v\u00ea\u0300 t\u0103ng thi\u00ean t\u01b0 nhe\u0301.", "\u00c2\u0301n phi\u0301m tra\u0301i ho\u0103\u0323c gi\u01b0\u0303a ki\u00ea\u0309m tra c\u00e2y thi\u00ean t\u01b0 cu\u0309a ba\u0309n th\u00e2n", "Cho\u0323n thi\u00ean t\u01b0 hi\u00ea\u0323n ta\u0323i co\u0301 th\u00ea\u0309 ho\u0323c \u00e2\u0301n phi\u0301m gi\u01b0\u0303a \u0111\u00ea\u0309 t\u0103ng \u0111i\u00ea\u0309m"},
        new String[]{"Chu\u0309 nh\u00e2n co\u0301 th\u00ea\u0309 \u0111\u00ea\u0301n ch\u00f4\u0303 \u0111a\u0323i thu\u0301c ch\u00ea\u0301 ta\u0323o \u0111\u00ea\u0309 la\u0300m cho mi\u0300nh 1 vu\u0303 khi\u0301, sau \u0111o\u0301 ba\u0309o v\u00ea\u0323 ng\u01b0\u01a1\u0300i ta.", "Ta\u0323i ch\u00f4\u0303 ch\u00ea\u0301 ta\u0323o \u0111a\u0323i thu\u0301c cho\u0323n ch\u00ea\u0301 ta\u0323o trang bi\u0323", "Chu\u0309 nh\u00e2n pha\u0309i cho\u0323n ch\u00ea\u0301 ta\u0323o trang bi\u0323 c\u00e2\u0301p 15", "Chu\u0309 nh\u00e2n c\u0103n c\u01b0\u0301 va\u0300o s\u01a1\u0309 thi\u0301ch cu\u0309a mi\u0300nh \u0111\u00ea\u0309 cho\u0323n loa\u0323i vu\u0303 khi\u0301 ch\u00ea\u0301 ta\u0323o", "\u00c2\u0301n phi\u0301m tra\u0301i co\u0301 th\u00ea\u0309 ch\u00ea\u0301 ta\u0323o ra vu\u0303 khi\u0301 r\u00f4\u0300i", "B\u00e2\u0301t lu\u00e2\u0323n la\u0300 nguy\u00ean li\u00ea\u0323u la\u0300 kho\u0301a hay kh\u00f4ng kho\u0301a, ch\u00ea\u0301 ta\u0323o \u0111\u01b0\u01a1\u0323c trang bi\u0323 t\u01b0\u0301c la\u0300 nguy\u00ean li\u00ea\u0323u t\u00f4\u0301t", "Haha, ch\u00ea\u0301 ta\u0323o tha\u0300nh c\u00f4ng r\u00f4\u0300i, mau trang bi\u0323 l\u00ean \u0111i"},
        new String[]{"No\u0301i v\u01a1\u0301i nga\u0300i m\u00f4\u0323t bi\u0301 m\u00e2\u0323t nho\u0309, vu\u0303 khi\u0301 nga\u0300i ch\u00ea\u0301 ta\u0323o tr\u01b0\u01a1\u0301c \u0111\u00e2y co\u0301 th\u00ea\u0309 th\u0103ng c\u00e2\u0301p, mu\u00f4\u0301n xem kh\u00f4ng?", "\u00c2\u0301n phi\u0301m tra\u0301i ho\u0103\u0323c gi\u01b0\u0303a va\u0300o ha\u0300nh trang", "Nh\u00e2\u0301t \u0111i\u0323nh pha\u0309i va\u0300o ha\u0300nh trang v\u00e2\u0323t ph\u00e2\u0309m", "Chi\u0309 co\u0301 trang bi\u0323 ch\u00ea\u0301 ta\u0323o \u01a1\u0309 ch\u00f4\u0303 \u0111a\u0323i thu\u0301c m\u01a1\u0301i co\u0301 th\u00ea\u0309 th\u0103ng c\u00e2\u0301p, \u00e2\u0301n phi\u0301m tra\u0301i co\u0301 th\u00ea\u0309 th\u0103ng c\u00e2\u0301p trang bi\u0323 hi\u00ea\u0323n ta\u0323i", "Cho\u0323n th\u0103ng c\u00e2\u0301p la\u0300 co\u0301 th\u00ea\u0309 th\u0103ng c\u00e2\u0301p trang bi\u0323 hi\u00ea\u0323n ta\u0323i r\u00f4\u0300i", "\u00c2\u0301n phi\u0301m tra\u0301i th\u0103ng c\u00e2\u0301p trang bi\u0323, t\u0103ng c\u00e2\u0301p \u0111\u00f4\u0323 trang bi\u0323 th\u00f4i", "\u00c2\u0301n phi\u0301m tra\u0301i co\u0301 th\u00ea\u0309 ti\u00ea\u0301n ha\u0300nh th\u0103ng c\u00e2\u0301p, l\u00e2\u0300n th\u0103ng c\u00e2\u0301p na\u0300y kh\u00f4ng m\u00e2\u0301t nguy\u00ean li\u00ea\u0323u", "Chu\u0301c m\u01b0\u0300ng chu\u0309 nh\u00e2n. Trang bi\u0323 \u0111a\u0303 ch\u00ea\u0301 ta\u0323o tha\u0300nh c\u00f4ng, c\u00e2\u0301p trang bi\u0323 ca\u0300ng g\u00e2\u0300n c\u00e2\u0301p chu\u0309 nh\u00e2n, thi\u0300 s\u01b0\u0301c ma\u0323nh \u0111\u01b0\u01a1\u0323c pha\u0301t huy ca\u0300ng l\u01a1\u0301n"},
        new String[]{"Chu\u0309 nh\u00e2n hi\u00ea\u0323n ta\u0323i co\u0301 th\u00ea\u0309 c\u01b0\u01a1\u0300ng ho\u0301a trang bi\u0323 r\u00f4\u0300i, co\u0301 ti\u00ea\u0301n ha\u0300nh kh\u00f4ng?", "Ta\u0323i ch\u00f4\u0303 c\u01b0\u01a1\u0300ng ho\u0301a \u0111a\u0323i ca cho\u0323n c\u01b0\u01a1\u0300ng ho\u0301a trang bi\u0323", "Cho\u0323n trang bi\u0323 mu\u00f4\u0301n c\u01b0\u01a1\u0300ng ho\u0301a, \u00e2\u0301n phi\u0301m tra\u0301i ho\u0103\u0323c gi\u01b0\u0303a xa\u0301c nh\u00e2\u0323n la\u0300 ti\u00ea\u0301n ha\u0300nh c\u01b0\u01a1\u0300ng ho\u0301a \u0111\u01b0\u01a1\u0323c", "C\u01b0\u01a1\u0300ng ho\u0301a trang bi\u0323 t\u0103ng r\u00e2\u0301t nhi\u00ea\u0300u th\u01b0\u0323c l\u01b0\u0323c cho ba\u0309n th\u00e2n, \u00e2\u0301n phi\u0301m tra\u0301i ti\u00ea\u0301n ha\u0300nh c\u01b0\u01a1\u0300ng ho\u0301a", ""},
        new String[0],
        new String[]{"Chu\u0309 nh\u00e2n nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c 1 trang bi\u0323, ph\u00e2\u0309m ch\u00e2\u0301t trang bi\u0323 ca\u0300ng cao, thu\u00f4\u0323c ti\u0301nh t\u0103ng th\u00eam ca\u0300ng l\u01a1\u0301n, chu\u0309 nh\u00e2n m\u0103\u0323c l\u00ean \u0111i", "\u00c2\u0301n phi\u0301m tra\u0301i va\u0300o ha\u0300nh trang", "Va\u0300o ha\u0300nh trang ti\u0300m trang bi\u0323 v\u01b0\u0300a nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c", "\u00c2\u0301n phi\u0301m tra\u0301i \u0111\u00ea\u0309 trang bi\u0323", "Cho\u0323n trang bi\u0323 la\u0300 co\u0301 th\u00ea\u0309 m\u0103\u0323c l\u00ean ng\u01b0\u01a1\u0300i", ""},
        new String[]{"Chu\u0309 nh\u00e2n, ki\u0303 n\u0103ng m\u01a1\u0301i ho\u0323c chi\u0309 co\u0301 \u0111\u00ea\u0309 trong danh sa\u0301ch t\u01b0\u0323 thi\u00ea\u0301t l\u00e2\u0323p chi\u00ea\u0301n \u0111\u00e2\u0301u m\u01a1\u0301i co\u0301 hi\u00ea\u0323u qua\u0309! Chu\u0309 nh\u00e2n mau thi\u00ea\u0301t l\u00e2\u0323p \u0111i!", "\u00c2\u0301n phi\u0301m tra\u0301i m\u01a1\u0309 menu thi\u00ean t\u01b0 ba\u0309n th\u00e2n", "Ta\u0323i \u0111\u00e2y co\u0301 th\u00ea\u0309 thi\u00ea\u0301t l\u00e2\u0323p thi\u00ean t\u01b0 \u0111a\u0303 ho\u0323c va\u0300o t\u01b0\u0323 thi\u00ea\u0301t l\u00e2\u0323p chi\u00ea\u0301n \u0111\u00e2\u0301u", "\u00c2\u0301n phi\u0301m 1 t\u01b0\u0323 thi\u00ea\u0301t l\u00e2\u0323p chi\u00ea\u0301n \u0111\u00e2\u0301u", "V\u00ea\u0300 sau khi \u0111a\u0301nh qua\u0301i chi\u0309 c\u00e2\u0300n \u00e2\u0301n phi\u0301m gi\u01b0\u0303a la\u0300 t\u01b0\u0323 \u0111\u00f4\u0323ng t\u00e2\u0301n c\u00f4ng qua\u0301i v\u00e2\u0323t"},
        new String[]{"Co\u0301 va\u0300o thi\u00ea\u0301t l\u00e2\u0323p phi\u0301m \u00e2\u0301n bi\u00ea\u0309u di\u00ea\u0303n hi\u0300nh \u0111\u00f4\u0323ng kh\u00f4ng", "Va\u0300o h\u00ea\u0323 th\u00f4\u0301ng thi\u00ea\u0301t l\u00e2\u0323p", "Va\u0300o thi\u00ea\u0301t l\u00e2\u0323p phi\u0301m \u00e2\u0301n", "\u00c2\u0301n phi\u0301m s\u00f4\u0301 1 co\u0301 th\u00ea\u0309 thi\u00ea\u0301t l\u00e2\u0323p va\u0300o ba\u0309ng phi\u0301m t\u0103\u0301t th\u01b0\u0301 nh\u00e2\u0301t", "\u0110\u00e2y la\u0300 ca\u0301ch thi\u00ea\u0301t l\u00e2\u0323p phi\u0301m t\u0103\u0301t"},
        new String[0],
        new String[]{"Wow, trang bi\u0323 cu\u0309a chu\u0309 nh\u00e2n \u0111a\u0303 xu\u00e2\u0301t hi\u00ea\u0323n 1 \u00f4 \u0111\u00ea\u0309 \u0111u\u0323c l\u00f4\u0303 r\u00f4\u0300i, nh\u01b0ng c\u00e2\u0300n \u0111u\u0323c l\u00f4\u0303 m\u01a1\u0301i co\u0301 ta\u0301c du\u0323ng, mau \u0111u\u0323c \u0111i!", "\u00c2\u0301n phi\u0301m tra\u0301i ho\u0103\u0323c gi\u01b0\u0303a va\u0300o ha\u0300nh trang", "Cho\u0323n vu\u0303 khi\u0301 co\u0301 l\u00f4\u0303", "\u00c2\u0301n phi\u0301m tra\u0301i thao ta\u0301c", "Cho\u0323n kha\u0309m na\u0323m la\u0300 \u0111\u01b0\u01a1\u0323c", "M\u01a1\u0309 menu thao ta\u0301c co\u0301 th\u00ea\u0309 nhi\u0300n th\u00e2\u0301y mu\u0323c \u0111u\u0323c l\u00f4\u0303, b\u00e2y gi\u01a1\u0300 cho\u0323n \u0111u\u0323c l\u00f4\u0303 \u01b0u ch\u00e2\u0301t", "\u0110u\u0323c l\u00f4\u0303 \u01b0u ch\u00e2\u0301t kh\u00f4ng ti\u00eau hao nguy\u00ean li\u00ea\u0323u", "Cho\u0323n 1 ma\u0300u l\u00f4\u0303, ta se\u0303 c\u0103n c\u01b0\u0301 va\u0300o pha\u0301i cu\u0309a chu\u0309 nh\u00e2n \u0111\u00ea\u0309 \u0111u\u0323c ra l\u00f4\u0303 co\u0301 ma\u0300u t\u01b0\u01a1ng \u01b0\u0301ng.", "Chu\u0309 nh\u00e2n trang bi\u0323 co\u0301 l\u00f4\u0303 r\u00f4\u0300i, mau kha\u0309m na\u0323m \u0111i, ta co\u0301 th\u00ea\u0309 \u0111\u01b0a cho chu\u0309 nh\u00e2n ba\u0309o tha\u0323ch nghi\u0300n n\u0103m.", "Kha\u0309m na\u0323m l\u00e2\u0300n na\u0300y kh\u00f4ng m\u00e2\u0301t ba\u0309o tha\u0323ch", ""},
        new String[0],
        new String[]{"Wow, chu\u0309 nh\u00e2n nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c 1 thu\u0301 c\u01b0\u01a1\u0303i r\u00f4\u0300i, 1 nga\u0300y co\u0301 th\u00ea\u0309 \u0111i nghi\u0300n d\u0103\u0323m, chu\u0309 nh\u00e2n mau m\u01a1\u0309 ha\u0300nh trang thu\u0301 c\u01b0\u01a1\u0303i \u0111i.", "Hi\u00ea\u0323n ta\u0323i co\u0301 th\u00ea\u0309 thao ta\u0301c v\u01a1\u0301i thu\u0301 c\u01b0\u01a1\u0303i r\u00f4\u0300i", "Cho\u0323n s\u01b0\u0309 du\u0323ng la\u0300 co\u0301 th\u00ea\u0309 c\u01b0\u01a1\u0303i thu\u0301", "-", "Cho\u0323n thu\u0301 c\u01b0\u01a1\u0303i \u00e2\u0301n phi\u0301m 1 la\u0300 co\u0301 th\u00ea\u0309 cho no\u0301 l\u00ean ba\u0309ng phi\u0301m t\u0103\u0301t."},
        new String[]{"Thi\u1ebfu ch\u1ee7, d\u00f9ng \u0110\u00e1 d\u1eabn \u0111\u01b0\u1eddng s\u1ebd di chuy\u1ec3n r\u1ea5t nhanh, ch\u1edbp m\u1eaft l\u00e0 \u0111\u1ebfn n\u01a1i!", "Ch\u1ecdn Chi ti\u1ebft nhi\u1ec7m v\u1ee5 l\u00e0 \u0111\u01b0\u1ee3c", "Ch\u1ecdn nhi\u1ec7m v\u1ee5 c\u1ea7n truy\u1ec1n t\u1ed1ng", "\u1ea4n ph\u00edm tr\u00e1i ho\u1eb7c gi\u1eefa truy\u1ec1n t\u1ed1ng l\u00e0 \u0111\u01b0\u1ee3c", "Truy\u1ec1n t\u1ed1ng \u0111\u1ebfn n\u01a1i thu\u1eadn l\u1ee3i"},
        new String[]{"Thi\u1ebfu ch\u1ee7, ng\u01b0\u1eddi \u0111\u00e3 c\u00f3 n\u1ed9i \u0111an v\u00e0 linh d\u01b0\u1ee3c!Sau khi s\u1eed d\u1ee5ng ch\u1ec9 c\u1ea7n ra kh\u1ecfi tr\u1ea1ng th\u00e1i chi\u1ebfn \u0111\u1ea5u l\u00e0 kh\u00ed huy\u1ebft s\u1ebd ph\u1ee5c h\u1ed3i!H\u00ec h\u00ec,mau d\u00f9ng \u0111i nh\u00e9!", "Ch\u00ednh \u1edf trong \u0111\u00e2y!", "K\u00edch chu\u1ed9t d\u00f9ng l\u00e0 ok", "C\u00f3 th\u1ec3 d\u00f9ng nhi\u1ec1u c\u00f9ng l\u00fac,hi\u1ec7u qu\u1ea3 s\u1ebd c\u1ed9ng d\u1ed3n"},
        new String[]{"Thi\u1ebfu ch\u1ee7, ng\u01b0\u1eddi \u0111\u00e3 c\u00f3 m\u1ed9t ph\u00e1p b\u1ea3o, khi chi\u1ebfn \u0111\u1ea5u n\u00f3 s\u1ebd gi\u00fap \u00edch r\u1ea5t nhi\u1ec1u, mau \u0111eo l\u00ean ng\u01b0\u1eddi xem n\u00e0o!", "Ph\u00e1p b\u1ea3o \u0111\u00e2y r\u1ed3i, ng\u01b0\u01a1i xem th\u1eed l\u00e0 g\u00ec", "\u1ea4n ph\u00edm x\u00e1c nh\u1eadn \u0111\u1ec3 m\u1edf", "Xem ch\u1eebng r\u1ea5t \u1ed5n \u0111\u1ea5y"},
        new String[]{"Thi\u1ebfu ch\u1ee7, n\u1ebfu kh\u00f4ng c\u00f3 \u0110\u00e1 d\u1eabn \u0111\u01b0\u1eddng c\u00f3 th\u1ec3 T\u1ef1 t\u00ecm \u0111\u01b0\u1eddng \u0111\u1ebfn NPC giao nh\u1eadn nhi\u1ec7m v\u1ee5", "Ch\u1ecdn Chi ti\u1ebft nhi\u1ec7m v\u1ee5 l\u00e0 \u0111\u01b0\u1ee3c", "C\u1ea7n ch\u1ecdn nhi\u1ec7m v\u1ee5 c\u1ea7n t\u00ecm \u0111\u01b0\u1eddng", "Kh\u00f4ng sai l\u00e0 v\u1eady \u0111\u00f3,s\u1ebd kh\u00f4ng ti\u00eau hao \u0110\u00e1 d\u1eabn \u0111\u01b0\u1eddng", "\u0110\u1ebfn \u0111\u00edch ngay \u0111\u00e2y, \u0111\u1eebng v\u1ed9i"},
        new String[]{"Thi\u1ebfu ch\u1ee7, sau khi m\u1edf t\u00fai ph\u00e1p b\u1ea3o c\u1ea7n trang b\u1ecb l\u00ean ng\u01b0\u1eddi m\u1edbi d\u00f9ng \u0111\u01b0\u1ee3c.", "Tr\u01b0\u1edbc h\u1ebft h\u00e3y m\u1edf t\u00fai", "M\u1edf giao di\u1ec7n ph\u00e1p b\u1ea3o,ph\u00e1p b\u1ea3o \u1edf ngay \u0111\u00e2y!", "Ch\u1ecdn s\u1eed d\u1ee5ng l\u00e0 c\u00f3 th\u1ec3 trang b\u1ecb", "Sau n\u00e0y ph\u00e1p b\u1ea3o s\u1ebd lu\u00f4n theo b\u1ea1n, gi\u00fap b\u1ea1n chi\u1ebfn \u0111\u1ea5u", "Qu\u00e1 t\u1ed1t r\u1ed3i,sau n\u00e0y thi\u1ebfu ch\u1ee7 s\u1ebd ng\u00e0y m\u1ed9t m\u1ea1nh h\u01a1n"},
        new String[]{"Thi\u00ea\u0301u chu\u0309, ha\u0300nh t\u00e2\u0309u giang h\u00f4\u0300 ma\u0300 kh\u00f4ng co\u0301 ti\u00ea\u0300n thi\u0300 kh\u00f4ng \u00f4\u0309n, gia\u0300nh ph\u00e2\u0300n th\u0103\u0301ng \u01a1\u0309 \u0111\u00e2y co\u0301 th\u00ea\u0309 nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c xu, co\u0300n co\u0301 th\u00ea\u0309 thu th\u00e2\u0323p \u0111\u01b0\u01a1\u0323c bi\u0301 ba\u0309o,  bi\u0301 ba\u0309o co\u0301 th\u00ea\u0309 t\u0103ng th\u01b0\u0323c l\u01b0\u0323c cu\u0309a thi\u00ea\u0301u chu\u0309 giu\u0301p ng\u01b0\u01a1\u0300i hoa\u0300nh ta\u0309o thi\u00ean ha\u0323.", "\u00c2\u0301n phi\u0301m trai m\u01a1\u0309 menu, \u00e2\u0301n 8 cho\u0323n V\u00e2\u0323t ph\u00e2\u0309m ha\u0300nh trang m\u01a1\u0309 menu tu\u0301i \u0111\u00f4\u0300.", "\u00c2\u0301n phi\u0301m 5 cho\u0323n Th\u00e2\u0300n quy\u00ea\u0300n \u0111a\u0323o \u0111\u00ea\u0309 va\u0300o menu", "M\u00f4\u0303i nga\u0300y co\u0301 3 l\u00e2\u0300n ch\u01a1i mi\u00ea\u0303n phi\u0301, sau \u0111o\u0301 m\u00f4\u0303i l\u00e2\u0300n se\u0303 m\u00e2\u0301t 2 xu, th\u0103\u0301ng \u0111\u01b0\u01a1\u0323c 3 xu va\u0300 th\u00eam m\u00f4\u0323t l\u00e2\u0300n thu th\u00e2\u0323p bi\u0301 ba\u0309o."},
        new String[]{"Thi\u00ea\u0301u chu\u0309, c\u0103n c\u01a1 \u0111\u00ea\u0309 luy\u00ea\u0323n khi\u0301 la\u0300 luy\u00ea\u0323n th\u00ea\u0309! S\u01b0\u0323 n\u00f4\u0303 l\u01b0\u0323c cu\u0309a ng\u01b0\u01a1\u0300i \u0111a\u0303 ki\u0301ch hoa\u0323t b\u01b0\u01a1\u0301c \u0111\u00e2\u0300u tha\u0300nh ti\u00ean: luy\u00ea\u0323n th\u00ea\u0309, m\u00f4\u0303i l\u00e2\u0300n tu luy\u00ea\u0323n \u0111\u00ea\u0300u co\u0301 th\u00ea\u0309 khi\u00ea\u0301n ca\u0309nh gi\u01a1\u0301i cu\u0309a ng\u01b0\u01a1\u0300i \u0111\u01b0\u01a1\u0323c t\u0103ng cao. Se\u0303 co\u0301 nga\u0300y ng\u01b0\u01a1\u0300i se\u0303 tr\u01a1\u0309 tha\u0300nh nh\u00e2\u0301t \u0111a\u0323i tinh qu\u00e2n!", "\u00c2\u0301n xa\u0301c nh\u00e2\u0323n co\u0301 th\u00ea\u0309 tra c\u01b0\u0301u ca\u0301c l\u01b0\u0323a cho\u0323n ca\u0309nh gi\u01a1\u0301i", "\u00c2\u0301n xa\u0301c nh\u00e2\u0323n co\u0301 th\u00ea\u0309 tra c\u01b0\u0301u menu ca\u0309nh gi\u01a1\u0301i", "\u00c2\u0301n xa\u0301c nh\u00e2n la\u0300 co\u0301 th\u00ea\u0309 tu luy\u00ea\u0323n", "M\u00f4\u0303i l\u00e2\u0300n tu luy\u00ea\u0323n la\u0300 m\u00f4\u0323t qua\u0301 tri\u0300nh ng\u00f4\u0323 \u0111a\u0323o, ng\u00f4\u0323 \u0111a\u0323o c\u00e2\u0300n th\u01a1\u0300i gian, sau khi k\u00ea\u0301t thu\u0301c tu luy\u00ea\u0323n, thi\u00ea\u0301u chu\u0309 se\u0303 t\u0103ng ca\u0309nh gi\u01a1\u0301i ban \u0111\u00e2\u0300u, \u0111\u01b0\u01a1ng nhi\u00ean ng\u01b0\u01a1\u0300i cu\u0303ng co\u0301 th\u00ea\u0309 t\u0103ng ngay l\u00e2\u0323p t\u01b0\u0301c nh\u01b0ng c\u00e2\u0300n du\u0300ng xu."}
    };
    /**
     * Portrait sheet fetched from RecordCache, keyed by the guideId written as a decimal string;
     * drawn only while usesPortraitImage() is true.
     */
    SpriteSheet portrait;

    /**
     * Shown when back is pressed in the middle of a script. While it is up, charsShown is sized
     * for this text and not for the current page.
     */
    String exitPrompt = "Xa\u0301c nh\u00e2\u0323n thoa\u0301t kho\u0309i bi\u00ea\u0309u di\u00ea\u0303n hi\u0300nh \u0111\u00f4\u0323ng kh\u00f4ng?";

    /**
     * One reveal counter per wrapped line of the text on screen. drawText() indexes it by wrapped
     * line number, so it has to be rebuilt through initCharCounts() whenever the displayed text
     * changes, including when the exit prompt opens or closes.
     */
    private int[] charsShown;

    /**
     * While true, render() shows exitPrompt, and onKey() accepts only confirm, which finishes the
     * dialog, or back, which returns to the current page.
     */
    private boolean confirmOpen = false;
    /**
     * Set just before each simulated key press sent to the game canvas. Only unlockInput() clears
     * it, and player keys are ignored until then.
     */
    private boolean inputLocked = false;
    /**
     * Set by pauseStep() while a script waits for the game screen to reach an expected state.
     * While true, render() draws nothing and onKey() drops every key; update() or load() clears it
     * through resumeStep().
     */
    private boolean waitingForAction = false;

    /**
     * Loads the picture once, here, so game.client.guideId has to be set before the dialog is
     * built; later calls to clearImage() are not undone in this class.
     */
    public TutorialDialog(Screen2 game) {
        this.game = game;
        this.loadImages();
    }

    /**
     * True once tutorial 1, 2 or 3 has reached its final guided step in advanceDialog().
     */
    public final boolean isEnded() {
        return this.ended;
    }

    public final byte getTutorialId() {
        return this.tutorialId;
    }

    /**
     * Every guideId except one uses a portrait from the cache, and that one value uses the bundled
     * tip image. The check is made again on each call, so loadImages(), drawText() and
     * clearImage() agree only while guideId stays the same.
     */
    private boolean usesPortraitImage() {
        return game.client.guideId != 7167;
    }

    /**
     * An already loaded tip image is kept, while the portrait is asked from the cache again on
     * every call.
     */
    private void loadImages() {
        if (!this.usesPortraitImage()) {
            if (this.tipImage == null) {
                try {
                    this.tipImage = Image.createImage("/tt.png");
                } catch (IOException e) {
                    // On a read failure the trace is printed and tipImage stays null; the dialog
                    // still works but draws no picture.
                    e.printStackTrace();
                }
            }
        } else {
            this.portrait = (SpriteSheet) RecordCache.acquireObject(RecordCache.KIND_IMG, String.valueOf(game.client.guideId), true);
        }

    }

    /**
     * Reads the fields in a fixed order that has to match the packet layout, then shows page 0. At
     * least one page has to result, because lines[0] is read unconditionally before any other
     * check.
     */
    public final void load(PacketBuffer in) {
        this.dialogType = in.readByte();
        // The monster the tutorial's battle is fought with once the dialog finishes (0: none).
        TutorialDialog.pendingBattleId = in.readInt();
        // The value is read and discarded so that the fields after it stay aligned.
        in.readBoolean();
        // A count of 0 leaves an empty array, which is valid only if a type 2 row replaces it
        // below.
        byte count = in.readByte();
        this.lines = new String[count];
        if (count != 0) {
            for (int i = 0; i < count; ++i) {
                this.lines[i] = in.readString();
            }
        }

        // Trailing fields depend on the type: type 1 adds two bytes, type 3 adds a byte, a short
        // and two ints, and type 2 adds two bytes. Types 0 and 4 have none.
        if (this.dialogType == 1) {
            this.subType = in.readByte();
            this.param = in.readByte();
        }

        if (this.dialogType == 3) {
            this.subParam = in.readByte();
            this.shortParam = in.readShort();
            this.intParam1 = in.readInt();
            this.intParam2 = in.readInt();
        }

        if (this.dialogType == 2) {
            this.tutorialId = in.readByte();
            this.param = in.readByte();
            // Server lines read above are dropped here but still had to be consumed from the
            // packet. Example: tutorialId 3 gives a 5-entry array whose last entry is empty.
            this.lines = new String[this.tutorialTexts[this.tutorialId].length];

            for (int i = 0; i < this.lines.length; ++i) {
                this.lines[i] = this.tutorialTexts[this.tutorialId][i];
            }
        }

        // Sizes the reveal counters for page 0 and starts them at zero, so the first page types
        // out from its beginning.
        this.initCharCounts(this.lines[0]);
        this.lineIndex = 0;
        this.finished = false;
        this.completed = false;
        // Clears a pause left over from an earlier script, which would otherwise keep the new
        // dialog hidden and deaf to keys.
        this.resumeStep();
    }

    public final void render(Graphics g) {
        // While a step is paused nothing is drawn at all, not even the exit prompt.
        if (!this.waitingForAction)

            if (this.confirmOpen) {
                // The prompt has only a confirm label; back is still handled by onKey(), which
                // returns to the page.
                this.drawText(g, this.exitPrompt, "X\u00e1c nh\u1eadn", null);
            } else if (this.lineIndex >= this.lines.length) {

            } else {
                // Types 0, 1 and 4 show both confirm and back labels through drawPage(), and type
                // 3 shows confirm only.
                if (this.dialogType == 0) {
                    this.drawPage(g, this.lines[this.lineIndex]);
                }

                if (this.dialogType == 1) {
                    this.drawPage(g, this.lines[this.lineIndex]);
                }

                if (this.dialogType == 3) {
                    this.drawText(g, this.lines[this.lineIndex], "X\u00e1c nh\u1eadn", null);
                }

                if (this.dialogType == 2) {

                    // For scripts the footer depends on whether lineIndex is below the current
                    // page's length minus one. Example: page 2 with 40 characters gives 2 < 39, so
                    // only the confirm label is shown; the empty closing pages give 0 - 1 = -1, so
                    // those get drawPage() with both labels.
                    if (this.lineIndex == 0) {
                        if (this.lineIndex < this.lines[this.lineIndex].length() - 1) {
                            this.drawText(g, this.lines[this.lineIndex], "X\u00e1c nh\u1eadn", null);
                        } else {
                            this.drawPage(g, this.lines[this.lineIndex]);
                        }
                    } else if ((this.tutorialId != 6 || this.lineIndex != 3) && (this.tutorialId != 7 || this.lineIndex != 3)) {
                        if (this.lineIndex < this.lines[this.lineIndex].length() - 1) {
                            this.drawText(g, this.lines[this.lineIndex], "X\u00e1c nh\u1eadn", null);
                        } else {
                            this.drawPage(g, this.lines[this.lineIndex]);
                        }
                    } else if (this.lineIndex < this.lines[this.lineIndex].length() - 1) {
                        this.drawText(g, this.lines[this.lineIndex], "X\u00e1c nh\u1eadn", null);
                    } else {
                        this.drawPage(g, this.lines[this.lineIndex]);
                    }

                }

                if (this.dialogType == 4) {
                    this.drawPage(g, this.lines[this.lineIndex]);
                }

            }

    }

    /**
     * The bound check keeps the last advance from indexing past the end, since lineIndex is
     * allowed to reach lines.length.
     */
    private void refreshLine() {
        if (this.lineIndex < this.lines.length) {
            this.initCharCounts(this.lines[this.lineIndex]);

        }

    }

    /**
     * Wraps with the same width (255) and font as drawText(), so the array gets one zeroed counter
     * per drawn line. Example: text that wraps to 3 lines gives int[3] of zeros.
     */
    private void initCharCounts(String text) {
        this.charsShown = new int[UiPainter.wrapText(text, 255, GameConfig.textFont).length];
    }

    /**
     * The box grows upward from y = 215 and is always at least 4 lines tall. Example: 3 wrapped
     * lines with a line height of 16 give y = 64 and textY = 151, so the box runs from 146 to 215
     * and the lines sit at 151, 167 and 183.
     */
    private void drawText(Graphics g, String text, String leftLabel, String rightLabel) {
        int y = 0;
        int textY = 0;
        String[] lines = UiPainter.wrapText(text, 255, GameConfig.textFont);
        if (lines.length > 4) {
            y = lines.length * GameConfig.lineHeight;
        } else
            y = 4 * GameConfig.lineHeight;
        textY = 215 - y;
        // The box is 5 pixels taller than the text area so that the first line does not touch its
        // top edge, and it spans the full 320-pixel width.
        UiPainter.drawShadowBox(0, textY - 5, 320, y + 5, 0, g);
        for (int i = 0; i < lines.length; i++) {
            // charsShown[i] has to exist and be no longer than the wrapped line, which holds only
            // when initCharCounts() was last run on this same text.
            String displayText = lines[i].substring(0, this.charsShown[i]);
            UiPainter.drawString(lines[i], 5, textY + i * GameConfig.lineHeight, GameConfig.textAnchor, -1, 16777215, g);

            if (this.isLineFullyShown(lines, i)) {
                if (this.charsShown[i] < lines[i].length()) {
                    this.charsShown[i]++;
                }
            }
        }

        // The picture sits at x = 254 with its bottom on y = 215, the same edge as the box; the
        // text wrap width of 255 ends there as well.
        if (usesPortraitImage()) {
            if (portrait != null) {
                g.drawImage(this.portrait.sheetImage, 254, 215 - portrait.sheetImage.getHeight(), 0);
            }
        } else {
            if (tipImage != null) {
                g.drawImage(this.tipImage, 254, 215 - tipImage.getHeight(), 0);
            }
        }
        // A null right label leaves that side of the footer empty, which is how the confirm-only
        // pages differ from drawPage().
        UiPainter.drawFooter(leftLabel, rightLabel, g);
    }

    private void drawPage(Graphics g, String text) {
        this.drawText(g, text, "X\u00e1c nh\u1eadn", "Tr\u1edf l\u1ea1i");
    }

    private boolean isLineFullyShown(String[] lines, int index) {
        if (index == 0) return true;
        for (int i = 0; i < index; i++) {
            if (this.charsShown[i] != lines[i].length()) return false;
        }
        return true;
    }

    // key codes: -5 and -6 confirm, -7 back, -3/-4 left/right, 49 is the '1' key
    private void handleKey(int key) {
        // On step 3 of tutorial 6, confirm is swallowed, so the player has to press '1'; back and
        // any other key fall through to the generic handling below.
        if (this.tutorialId == 6) {
            if (this.lineIndex == 3) {
                if (key == -5 || key == -6) {
                    return;
                }

                // Assigns the hotkey on the canvas and moves to the next page directly, without
                // advanceDialog(), so no indicator update and no per-step action runs for this
                // advance.
                if (key == 49) {
                    this.lockInput();
                    this.game.pressHotkey();
                    ++this.lineIndex;
                    this.refreshLine();
                    return;
                }
            } else if (this.lineIndex == 4 && (key == -5 || key == -6)) {
                this.lockInput();
                this.game.pressBack();
                this.finish();

                return;
            }
        }

        // Same rule for tutorial 7: after '1' the index is 4, and the next confirm goes through
        // advanceDialog(), where 5 == lines.length finishes the script.
        if (this.tutorialId == 7 && this.lineIndex == 3) {
            if (key == -5 || key == -6) {
                return;
            }

            if (key == 49) {
                this.lockInput();
                this.game.pressHotkey();
                ++this.lineIndex;
                this.refreshLine();

                return;
            }
        }

        // Confirm advances scripts through advanceDialog(). Type 4 only sends its response and
        // never moves lineIndex, so only back closes it.
        if (key == -5 || key == -6) {
            if (this.dialogType == 2) {
                this.advanceDialog();
            } else if (this.dialogType == 4) {
                this.game.client.respond((byte) 3, (byte) -1);
            } else {
                // Example: with 3 pages, the third confirm sets lineIndex to 3 and refreshLine()
                // skips the array access, so finishDialog() runs.
                if (this.lineIndex < this.lines.length) {
                    ++this.lineIndex;
                    this.refreshLine();
                }

                if (this.lineIndex == this.lines.length) {
                    this.finishDialog();
                }
            }
        }

        if (key == -7) {
            if (this.dialogType == 2) {
                // In a script, back closes only on the final line; midway it asks first (the
                // exit prompt), so a step is not skipped by a stray key.
                if (this.lineIndex == this.lines.length - 1) {
                    this.finish();
                } else {
                    this.confirmOpen = true;
                    this.initCharCounts(this.exitPrompt);
                }
            } else {
                // Back on non-script dialogs closes at once through finish() and not
                // finishDialog(), so type 1 opens no screen and type 3 sends no result.
                this.finish();
            }
        }

        // On step 3 of tutorial 1, left and right are forwarded only when the canvas cursor is in
        // the column they leave, which keeps that cursor within columns 0 and 1.
        if (this.dialogType == 2 && this.tutorialId == 1 && this.lineIndex == 3) {
            if (this.game.getCursorColumn() == 1 && key == -3) {
                this.lockInput();
                this.game.moveCursorLeft();
            }

            if (this.game.getCursorColumn() == 0 && key == -4) {
                this.lockInput();
                this.game.moveCursorRight();
            }
        }

    }

    public final boolean isInputLocked() {
        return this.inputLocked;
    }

    /**
     * The script waits until update() sees the expected canvas state or load() starts a new
     * dialog; resumeStep() is also public.
     */
    private void pauseStep() {
        this.waitingForAction = true;
    }

    public final void resumeStep() {
        this.waitingForAction = false;
    }

    public final void unlockInput() {
        this.inputLocked = false;
    }

    private void lockInput() {
        this.inputLocked = true;
    }

    /**
     * Moves one page forward and runs the canvas action tied to the new index for the current
     * tutorialId. Steps that open a screen or press a key lock input first, and those that have to
     * wait for the screen pause so that update() can finish them.
     */
    private void advanceDialog() {


        if (this.lineIndex < this.lines.length) {
            ++this.lineIndex;
            this.refreshLine();
        }

        // Stepping past the last page sets indicator 10 on the canvas and finishes, so a script
        // ends only here or through the explicit finish() calls inside the cases.
        if (this.lineIndex == this.lines.length) {
            this.game.setIndicator((byte) 10, true);
            this.finish();
        } else {
            // Indicator 10 is also set when leaving the intro page, which is the first step that
            // touches the canvas.
            if (this.lineIndex == 1) {
                this.game.setIndicator((byte) 10, true);
            }

            // Ids 4, 8 and 10 have no case here, since their rows are empty.
            switch (this.tutorialId) {
                case 0:
                    if (this.lineIndex == 1) {
                        this.lockInput();
                        // Step 2 of this tutorial opens talents directly, without a lock, while
                        // the menu open here is locked.
                        this.game.openMainMenu(true, (byte) 1, 3);
                    }

                    if (this.lineIndex == 2) {
                        this.game.openTalents();
                    }
                    break;
                case 1:
                    if (this.lineIndex == 1) {
                        // Pauses before opening the NPC menu for the player's own entity; update()
                        // resumes once screenId becomes 17 and then scrolls to the named entry.
                        this.pauseStep();
                        this.game.client.openNpcMenu(GameContext.playerEntityId);
                    }

                    if (this.lineIndex == 2 || this.lineIndex == 3 || this.lineIndex == 4 || this.lineIndex == 5 || this.lineIndex == 6) {
                        // Page 6 is the last of this 7-page script. update() has no resume case
                        // for it, so the dialog stays hidden until resumeStep() or load() is
                        // called.
                        if (this.lineIndex == 6) {
                            this.ended = true;
                            this.pauseStep();
                        }

                        this.lockInput();
                        this.game.pressSelect();
                    }
                    break;
                case 2:
                    if (this.lineIndex == 1) {
                        this.lockInput();
                        this.game.openMainMenu(true, (byte) 0, 7);
                    }

                    if (this.lineIndex == 2) {
                        this.lockInput();
                        this.game.pressSelect();
                        this.pauseStep();
                    }

                    if (this.lineIndex == 3) {
                        this.lockInput();
                        this.game.pressSelect();
                        this.pauseStep();
                    }

                    if (this.lineIndex == 4) {
                        // If no item is under the cursor the script stops here with a message
                        // instead of pressing on an empty slot.
                        if (this.game.hasSelectedItem()) {
                            this.lockInput();
                            this.game.pressSelect();
                            this.pauseStep();
                        } else {
                            this.game.client.showMessage("Vi\u0323 tri\u0301 na\u0300y kh\u00f4ng co\u0301 v\u00e2\u0323t ph\u00e2\u0309m");
                            this.finish();
                        }
                    }

                    if (this.lineIndex == 5) {
                        this.lockInput();
                        this.game.pressSelect();
                        this.pauseStep();
                    }

                    if (this.lineIndex == 6) {
                        this.lockInput();
                        this.game.pressSelect();
                        this.pauseStep();
                    }

                    // Last page of this 8-page script; update() resumes it once menuState becomes
                    // 5.
                    if (this.lineIndex == 7) {
                        this.ended = true;

                        this.lockInput();
                        this.game.pressSelect();
                        this.pauseStep();

                    }
                    break;
                case 3:
                    if (this.lineIndex == 1) {
                        this.pauseStep();

                        this.game.client.openNpcMenu(GameContext.playerEntityId);
                    }

                    // Pauses before pressing; update() waits for screenId 30 with subScreenId 53,
                    // then resumes and presses the option key.
                    if (this.lineIndex == 2) {


                        this.pauseStep();
                        this.lockInput();
                        this.game.pressSelect();
                    }

                    if (this.lineIndex == 3) {


                        // update() has no resume for tutorial 3 on this page, so the dialog stays
                        // hidden after this press until resumed from outside this method.
                        this.ended = true;

                        this.pauseStep();
                        this.lockInput();
                        this.game.pressSelect();

                    }

                    if (this.lineIndex == 4) {
                        this.lockInput();
                        this.game.pressSelect();
                        // Page 4 is the empty last entry of this 5-page script, so it finishes
                        // directly after its press.
                        this.finish();
                    }
                    break;
                case 5:
                    if (this.lineIndex == 1) {
                        this.lockInput();
                        this.game.openMainMenu(true, (byte) 1, 7);
                    }

                    if (this.lineIndex == 2) {
                        this.lockInput();
                        this.game.pressSelect();
                    }

                    if (this.lineIndex == 3) {
                        // Opens the inventory and selects slot param in group 2 without a lock,
                        // since neither is a simulated key press.
                        this.game.openInventory();
                        this.game.selectSlot((byte) 2, this.param);
                    }

                    if (this.lineIndex == 4) {
                        this.lockInput();
                        this.game.pressSelect();
                    }

                    if (this.lineIndex == 5) {
                        this.lockInput();
                        this.game.pressSelect();
                    }

                    if (this.lineIndex == 6) {
                        this.lockInput();
                        this.game.pressSelect();
                    }
                    break;
                case 6:
                    if (this.lineIndex == 1) {
                        this.lockInput();
                        this.game.openMainMenu(true, (byte) 1, 3);
                    }

                    if (this.lineIndex == 2) {
                        this.lockInput();
                        // Two simulated presses in a row, each preceded by its own lock.
                        this.game.pressSelect();
                        this.lockInput();
                        this.game.moveCursorDown();
                    }

                    if (this.lineIndex == 3) {
                        // Pauses after showing the hotkey bar; update() moves the cursor right
                        // twice and resumes, and handleKey() then waits for the '1' key.
                        this.game.showHotkeyBar();
                        this.pauseStep();
                    }
                    break;
                case 7:
                    if (this.lineIndex == 1) {
                        this.lockInput();
                        this.game.openMainMenu(true, (byte) 1, 8);
                    }

                    if (this.lineIndex == 2) {
                        this.lockInput();
                        this.game.pressSelect();
                        // update() resumes this step once screenId becomes 124, moving down one
                        // entry.
                        this.pauseStep();
                    }

                    if (this.lineIndex == 3) {
                        this.lockInput();
                        this.game.pressSelect();
                    }
                    break;
                case 9:

                    // Pauses at pages 3, 4, 5, 7 and 9 are each resumed by update() for tutorial 9
                    // with the cursor moves that page needs.
                    if (this.lineIndex == 1) {
                        this.lockInput();
                        this.game.openMainMenu(true, (byte) 0, 7);
                    }

                    if (this.lineIndex == 2) {
                        this.lockInput();
                        this.game.pressSelect();
                    }

                    if (this.lineIndex == 3) {
                        this.lockInput();
                        this.game.pressSelect();
                        this.pauseStep();
                    }

                    if (this.lineIndex == 4) {
                        this.lockInput();
                        this.game.pressSelect();
                        this.pauseStep();
                    }

                    if (this.lineIndex == 5) {
                        this.lockInput();
                        this.game.pressSelect();
                        this.pauseStep();
                    }

                    if (this.lineIndex == 6) {
                        this.lockInput();
                        this.game.pressSelect();
                    }

                    if (this.lineIndex == 7) {
                        this.lockInput();
                        this.game.pressSelect();
                        this.pauseStep();
                    }

                    if (this.lineIndex == 8) {
                        this.lockInput();
                        this.game.pressSelect();
                    }

                    if (this.lineIndex == 9) {
                        this.lockInput();
                        this.game.pressSelect();
                        this.pauseStep();
                    }

                    // The last page of this 11-page script closes every menu and sets menuState to
                    // 12 before finishing.
                    if (this.lineIndex == 10) {
                        this.game.closeAllMenus();
                        this.game.menuState = 12;
                        this.finish();
                    }
                    break;
                case 11:
                    if (this.lineIndex == 1) {

                        this.game.openInventory();
                        this.game.selectItem((int) this.param);
                    }

                    if (this.lineIndex == 2) {
                        this.lockInput();
                        this.game.pressSelect();
                    }

                    if (this.lineIndex == 3) {
                        this.lockInput();
                        this.game.pressSelect();
                    }

                    if (this.lineIndex == 4) {
                        this.lockInput();
                        this.game.pressSelect();
                    }
                    break;
                case 12:
                    if (this.lineIndex == 1) {
                        this.lockInput();
                        this.game.openMainMenu(true, (byte) 1, 4);
                    }

                    if (this.lineIndex == 2) {
                        this.lockInput();
                        this.game.pressSelect();
                        this.lockInput();
                        this.game.moveCursorDown();
                    }

                    if (this.lineIndex == 3) {
                        this.lockInput();
                        this.game.pressSelect();
                        // Resets the menu and then moves down as many times as
                        // Screen2.cursorIndex, which is read again on each pass of the loop.
                        this.game.resetMenu();

                        for (byte i = 0; i < Screen2.cursorIndex; ++i) {
                            this.lockInput();
                            this.game.moveCursorDown();
                        }
                    }

                    if (this.lineIndex == 4) {
                        this.lockInput();
                        this.game.pressSelect();
                    }

                    if (this.lineIndex == 5) {
                        this.lockInput();
                        this.game.pressSelect();
                    }
                    break;
                case 13:
                    if (this.lineIndex == 1) {
                        this.game.openInventory();
                        this.game.selectItem((int) this.param);
                    }

                    if (this.lineIndex == 2) {
                        this.lockInput();
                        this.game.pressSelect();
                    }

                    if (this.lineIndex == 3) {
                        this.lockInput();
                        this.game.pressSelect();
                    }

                    if (this.lineIndex == 4) {
                        this.lockInput();
                        this.game.pressSelect();
                    }
                    break;
                case 14:
                    if (this.lineIndex == 1) {
                        this.game.openInventory();
                        this.game.selectItem((int) this.param);
                    }

                    if (this.lineIndex == 2) {
                        this.lockInput();
                        this.game.pressSelect();
                    }

                    if (this.lineIndex == 3) {
                        this.lockInput();
                        this.game.pressSelect();
                    }

                    if (this.lineIndex == 4) {
                        this.lockInput();
                        this.game.pressSelect();
                    }
                    break;
                case 15:
                    if (this.lineIndex == 1) {
                        this.lockInput();
                        this.game.openMainMenu(true, (byte) 1, 4);
                    }

                    if (this.lineIndex == 2) {
                        this.lockInput();
                        this.game.pressSelect();
                        this.lockInput();
                        this.game.moveCursorDown();
                    }

                    if (this.lineIndex == 3) {
                        this.lockInput();
                        this.game.pressSelect();
                    }

                    if (this.lineIndex == 4) {
                        this.lockInput();
                        this.game.pressSelect();
                    }

                    if (this.lineIndex == 5) {
                        this.lockInput();
                        this.game.pressSelect();
                    }
                    break;
                case 16:
                    if (this.lineIndex == 1) {
                        this.lockInput();
                        this.game.openMainMenu(true, (byte) 1, 7);
                    }

                    if (this.lineIndex == 2) {
                        this.lockInput();
                        this.game.pressSelect();
                        this.lockInput();
                        this.game.moveCursorDown();
                    }

                    if (this.lineIndex == 3) {
                        this.lockInput();
                        this.game.pressSelect();
                        // Selects the item at index param right after the press.
                        this.game.selectItem((int) this.param);
                    }

                    if (this.lineIndex == 4) {
                        this.lockInput();
                        this.game.pressSelect();
                    }

                    if (this.lineIndex == 5) {
                        this.lockInput();
                        this.game.pressSelect();
                    }

                    if (this.lineIndex == 6) {
                        this.lockInput();
                        this.game.moveCursorDown();
                    }
                    break;
                case 17:
                    if (this.lineIndex == 1) {
                        this.lockInput();
                        this.game.openMainMenu(true, (byte) 1, 7);
                    }

                    if (this.lineIndex == 2) {
                        this.lockInput();
                        this.game.pressSelect();
                        this.lockInput();
                        // Selects the fixed item index 4 instead of param.
                        this.game.selectItem(4);
                    }

                    if (this.lineIndex == 3) {
                        this.lockInput();
                        this.game.pressSelect();
                    }

                    if (this.lineIndex == 4) {
                        this.lockInput();
                        this.game.pressSelect();
                    }
                    break;
                case 18:
                    if (this.lineIndex == 1) {
                        this.lockInput();
                        this.game.openMainMenu(true, (byte) 1, 7);
                    }

                    if (this.lineIndex == 2) {
                        this.lockInput();
                        // Opens tab 5 directly and then backs out over the next two pages.
                        this.game.selectTab(5);
                    }

                    if (this.lineIndex == 3) {
                        this.lockInput();
                        this.game.pressBack();
                    }

                    if (this.lineIndex == 4) {
                        this.lockInput();
                        this.game.pressBack();
                    }

                    if (this.lineIndex == 5) {
                        this.lockInput();
                        this.game.pressSelect();
                    }
            }

        }
    }

    /**
     * Number of extra downward moves on tutorial 9 page 7, chosen by the current unit's classCode:
     * 0 and 1 give 0, 2 gives 2, 3 gives 1, and any other value gives 0.
     */
    private int getRepeatCount() {
        return this.game.client.tileMap.currentUnit.classCode == 0 ? 0 : (this.game.client.tileMap.currentUnit.classCode == 1 ? 0 : (this.game.client.tileMap.currentUnit.classCode == 2 ? 2 : (this.game.client.tileMap.currentUnit.classCode == 3 ? 1 : 0)));
    }

    /**
     * Presses down until the entry under Screen2.cursorIndex is named target or the index reaches
     * the list size. Only the cursor index changes inside the loop, so it ends only when
     * moveCursorDown() changes Screen2.cursorIndex.
     */
    public final void skipUntil(String target) {
        int size = this.game.client.menuItems.size();

        for (String name = ((MenuEntry) this.game.client.menuItems.elementAt(Screen2.cursorIndex)).name; !name.equals(target) && Screen2.cursorIndex < size; name = ((MenuEntry) this.game.client.menuItems.elementAt(Screen2.cursorIndex)).name) {
            this.lockInput();
            this.game.moveCursorDown();
        }

    }

    /**
     * Runs when a non-script dialog steps past its last page. finish() runs first in each case, so
     * a pending battle is requested before the follow-up screen opens or the result is sent; types
     * 2 and 4 never reach here.
     */
    private void finishDialog() {
        switch (this.dialogType) {
            case 0:
                this.finish();
                break;
            case 1:
                this.finish();
                if (this.subType == 0) {
                    this.game.openInventory();
                    this.game.selectItem((int) this.param);
                }

                if (this.subType == 1) {
                    this.game.openTalents();
                }

                if (this.subType == 2) {
                    this.game.openMounts();
                }

                if (this.subType == 3) {
                    this.game.openSettings();
                }

                if (this.subType == 4) {
                    this.game.openTreasures();
                }
                break;
            case 3:
                this.finish();
                this.game.sendDialogResult(this.subParam, this.shortParam, this.intParam1, this.intParam2);
        }

    }

    /**
     * Keys are dropped while a simulated press is in flight or a step is paused. While the exit
     * prompt is up, only confirm and back do anything, and the key is then consumed.
     */
    public final void onKey(int key) {
        if (!this.inputLocked) {


            if (!this.waitingForAction) {
                if (this.confirmOpen) {
                    if (key == -5 || key == -6) {
                        this.confirmOpen = false;
                        this.finish();
                    }

                    if (key == -7) {
                        this.confirmOpen = false;
                        // Rebuilds the counters for the page under the prompt, so that page is
                        // revealed again from the start.
                        this.refreshLine();
                    }

                    return;
                }


                // Types 0 to 4 all share handleKey(), which then branches on dialogType itself.
                switch (this.dialogType) {

                    case 0:
                        this.handleKey(key);
                        break;
                    case 1:
                        this.handleKey(key);
                        break;
                    case 2:
                        this.handleKey(key);
                        break;
                    case 3:
                        this.handleKey(key);
                        break;
                    case 4:
                        this.handleKey(key);
                }

            }
        }
    }

    /**
     * Until stepPending is set, this only counts ticks via tick(). After that, for tutorials 1, 2,
     * 3, 6, 7 and 9, it polls the game screen and finishes the paused step once the expected screen
     * or state has appeared.
     */
    public final void update() {
        if (!this.stepPending) {
            this.tick();
        } else {
            // Types 0 and 1 need no polling, and types 3 and 4 have no case here, so only scripts
            // are polled.
            switch (this.dialogType) {
                case 0:
                    return;
                case 1:
                    return;
                case 2:
                    // Completes tutorial 6 page 3 after the hotkey bar was shown by moving the
                    // cursor right twice, then shows the dialog again.
                    if (this.tutorialId == 6 && this.waitingForAction && this.lineIndex == 3) {
                        for (int i = 0; i < 2; ++i) {
                            this.lockInput();
                            this.game.moveCursorRight();
                        }

                        this.resumeStep();
                    }

                    if (this.tutorialId == 1) {
                        if (this.waitingForAction) {

                            // Waits for screenId 17, then resumes and scrolls the list to the
                            // named entry through skipUntil().
                            if (this.lineIndex == 1 && this.game.screenId == 17) {
                                this.resumeStep();
                                this.skipUntil("Ch\u00ea\u0301 ta\u0323o trang bi\u0323");
                            }
                        } else if (this.lineIndex == 5 && this.game.tabIndex != 2) {
                            this.lockInput();
                            this.game.moveCursorDown();
                            this.lockInput();
                            this.game.moveCursorDown();
                        }
                    }

                    if (this.tutorialId == 3 && this.waitingForAction) {
                        if (this.lineIndex == 1 && this.game.screenId == 17) {
                            this.resumeStep();
                            this.skipUntil("C\u01b0\u01a1\u0300ng ho\u0301a trang bi\u0323");
                        }

                        // Waits for screenId 30 with subScreenId 53, then resumes and presses the
                        // option key once.
                        if (this.lineIndex == 2 && this.game.screenId == 30 && this.game.subScreenId == 53) {
                            this.resumeStep();
                            this.lockInput();
                            this.game.pressOption();
                        }
                    }

                    // At step 2 of tutorial 7, moves down once the help list asked for is shown.
                    if (this.tutorialId == 7 && this.waitingForAction && this.lineIndex == 2
                            && this.game.screenId == 124) {
                        this.resumeStep();
                        this.lockInput();
                        this.game.moveCursorDown();
                    }

                    if (this.tutorialId == 9 && this.waitingForAction) {
                        // Waits for screenId 30 with subScreenId 3. With param of -1 the option
                        // key is pressed; otherwise the slot is selected and input is unlocked
                        // right away, since selectSlot() is not a key press.
                        if (this.lineIndex == 3 && this.game.screenId == 30 && this.game.subScreenId == 3) {
                            this.resumeStep();
                            this.lockInput();
                            if (this.param == -1) {
                                this.game.pressOption();
                            } else {
                                this.game.selectSlot((byte) 2, this.param);
                                this.unlockInput();
                            }
                        }

                        int i;
                        // Page 4 moves one entry down without waiting for any screen state and
                        // resumes on the same call.
                        if (this.lineIndex == 4) {
                            for (i = 0; i < 1; ++i) {
                                this.lockInput();
                                this.game.moveCursorDown();
                            }

                            this.resumeStep();
                        }

                        // Page 5 waits for menuState 12, then presses select and resumes.
                        if (this.lineIndex == 5 && this.game.menuState == 12) {
                            this.lockInput();
                            this.game.pressSelect();
                            this.resumeStep();
                        }

                        // Page 7 moves down by the class-dependent count from getRepeatCount();
                        // with a count of 0 it just resumes.
                        if (this.lineIndex == 7) {
                            for (i = 0; i < this.getRepeatCount(); ++i) {
                                this.lockInput();
                                this.game.moveCursorDown();
                            }

                            this.resumeStep();
                        }

                        // Page 9 moves two entries down and resumes on the same call.
                        if (this.lineIndex == 9) {
                            for (i = 0; i < 2; ++i) {
                                this.lockInput();
                                this.game.moveCursorDown();
                            }

                            this.resumeStep();
                        }
                    }

                    if (this.tutorialId == 2 && this.waitingForAction) {
                        if (this.lineIndex == 2) {
                            // Resets the list scroll to the top before showing page 2 again.
                            this.game.screen.scrollOffset = 0;
                            this.resumeStep();
                        }

                        if (this.lineIndex == 3 && this.game.screenId == 30 && this.game.subScreenId == 3) {
                            this.resumeStep();
                            this.lockInput();
                            this.game.pressOption();
                        }

                        // Pages 4 and 5 resume on the first poll without checking any canvas
                        // state.
                        if (this.lineIndex == 4) {

                            this.resumeStep();
                        }

                        if (this.lineIndex == 5) {
                            this.resumeStep();
                        }

                        // Like step 5 of tutorial 1: it moves down unless tabIndex is already 2,
                        // then resumes.
                        if (this.lineIndex == 6) {
                            if (this.game.tabIndex != 2) {
                                this.lockInput();
                                this.game.moveCursorDown();
                                this.lockInput();
                                this.game.moveCursorDown();
                            }
                            this.resumeStep();
                        }

                        if (this.lineIndex == 7 && this.game.menuState == 5) {
                            this.resumeStep();
                        }
                    }
            }

        }
    }

    public final boolean isStepPending() {
        return stepPending;
    }

    /**
     * Waits for a ready client over five calls and on the sixth ready call requests the tutorial
     * and sets stepPending. Calls made while the client is not ready return without counting.
     */
    public final void tick() {
        if (game.client.isReady()) {
            if (waitTicks < 5) {
                waitTicks++;
                return;
            }
        } else
            return;
        game.client.prepareTutorial();
        stepPending = true;

    }

    /**
     * True only after finish(), since it is the only method that sets these two flags.
     */
    public final boolean isCompleted() {
        return completed && finished;
    }

    /**
     * Drops whichever picture the current guideId uses; the other one is left as it is.
     */
    public final void clearImage() {
        if (this.usesPortraitImage()) {
            this.portrait = null;
        } else {
            this.tipImage = null;
        }
    }

    /**
     * Marks the dialog done and stops update() polling by clearing the shared stepPending flag. A
     * pending battle id is cleared here even when startBattle() skips the request because the
     * player id is not positive.
     */
    public final void finish() {
        this.finished = true;
        this.completed = true;
        stepPending = false;
        if (TutorialDialog.pendingBattleId > 0) {
            this.startBattle(GameContext.playerEntityId, TutorialDialog.pendingBattleId);
            TutorialDialog.pendingBattleId = -1;
        }

    }

    /**
     * Both ids have to be positive; otherwise nothing is sent and pendingBattleId is left as it
     * was.
     */
    public final void startBattle(int playerId, int monsterId) {
        if (playerId > 0 && monsterId > 0) {
            game.client.startBattle(playerId, monsterId);
            TutorialDialog.pendingBattleId = -1;
        }
    }
}
