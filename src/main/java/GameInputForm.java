/*
 * Builds LCDUI Form screens for many kinds of game input. An integer mode passed at construction
 * picks the layout, and commandAction turns the user's commands into calls and field writes on the
 * shared Screen2 client and its session. The first two constructors go through initFields, which
 * lays out modes 9, 15, 18, 28, 29 and 33 and installs item-state listening. The third constructor
 * builds chat, social, letter, account and mode 36/37 layouts by its own switch, and gives chat
 * modes 1 and 2 their own command set. commandAction dispatches first on which Command object
 * fired and then on mode; it validates fields, stores the results and usually ends in
 * returnToGame. itemStateChanged and removeItemRange grow and trim up to three extra choosers
 * under the item search category, and subLevel tells the confirm step how many of them to read.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Serves as its own CommandListener on every construction path, but as its own ItemStateListener
 * only when built through initFields, so itemStateChanged fires only for forms made by the first
 * two constructors. The private mode field is fixed at construction and selects the layout, the
 * confirm branch and the back branch. A mode number must therefore be handled consistently in the
 * constructor switch, initFields and commandAction.
 */
public final class GameInputForm extends Form implements CommandListener, ItemStateListener {
    // Form nhập liệu của game, xử lý mọi kiểu nhập và các ChoiceGroup động

    // --- Kiểu form ---
    private int mode = 0;

    /**
     * commandAction recognises the confirm action by reference equality with this field. Every
     * mode that swaps in a different confirm Command (13, 14, 17, 32 and 34 in the third
     * constructor; 18, 28 and 33 in initFields) does so before the Command is added to the form.
     * The Command shown is therefore the same object commandAction compares against.
     */
    private Command confirmCommand = new Command("G\u01b0\u0309i", Command.OK, 0);
    /**
     * One back action is shared by all modes; what it does depends on mode, and for modes 1 and 2
     * it also clears the stored chat input and resets chatInputState.
     */
    private Command backCommand = new Command("Tr\u1edf l\u1ea1i", Command.CANCEL, 1);

    // Các trường nhập
    private TextField primaryField;
    /**
     * Which of the seven text fields exist depends on mode; fields a mode does not build stay
     * null, so each confirm branch reads only the fields its own layout created.
     */
    private TextField secondaryField;
    private TextField tertiaryField;
    private TextField fourthField;
    private TextField fifthField;
    private TextField sixthField;
    private TextField seventhField;

    // Các option chọn
    private ChoiceGroup primaryChoice;
    /**
     * subCategoryChoice, itemChoice and detailChoice are created on demand by itemStateChanged for
     * the item search form (mode 9). removeItemRange sets them back to null when it deletes their
     * form slots, so a stale reference does not outlive its item.
     */
    private ChoiceGroup usableChoice;
    private ChoiceGroup categoryChoice;
    private ChoiceGroup subCategoryChoice;
    private ChoiceGroup itemChoice;
    private ChoiceGroup detailChoice;

    /**
     * Assigned in every constructor before initFields runs, which is required because the mode 29
     * layout reads gameClient.currentName during initFields.
     */
    private final Screen2 gameClient;
    /**
     * Set only by the third constructor; when true, a sent or cancelled mode 1 chat also calls
     * changeState((byte) 10, true) after returnToGame.
     */
    private boolean closeAfterAction;
    /**
     * Starts at 99 on every construction path; setState is the only other writer, and the value -1
     * also takes the social list command off the letter form.
     */
    private byte stateCode = 99;
    /**
     * Static, so every instance shares it. The four-argument constructor overwrites it and the
     * other constructors leave the last value in place. The mode 18 confirm rejects amounts above
     * it; for example, with maxLimit 20 an input of "25" shows the limit notice and keeps the form
     * open.
     */
    public static int maxLimit = 0;
    /**
     * Chat channel selector (0 to 5) for mode 1. The confirm and send branches pass targetType + 1
     * as the message type byte; for example, 3 sends with type 4. The choose commands copy it to
     * Screen2.savedTargetType.
     */
    private byte targetType = 0;
    /**
     * Added only by the mode 8 letter layout; its handler stores the three letter fields on the
     * client so they can later be put back with fillFields.
     */
    private Command socialListCommand = new Command("Danh sa\u0301ch quan h\u00ea\u0323 xa\u0303 h\u00f4\u0323i", Command.CANCEL, 1);
    /**
     * Lookup table for the mode 9 cascade. Row 0 is the top category list, and picking top index t
     * (1 to 5) shows row t as the second level. The third level uses row s + 5 * t for sub index
     * s; for example, t = 1 and s = 2 give row 7. Rows 33 to 39 are reached only from the detail
     * step as 33 + item index. Every list begins with the same first entry, and a null row means
     * no deeper chooser.
     */
    private final String[][] categoryOptions = {{"Kh\u00f4ng gi\u01a1\u0301i ha\u0323n", "T.B\u1ecb", "Thu\u1ed1c", "N.Li\u1ec7u",
            "N.V\u1ee5", "Ba\u0309o v\u00e2\u0323t"},
            {"Kh\u00f4ng gi\u01a1\u0301i ha\u0323n", "Vu\u0303 khi\u0301", "Pho\u0300ng cu\u0323",
            "Trang s\u01b0\u0301c"},
            {"Kh\u00f4ng gi\u01a1\u0301i ha\u0323n", "D\u01b0\u01a1\u0323c thu\u0309y",
            "D\u01b0\u01a1\u0323c t\u00ea\u0303"},
            {"Kh\u00f4ng gi\u01a1\u0301i ha\u0323n", "Va\u0309i", "Da", "S\u0103\u0301t", "M\u00f4\u0323c",
            "Nguy\u00ean li\u00ea\u0323u c\u01b0\u01a1\u0300ng ho\u0301a",
            "Ba\u0309o tha\u0323ch nguy\u00ean li\u00ea\u0323u",
            "Nguy\u00ean li\u00ea\u0323u \u0111\u0103\u0323c bi\u00ea\u0323t"}, null,
            {"Kh\u00f4ng gi\u01a1\u0301i ha\u0323n", "Thu\u0301 c\u01b0\u01a1\u0303i", "Ba\u0309o tha\u0323ch",
            "Cu\u00f4\u0301n tru\u0323c nh\u00e2\u0323p ma", "Phu\u0300 ki\u0303 n\u0103ng", "Th\u01a1\u0300i trang",
            "Ba\u0309n ve\u0303", "Bao pha\u0301p ba\u0309o", "\u0110a\u0301 ki\u0303 n\u0103ng pha\u0301p ba\u0309o",
            "Kha\u0301c"},
            {"Kh\u00f4ng gi\u01a1\u0301i ha\u0323n", "\u0110ao", "Ki\ufffd", "Ri\u0300u", "Pha\u0301p ki\u00ea\u0301m",
            "Vu\u0303 phi\u00ea\u0301n", "Pha\u0301p tr\u01b0\u01a1\u0323ng"},
            {"Kh\u00f4ng gi\u01a1\u0301i ha\u0323n", "Mu\u0303", "A\u0301o", "Qu\u00e2\u0300n", "Ha\u0300i",
            "C\u00f4\u0309 tay", "Th\u0103\u0301t l\u01b0ng", "Vai", "Phi phong"},
            {"Kh\u00f4ng gi\u01a1\u0301i ha\u0323n", "Nh\u00e2\u0303n", "Trang s\u01b0\u0301c"}, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null,
            {"Kh\u00f4ng gi\u01a1\u0301i ha\u0323n", "Gia\u0301p va\u0309i", "Gia\u0301p da",
            "Gia\u0301p n\u0103\u0323ng"},
            {"Kh\u00f4ng gi\u01a1\u0301i ha\u0323n", "Gia\u0301p va\u0309i", "Gia\u0301p da",
            "Gia\u0301p n\u0103\u0323ng"},
            {"Kh\u00f4ng gi\u01a1\u0301i ha\u0323n", "Gia\u0301p va\u0309i", "Gia\u0301p da",
            "Gia\u0301p n\u0103\u0323ng"},
            {"Kh\u00f4ng gi\u01a1\u0301i ha\u0323n", "Gia\u0301p va\u0309i", "Gia\u0301p da",
            "Gia\u0301p n\u0103\u0323ng"},
            {"Kh\u00f4ng gi\u01a1\u0301i ha\u0323n", "Gia\u0301p va\u0309i", "Gia\u0301p da",
            "Gia\u0301p n\u0103\u0323ng"},
            {"Kh\u00f4ng gi\u01a1\u0301i ha\u0323n", "Gia\u0301p va\u0309i", "Gia\u0301p da",
            "Gia\u0301p n\u0103\u0323ng"},
            {"Kh\u00f4ng gi\u01a1\u0301i ha\u0323n", "Gia\u0301p va\u0309i", "Gia\u0301p da",
            "Gia\u0301p n\u0103\u0323ng"}, null, null, null, null, null, null, null, null};
    /**
     * Index 0 of this list makes the mode 9 confirm set session.usable to false; any other index
     * sets it to true.
     */
    private final String[] usableOptions = new String[]{"Toa\u0300n b\u00f4\u0323", "C\ufffd"};
    /**
     * Parallel by index to durationSeconds; mode 15 shows these labels, and its confirm stores the
     * selected label text itself, not a number, in auctionValues[6].
     */
    public static final String[] durationLabels = new String[]{
            "12 ti\u00ea\u0301ng",
            "24 ti\u00ea\u0301ng",
            "48 ti\u00ea\u0301ng"};
    /**
     * Each value is the hour count at the start of the matching label times 3600: 43200 = 12 ×
     * 3600, 86400 = 24 × 3600, 172800 = 48 × 3600.
     */
    public static final int[] durationSeconds = new int[]{43200, 86400, 172800};

    // Mảng chứa các ký tự hợp lệ
    private String[] allowedChars = {"a", "b", "c", "d", "e", "f", "g", "h", "i",
                                    "j", "k", "l", "m", "n", "o", "p", "q", "r",
                                    "s", "t", "u", "v", "w", "x", "y", "z",
                                    "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

    // Kiểm tra xem nội dung chỉ gồm chữ thường và số
    private boolean isAllowedText(String text) {
        // Returns true only when every character of text is one of the 36 entries of allowedChars,
        // a to z and 0 to 9. Callers lowercase first, so "Abc123" passes as "abc123", while a
        // space, underscore or accented letter fails. An empty string passes because the loop
        // never runs, so the callers in modes 16 and 17 check for emptiness before calling.
        boolean isValid = true;
        for (int i = 0; i < text.length(); i++) {
            String character = text.substring(i, i + 1);
            boolean isFound = false;
            for (int k = 0; k < this.allowedChars.length; k++) {
                if (character.equals(this.allowedChars[k])) {
                    isFound = true;
                    break;
                }
            }
            // A single unmatched character makes the result false; the outer loop keeps scanning
            // the rest, which cannot change the outcome back.
            if (isFound == false) {
                isValid = false;
            }
        }
        return isValid;
    }

    private Command chooseSkillCommand = new Command("Cho\u0323n pha\u0301p ba\u0309o", Command.CANCEL, 1);
    private Command chooseAppearanceCommand = new Command("Cho\u0323n bi\u00ea\u0309u t\u01b0\u01a1\u0323ng", Command.CANCEL, 1);
    private Command chooseEquipCommand = new Command("Cho\u0323n trang bi\u0323", Command.CANCEL, 1);
    private Command sendCommand = new Command("G\u01b0\u0309i", Command.CANCEL, 0);

    /**
     * Builds through initFields, which adds confirm and back commands for any mode but lays out
     * fields only for modes 9, 15, 18, 28, 29 and 33; the client's inputActive flag is cleared
     * after the form is built.
     */
    public GameInputForm(String title, Screen2 screen, int mode) {
        super(title);
        gameClient = screen;
        this.mode = mode;
        initFields();
        gameClient.inputActive = false;
    }

    /**
     * Same as the three-argument constructor, except that it also stores the static maxLimit
     * checked by the mode 18 confirm, and it clears inputActive before initFields instead of
     * after.
     */
    public GameInputForm(String title, Screen2 gameClient, int mode, int maxLimit) {
        super(title);
        this.gameClient = gameClient;
        gameClient.inputActive = false;
        this.mode = mode;
        initFields();
        GameInputForm.maxLimit = maxLimit;
    }

    /**
     * Khởi tạo form theo mode khác nhau tùy ngữ cảnh
     */
    public GameInputForm(int mode, boolean closeAfterAction, String defaultText, Screen2 screen, int targetType) {
        // This constructor never calls initFields, so it installs no item-state listener. A mode
        // that only initFields lays out gets no fields here, just the commands added after the
        // switch.
        super("Nh\u00e2\u0323p");
        this.mode = mode;
        gameClient = screen;
        gameClient.inputActive = false;
        this.closeAfterAction = closeAfterAction;
        stateCode = 99;
        // Narrowed to byte; values 0 to 5 are the ones with a mode 1 layout, and any other value
        // leaves the mode 1 form without a text field.
        this.targetType = (byte) targetType;
        switch (this.mode) {
            case 1: // Chat
                // A TextField constructor throws IllegalArgumentException when its initial text is
                // longer than its maximum size. Every mode 1 message field below has maximum 50,
                // so the stored chat text is cut to its first 50 characters beforehand.
                if (Screen2.chatText.length() > 50) {
                    Screen2.chatText = Screen2.chatText.substring(0, 50);
                }
                // Only targetType 0 gets a recipient field, preloaded with defaultText and capped
                // at 6 characters; the other channels show the message field alone.
                if (targetType == 0) { // Private chat
                    primaryField = new TextField("G\u01b0\u0309i cho:", defaultText, 6, TextField.ANY);
                    secondaryField = new TextField("Nh\u00e2\u0323p tin:", Screen2.chatText, 50, TextField.ANY);
                    this.append(primaryField);
                    this.append(secondaryField);
                } else if (targetType == 1) { // Team chat
                    secondaryField = new TextField("K\u00eanh \u0111\u00f4\u0323i:", Screen2.chatText, 50, TextField.ANY);
                    this.append(secondaryField);
                } else if (targetType == 2) { // Guild chat
                    secondaryField = new TextField("K\ufffdnh bang:", Screen2.chatText, 50, TextField.ANY);
                    this.append(secondaryField);
                } else if (targetType == 3) { // World chat
                    // For world, country and region chat (targetType 3, 4, 5), an empty stored
                    // chat text is replaced by session.channelName as the starting message;
                    // otherwise the stored draft is kept.
                    if (Screen2.chatText.equals("")) {
                        secondaryField = new TextField("K\u00eanh th\u00ea\u0301 gi\u01a1\u0301i:", screen.session.channelName, 50, TextField.ANY);
                    } else {
                        secondaryField = new TextField("K\u00eanh th\u00ea\u0301 gi\u01a1\u0301i:", Screen2.chatText, 50, TextField.ANY);
                    }
                    this.append(secondaryField);
                } else if (targetType == 4) { // Country chat
                    if (Screen2.chatText.equals("")) {
                        secondaryField = new TextField("K\u00eanh qu\u00f4\u0301c gia:", screen.session.channelName, 50, TextField.ANY);
                    } else {
                        secondaryField = new TextField("K\u00eanh qu\u00f4\u0301c gia:", Screen2.chatText, 50, TextField.ANY);
                    }
                    this.append(secondaryField);
                } else if (targetType == 5) { // Region chat
                    if (Screen2.chatText.equals("")) {
                        secondaryField = new TextField("K\u00eanh khu v\u01b0\u0323c;", screen.session.channelName, 50, TextField.ANY);
                    } else {
                        secondaryField = new TextField("K\u00eanh khu v\u01b0\u0323c;", Screen2.chatText, 50, TextField.ANY);
                    }
                    this.append(secondaryField);
                }
                break;

            case 2: // Private chat
                // The recipient is uneditable in mode 2, so the private target comes only from
                // defaultText.
                primaryField = new TextField("G\u01b0\u0309i cho:", defaultText, 6, TextField.UNEDITABLE);
                secondaryField = new TextField("Nh\u00e2\u0323p tin:", Screen2.chatText, 50, TextField.ANY);
                this.append(primaryField);
                this.append(secondaryField);
                break;

            case 3: // Team invite
                primaryField = new TextField("Nh\u00e2\u0323p t\u00ean \u0111\u00f4\u0301i t\u01b0\u01a1\u0323ng t\u00f4\u0309 \u0111\u00f4\u0323i:", null, 12, TextField.ANY);
                this.append(primaryField);
                break;

            case 4: // Invite target
                primaryField = new TextField("Nh\u00e2\u0323p t\u00ean \u0111\u00f4\u0301i t\u01b0\u01a1\u0323ng m\u01a1\u0300i:", null, 12, TextField.ANY);
                this.append(primaryField);
                break;

            case 5: // Add friend
                primaryField = new TextField("T\u00ean ng\u01b0\u01a1\u0300i th\u00eam la\u0300m ba\u0323n:", null, 12, TextField.ANY);
                this.append(primaryField);
                break;

            case 6: // Add to blacklist
                primaryField = new TextField("T\u00ean ng\u01b0\u01a1\u0300i th\u00eam va\u0300o danh sa\u0301ch \u0111en: ", null, 12, TextField.ANY);
                this.append(primaryField);
                break;

            case 7: // Sworn brotherhood title
                // The maximum sizes 2 and 1 limit these inputs to two characters and one
                // character.
                primaryField = new TextField("Hai ch\u01b0\u0303 tr\u01b0\u01a1\u0301c t\u00ean k\u00ea\u0301t nghi\u0303a:", null, 2, TextField.ANY);
                secondaryField = new TextField("M\u00f4\u0323t ch\u01b0\u0303 sau t\u00ean k\u00ea\u0301t nghi\u0303a:", null, 1, TextField.ANY);
                this.append(primaryField);
                this.append(secondaryField);
                break;

            case 8: // Send letter
                primaryField = new TextField("Ti\u00eau \u0111\u00ea\u0300:", null, 10, TextField.ANY);
                // The recipient starts as screen.recipientName, the same client field the social
                // list handler writes, so a name saved from the social list reappears here.
                secondaryField = new TextField("Ng\u01b0\u01a1\u0300i nh\u00e2\u0323n:", screen.recipientName, 12, TextField.ANY);
                tertiaryField = new TextField("Chi\u0301nh v\u0103n:", null, 150, TextField.ANY);
                this.append(primaryField);
                this.append(secondaryField);
                this.append(tertiaryField);
                this.addCommand(socialListCommand);
                break;

            case 10: // Guild message
                primaryField = new TextField("Tin nh\u0103\u0301n bang: (Nhi\u00ea\u0300u nh\u00e2\u0301t 50 t\u01b0\u0300)", "", 50, TextField.ANY);
                this.append(primaryField);
                break;

            case 11: // GM chat
                // Mode 11 fixes the recipient to the literal "GM", uneditable, and starts the
                // message empty instead of reading Screen2.chatText.
                primaryField = new TextField("G\u01b0\u0309i cho:", "GM", 12, TextField.UNEDITABLE);
                secondaryField = new TextField("Nh\u00e2\u0323p tin:", null, 50, TextField.ANY);
                this.append(primaryField);
                this.append(secondaryField);
                break;

            case 12: // Character name
                primaryField = new TextField("Nh\u00e2\u0323p t\u00ean nh\u00e2n v\u00e2\u0323t", "", 20, TextField.ANY);
                this.append(primaryField);
                break;

            case 13: // Bang name
                primaryField = new TextField("Nh\u00e2\u0323p t\u00ean bang:", "", 6, TextField.ANY);
                // The new confirm Command is assigned before the shared block after the switch
                // adds it, so this object is the one commandAction matches.
                confirmCommand = new Command("Xa\u0301c nh\u00e2\u0323n", Command.OK, 0);
                this.append(primaryField);
                break;

            case 14: // Bang number
                // Maximum size 1 allows exactly one character.
                primaryField = new TextField("Nh\u00e2\u0323p s\u00f4\u0301 hi\u00ea\u0323u bang:", "", 1, TextField.ANY);
                confirmCommand = new Command("Xa\u0301c nh\u00e2\u0323n", Command.OK, 0);
                this.append(primaryField);
                break;

            case 16: // Register new account
                this.setTitle("Du kha\u0301ch \u0111\u0103ng ky\u0301");
                StringItem infoText = new StringItem("Thuy\u00ea\u0301t minh:", "Nh\u00e2\u0323p th\u00f4ng tin \u0111\u0103ng ky\u0301 (Ta\u0300i khoa\u0309n va\u0300 m\u00e2\u0323t kh\u00e2\u0309u t\u01b0\u0300 6-12 ch\u01b0\u0303 ho\u0103\u0323c s\u00f4\u0301)");
                StringItem warningText = new StringItem("", "M\u0103\u0323c \u0111i\u0323nh s\u01b0\u0309 du\u0323ng s\u0111t cu\u0309a ba\u0323n la\u0300m ta\u0300i khoa\u0309n va\u0300 m\u00e2\u0323t kh\u00e2\u0309u, vi\u0300 an toa\u0300n cu\u0309a ta\u0300i khoa\u0309n ha\u0303y ki\u0323p th\u01a1\u0300i s\u01b0\u0309a \u0111\u00f4\u0309i.");
                // The account and password fields start with session values followed by
                // GameConfig.serverSuffix. The confirmation starts equal to the password field, so
                // an unchanged form passes the match check. All three accept at most 16
                // characters.
                primaryField = new TextField("Nh\u00e2\u0323p ta\u0300i khoa\u0309n:", screen.session.accountName + GameConfig.serverSuffix, 16, TextField.ANY);
                secondaryField = new TextField("Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u:", screen.session.password + GameConfig.serverSuffix, 16, TextField.ANY);
                tertiaryField = new TextField("Xa\u0301c nh\u00e2\u0323n m\u00e2\u0323t kh\u00e2\u0309u:", screen.session.password + GameConfig.serverSuffix, 16, TextField.ANY);
                fourthField = new TextField("Nh\u00e2\u0323p t\u00ean nh\u00e2n v\u00e2\u0323t:", screen.session.characterName, 6, TextField.ANY);
                fifthField = new TextField("Nh\u00e2\u0323p t\u00ean th\u00e2\u0323t:", "", 16, TextField.ANY);
                sixthField = new TextField("Nh\u00e2\u0323p s\u00f4\u0301 ch\u01b0\u0301ng minh:", "", 18, TextField.ANY);
                String[] paperTypes = new String[]{"CMT", "The\u0309 si\u0303 quan", "H\u00f4\u0323 chi\u00ea\u0301n"};
                // Entry order matters: the confirm branch sends the selected index plus 1 as the
                // paper type, so the first entry becomes "1" and the third "3".
                primaryChoice = new ChoiceGroup("Cho\u0323n loa\u0323i gi\u00e2\u0301y phe\u0301p", Choice.POPUP, paperTypes, null);
                this.append(infoText);
                this.append(warningText);
                this.append(primaryField);
                this.append(secondaryField);
                this.append(tertiaryField);
                this.append(fourthField);
                this.append(fifthField);
                this.append(primaryChoice);
                this.append(sixthField);
                break;

            case 17: // Set high-level password
                this.setTitle("Thi\u00ea\u0301t l\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p");
                confirmCommand = new Command("X\u00e1c nh\u1eadn", Command.OK, 1);
                // The account field is preloaded from GameConfig.account[0]; the three password
                // fields start empty.
                primaryField = new TextField("Nh\u00e2\u0323p ta\u0300i khoa\u0309n:", GameConfig.account[0], 16, TextField.ANY);
                secondaryField = new TextField("Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u tro\u0300 ch\u01a1i:", "", 16, TextField.ANY);
                tertiaryField = new TextField("Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p:", "", 16, TextField.ANY);
                fourthField = new TextField("Xa\u0301c nh\u00e2\u0323n m\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p:", "", 16, TextField.ANY);
                this.append(new StringItem("Thuy\u00ea\u0301t minh:", "M\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p t\u01b0\u0300 6-12 ch\u01b0\u0303 ho\u0103\u0323c s\u00f4\u0301, du\u0300ng \u0111\u00ea\u0309 m\u01a1\u0309 kho\u0301a di \u0111\u00f4\u0323ng, m\u01a1\u0309 kho\u0301a ho\u0300m th\u01b0, xa\u0301c nh\u00e2\u0323n xo\u0301a nh\u00e2n v\u00e2\u0323t, xa\u0301c nh\u00e2\u0323n mua ba\u0301n, giao di\u0323ch, v\u01b0\u0301t, \u0111\u00e2\u0301u gia\u0301... \u0110\u01b0\u0300ng t\u01b0\u0323 y\u0301 \u0111\u01b0a m\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p cu\u0309a mi\u0300nh cho ng\u01b0\u01a1\u0300i kha\u0301c"));
                this.append(primaryField);
                this.append(secondaryField);
                this.append(tertiaryField);
                this.append(fourthField);
                break;

            case 30: // Grudge list
                primaryField = new TextField("T\u00ean ng\u01b0\u01a1\u0300i th\u00eam va\u0300o ba\u0309ng \u00e2n oa\u0301n:", null, 6, TextField.ANY);
                this.append(primaryField);
                break;

            case 32: // Purchase quantity
                // NUMERIC with maximum size 3 allows up to three digits, such as 999, or a leading
                // minus with two digits.
                primaryField = new TextField("Nh\u00e2\u0323p s\u00f4\u0301 l\u01b0\u01a1\u0323ng mua:", "", 3, TextField.NUMERIC);
                confirmCommand = new Command("X\u00e1c nh\u1eadn", Command.OK, 0);
                this.append(primaryField);
                break;

            case 34: { // Search by faction
                this.setTitle("Ti\u0300m theo \u0111i\u00ea\u0300u khi\u00ean");
                String[] factionNames = {"L\u01b0\u0323c si\u0303", "Thi\u0301ch kha\u0301ch", "Hoa\u0301n l\u00f4i s\u01b0",
                        "Thi\u00ean s\u01b0"};
                primaryChoice = new ChoiceGroup("Pha\u0301i", Choice.POPUP, factionNames, null);
                confirmCommand = new Command("X\u00e1c nh\u1eadn", Command.OK, 0);
                this.append(primaryChoice);
                this.addCommand(confirmCommand);
                this.addCommand(backCommand);
                break;
            }

            case 36: // Fix names duplicated after a server merge
                // The client's subMode (0 to 5) picks the mode 36 layout. Only subMode 3 builds
                // three fields, and the confirm branch reads secondaryField and tertiaryField only
                // for that subMode.
                if (gameClient.subMode == 0) {
                    this.setTitle("S\u01b0\u0309a t\u00ean nh\u00e2n v\u00e2\u0323t bi\u0323 tru\u0300ng");
                    StringItem noticeText = new StringItem("Xin cha\u0300o! Do sau khi h\u01a1\u0323p nh\u00e2\u0301t ma\u0301y chu\u0309 t\u00ean nh\u00e2n v\u00e2\u0323t cu\u0309a ba\u0323n bi\u0323 tru\u0300ng v\u01a1\u0301i t\u00ean ng\u01b0\u01a1\u0300i ch\u01a1i kha\u0301c, h\u00ea\u0323 th\u00f4\u0301ng se\u0303 cho ba\u0323n 1 c\u01a1 h\u00f4\u0323i \u0111\u00f4\u0309i t\u00ean, sau khi hoa\u0300n tha\u0300nh s\u01b0\u0309a \u0111\u00f4\u0309i se\u0303 kh\u00f4ng th\u00ea\u0309 s\u01b0\u0309a la\u0323i",
                            "");
                    primaryField = new TextField("T\u00ean nh\u00e2n v\u00e2\u0323t\uff1a", "", 50, TextField.ANY);
                    this.append(noticeText);
                    this.append(primaryField);
                    break;
                }
                if (gameClient.subMode == 1) {
                    this.setTitle("S\u01b0\u0309a t\u00ean bang pha\u0301i");
                    StringItem noticeText = new StringItem("Xin cha\u0300o! Do sau khi h\u01a1\u0323p nh\u00e2\u0301t ma\u0301y chu\u0309 t\u00ean bang pha\u0301i cu\u0309a ba\u0323n bi\u0323 tru\u0300ng v\u01a1\u0301i t\u00ean bang pha\u0301i kha\u0301c, h\u00ea\u0323 th\u00f4\u0301ng se\u0303 cho ba\u0323n 1 c\u01a1 h\u00f4\u0323i \u0111\u00f4\u0309i t\u00ean, sau khi hoa\u0300n tha\u0300nh s\u01b0\u0309a \u0111\u00f4\u0309i se\u0303 kh\u00f4ng th\u00ea\u0309 s\u01b0\u0309a la\u0323i",
                            "");
                    primaryField = new TextField("T\ufffdn bang\uff1a", "", 50, TextField.ANY);
                    this.append(noticeText);
                    this.append(primaryField);
                    break;
                }
                if (gameClient.subMode == 2) {
                    this.setTitle("\u0110\u00f4\u0309i t\u00ean vi\u00ea\u0301t t\u0103\u0301t bang pha\u0301i");
                    StringItem noticeText = new StringItem("Xin cha\u0300o! Do sau khi h\u01a1\u0323p nh\u00e2\u0301t ma\u0301y chu\u0309 t\u00ean vi\u00ea\u0301t t\u0103\u0301t bang pha\u0301i cu\u0309a ba\u0323n bi\u0323 tru\u0300ng v\u01a1\u0301i t\u00ean bang pha\u0301i kha\u0301c, h\u00ea\u0323 th\u00f4\u0301ng se\u0303 cho ba\u0323n 1 c\u01a1 h\u00f4\u0323i \u0111\u00f4\u0309i t\u00ean vi\u00ea\u0301t t\u0103\u0301t, sau khi hoa\u0300n tha\u0300nh s\u01b0\u0309a \u0111\u00f4\u0309i se\u0303 kh\u00f4ng th\u00ea\u0309 s\u01b0\u0309a la\u0323i",
                            "");
                    primaryField = new TextField("T\u00ean vi\u00ea\u0301t t\u0103\u0301t bang pha\u0301i\uff1a", "", 50, TextField.ANY);
                    this.append(noticeText);
                    this.append(primaryField);
                    break;
                }
                if (gameClient.subMode == 3) {
                    this.setTitle("Ti\u0300m la\u0323i nh\u00e2n v\u00e2\u0323t kha\u0301c");
                    // When session.mergeNotes is present, its first entry is shown as a label
                    // above the notice.
                    if (gameClient.session.mergeNotes != null) {
                        this.append(new StringItem(gameClient.session.mergeNotes[0], ""));
                    }
                    StringItem noticeText = new StringItem("Xin cha\u0300o! Do sau khi h\u01a1\u0323p nh\u00e2\u0301t ma\u0301y chu\u0309 s\u00f4\u0301 l\u01b0\u01a1\u0323ng nh\u00e2n v\u00e2\u0323t cu\u0309a ba\u0323n l\u01a1\u0301n h\u01a1n 4, h\u00ea\u0323 th\u00f4\u0301ng se\u0303 \u0111\u00ea\u0309 nh\u00e2n v\u00e2\u0323t c\u00e2\u0301p t\u01b0\u01a1ng \u0111\u00f4\u0301i nho\u0309 cu\u0309a ba\u0323n tr\u00ean ng\u01b0\u01a1\u0300i ti\u00ea\u0309u nha, ha\u0303y tha\u0300nh l\u00e2\u0323p ta\u0300i khoa\u0309n m\u01a1\u0301i, sau \u0111o\u0301 du\u0300ng nh\u00e2n v\u00e2\u0323t \u0111a\u0303 co\u0301 \u0111i \u0111\u00ea\u0301n ch\u00f4\u0303 ti\u00ea\u0309u nha nh\u00e2\u0323n nh\u01b0\u0303ng nh\u00e2n v\u00e2\u0323t co\u0300n la\u0323i va\u0300o ta\u0300i khoa\u0309n m\u01a1\u0301i, b\u00ean d\u01b0\u01a1\u0301i nh\u00e2\u0323p th\u00f4ng tin ta\u0300i khoa\u0309n ba\u0323n nh\u00e2\u0323n nh\u00e2n v\u00e2\u0323t.",
                            "");
                    primaryField = new TextField("T\u00ean ta\u0300i khoa\u0309n:", "", 50, TextField.ANY);
                    secondaryField = new TextField("M\u00e2\u0323t kh\u00e2\u0309u:", "", 50, TextField.ANY);
                    tertiaryField = new TextField("Xa\u0301c nh\u00e2\u0323n m\u00e2\u0323t kh\u00e2\u0309u:", "", 50, TextField.ANY);
                    this.append(noticeText);
                    this.append(primaryField);
                    this.append(secondaryField);
                    this.append(tertiaryField);
                    break;
                }
                if (gameClient.subMode == 4) {
                    this.setTitle("S\u01b0\u0309a danh hi\u00ea\u0323u k\u00ea\u0301t nghi\u0303a bi\u0323 tru\u0300ng");
                    StringItem noticeText = new StringItem("Do sau khi h\u01a1\u0323p nh\u00e2\u0301t ma\u0301y chu\u0309 danh hi\u00ea\u0323u k\u00ea\u0301t nghi\u0303a bi\u0323 tru\u0300ng v\u01a1\u0301i ng\u01b0\u01a1\u0300i ch\u01a1i kha\u0301c, cung c\u00e2\u0301p 1 l\u00e2\u0300n \u0111\u00f4\u0309i t\u00ean danh hi\u00ea\u0323u.",
                            "");
                    primaryField = new TextField("Danh hi\u00ea\u0323u k\u00ea\u0301t nghi\u0303a\uff1a", "", 50, TextField.ANY);
                    this.append(noticeText);
                    this.append(primaryField);
                    break;
                }
                if (gameClient.subMode == 5) {
                    this.setTitle("S\u01b0\u0309a danh hi\u00ea\u0323u ca\u0301 nh\u00e2n bi\u0323 tru\u0300ng");
                    StringItem noticeText = new StringItem("Xin cha\u0300o! Do trong danh hi\u00ea\u0323u k\u00ea\u0301t nghi\u0303a cu\u0309a ba\u0323n xu\u00e2\u0301t hi\u00ea\u0323n th\u00eam ki\u0301 t\u01b0\u0323 kha\u0301c, ch\u01b0\u0301ng to\u0309 t\u00f4\u0300n ta\u0323i hi\u00ea\u0323n t\u01b0\u01a1\u0323ng tru\u0300ng l\u0103\u0323p sau khi h\u01a1\u0323p nh\u00e2\u0301t ma\u0301y chu\u0309. Ha\u0303y t\u00f4\u0309 \u0111\u00f4\u0323i v\u01a1\u0301i h\u01a1n 1 n\u01b0\u0309a s\u00f4\u0301 tha\u0300nh vi\u00ean k\u00ea\u0301t nghi\u0303a, va\u0300 do \u0111\u00f4\u0323i tr\u01b0\u01a1\u0309ng s\u01b0\u0309a danh hi\u00ea\u0323u k\u00ea\u0301t nghi\u0303a, t\u00e2\u0301t ca\u0309 tha\u0300nh vi\u00ean se\u0303 \u0111\u01b0\u01a1\u0323c s\u01b0\u0309a danh hi\u00ea\u0323u ca\u0301 nh\u00e2n.",
                            "");
                    primaryField = new TextField("Danh hi\u00ea\u0323u ca\u0301 nh\u00e2n\uff1a", "", 50, TextField.ANY);
                    this.append(noticeText);
                    this.append(primaryField);
                }
                break;

            case 37: { // High-level password confirmation
                this.setTitle("\u9ad8\u7ea7\u5bc6\u7801\u786e\u8ba4");
                // The label shown above the password field comes from session.passwordPrompt.
                StringItem promptText = new StringItem(gameClient.session.passwordPrompt, "");
                primaryField = new TextField("Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p cu\u0309a ba\u0323n\uff1a", "", 50, TextField.ANY);
                this.append(promptText);
                this.append(primaryField);
                break;
            }
        }
        // Chat modes 1 and 2 get no confirm command. Instead they get an extra text item, three
        // choose commands that save the draft and open a picker, the back command and sendCommand.
        // The sendCommand branch repeats the chat send logic.
        if (this.mode != 1 && this.mode != 2) {
            this.addCommand(confirmCommand);
            this.addCommand(backCommand);
        } else {
            this.append(new StringItem("", "Trong k\u00eanh chat co\u0301 th\u00ea\u0309 \u0111\u01b0a ra v\u00e2\u0323t ph\u00e2\u0309m cu\u0309a ba\u0323n. Chi\u0309 c\u00e2\u0300n nh\u00e2\u0323p \u201c/bag?!\u201d. ? bi\u00ea\u0309u thi\u0323 s\u00f4\u0301 ha\u0300nh trang, ! bi\u00ea\u0309u thi\u0323 s\u00f4\u0301 vi\u0323 tri\u0301 v\u00e2\u0323t ph\u00e2\u0309m. VD \u201c/bag105\u201d t\u01b0\u0301c la\u0300 v\u00e2\u0323t ph\u00e2\u0309m th\u01b0\u0301 5 t\u01b0\u0300 b\u00ean tra\u0301i cu\u0309a bao vu\u0303 khi\u0301, s\u00f4\u0301 hi\u00ea\u0323u ha\u0300nh trang : 1=vu\u0303 khi\u0301, 2=d\u01b0\u01a1\u0323c ph\u00e2\u0309m, 3=nguy\u00ean li\u00ea\u0323u, 4=nhi\u00ea\u0323m vu\u0323, 5=ba\u0309o v\u00e2\u0323t, 6=pha\u0301p ba\u0309o"));
            this.addCommand(chooseEquipCommand);
            this.addCommand(chooseAppearanceCommand);
            this.addCommand(chooseSkillCommand);
            this.addCommand(backCommand);
            this.addCommand(sendCommand);
        }
        // Without this call, no command on the form reaches commandAction.
        this.setCommandListener(this);
    }

    // Khởi tạo các trường và ChoiceGroup
    private void initFields() {
        // Relies on mode and gameClient already being set by the calling constructor; a mode with
        // no case here still gets confirm, back and both listeners.
        stateCode = 99;
        switch (mode) {
            case 9: // Lọc tìm vật phẩm
                // The name filter is capped at 7 characters, and each level bound is a NUMERIC
                // field of up to 3 characters.
                primaryField = new TextField("T\ufffdn:", "", 7, TextField.ANY);
                secondaryField = new TextField("C\u00e2\u0301p th\u00e2\u0301p nh\u00e2\u0301t", "", 3, TextField.NUMERIC);
                tertiaryField = new TextField("C\u00e2\u0301p cao nh\u00e2\u0301t", "", 3, TextField.NUMERIC);
                // Quality labels come from Monster.qualityNames; the confirm stores both the
                // selected label and its index.
                primaryChoice = new ChoiceGroup("Ch\u00e2\u0301t l\u01b0\u01a1\u0323ng", Choice.POPUP, Monster.qualityNames, null);
                usableChoice = new ChoiceGroup("Co\u0301 th\u00ea\u0309 du\u0323ng", Choice.POPUP, usableOptions, null);
                // Mode 9's item order is fixed: 0 name, 1 min level, 2 max level, 3 quality, 4
                // usable, 5 category. itemStateChanged and removeItemRange rely on the category
                // chooser sitting at index 5, so the deeper choosers land at 6, 7 and 8.
                categoryChoice = new ChoiceGroup("Ph\u00e2n loa\u0323i", Choice.POPUP, categoryOptions[0], null);
                this.append(primaryField);
                this.append(secondaryField);
                this.append(tertiaryField);
                this.append(primaryChoice);
                this.append(usableChoice);
                this.append(categoryChoice);
                break;

            case 15: // Đấu giá
                // The start and buyout prices (startPrice and buyoutPrice in commandAction) are
                // each split into three NUMERIC parts of widths 4, 2 and 2. The confirm combines
                // each price as first * 10000 + second * 100 + third.
                primaryField = new TextField("Gia\u0301 kh\u01a1\u0309i \u0111i\u00ea\u0309m (Va\u0300ng)", "", 4, TextField.NUMERIC);
                secondaryField = new TextField("Gia\u0301 kh\u01a1\u0309i \u0111i\u00ea\u0309m (Ba\u0323c)", "", 2, TextField.NUMERIC);
                tertiaryField = new TextField("Gia\u0301 kh\u01a1\u0309i \u0111i\u00ea\u0309m (\u0110\u00f4\u0300ng)", "", 2, TextField.NUMERIC);
                fourthField = new TextField("M\u00f4\u0323t gia\u0301 (Va\u0300ng)", "", 4, TextField.NUMERIC);
                fifthField = new TextField("M\u00f4\u0323t gia\u0301 (Ba\u0323c)", "", 2, TextField.NUMERIC);
                sixthField = new TextField("M\u00f4\u0323t gia\u0301 (\u0110\u00f4\u0300ng)", "", 2, TextField.NUMERIC);
                seventhField = new TextField("S\u00f4\u0301 l\u01b0\u01a1\u0323ng", "", 2, TextField.NUMERIC);
                primaryChoice = new ChoiceGroup("Th\u01a1\u0300i gian", Choice.POPUP, durationLabels, null);
                this.append(primaryField);
                this.append(secondaryField);
                this.append(tertiaryField);
                this.append(fourthField);
                this.append(fifthField);
                this.append(sixthField);
                this.append(primaryChoice);
                break;

            case 18: // Số lượng tách
                primaryField = new TextField("S\u00f4\u0301 l\u01b0\u01a1\u0323ng ta\u0301ch:", "", 2, TextField.NUMERIC);
                this.append(primaryField);
                // The replacement confirm Command is assigned before the addCommand after the
                // switch, so it is the object commandAction compares against.
                confirmCommand = new Command("Xa\u0301c nh\u00e2\u0323n", Command.OK, 0);
                break;

            case 28: // Money
                // The three parts are combined on confirm as first * 10000 + second * 100 + third,
                // and the first part allows up to 4 digits.
                primaryField = new TextField("Va\u0300ng\uff1a", "", 4, TextField.NUMERIC);
                secondaryField = new TextField("Ba\u0323c\uff1a", "", 2, TextField.NUMERIC);
                tertiaryField = new TextField("\u0110\u00f4\u0300ng\uff1a", "", 2, TextField.NUMERIC);
                this.append(primaryField);
                this.append(secondaryField);
                this.append(tertiaryField);
                confirmCommand = new Command("Xa\u0301c nh\u00e2\u0323n", Command.OK, 0);
                break;

            case 29: // Ký tên
                // If currentName equals the fixed literal in the condition, the field starts empty
                // so that literal is never submitted; otherwise the current signature is
                // preloaded, capped at 30 characters.
                primaryField = new TextField("Nh\u00e2\u0323p ky\u0301 t\u00ean (" + 30 + "ch\u01b0\u0303):",
                        (gameClient.currentName.equals("Ba\u0323n co\u0301 th\u00ea\u0309 \u00e2\u0301n phi\u0301m tra\u0323i go\u0323i menu \u0111\u00f4\u0309i ky\u0300 t\u00ean va\u0300 t\u00e2m tra\u0323ng") ? "" : gameClient.currentName),
                        30, TextField.ANY);
                this.append(primaryField);
                break;

            case 33: // High-level password confirmation
                primaryField = new TextField("Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p:", "", 16, TextField.ANY);
                confirmCommand = new Command("X\u00e1c nh\u1eadn", Command.OK, 0);
                this.append(primaryField);
                break;
        }
        // These four calls run for every mode built through initFields, and this is the only place
        // the item-state listener is installed.
        this.addCommand(confirmCommand);
        this.addCommand(backCommand);
        this.setItemStateListener(this);
        this.setCommandListener(this);
    }

    // Set trạng thái
    public final void setState(byte state) {
        // Stores the new state; only -1 has an effect beyond the stored value.
        this.stateCode = state;
        // MIDP ignores removeCommand for a Command that is not on the form, so this works even for
        // layouts other than mode 8.
        if (this.stateCode == -1) {
            this.removeCommand(socialListCommand);
        }
    }

    /**
     * Xử lý các nút bấm và lệnh menu
     */
    @Override
    public final void commandAction(Command command, Displayable displayable) {
        // Validation failures in the confirm branch show a notice and leave the form open, whether
        // through break or return; success usually ends in returnToGame.
        if (command == confirmCommand) { // Nút xác nhận
            switch (mode) {
                case 1: // Chat
                    // pendingText, a package-private field, holds the message text for the send
                    // call below; a message that is only whitespace is refused.
                    pendingText = secondaryField.getString();
                    if (pendingText.trim().equals("")) {
                        gameClient.showNotice("M\u01a1\u0300i nh\u00e2\u0323p n\u00f4\u0323i dung g\u01b0\u0309i \u0111i!", 2000);
                        break;
                    }
                    // The message type byte is targetType + 1. Only private messages carry a
                    // recipient, which must not be blank, and team messages need at least one
                    // entry in session.teamMembers.
                    if (targetType == 0) { // Riêng tư
                        if (primaryField.getString().trim().equals("")) {
                            gameClient.showNotice("M\u01a1\u0300i nh\u00e2\u0323p \u0111\u00f4\u0301i t\u01b0\u01a1\u0323ng g\u01b0\u0309i \u0111i!", 2000);
                            return;
                        }
                        gameClient.session.sendMessage((byte) 1, pendingText, primaryField.getString(), 0); // Send private message
                    } else if (targetType == 1) { // Đội
                        if (gameClient.session.teamMembers.size() > 0) {
                            gameClient.session.sendMessage((byte) 2, pendingText, null, 0); // Send team message
                        } else {
                            gameClient.showNotice("Ba\u0323n kh\u00f4ng trong \u0111\u00f4\u0323i kh\u00f4ng th\u00ea\u0309 g\u01b0\u0309i tin \u0111\u00f4\u0323i!", 2000);
                            return;
                        }
                    } else if (targetType == 2) { // Bang
                        gameClient.session.sendMessage((byte) 3, pendingText, null, 0); // Send bang message
                    } else if (targetType == 3) { // Thế giới
                        gameClient.session.sendMessage((byte) 4, pendingText, null, 0); // Send world message
                    } else if (targetType == 4) { // Quốc gia
                        gameClient.session.sendMessage((byte) 5, pendingText, null, 0); // Send country message
                    } else if (targetType == 5) { // Khu vực
                        gameClient.session.sendMessage((byte) 6, pendingText, null, 0); // Send region message
                    }
                    // After any successful send, the stored chat input is cleared and the game
                    // resumes; closeAfterAction additionally switches to state 10.
                    Screen2.clearInput(); // Clear the input
                    gameClient.returnToGame();
                    if (closeAfterAction) { // Close after sending
                        gameClient.changeState((byte) 10, true);
                    }
                    break;

                case 2: // Riêng tư
                // Modes 2 and 11 share one path. Both send type 1 with gameClient.channelId as the
                // last argument, unlike the mode 1 private send, which passes 0.
                case 11: // GM chat: a private line to the GM
                    pendingText = secondaryField.getString();
                    if (pendingText.trim().equals("")) {
                        gameClient.showNotice("M\u01a1\u0300i nh\u00e2\u0323p n\u00f4\u0323i dung g\u01b0\u0309i \u0111i!", 2000);
                        break;
                    }
                    if (primaryField.getString().trim().equals("")) {
                        gameClient.showNotice("M\u01a1\u0300i nh\u00e2\u0323p \u0111\u00f4\u0301i t\u01b0\u01a1\u0323ng g\u01b0\u0309i \u0111i!", 2000);
                        return;
                    }
                    gameClient.session.sendMessage((byte) 1, pendingText, primaryField.getString(), gameClient.channelId); // Send private message
                    Screen2.clearInput();
                    gameClient.returnToGame();
                    break;

                case 3: // Team invite
                case 4: // Invite target
                case 5: // Add friend
                case 6: // Add to blacklist
                case 30: // Grudge list
                    String targetName;
                    // An empty name is refused for all five social modes with the same short
                    // notice.
                    if ((targetName = primaryField.getString()) == null || "".equals(targetName)) {
                        gameClient.showNotice("\u8bf7\u8f93\u5165\uff01", 1500);
                        break;
                    }
                    // A name equal to the player's own, read from
                    // GameContext.roleInfo[GameContext.ROLE_NAME], is refused with a mode-specific
                    // notice. The comparison is exact and untrimmed.
                    if (targetName.equals(GameContext.roleInfo[GameContext.ROLE_NAME])) {
                        if (mode == 3) {
                            gameClient.showNotice("Kh\u00f4ng th\u00ea\u0309 m\u01a1\u0300i ba\u0309n th\u00e2n t\u00f4\u0309 \u0111\u00f4\u0309i", 1500);
                        } else if (mode == 6) {
                            gameClient.showNotice("Kh\u00f4ng th\u00ea\u0309 th\u00eam ba\u0309n th\u00e2n va\u0300o danh sa\u0301ch \u0111en", 1500);
                        } else if (mode == 5) {
                            gameClient.showNotice("Kh\u00f4ng th\u00ea\u0309 th\u00eam ba\u0309n th\u00e2n la\u0300m ba\u0323n", 1500);
                        } else if (mode == 4) {
                            gameClient.showNotice("Kh\u00f4ng th\u00ea\u0309 m\u01a1\u0300i ba\u0309n th\u00e2n", 1500);
                        } else if (mode == 30) {
                            gameClient.showNotice("Kh\u00f4ng th\u00ea\u0309 th\u00eam ba\u0309n th\u00e2n va\u0300o ba\u0309ng \u00e2n oa\u0301n", 1500);
                        }
                        break;
                    }
                    // Each mode hands the name to a different session call, with mode 30 going
                    // through sendTarget with type 2. session.pageIndex is then reset to 0 before
                    // returning.
                    if (mode == 3) {
                        gameClient.session.addTeamMate(primaryField.getString());
                    } else if (mode == 6) {
                        gameClient.session.addBlacklist(true, primaryField.getString());
                    } else if (mode == 5) {
                        gameClient.session.addFriend(true, primaryField.getString());
                    } else if (mode == 4) {
                        gameClient.session.social.addSocialName(primaryField.getString());
                    } else if (mode == 30) {
                        gameClient.session.sendTarget((byte) 2, 0, primaryField.getString());
                    }
                    gameClient.session.pageIndex = 0;
                    gameClient.returnToGame();
                    break;

                case 8: // Send letter
                    // TextField.size() is the current character count, so an empty subject,
                    // recipient or body blocks the send. This branch does not call returnToGame
                    // itself.
                    if (primaryField.size() == 0 || secondaryField.size() == 0 || tertiaryField.size() == 0) {
                        gameClient.showNotice("\u8bf7\u8f93\u5165\uff01", 1500);
                        break;
                    }
                    gameClient.session.sendLetter(primaryField.getString(), secondaryField.getString(), tertiaryField.getString());
                    break;

                case 9: // Item search filter
                    // Filter values go into session.attrValues by slot: 0 name, 1 min level, 2 max
                    // level, 3 quality text, 4 category, and 5 to 7 for the deeper choosers. An
                    // empty level field is stored as "-1".
                    gameClient.session.attrValues[0] = primaryField.getString().trim();
                    try {
                        if (!secondaryField.getString().equals("")) {
                            gameClient.session.attrValues[1] = secondaryField.getString().trim();
                        } else {
                            gameClient.session.attrValues[1] = "-1";
                        }
                    } catch (Exception e) {
                        gameClient.showNotice("Nh\u00e2\u0323p sai, m\u01a1\u0300i nh\u00e2\u0323p la\u0323i!", 2000);
                        secondaryField.setString("");
                        return;
                    }
                    try {
                        // With both levels given, the max must be at least the min; for example,
                        // min 30 and max 20 is refused and the max field is cleared. With only the
                        // max given, it must not be negative. A non-number in either field reaches
                        // the catch, which clears the max field.
                        if (tertiaryField.getString().equals("")) {
                            gameClient.session.attrValues[2] = "-1";
                        } else if (!secondaryField.getString().equals("")) {
                            if (Integer.parseInt(tertiaryField.getString().trim()) < Integer.parseInt(secondaryField.getString().trim())) {
                                gameClient.showNotice("Nh\u00e2\u0323p c\u00e2\u0301p l\u01a1\u0301n nh\u00e2\u0301t nho\u0309 h\u01a1n c\u00e2\u0301p nho\u0309 nh\u00e2\u0301t, m\u01a1\u0300i nh\u00e2\u0323p la\u0323i!", 2000);
                                tertiaryField.setString("");
                                return;
                            }
                            gameClient.session.attrValues[2] = tertiaryField.getString().trim();
                        } else {
                            if (Integer.parseInt(tertiaryField.getString().trim()) < 0) {
                                gameClient.showNotice("Nh\u00e2\u0323p c\u00e2\u0301p l\u01a1\u0301n nh\u00e2\u0301t phi pha\u0301p, m\u01a1\u0300i nh\u00e2\u0323p la\u0323i!", 2000);
                                tertiaryField.setString("");
                                return;
                            }
                            gameClient.session.attrValues[2] = tertiaryField.getString().trim();
                        }
                    } catch (Exception e) {
                        gameClient.showNotice("Nh\u00e2\u0323p sai, m\u01a1\u0300i nh\u00e2\u0323p la\u0323i!", 2000);
                        tertiaryField.setString("");
                        return;
                    }
                    // Both the quality label and its index are kept, the index in attrIndices[4];
                    // category and deeper indexes use attrIndices[0] to [3].
                    gameClient.session.attrValues[3] = primaryChoice.getString(primaryChoice.getSelectedIndex());
                    gameClient.session.attrIndices[4] = (byte) primaryChoice.getSelectedIndex();
                    if (usableChoice.getSelectedIndex() == 0) {
                        gameClient.session.usable = false;
                    } else {
                        gameClient.session.usable = true;
                    }
                    gameClient.session.attrValues[4] = categoryChoice.getString(categoryChoice.getSelectedIndex());
                    gameClient.session.attrIndices[0] = (byte) categoryChoice.getSelectedIndex();
                    // subLevel counts how many levels below the category the user has changed
                    // since the category was last picked, so only choosers the user actually set
                    // are read; untouched slots get "". For example, changing the category and
                    // then the sub-category gives subLevel 1: slot 5 holds the sub-category and
                    // slots 6 and 7 are empty.
                    if (subLevel >= 1) {
                        gameClient.session.attrValues[5] = subCategoryChoice.getString(subCategoryChoice.getSelectedIndex());
                        gameClient.session.attrIndices[1] = (byte) subCategoryChoice.getSelectedIndex();
                        if (subLevel >= 2) {
                            gameClient.session.attrValues[6] = itemChoice.getString(itemChoice.getSelectedIndex());
                            gameClient.session.attrIndices[2] = (byte) itemChoice.getSelectedIndex();
                            if (subLevel >= 3) {
                                gameClient.session.attrValues[7] = detailChoice.getString(detailChoice.getSelectedIndex());
                                gameClient.session.attrIndices[3] = (byte) detailChoice.getSelectedIndex();
                            } else {
                                gameClient.session.attrValues[7] = "";
                            }
                        } else {
                            gameClient.session.attrValues[6] = "";
                            gameClient.session.attrValues[7] = "";
                        }
                    } else {
                        gameClient.session.attrValues[5] = "";
                        gameClient.session.attrValues[6] = "";
                        gameClient.session.attrValues[7] = "";
                    }
                    // saveAttributes runs only after every slot from 0 to 7 has been written in
                    // this branch.
                    gameClient.session.saveAttributes();
                    gameClient.returnToGame();
                    break;

                case 10: // Guild message
                    if (primaryField.size() == 0) {
                        gameClient.showNotice("\u8bf7\u8f93\u5165\uff01", 1500);
                        break;
                    }
                    // The note is stored on session.social before saveNote is called, and an empty
                    // field is refused first.
                    gameClient.session.social.socialNote = primaryField.getString();
                    gameClient.session.social.saveNote();
                    gameClient.returnToGame();
                    break;

                case 12: // Character name
                    if (primaryField.size() == 0) {
                        gameClient.showNotice("\u8bf7\u8f93\u5165\uff01", 1500);
                        break;
                    }
                    // The name is trimmed before it is added, although the emptiness check above
                    // uses the untrimmed size.
                    String characterName = primaryField.getString().trim();
                    gameClient.session.social.addSocialName(characterName);
                    gameClient.returnToGame();
                    break;

                case 13: // Bang name
                    if (primaryField.size() == 0) {
                        gameClient.showNotice("\u8bf7\u8f93\u5165\uff01", 1500);
                        break;
                    }
                    gameClient.session.social.socialTitle = primaryField.getString();
                    gameClient.returnToGame();
                    break;

                case 14: // Bang number
                    if (primaryField.size() == 0) {
                        gameClient.showNotice("\u8bf7\u8f93\u5165\uff01", 1500);
                        break;
                    }
                    gameClient.session.social.socialRemark = primaryField.getString();
                    gameClient.returnToGame();
                    break;

                case 15: // Đấu giá: giá khởi điểm và một giá
                    try {
                        // Each numeric field follows the same pattern: empty becomes "0", a
                        // negative value clears that field and returns, and otherwise the trimmed
                        // text goes into auctionValues at the field's position.
                        if (!primaryField.getString().equals("")) {
                            if (Integer.parseInt(primaryField.getString().trim()) < 0) {
                                gameClient.showNotice("Nh\u00e2\u0323p kh\u00f4ng th\u00ea\u0309 nho\u0309 h\u01a1n 0, m\u01a1\u0300i nh\u00e2\u0323p la\u0323i!", 2000);
                                primaryField.setString("");
                                return;
                            }
                            gameClient.session.auctionValues[0] = primaryField.getString().trim();
                        } else {
                            gameClient.session.auctionValues[0] = "0";
                        }
                        if (!secondaryField.getString().equals("")) {
                            if (Integer.parseInt(secondaryField.getString().trim()) < 0) {
                                gameClient.showNotice("Nh\u00e2\u0323p kh\u00f4ng th\u00ea\u0309 nho\u0309 h\u01a1n 0, m\u01a1\u0300i nh\u00e2\u0323p la\u0323i!", 2000);
                                secondaryField.setString("");
                                return;
                            }
                            gameClient.session.auctionValues[1] = secondaryField.getString().trim();
                        } else {
                            gameClient.session.auctionValues[1] = "0";
                        }
                        if (!tertiaryField.getString().equals("")) {
                            if (Integer.parseInt(tertiaryField.getString().trim()) < 0) {
                                gameClient.showNotice("Nh\u00e2\u0323p kh\u00f4ng th\u00ea\u0309 nho\u0309 h\u01a1n 0, m\u01a1\u0300i nh\u00e2\u0323p la\u0323i!", 2000);
                                tertiaryField.setString("");
                                return;
                            }
                            gameClient.session.auctionValues[2] = tertiaryField.getString().trim();
                        } else {
                            gameClient.session.auctionValues[2] = "0";
                        }
                        if (!fourthField.getString().equals("")) {
                            if (Integer.parseInt(fourthField.getString().trim()) < 0) {
                                gameClient.showNotice("Nh\u00e2\u0323p kh\u00f4ng th\u00ea\u0309 nho\u0309 h\u01a1n 0, m\u01a1\u0300i nh\u00e2\u0323p la\u0323i!", 2000);
                                fourthField.setString("");
                                return;
                            }
                            gameClient.session.auctionValues[3] = fourthField.getString().trim();
                        } else {
                            gameClient.session.auctionValues[3] = "0";
                        }
                        if (!fifthField.getString().equals("")) {
                            if (Integer.parseInt(fifthField.getString().trim()) < 0) {
                                gameClient.showNotice("Nh\u00e2\u0323p kh\u00f4ng th\u00ea\u0309 nho\u0309 h\u01a1n 0, m\u01a1\u0300i nh\u00e2\u0323p la\u0323i!", 2000);
                                fifthField.setString("");
                                return;
                            }
                            gameClient.session.auctionValues[4] = fifthField.getString().trim();
                        } else {
                            gameClient.session.auctionValues[4] = "0";
                        }
                        if (!sixthField.getString().equals("")) {
                            if (Integer.parseInt(sixthField.getString().trim()) < 0) {
                                gameClient.showNotice("Nh\u00e2\u0323p kh\u00f4ng th\u00ea\u0309 nho\u0309 h\u01a1n 0, m\u01a1\u0300i nh\u00e2\u0323p la\u0323i!", 2000);
                                sixthField.setString("");
                                return;
                            }
                            gameClient.session.auctionValues[5] = sixthField.getString().trim();
                        } else {
                            gameClient.session.auctionValues[5] = "0";
                        }
                        // Slot 6 takes the chosen duration label text, which is why the last
                        // numeric field is stored in slot 7.
                        gameClient.session.auctionValues[6] = primaryChoice.getString(primaryChoice.getSelectedIndex());
                        if (!seventhField.getString().equals("")) {
                            if (Integer.parseInt(seventhField.getString().trim()) < 0) {
                                gameClient.showNotice("Nh\u00e2\u0323p kh\u00f4ng th\u00ea\u0309 nho\u0309 h\u01a1n 0, m\u01a1\u0300i nh\u00e2\u0323p la\u0323i!", 2000);
                                seventhField.setString("");
                                return;
                            }
                            gameClient.session.auctionValues[7] = seventhField.getString().trim();
                        } else {
                            gameClient.session.auctionValues[7] = "0";
                        }
                    } catch (Exception e) {
                        // Any unparsable field lands here, and all seven fields are cleared, not
                        // just the bad one.
                        gameClient.showNotice("Nh\u00e2\u0323p sai, m\u01a1\u0300i nh\u00e2\u0323p la\u0323i!", 2000);
                        primaryField.setString("");
                        secondaryField.setString("");
                        tertiaryField.setString("");
                        fourthField.setString("");
                        fifthField.setString("");
                        sixthField.setString("");
                        seventhField.setString("");
                        return;
                    }
                    // Each price is a three-part total. For example, parts 1, 20, 0 give 12000 and
                    // parts 2, 0, 0 give 20000. With widths 4, 2 and 2 the largest total is 9999 *
                    // 10000 + 99 * 100 + 99 = 99999999, well inside int range.
                    int startPrice = Integer.parseInt(gameClient.session.auctionValues[0]) * 10000 + Integer.parseInt(gameClient.session.auctionValues[1]) * 100 + Integer.parseInt(gameClient.session.auctionValues[2]);
                    int buyoutPrice;
                    // Both prices zero is refused; a buyout of zero counts as no buyout and skips
                    // the comparison below.
                    if ((buyoutPrice = Integer.parseInt(gameClient.session.auctionValues[3]) * 10000 + Integer.parseInt(gameClient.session.auctionValues[4]) * 100 + Integer.parseInt(gameClient.session.auctionValues[5])) == 0 && startPrice == 0) {
                        gameClient.showNotice("M\u01a1\u0300i nh\u00e2\u0323p gia\u0301!", 2000);
                        return;
                    }
                    // A non-zero buyout must exceed the start price. With start 12000, a buyout of
                    // 12000 is refused and 20000 passes; on success both totals are written as
                    // amount on the screen elements with ids 3 and 4.
                    if (buyoutPrice <= startPrice && buyoutPrice != 0) {
                        gameClient.showNotice("M\u00f4\u0323t gia\u0301 kh\u00f4ng th\u00ea\u0309 nho\u0309 h\u01a1n gia\u0301 ca\u0323nh tranh, m\u01a1\u0300i nh\u00e2\u0323p la\u0323i!", 2000);
                        return;
                    }
                    ((CoinElement) gameClient.screen.getElement((byte) 3)).amount = startPrice;
                    ((CoinElement) gameClient.screen.getElement((byte) 4)).amount = buyoutPrice;
                    gameClient.returnToGame();
                    break;

                case 16: // Register new account
                    // Checks run in this order, and the first failure shows its notice and stops.
                    // The order is: account and password non-empty; character name non-empty;
                    // password equal to its confirmation; both passing isAllowedText after
                    // lowercasing; both at least 6 characters; real name non-empty.
                    if (!primaryField.getString().trim().equals("") && !secondaryField.getString().trim().equals("")) {
                        if (fourthField.getString().trim().equals("")) {
                            gameClient.showNotice("M\u01a1\u0300i nh\u00e2\u0323p t\u00ean nh\u00e2n v\u00e2\u0323t!", 2000);
                            break;
                        }
                        if (!secondaryField.getString().equals(tertiaryField.getString())) {
                            gameClient.showNotice("M\u00e2\u0323t kh\u00e2\u0309u kh\u00f4ng phu\u0300 h\u01a1\u0323p!", 2000);
                            break;
                        } else {
                            // Lowercasing before the check lets capital letters through while
                            // still rejecting anything outside a to z and 0 to 9.
                            if (isAllowedText(primaryField.getString().toLowerCase())
                                    && isAllowedText(secondaryField.getString().toLowerCase())) {
                                // The length uses trimmed text, but the character check above
                                // already rejects spaces, so trimming cannot shorten a value that
                                // reaches this test.
                                if (primaryField.getString().trim().length() < 6
                                        || secondaryField.getString().trim().length() < 6) {
                                    gameClient.showNotice("\u0110\u00f4\u0323 da\u0300i ta\u0300i khoa\u0309n va\u0300 m\u00e2\u0323t kh\u00e2\u0309u t\u01b0\u0300 6-12 ky\u0301 t\u01b0\u0323.", 2000);

                                    return;
                                }
                                boolean realNameEntered = true;
                                String realName = "";
                                String paperType = "0";
                                String paperNumber = "";

                                // A missing real name shows a notice and skips account creation.
                                // Otherwise the paper type becomes the chooser index plus 1 as
                                // text (the second entry gives "2"), and the paper number is taken
                                // as typed, possibly empty.
                                if(fifthField.getString().trim().equals("")){
                                    gameClient.showNotice("M\u01a1\u0300i nh\u00e2\u0323p t\u00ean th\u00e2\u0323t!",2000);
                                    realNameEntered=false;
                                }else{
                                    realName = fifthField.getString();
                                    int paperTypeNumber;
                                    paperTypeNumber = primaryChoice.getSelectedIndex() + 1;
                                    paperType = paperTypeNumber + "";
                                    paperNumber = sixthField.getString();
                                }

                                if(realNameEntered){
                                // createAccount receives the values in this order: account,
                                // password, character name, GameConfig.serverSuffix, real name,
                                // paper type, paper number. The confirmation password is not
                                // included.
                                String accountFields[] = {
                                    primaryField.getString(),
                                    secondaryField.getString(),
                                    fourthField.getString(),
                                    GameConfig.serverSuffix,
                                    realName,paperType,paperNumber
                                };

                               gameClient.session.createAccount(accountFields);
                               gameClient.returnToGame();

                            }

                        } else {
                            gameClient.showNotice("Ky\u0301 t\u01b0\u0323 sai! Ta\u0300i khoa\u0309n va\u0300 m\u00e2\u0323t kh\u00e2\u0309u chi\u0309 co\u0301 ti\u00ea\u0301ng anh va\u0300 s\u00f4\u0301", 2000);

                                break;
                            }
                        }
                    } else {
                        gameClient.showNotice("M\u01a1\u0300i nh\u00e2\u0323p ta\u0300i khoa\u0309n va\u0300 m\u00e2\u0323t kh\u00e2\u0309u!", 2000);

                        break;
                    }
                    break;

                case 17: // Set high-level password
                    // All four fields must be non-empty after trimming, pass isAllowedText after
                    // lowercasing and be at least 6 characters. The two high-level entries must
                    // then match each other and differ from the game password. For example, game
                    // password "abc123" with high-level "abc123" twice is refused, while "xyz789"
                    // twice passes.
                    if (primaryField.getString().trim().equals("") ||
                            secondaryField.getString().trim().equals("") ||
                            tertiaryField.getString().trim().equals("") ||
                            fourthField.getString().trim().equals("")) {
                        gameClient.showNotice("Ta\u0300i khoa\u0309n va\u0300 m\u00e2\u0323t kh\u00e2\u0309u kh\u00f4ng th\u00ea\u0309 \u0111\u00ea\u0309 tr\u00f4\u0301ng", 2000);

                        break;
                    } else {
                        if (isAllowedText(primaryField.getString().toLowerCase())
                                && isAllowedText(secondaryField.getString().toLowerCase())
                                && isAllowedText(tertiaryField.getString().toLowerCase())
                                && isAllowedText(fourthField.getString().toLowerCase())) {
                            if (primaryField.getString().length() < 6
                                    || secondaryField.getString().length() < 6
                                    || tertiaryField.getString().length() < 6
                                    || fourthField.getString().length() < 6) {
                                gameClient.showNotice("\u0110\u00f4\u0323 da\u0300i ta\u0300i khoa\u0309n va\u0300 m\u00e2\u0323t kh\u00e2\u0309u t\u01b0\u0300 6~16 ky\u0301 t\u01b0\u0323 ", 2000);

                                break;
                            }
                            if (tertiaryField.getString().equals(fourthField.getString())) {
                                if (!secondaryField.getString().equals(fourthField.getString())) {
                                    // Only the account, the game password and the first high-level
                                    // entry are sent; the confirmation entry is used only for the
                                    // match check.
                                    gameClient.session.createHighPassword(primaryField.getString(), secondaryField.getString(), tertiaryField.getString());
                                    gameClient.returnToGame();
                                } else {
                                    gameClient.showNotice("M\u00e2\u0323t kh\u00e2\u0309u va\u0300 m\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p kh\u00f4ng th\u00ea\u0309 gi\u00f4\u0301ng nhau", 2000);
                                }
                            } else {
                                gameClient.showNotice("Hai l\u00e2\u0300n nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p kh\u00f4ng \u0111\u00f4\u0300ng nh\u00e2\u0301t", 2000);
                            }
                        } else {
                            gameClient.showNotice("Ki\u0301 t\u01b0\u0323 phi pha\u0301p, ta\u0300i khoa\u0309n va\u0300 m\u00e2\u0323t kh\u00e2\u0309u chi\u0309 co\u0301 s\u00f4\u0301 va\u0300 ti\u00ea\u0301ng anh.", 2000);
                        }
                        // Both the if and else branches of case 17 end in break, so control never
                        // falls through into case 18.
                        break;
                    }

                case 18: // Split amount
                    // The amount is refused if empty, negative (NUMERIC fields accept a leading
                    // minus) or above the static maxLimit. The accepted text is stored unparsed in
                    // gameClient.bonusValue.
                    String amountText = primaryField.getString().trim();
                    if (amountText.equals("")) {
                        gameClient.showNotice("M\u01a1\u0300i nh\u00e2\u0323p M\u00e3 l\u01b0\u01a1\u0323ng!\uff01", 2000);
                        break;
                    }
                    if (Integer.parseInt(amountText) < 0) {
                        gameClient.showNotice("Ha\u0303y xa\u0301c nh\u00e2\u0323n gia\u0301 tri\u0323 nh\u00e2\u0323p l\u01a1\u0301n h\u01a1n 0.", 2000);
                        break;
                    }
                    if (Integer.parseInt(amountText) > maxLimit) {
                        gameClient.showNotice("Ha\u0303y xa\u0301c nh\u00e2\u0323n gia\u0301 tri\u0323 nh\u00e2\u0323p nho\u0309 h\u01a1n" + maxLimit + "\u3002", 2000);
                        break;
                    }
                    gameClient.bonusValue = amountText;
                    gameClient.returnToGame();
                    break;

                case 28: // Money
                    // Each part is trimmed; an empty part becomes "0" and a negative part is
                    // refused before any total is computed.
                    String goldText = primaryField.getString().trim();
                    String silverText = secondaryField.getString().trim();
                    String copperText = tertiaryField.getString().trim();
                    if (!goldText.equals("")) {
                        if (Integer.parseInt(goldText) < 0) {
                            gameClient.showNotice("Ha\u0303y xa\u0301c nh\u00e2\u0323n gia\u0301 tri\u0323 nh\u00e2\u0323p va\u0300ng l\u01a1\u0301n h\u01a1n.", 2000);
                            return;
                        }
                    } else {
                        goldText = "0";
                    }
                    if (!silverText.equals("")) {
                        if (Integer.parseInt(silverText) < 0) {
                            gameClient.showNotice("Ha\u0303y xa\u0301c nh\u00e2\u0323n gia\u0301 tri\u0323 nh\u00e2\u0323p va\u0300ng l\u01a1\u0301n h\u01a1n.", 2000);
                            return;
                        }
                    } else {
                        silverText = "0";
                    }
                    if (!copperText.equals("")) {
                        if (Integer.parseInt(copperText) < 0) {
                            gameClient.showNotice("Ha\u0303y xa\u0301c nh\u00e2\u0323n gia\u0301 tri\u0323 nh\u00e2\u0323p va\u0300ng l\u01a1\u0301n h\u01a1n.", 2000);
                            return;
                        }
                    } else {
                        copperText = "0";
                    }
                    // previousAmount is the amount previously stored in levelParts. An empty part counts as
                    // zero.
                    long previousAmount = 0L;
                    if (!gameClient.levelParts[0].equals("")) {
                        previousAmount = Long.parseLong(gameClient.levelParts[0]) * 10000L;
                    }
                    if (!gameClient.levelParts[1].equals("")) {
                        previousAmount += Long.parseLong(gameClient.levelParts[1]) * 100L;
                    }
                    if (!gameClient.levelParts[2].equals("")) {
                        previousAmount += Long.parseLong(gameClient.levelParts[2]);
                    }
                    long amount;
                    // The new total uses the same weights as previousAmount. For example, parts 3,
                    // 5, 7 give 3 * 10000 + 5 * 100 + 7 = 30507. Long arithmetic keeps the
                    // products from overflowing, and a total above session.money is refused.
                    if ((amount = Long.parseLong(goldText) * 10000L + Long.parseLong(silverText) * 100L + Long.parseLong(copperText)) > gameClient.session.money) {
                        gameClient.showNotice("Ba\u0323n kh\u00f4ng \u0111u\u0309 ti\u00ea\u0300n", 2000);
                        return;
                    }
                    gameClient.session.offerMoney = amount;
                    // setGold is called only when the total differs from the amount rebuilt from
                    // levelParts, so confirming an unchanged amount just sets offerMoney. The
                    // parts are then saved in levelParts for the next comparison, and applyChanges
                    // runs either way.
                    if (previousAmount != amount) {
                        gameClient.session.setGold((byte) 0, (byte) 0, amount, false);
                    }
                    gameClient.levelParts[0] = goldText;
                    gameClient.levelParts[1] = silverText;
                    gameClient.levelParts[2] = copperText;
                    gameClient.applyChanges();
                    gameClient.returnToGame();
                    break;

                case 29: // Signature
                    String signature;
                    // An unchanged signature only returns to the game. A changed one, including an
                    // emptied field, is sent with sendSignature type 2, and this branch then does
                    // not call returnToGame.
                    if ((signature = primaryField.getString().trim()) != null && signature.equals(gameClient.currentName)) {
                        gameClient.returnToGame();
                    } else {
                        gameClient.session.sendSignature((byte) 2, signature, (byte) 0);
                    }
                    break;

                case 32: // Purchase quantity
                    String quantityText;
                    // Empty text and exactly "0" are refused; any other text is passed unparsed to
                    // sendCode.
                    if ((quantityText = primaryField.getString().trim()).equals("") || quantityText.equals("0")) {
                        gameClient.showNotice("M\u01a1\u0300i nh\u00e2\u0323p M\u00e3 l\u01b0\u01a1\u0323ng!\uff01", 2000);
                        break;
                    }
                    gameClient.sendCode(quantityText);
                    gameClient.returnToGame();
                    break;

                case 33: // High-level password confirmation
                    String highPassword;
                    if ((highPassword = primaryField.getString().trim()).equals("")) {
                        gameClient.showNotice("M\u01a1\u0300i nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p!", 2000);
                        break;
                    }
                    // A password under 6 characters shows a notice and keeps the form open.
                    // Otherwise the password is saved through ScreenManager.dataStore.saveSecret
                    // and also kept in gameClient.pendingCode.
                    if (highPassword.length() < 6) {
                        gameClient.showNotice("M\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p co\u0301 4-16 ch\u01b0\u0303 ho\u0103\u0323c s\u00f4\u0301.", 2000);

                    } else {
                        ScreenManager.dataStore.saveSecret(highPassword);
                        gameClient.pendingCode = highPassword;
                        gameClient.returnToGame();
                    }
                    break;

                case 34: // Search by faction
                    // The faction chooser's index is passed as the second argument, with 0 as the
                    // first.
                    int factionIndex = primaryChoice.getSelectedIndex();
                    gameClient.session.social.setSocialIndex((byte) 0, (byte) factionIndex);
                    gameClient.returnToGame();
                    break;

                case 36: // Fix duplicated data after a server merge
                    // pendingText is the first field for every subMode. subMode 3 also needs the
                    // password and confirmation fields; other subModes send empty strings for
                    // those. The two passwords are not compared here; both go out as typed.
                    pendingText = primaryField.getString();
                    if (gameClient.subMode == 3) {
                        String password = secondaryField.getString();
                        String confirmPassword = tertiaryField.getString();

                        if (pendingText.trim().equals("")
                                || password.trim().equals("")
                                || confirmPassword.trim().equals("")) {
                            gameClient.showNotice("Ba\u0323n ch\u01b0a nh\u00e2\u0323p th\u00f4ng tin!", 2000);

                            return;
                        } else {
                            gameClient.session.sendEntry(gameClient.subMode, pendingText, password, confirmPassword, (byte) 0);
                        }
                    } else {
                        if (pendingText.trim().equals("")) {
                            gameClient.showNotice("Ba\u0323n ch\u01b0a nh\u00e2\u0323p th\u00f4ng tin!", 2000);
                            return;
                        }
                        gameClient.session.sendEntry(gameClient.subMode, pendingText, "", "", (byte) 0);
                    }
                    Screen2.clearInput();
                    gameClient.returnToGame();
                    break;

                case 37: // High-level password confirmation
                    String adminPassword;
                    // Emptiness is checked on the trimmed text, but the untrimmed text is what
                    // gets sent together with session.adminId.
                    if ((adminPassword = primaryField.getString()).trim().equals("")) {
                        gameClient.showNotice("M\u01a1\u0300i nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p!", 2000);
                        break;
                    }
                    gameClient.session.setAdminPass(gameClient.session.adminId, adminPassword);
                    Screen2.clearInput();
                    gameClient.returnToGame();
                    break;

                default:
                    break;
            }
        } else if (command == backCommand) { // Nút quay lại
            // Most modes only return to the game here. Mode 1 also honours closeAfterAction, mode
            // 8 clears keepOpen and changes to state 10 with false, and mode 16 changes to state
            // 10 with true. A mode with no case leaves the form shown.
            switch (mode) {
                case 1:
                    gameClient.returnToGame();
                    if (closeAfterAction) {
                        gameClient.changeState((byte) 10, true);
                    }
                    break;

                case 7: // Kết nghĩa
                case 10: // Guild message
                case 11: // GM chat
                case 12: // Character name
                case 13: // Bang name
                case 14: // Bang number
                case 15: // Đấu giá
                case 17: // High-level password
                case 28: // Money
                case 30: // Bảng ân oán
                case 32: // Số lượng mua
                case 33: // High-level password
                case 34: // Tìm theo phái
                    gameClient.returnToGame();
                    break;

                case 2: // riêng tư
                case 3: // mời tổ đội
                case 4: // mời
                case 5: // thêm làm bạn
                case 6: // thêm vào danh sách đen
                case 9: // lọc tìm vật phẩm
                case 18: // số lượng tách
                    gameClient.returnToGame();
                    break;

                case 8: // Send letter
                    // Clearing keepOpen comes before returnToGame and the state change, so both
                    // see the letter form as no longer kept open.
                    gameClient.keepOpen = false;
                    gameClient.returnToGame();
                    gameClient.changeState((byte) 10, false);
                    break;

                case 16: // đăng ký mới
                    gameClient.returnToGame();
                    gameClient.changeState((byte) 10, true);
                    break;

                case 29: // ký tên
                    gameClient.returnToGame();
                    break;

                case 36: // sửa thông tin bị trùng
                    gameClient.returnToGame();
                    break;

                case 37: // xác nhận mật khẩu cấp cao
                    gameClient.returnToGame();
                    break;

                default:
                    break;
            }
            // Clear input khi xong chat forms
            if (mode == 1 || mode == 2) {
                Screen2.clearInput();
                gameClient.chatInputState = 0;
            }
        } else if (command == socialListCommand) { // Chọn người nhận từ danh sách xã hội
            // Stores the subject, recipient and body on the client (savedUser, recipientName,
            // savedExtra) and resets stateIndex and the session list. recipientName is what the
            // mode 8 layout preloads, and fillFields can restore all three.
            gameClient.returnToGame();
            gameClient.stateIndex = 0;
            gameClient.session.clearList();
            gameClient.savedUser = primaryField.getString();
            gameClient.recipientName = secondaryField.getString();
            gameClient.savedExtra = tertiaryField.getString();
        } else if (command == chooseSkillCommand) { // Chọn pháp bảo
            // Each choose command saves the draft before opening a picker. The private recipient
            // (mode 2, or mode 1 with targetType 0) goes to Screen2.savedInput, which mode 1
            // otherwise empties. Mode, targetType and the message text go to Screen2 statics, and
            // the constructor reads Screen2.chatText back as the starting message, so the draft
            // carries over to the next chat form.
            if (mode == 2) { // riêng tư
                Screen2.savedInput = "" + primaryField.getString();
            } else if (mode == 1) { // chat
                if (targetType == 0) {
                    Screen2.savedInput = "" + primaryField.getString();
                } else {
                    Screen2.savedInput = "";
                }
            }
            Screen2.savedMode = mode;
            Screen2.savedTargetType = targetType;
            Screen2.chatText = secondaryField.getString();
            // Before opening picker mode 2, the session dialog flags are set to closed and ready,
            // and a type 0 dialog is opened for GameContext.playerEntityId.
            gameClient.session.dialogOpen = false;
            gameClient.session.dialogReady = true;
            gameClient.session.openDialog((byte) 0, GameContext.playerEntityId, -1);
            gameClient.openMode(2);
            gameClient.returnToGame();
        } else if (command == chooseAppearanceCommand) { // Chọn biểu tượng
            // The appearance picker saves the same draft values as the skill picker but opens
            // picker mode 0 without touching the session dialog.
            if (mode == 2) {
                Screen2.savedInput = "" + primaryField.getString();
            } else if (mode == 1) {
                if (targetType == 0) {
                    Screen2.savedInput = "" + primaryField.getString();
                } else {
                    Screen2.savedInput = "";
                }
            }
            Screen2.savedMode = mode;
            Screen2.savedTargetType = targetType;
            Screen2.chatText = secondaryField.getString();
            gameClient.openMode(0);
            gameClient.returnToGame();
        } else if (command == chooseEquipCommand) { // Chọn trang bị
            if (mode == 2) {
                Screen2.savedInput = "" + primaryField.getString();
            } else if (mode == 1) {
                if (targetType == 0) {
                    Screen2.savedInput = "" + primaryField.getString();
                } else {
                    Screen2.savedInput = "";
                }
            }
            // The equipment picker also sets Screen2.forceOpen and calls prepareNext before
            // returning, after opening picker mode 1.
            Screen2.forceOpen = true;
            Screen2.savedTargetType = targetType;
            Screen2.chatText = secondaryField.getString();
            Screen2.savedMode = mode;
            gameClient.openMode(1);
            gameClient.prepareNext();
            gameClient.returnToGame();
        } else if (command == sendCommand) {
            // For chat modes 1 and 2, sendCommand is the only send action on the form; its two
            // cases repeat the confirm branch's checks and message type bytes.
            switch (mode) {
                case 1:
                    pendingText = secondaryField.getString();
                    if (pendingText.trim().equals("")) {
                        gameClient.showNotice("M\u01a1\u0300i nh\u00e2\u0323p n\u00f4\u0323i dung g\u01b0\u0309i \u0111i!", 2000);
                        return;
                    }
                    if (targetType == 0) { // Riêng tư
                        if (primaryField.getString().trim().equals("")) {
                            gameClient.showNotice("M\u01a1\u0300i nh\u00e2\u0323p \u0111\u00f4\u0301i t\u01b0\u01a1\u0323ng g\u01b0\u0309i \u0111i!", 2000);
                            return;
                        }
                        gameClient.session.sendMessage((byte) 1, pendingText, primaryField.getString(), 0);
                    } else if (targetType == 1) { // Đội
                        if (gameClient.session.teamMembers.size() > 0) {
                            gameClient.session.sendMessage((byte) 2, pendingText, null, 0);
                        } else {
                            gameClient.showNotice("Ba\u0323n kh\u00f4ng trong \u0111\u00f4\u0323i kh\u00f4ng th\u00ea\u0309 g\u01b0\u0309i tin \u0111\u00f4\u0323i!", 2000);
                            return;
                        }
                    } else if (targetType == 2) { // Bang
                        gameClient.session.sendMessage((byte) 3, pendingText, null, 0);
                    } else if (targetType == 3) { // Thế giới
                        gameClient.session.sendMessage((byte) 4, pendingText, null, 0);
                    } else if (targetType == 4) { // Quốc gia
                        gameClient.session.sendMessage((byte) 5, pendingText, null, 0);
                    } else if (targetType == 5) { // Khu vực
                        gameClient.session.sendMessage((byte) 6, pendingText, null, 0);
                    }
                    Screen2.clearInput();
                    gameClient.returnToGame();
                    if (closeAfterAction) {
                        gameClient.changeState((byte) 10, true);
                    }
                    break;

                case 2: // Chat riêng tư
                    pendingText = secondaryField.getString();
                    if (pendingText.trim().equals("")) {
                        gameClient.showNotice("M\u01a1\u0300i nh\u00e2\u0323p n\u00f4\u0323i dung g\u01b0\u0309i \u0111i!", 2000);
                        return;
                    }
                    if (primaryField.getString().trim().equals("")) {
                        gameClient.showNotice("M\u01a1\u0300i nh\u00e2\u0323p \u0111\u00f4\u0301i t\u01b0\u01a1\u0323ng g\u01b0\u0309i \u0111i!", 2000);
                        return;
                    }
                    gameClient.session.sendMessage((byte) 1, pendingText, primaryField.getString(), gameClient.channelId);
                    Screen2.clearInput();
                    gameClient.returnToGame();
                    break;

                default:
                    break;
            }
        }
    }

    // Điền các field của thư
    public final void fillFields(String subject, String recipient, String body) {
        // Requires the primary, secondary and tertiary fields to exist, as they do in the mode 8
        // letter layout; layouts with fewer fields leave some of them null.
        this.primaryField.setString(subject);
        this.secondaryField.setString(recipient);
        this.tertiaryField.setString(body);
    }

    // Lựa chọn trong ChoiceGroup: thêm/bớt các cấp phân loại con
    @Override
    public final void itemStateChanged(Item item) {
        // Drives the mode 9 cascade. A change at one level first deletes every chooser below it,
        // then sets subLevel to that level, which tells the confirm how deep to read, and appends
        // at most one new chooser for the chosen entry.
        if (item == this.categoryChoice) {
            int row = this.categoryChoice.getSelectedIndex();
            String categoryName = this.categoryChoice.getString(row);
            // removeItemRange(5, 3) targets indexes 8, 7 and 6, the sub-category, item and detail
            // choosers after the category at index 5.
            this.removeItemRange(5, 3);
            subLevel = 0;
            // A sub-category chooser appears only if the chosen row has a list and the chosen
            // entry is not the first entry shared by every list. Index 0 of the top list is that
            // first entry, so it adds nothing; row 4 is null, so that category also adds nothing.
            if (categoryOptions[row] != null && !categoryName.equals("Kh\u00f4ng gi\u01a1\u0301i ha\u0323n")) {
                this.subCategoryChoice = new ChoiceGroup(categoryName, Choice.POPUP, this.categoryOptions[row], null);
                this.append(this.subCategoryChoice);
            }
        } else if (item == this.subCategoryChoice) {
            int row = this.subCategoryChoice.getSelectedIndex();
            String subCategoryName = this.subCategoryChoice.getString(row);
            // Keeps the sub-category chooser at index 6 and targets indexes 8 and 7.
            this.removeItemRange(6, 2);
            subLevel = 1;
            // The categoryOptions row used for the third level is the sub-category position plus
            // five times the top category position, not the sub-category position alone. Rows from
            // 33 on are the armour kinds of the level below, which no sub-category row reaches.
            row += (this.categoryChoice.getSelectedIndex()) * 5;
            // Top 1 with sub index 2 gives row 7, a nine-entry list. Top 5 with sub index 8 gives
            // 33 and sub index 9 gives 34, so the row < 33 test stops both.
            if (row < 33 && this.categoryOptions[row] != null && !subCategoryName.equals("Kh\u00f4ng gi\u01a1\u0301i ha\u0323n")) {
                this.itemChoice = new ChoiceGroup(subCategoryName, Choice.POPUP, this.categoryOptions[row], null);
                this.append(this.itemChoice);
            }
        } else if (item == this.itemChoice) {
            int row = this.itemChoice.getSelectedIndex();
            String itemName = this.itemChoice.getString(row);
            // Targets only a detail chooser at index 8, keeping the item chooser at index 7.
            this.removeItemRange(7, 1);
            subLevel = 2;
            row = 0;
            // A detail level exists only when the item chooser's label, which is the sub-category
            // entry it was built from, equals the third entry of categoryOptions[1]; that chooser
            // comes from row 7. Item index 1 gives row 34 and index 6 gives row 39, while indexes
            // 7 and 8 hit null rows 40 and 41 and add nothing.
            if (((Item) this.itemChoice).getLabel().equals("Pho\u0300ng cu\u0323") && !itemName.equals("Kh\u00f4ng gi\u01a1\u0301i ha\u0323n")) {
                // Các loại giáp bắt đầu ở chỉ số 33
                row = 33;
                row += (this.itemChoice.getSelectedIndex());
                if (this.categoryOptions[row] != null) {
                    this.detailChoice = new ChoiceGroup(itemName, Choice.POPUP, this.categoryOptions[row], null);
                    this.append(this.detailChoice);
                }
            }
        } else if (item == this.detailChoice) {
            // The detail level adds no further chooser; choosing in it only marks all three levels
            // as set for the confirm.
            subLevel = 3;
        }
    }

    // Xóa các item sau startIndex, tối đa count item
    private void removeItemRange(int startIndex, int count) {
        // Deletes form items from startIndex + count down to startIndex + 1, skipping indexes past
        // the end. Going from the highest index down keeps lower indexes from shifting before they
        // are deleted. For example, (6, 2) on a form of 8 items skips 8 and deletes only 7.
        for (int indexStep = startIndex + count; indexStep > startIndex; indexStep--) {
            if (indexStep < this.size()) {
                this.delete(indexStep);
            }
        }
        // The count thresholds match the slots just deleted: 3 clears all three references, 2
        // clears item and detail, and 1 clears only detail.
        if (startIndex >= 5) {
            if (this.subCategoryChoice != null && count >= 3) {
                this.subCategoryChoice = null;
            }
            if (this.itemChoice != null && count >= 2) {
                this.itemChoice = null;
            }
            if (this.detailChoice != null && count >= 1) {
                this.detailChoice = null;
            }
        }
        // System.gc() only asks for a collection; the runtime may run it later or not at all.
        System.gc(); // dọn rác
    }

    // Số cấp phân loại con đang hiển thị
    private int subLevel;

    // Nội dung đang nhập
    String pendingText;
}
