/*
 * Backs a VIP tier screen: it holds the player's VIP profile, built-in text lines for each tier
 * and a list of tier icon ids, and turns them into pixels and server requests. load reads a full
 * snapshot from a PacketBuffer and must run before paint, because paint uses the title, the
 * wrapped description lines and infoLines that load fills. loadDelta applies each later server
 * reply and sets state from the reply's action byte. paint draws either a full-screen description
 * (state 3) or the main layout, and registers SlotState regions and maxCount, which handleKey then
 * reads. handleKey moves focus, changes the selected tier and sends requests through
 * game.controller.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class VipAttributeScreen
{
    /**
     * Owning screen; gives access to the controller (network calls, image cache, shared VIP
     * fields) and to the selection and hint drawing helpers.
     */
    Screen2 game;
    /**
     * Current tier as a zero-based index; where it is negative, selectedIndex is used instead to
     * label the summary line and is not moved on load.
     */
    private byte vipLevel;
    /**
     * Remaining time handed to formatTime, which shows a fixed label instead of a duration when
     * the value is zero or less.
     */
    private int remainTime;
    private int vipPoints;
    private int totalPoints;
    private int imageId;
    /**
     * Only the value 1 enables the claim button colour and lets focus stop on focusToggle in
     * handleKey.
     */
    private byte unlocked;
    private byte hasExtraSlots;
    private byte hasExtraItems;
    private String title;
    private String[] descLines;
    /**
     * Icon ids for the five built-in tiers, one per column of the tier row; load may replace this
     * with a longer array when the server sends extra ids.
     */
    private short iconIds[] =
    {
        7024, 7025, 7026, 7027, 7028
    };
    /**
     * One array of display lines per tier, indexed by selectedIndex in paint; load can append
     * server-sent lines to a tier by replacing that row with a longer array.
     */
    private String descTexts[][] =
    {
        {
            "1. M\u1ed7i ng\u00e0y c\u00f3 th\u1ec3 t\u1ef1 \u0111\u1ed9ng u\u1ed1ng thu\u1ed1c 300 l\u1ea7n",
            "2. M\u1ed7i ng\u00e0y mi\u1ec5n ph\u00ed truy\u1ec1n t\u1ed1ng 10 l\u1ea7n",
            "3. L\u01b0\u01a1ng tu\u1ea7n nh\u1eadn \u0111\u01b0\u1ee3c t\u0103ng 10%",
            "4. C\u00f3 th\u1ec3 d\u00f9ng ch\u1ee9c n\u0103ng t\u00ecm ki\u1ebfm c\u1ee7a vip trong map l\u1edbn",
            "5. S\u1ed1 h\u1ea3o h\u1eefu/oan gia gi\u1edbi h\u1ea1n 10 ng\u01b0\u1eddi",
            "6. C\u00f3 th\u1ec3 nh\u1eadn \u0111\u01b0\u1ee3c x\u01b0ng hi\u1ec7u vip chuy\u00ean d\u1ee5ng",
            "7.11.C\u00f3 th\u1ec3 mua \u0111\u1ea1o c\u1ee5 gi\u1ea3m gi\u00e1 t\u1ea1i ti\u1ec7m VIP",
            "8. S\u00f4\u0301 l\u00e2\u0300n bo\u0309 qua nhi\u00ea\u0323m vu\u0323 cha\u0323y vo\u0300ng trong nga\u0300y t\u0103ng l\u00ean 6 l\u00e2\u0300n"
        }, {
            "1. M\u1ed7i ng\u00e0y t\u1ef1 \u0111\u1ed9ng u\u1ed1ng thu\u1ed1c kh\u00f4ng gi\u1edbi h\u1ea1n",
            "2. C\u00f3 th\u1ec3 d\u00f9ng ch\u1ee9c n\u0103ng kho t\u1eeb xa",
            "3. Ph\u00e1p b\u1ea3o n\u00e2ng 10% Kinh nghi\u1ec7m",
            "4. M\u1ed7i ng\u00e0y mi\u1ec5n ph\u00ed truy\u1ec1n t\u1ed1ng 20 l\u1ea7n",
            "5. S\u1ed1 l\u01b0\u1ee3ng nh\u1eadn l\u01b0\u01a1ng tu\u1ea7n t\u0103ng 15%",
            "6. C\u00f3 th\u1ec3 d\u00f9ng ch\u1ee9c n\u0103ng t\u00ecm ki\u1ebfm c\u1ee7a vip trong map l\u1edbn",
            "7. S\u1ed1 l\u01b0\u1ee3ng h\u1ea3o h\u1eefu/oan gia t\u1ed1i \u0111a 20 ng\u01b0\u1eddi",
            "8. C\u00f3 th\u1ec3 nh\u1eadn \u0111\u01b0\u1ee3c x\u01b0ng hi\u1ec7u vip chuy\u00ean d\u00f9ng",
            "9.11.C\u00f3 th\u1ec3 mua \u0111\u1ea1o c\u1ee5 gi\u1ea3m gi\u00e1 t\u1ea1i ti\u1ec7m VIP",
            "10. S\u00f4\u0301 l\u00e2\u0300n bo\u0309 qua nhi\u00ea\u0323m vu\u0323 cha\u0323y vo\u0300ng trong nga\u0300y t\u0103ng l\u00ean 6 l\u00e2\u0300n"
        }, {
            "1.T\u00ednh n\u0103ng cho ph\u00e9p t\u1ef1 \u0111\u1ed9ng treo m\u00e1y H\u1ed3ng Danh Qu\u00e1i",
            "2.Khi t\u00fai trang b\u1ecb \u0111\u1ea7y cho ph\u00e9p t\u1ef1 b\u00e1n h\u1ebft trang b\u1ecb tr\u1eafng v\u00e0 xanh",
            "3.Cho ph\u00e9p thi\u1ebft l\u1eadp c\u1ed9t ph\u00edm t\u1eaft th\u1ee9 3",
            "4. M\u1ed7i ng\u00e0y t\u1ef1 \u0111\u1ed9ng u\u1ed1ng thu\u1ed1c kh\u00f4ng gi\u1edbi h\u1ea1n",
            "5. C\u00f3 th\u1ec3 d\u00f9ng ch\u1ee9c n\u0103ng Kho t\u1eeb xa",
            "6. Ph\u00e1p b\u1ea3o t\u0103ng 20% kinh nghi\u1ec7m",
            "7. M\u1ed7i ng\u00e0y mi\u1ec5n ph\u00ed truy\u1ec1n t\u1ed1ng 30 l\u1ea7n",
            "8. S\u1ed1 l\u01b0\u1ee3ng nh\u1eadn l\u01b0\u01a1ng tu\u1ea7n t\u0103ng 20%",
            "9.C\u00f3 th\u1ec3 s\u1eed d\u1ee5ng t\u00ednh n\u0103ng t\u00ecm \u0111\u01b0\u1eddng VIP trong b\u1ea3n \u0111\u1ed3 l\u1edbn",
            "10. S\u1ed1 l\u01b0\u1ee3ng h\u1ea3o h\u1eefu/oan gia t\u1ed1i \u0111a t\u0103ng 50 ng\u01b0\u1eddi",
            "11.C\u00f3 th\u1ec3 nh\u1eadn danh hi\u1ec7u ri\u00eang cho VIP",
            "12.11.C\u00f3 th\u1ec3 mua \u0111\u1ea1o c\u1ee5 gi\u1ea3m gi\u00e1 t\u1ea1i ti\u1ec7m VIP",
            "13. S\u00f4\u0301 l\u00e2\u0300n bo\u0309 qua nhi\u00ea\u0323m vu\u0323 cha\u0323y vo\u0300ng trong nga\u0300y t\u0103ng l\u00ean 6 l\u00e2\u0300n"
        }, {
            "1. Tr\u1ea1ng th\u00e1i treo m\u00e1y c\u00f3 t\u00ednh n\u0103ng gi\u00fap ng\u01b0\u1eddi ch\u01a1i t\u1ef1 \u0111\u1ed9ng \u0111\u00e1nh tr\u1ea3 l\u1ea1i",
            "2.Mi\u1ec5n ph\u00ed truy\u1ec1n t\u1ed1ng v\u00f4 h\u1ea1n",
            "3. C\u00f3 th\u1ec3 nh\u1eadn \u0111\u01b0\u1ee3c th\u1eddi trang \u0111\u1ed9c quy\u1ec1n v\u00e0 m\u00e0u s\u1eafc t\u00e1n g\u1eabu \u0111\u1ed9c \u0111\u00e1o.",
            "4.T\u00ednh n\u0103ng cho ph\u00e9p t\u1ef1 \u0111\u1ed9ng treo m\u00e1y H\u1ed3ng Danh Qu\u00e1i",
            "5.Khi t\u00fai trang b\u1ecb \u0111\u1ea7y cho ph\u00e9p t\u1ef1 b\u00e1n h\u1ebft trang b\u1ecb tr\u1eafng v\u00e0 xanh",
            "6.Cho ph\u00e9p thi\u1ebft l\u1eadp c\u1ed9t ph\u00edm t\u1eaft th\u1ee9 3",
            "7. M\u1ed7i ng\u00e0y t\u1ef1 \u0111\u1ed9ng u\u1ed1ng thu\u1ed1c kh\u00f4ng gi\u1edbi h\u1ea1n",
            "8. C\u00f3 th\u1ec3 d\u00f9ng ch\u1ee9c n\u0103ng kho t\u1eeb xa",
            "9. Pha\u0301p ba\u0309o t\u0103ng 30% kinh nghi\u00ea\u0323m nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c ",
            "10. T\u0103ng 30% s\u00f4\u0301 l\u01b0\u01a1ng th\u01b0\u01a1\u0309ng tu\u00e2\u0300n nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c",
            "11. C\u00f3 th\u1ec3 d\u00f9ng ch\u1ee9c n\u0103ng d\u00f2 t\u00ecm c\u1ee7a vip trong map l\u1edbn",
            "12. Gi\u01a1\u0301i ha\u0323n s\u00f4\u0301 l\u01b0\u01a1\u0323ng ha\u0309o h\u01b0\u0303u/oan gia t\u0103ng 100 ng\u01b0\u01a1\u0300i",
            "13. C\u00f3 th\u1ec3 nh\u1eadn \u0111\u01b0\u1ee3c x\u01b0ng hi\u1ec7u vip chuy\u00ean d\u1ee5ng",
            "14.11.C\u00f3 th\u1ec3 mua \u0111\u1ea1o c\u1ee5 gi\u1ea3m gi\u00e1 t\u1ea1i ti\u1ec7m VIP",
            "15. S\u00f4\u0301 l\u00e2\u0300n bo\u0309 qua nhi\u00ea\u0323m vu\u0323 cha\u0323y vo\u0300ng trong nga\u0300y t\u0103ng l\u00ean 6 l\u00e2\u0300n"
        }, {
            "1. Tr\u1ea1ng th\u00e1i treo m\u00e1y c\u00f3 t\u00ednh n\u0103ng gi\u00fap ng\u01b0\u1eddi ch\u01a1i t\u1ef1 \u0111\u1ed9ng \u0111\u00e1nh tr\u1ea3 l\u1ea1i",
            "2. Ti\u1ec1n trang nh\u01b0 \u00fd kh\u00f4ng gi\u1edbi h\u1ea1n mua s\u1eafm",
            "2.Mi\u1ec5n ph\u00ed truy\u1ec1n t\u1ed1ng v\u00f4 h\u1ea1n",
            "4. C\u00f3 th\u1ec3 nh\u1eadn \u0111\u01b0\u1ee3c th\u00fa c\u01b0\u1ee1i \u0111\u1ed9c quy\u1ec1n, th\u1eddi trang v\u00e0 m\u00e0u s\u1eafc t\u00e1n g\u1eabu \u0111\u1ed9c \u0111\u00e1o.",
            "5. Ti\u0301nh n\u0103ng auto \u0111a\u0301nh qua\u0301i t\u00ean \u0111o\u0309 t\u01b0\u0323 \u0111\u00f4\u0323ng ",
            "6. Ti\u0301nh n\u0103ng t\u01b0\u0323 \u0111\u00f4\u0323ng ba\u0301n trang bi\u0323 tr\u0103\u0301ng, lu\u0323c khi tu\u0301i \u0111\u00e2\u0300y",
            "7. Cho phe\u0301p thi\u00ea\u0301t l\u00e2\u0323p \u00f4 phi\u0301m t\u0103\u0301t th\u01b0\u0301 3",
            "8. Kh\u00f4ng gi\u1edbi h\u1ea1n s\u1ed1 l\u1ea7n t\u1ef1 \u0111\u1ed9ng s\u1eed d\u1ee5ng thu\u1ed1c m\u1ed7i ng\u00e0y",
            "9. Co\u0301 th\u00ea\u0309 du\u0300ng ti\u0301nh n\u0103ng kho t\u01b0\u0300 xa",
            "10. Pha\u0301p ba\u0309o t\u0103ng 50% kinh nghi\u00ea\u0323m nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c ",
            "11. T\u0103ng 50% s\u00f4\u0301 l\u01b0\u01a1ng th\u01b0\u01a1\u0309ng tu\u00e2\u0300n nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c",
            "12. Co\u0301 th\u00ea\u0309 du\u0300ng ti\u0301nh n\u0103ng ti\u0300m \u0111\u01b0\u01a1\u0300ng Vip tr\u00ean map l\u01a1\u0301n",
            "13. Gi\u01a1\u0301i ha\u0323n s\u00f4\u0301 l\u01b0\u01a1\u0323ng ha\u0309o h\u01b0\u0303u/oan gia t\u0103ng 200 ng\u01b0\u01a1\u0300i",
            "14. Co\u0301 th\u00ea\u0309 du\u0300ng danh hi\u00ea\u0323u Vip",
            "15.11.C\u00f3 th\u1ec3 mua \u0111\u1ea1o c\u1ee5 gi\u1ea3m gi\u00e1 t\u1ea1i ti\u1ec7m VIP",
            "16. S\u1ed1 l\u1ea7n l\u00e0m nhi\u1ec7m v\u1ee5 ch\u1ea1y v\u00f2ng m\u1ed7i ng\u00e0y t\u0103ng th\u00e0nh 6 l\u1ea7n"
        }
    };
    /**
     * Zero-based tier whose lines are shown; it mirrors the cursor of SlotState region 2 and is
     * sent with every VIP request.
     */
    byte selectedIndex;
    /**
     * Current mode, one of the state values below; loadDelta sets it straight from the server's
     * action byte, so the same numbers double as protocol action codes.
     */
    byte state;
    /**
     * Sentinel for no dialog or sub-view; handleKey treats any state above it as something the
     * back key closes first.
     */
    byte stateNone;
    byte stateMessage;
    byte stateDetail;
    byte stateActivate;
    byte stateInfo;
    /**
     * Flag from the server's message reply; 1 gives the dialog the variant 3 buttons and makes
     * confirming send a stateDetail request.
     */
    byte confirmResult;
    /**
     * Starts at five and grows by the number of extra icons load reads.
     */
    byte maxSlots;
    /**
     * Focus levels ordered from top to bottom: the tier image, the claim button, the tier row,
     * then the paged list of tier lines; handleKey steps through them in this order.
     */
    byte focusIdle;
    byte focusToggle;
    byte focusSlot;
    byte focusQuantity;
    byte focus;
    String message;
    String infoLines[];
    /**
     * Upper bound for quantity, taken from the return value of the last paged-list draw in paint.
     */
    int maxCount;
    /**
     * Position passed to the paged list draw; kept at 1 or more by paint and reset to 1 when the
     * selected tier changes.
     */
    int quantity;

    /**
     * Sets the state and focus constants, so the numeric protocol codes live in these fields
     * rather than in static constants; initial focus is the tier row.
     */
    public VipAttributeScreen(Screen2 screen)
    {
        selectedIndex = 0;
        state = -1;
        stateNone = -1;
        stateMessage = 0;
        stateDetail = 1;
        stateActivate = 2;
        stateInfo = 3;
        confirmResult = -1;
        maxSlots = 5;
        focusIdle = 0;
        focusToggle = 1;
        focusSlot = 2;
        focusQuantity = 3;
        focus = focusSlot;
        infoLines = null;
        game = screen;
    }

    /**
     * Reads a full snapshot in fixed order; the optional extra-icon and extra-line blocks are
     * present only when their flag bytes equal 1, so the reads must follow the stream layout
     * exactly.
     */
    public final void load(PacketBuffer packetbuffer)
    {
        vipLevel = packetbuffer.readByte();
        remainTime = packetbuffer.readInt();
        vipPoints = packetbuffer.readInt();
        totalPoints = packetbuffer.readInt();
        unlocked = packetbuffer.readByte();
        imageId = packetbuffer.readInt();
        // An unused int sits between the image id and the title; it is read only to keep the
        // stream position right.
        packetbuffer.readInt();
        title = packetbuffer.readString();
        // Splits the description on newlines, then wraps every piece to a width of 290 so the info
        // view can list it line by line.
        descLines = UiPainter.flattenWrapped(UiPainter.splitString(packetbuffer.readString(), "\n"), 290);
        hasExtraSlots = packetbuffer.readByte();
        hasExtraItems = packetbuffer.readByte();
        // The server may append extra tier icons after the built-in ones
        if(hasExtraSlots == 1)
        {
            byte extraIconCount = packetbuffer.readByte();
            // A negative count is treated as zero, so the grown array is never shorter than the
            // built-in one.
            if(extraIconCount < 0)
                extraIconCount = 0;
            // Copies the built-in ids first and reads the new ones after them; for example with 2
            // extras the array grows from 5 to 7 and indices 5 and 6 come from the stream.
            short grownIconIds[] = new short[iconIds.length + extraIconCount];
            System.arraycopy(iconIds, 0, grownIconIds, 0, iconIds.length);
            // Each extra id arrives as a full int and is narrowed to short, keeping only its low
            // 16 bits.
            for(int iconIndex = iconIds.length; iconIndex < grownIconIds.length; iconIndex++)
                grownIconIds[iconIndex] = (short)packetbuffer.readInt();

            iconIds = null;
            iconIds = grownIconIds;
            maxSlots += extraIconCount;
        }
        // The server may append extra privilege lines to a tier
        if(hasExtraItems == 1)
        {
            // A zero or negative count skips the loop, so no entries are read.
            byte entryCount = packetbuffer.readByte();
            for(int entry = 0; entry < entryCount; entry++)
            {
                byte tier = packetbuffer.readByte();
                // The comma-separated string is read before the tier check, so a skipped entry
                // still consumes its bytes and the next entry starts at the right place.
                String extraLines[] = UiPainter.splitString(packetbuffer.readString(), ",");
                // Only tiers 0 to 4 exist; any other tier byte discards its lines.
                if(tier < 0 || tier >= descTexts.length)
                    continue;
                // Appends after the built-in lines; for example 8 lines in tier 0 plus 2 sent ones
                // give a 10-line row.
                String grownLines[] = new String[descTexts[tier].length + extraLines.length];
                System.arraycopy(descTexts[tier], 0, grownLines, 0, descTexts[tier].length);
                System.arraycopy(extraLines, 0, grownLines, descTexts[tier].length, extraLines.length);
                descTexts[tier] = grownLines;
            }

        }
        // Any dialog or sub-view left open from before is closed by the fresh snapshot.
        state = stateNone;
        // Passes the tier icon ids and the tier image id to the controller; paint looks both up in
        // the controller's imageCache under the same ids as strings and skips any not yet present.
        game.controller.sendShortList((byte)7, iconIds, true);
        game.controller.sendShortList((byte)2, new short[] {(short)imageId}, true);
        // With a current tier the row opens on it; the summary shows the level plus one, so level
        // 2 reads as VIP(3Cấp).
        if(vipLevel >= 0)
        {
            selectedIndex = vipLevel;
            infoLines = (new String[] {
                (new StringBuffer()).append("VIP(").append(vipLevel + 1).append("C\u00e2\u0301p").append(")").toString(), (new StringBuffer()).append("Th\u01a1\u0300i gian co\u0300n la\u0323i:").append(formatTime(remainTime)).toString(), (new StringBuffer()).append("\u0110i\u1ec3m VIP hi\u1ec7n t\u1ea1i").append(vipPoints).toString(), (new StringBuffer()).append("Th\u1ed1ng k\u00ea \u0111i\u1ec3m VIP").append(totalPoints).toString()
            });
        } else
        {
            infoLines = (new String[] {
                (new StringBuffer()).append("VIP(").append(selectedIndex + 1).append("C\u00e2\u0301p").append(")").toString(), (new StringBuffer()).append("Th\u01a1\u0300i gian co\u0300n la\u0323i:").append(formatTime(remainTime)).toString(), (new StringBuffer()).append("\u0110i\u1ec3m VIP hi\u1ec7n t\u1ea1i").append(vipPoints).toString(), (new StringBuffer()).append("Th\u1ed1ng k\u00ea \u0111i\u1ec3m VIP").append(totalPoints).toString()
            });
        }
    }

    /**
     * Applies one server reply; the first byte picks the layout of the rest and becomes the new
     * state even when it matches none of the branches.
     */
    public final void loadDelta(PacketBuffer packetbuffer)
    {
        // Cleared first so a reply that carries no text hides any earlier dialog.
        message = null;
        byte action;
        // Message reply: the flag decides both the dialog buttons and whether confirming sends a
        // follow-up request.
        if((action = packetbuffer.readByte()) == stateMessage)
        {
            confirmResult = packetbuffer.readByte();
            message = packetbuffer.readString();
        } else
        if(action == stateDetail)
        {
            byte profileChanged;
            // Only when this flag is 1 does a full profile follow; the trailing message string is
            // read either way.
            if((profileChanged = packetbuffer.readByte()) == 1)
            {
                vipLevel = packetbuffer.readByte();
                game.controller.vipLevel = vipLevel;
                // The level is also copied to the controller; the timer fields there are rebased
                // only when this flag is 1, storing the new remaining time with the current clock
                // as its start.
                byte rebaseTimer = packetbuffer.readByte();
                remainTime = packetbuffer.readInt();
                if(rebaseTimer == 1)
                {
                    game.controller.vipRemainTime = remainTime;
                    game.controller.vipTimeBase = UiPainter.currentTime();
                }
                vipPoints = packetbuffer.readInt();
                totalPoints = packetbuffer.readInt();
                unlocked = packetbuffer.readByte();
                imageId = packetbuffer.readInt();
                packetbuffer.readInt();
                title = packetbuffer.readString();
                descLines = UiPainter.flattenWrapped(UiPainter.splitString(packetbuffer.readString(), "\n"), 290);
                // Moves the row to the new level unless the server reports no level.
                if(vipLevel >= 0)
                    selectedIndex = vipLevel;
            }
            // Read after the optional profile block, so its position depends on the flag above.
            message = packetbuffer.readString();
        } else
        if(action == stateActivate && packetbuffer.readByte() == 1)
        {
            // Reached only for an activate reply whose next byte is 1; the flag byte is consumed
            // only when the action matches, because of the short-circuit test.
            unlocked = packetbuffer.readByte();
            imageId = packetbuffer.readInt();
            packetbuffer.readInt();
            title = packetbuffer.readString();
            descLines = UiPainter.flattenWrapped(UiPainter.splitString(packetbuffer.readString(), "\n"), 290);
            // Returns focus to the tier row, since the refreshed unlocked value may no longer
            // allow the claim button.
            focus = focusSlot;
        }
        // Set after parsing, so a state handleKey chose before sending its request is replaced by
        // the reply's action.
        state = action;
        // Rebuilt after each reply because level, time and points may have changed; same four
        // lines as in load.
        if(vipLevel >= 0)
        {
            infoLines = (new String[] {
                (new StringBuffer()).append("VIP(").append(vipLevel + 1).append("C\u00e2\u0301p").append(")").toString(), (new StringBuffer()).append("Th\u01a1\u0300i gian co\u0300n la\u0323i:").append(formatTime(remainTime)).toString(), (new StringBuffer()).append("\u0110i\u1ec3m VIP hi\u1ec7n t\u1ea1i").append(vipPoints).toString(), (new StringBuffer()).append("Th\u1ed1ng k\u00ea \u0111i\u1ec3m VIP").append(totalPoints).toString()
            });
        } else
        {
            infoLines = (new String[] {
                (new StringBuffer()).append("VIP(").append(selectedIndex + 1).append("C\u00e2\u0301p").append(")").toString(), (new StringBuffer()).append("Th\u01a1\u0300i gian co\u0300n la\u0323i:").append(formatTime(remainTime)).toString(), (new StringBuffer()).append("\u0110i\u1ec3m VIP hi\u1ec7n t\u1ea1i").append(vipPoints).toString(), (new StringBuffer()).append("Th\u1ed1ng k\u00ea \u0111i\u1ec3m VIP").append(totalPoints).toString()
            });
        }
    }

    /**
     * Two layouts share the same header and black body: state 3 shows the server description full
     * screen, any other state shows the summary, tier image, claim button, tier row and paged tier
     * lines, with a dialog on top when there is a message.
     */
    public final void paint(Graphics g)
    {
        if(state == stateInfo)
        {
            UiPainter.drawBoxTiled(0, 0, 320, UiPainter.headerHeight, 0x2b2825, g);
            UiPainter.drawString("Thu\u1ed9c t\u00ednh VIP", 160, 3, GameConfig.anchorTopCenter, -1, 0xffc700, g);
            g.setColor(0);
            g.fillRect(0, UiPainter.headerHeight, 320, 240 - UiPainter.headerHeight);
            UiPainter.drawFooter(null, "Tr\u1edf l\u1ea1i", g);
            // Room left for the description under the title; with a line height of 20 it is 159
            // pixels, so 7 lines fit and the scroll flag turns on at 8.
            int listHeight = 189 - GameConfig.lineHeight - 10;
            UiPainter.drawString(title, 10, 30, GameConfig.anchorTopLeft, -1, UiConstants.colors[2], g);
            int y = 30 + GameConfig.lineHeight;
            UiPainter.drawListItems(g, descLines, 0, 10, y, 300, listHeight, GameConfig.lineHeight, -1, UiConstants.colors[2], descLines.length > listHeight / GameConfig.lineHeight);
        } else
        {
            UiPainter.drawBoxTiled(0, 0, 320, UiPainter.headerHeight, 0x2b2825, g);
            UiPainter.drawString("Thu\u1ed9c t\u00ednh VIP", 160, 3, GameConfig.anchorTopCenter, -1, 0xffc700, g);
            g.setColor(0);
            g.fillRect(0, UiPainter.headerHeight, 320, 240 - UiPainter.headerHeight);
            UiPainter.drawFooter("K\u00edch ho\u1ea1t ", "Tr\u1edf l\u1ea1i", g);
            // The hint appears only while the tier image holds focus, the one focus from which key
            // 48 opens the full description.
            if(focus == focusIdle)
                game.drawHint("Ph\u00edm t\u1eaft 0 \u0111\u1ec3 xem", g);
            int lineColor = UiConstants.colors[2];
            int infoHeight = GameConfig.lineHeight * 4;
            // Four info lines in the left 213 pixels, so infoHeight is exactly four rows; the
            // vertical line at x 213 separates them from the tier image column.
            UiPainter.drawListItems(g, infoLines, 5, 10, 27, 213, infoHeight, GameConfig.lineHeight, -1, UiConstants.colors[2], false);
            g.setColor(lineColor);
            g.drawLine(213, 25, 213, 27 + infoHeight);
            UiPainter.drawString(title, 266, 27, GameConfig.anchorTopCenter, -1, UiConstants.colors[2], g);
            // Centres the tier image under the title at x 266, and places it one and a half lines
            // below the top row.
            int x = 266 - (ItemGrid.cellSize >> 1);
            int y = 27 + (GameConfig.lineHeight + (GameConfig.lineHeight >> 1));
            g.drawRect(x - 1, y - 1, ItemGrid.cellSize - 3, ItemGrid.cellSize - 3);
            // The image may not be cached yet; the frame is drawn either way so the layout stays
            // fixed.
            Image tierImage = (Image)game.controller.imageCache.get((new Integer(imageId)).toString());
            if(tierImage != null)
                g.drawImage(tierImage, x, y, GameConfig.anchorTopLeft);
            if(focus == focusIdle)
                game.drawSelection(x - 2, y - 2, g);
            // Registers region 0 as a single cell over the tier image; handleKey sends keys to
            // this region while the full description is open.
            SlotState.setBaseStats(0, x, y, ItemGrid.cellSize, ItemGrid.cellSize, ItemGrid.cellSize, ItemGrid.cellSize);
            SlotState.setRange(0, 1, 1);
            x += ItemGrid.cellSize >> 1;
            y += GameConfig.lineHeight + ItemGrid.cellSize;
            int buttonColor = UiConstants.colors[13];
            // Locked tiers keep the colour at index 13; unlocked ones use index 2, or index 5
            // while the button has focus.
            if(unlocked == 1)
            {
                buttonColor = UiConstants.colors[2];
                if(focus == focusToggle)
                    buttonColor = UiConstants.colors[5];
            }
            UiPainter.drawString("Nh\u00e2\u0323n", x, y - (GameConfig.lineHeight >> 1), GameConfig.anchorTopCenter, -1, buttonColor, g);
            // Region 1 is a 60-pixel-wide hit area centred under the button text.
            SlotState.setBaseStats(1, x - 30, y, 60, GameConfig.lineHeight, 50, GameConfig.lineHeight);
            SlotState.setRange(1, 1, 1);
            g.setColor(lineColor);
            // The tier row starts directly under the four info lines and is one cell tall.
            int rowY = 27 + infoHeight;
            g.drawLine(0, rowY, 320, rowY);
            int lineX = 0;
            byte rowHeight = ItemGrid.cellSize;
            // Region 2 splits the full 320-pixel width into 64-pixel cells with a 5 by 5 range;
            // its cursor is set from selectedIndex on every frame, so left and right keys start
            // from the tier shown.
            SlotState.setBaseStats(2, 0, rowY, 320, rowHeight, 64, rowHeight);
            SlotState.setRange(2, 5, 5);
            SlotState.setCursor(2, 0, selectedIndex);
            // Four dividers at x 64, 128, 192 and 256 split the row into five columns.
            for(byte divider = 0; divider < 4; divider++)
            {
                lineX += 64;
                g.drawLine(lineX, rowY, lineX, rowY + rowHeight);
            }

            int iconCount = iconIds.length;
            // Subtraction binds tighter than the shift, so this is half of what is left after the
            // icon in a 64-pixel column; with a cell size of 24 the first icon sits at x 20.
            int iconX = 64 - ItemGrid.cellSize >> 1;
            rowY += 2;
            for(byte tier = 0; tier < iconCount; tier++)
            {
                Image icon = (Image)game.controller.imageCache.get((new Integer(iconIds[tier])).toString());
                if(icon != null)
                    g.drawImage(icon, iconX, rowY, GameConfig.anchorTopLeft);
                // The selection frame marks the chosen icon both when the row has focus and when
                // the list below it does.
                if(tier == selectedIndex && (focus == focusSlot || focus == focusQuantity))
                    game.drawSelection(iconX - 2, rowY - 2, g);
                iconX += 64;
            }

            rowY += rowHeight - 2;
            g.setColor(lineColor);
            g.drawLine(0, rowY, 320, rowY);
            if(focus == focusSlot)
            {
                g.setColor(UiConstants.colors[0]);
                // Outlines the selected column only while the row has focus; index 2 gives left
                // 128 and right 192, spanning the row just drawn.
                int left = 0 + selectedIndex * 320 / 5;
                int top = rowY - rowHeight;
                int right = left + 64;
                int bottom = top + rowHeight;
                g.drawLine(left, top, left, bottom);
                g.drawLine(right, top, right, bottom);
                g.drawLine(left, top, right, top);
                g.drawLine(left, bottom, right, bottom);
            }
            int textY = rowY + 2;
            int textColor = UiConstants.colors[2];
            if(focus == focusQuantity)
                textColor = UiConstants.colors[5];
            // Label for the chosen tier, numbered from 1, coloured with the focus colour while the
            // list has focus.
            UiPainter.drawString((new StringBuffer()).append("V").append(selectedIndex + 1).append("\u0110\u1eb7c quy\u1ec1n").toString(), 10, textY, GameConfig.anchorTopLeft, -1, textColor, g);
            int listY = textY + rowHeight;
            // The list fills the space down to 27 pixels above the bottom edge, leaving room for
            // the footer.
            int listHeight = 240 - listY - 27;
            String[] lines = descTexts[selectedIndex];
            // Keeps the position at least 1 before the draw, which also undoes a 0 that handleKey
            // can store when maxCount is 0.
            if(quantity <= 0)
                quantity = 1;
            // The return value becomes maxCount, which bounds quantity on the next right-key
            // press, so the limit always comes from the last frame drawn.
            maxCount = UiPainter.drawPagedListAuto(g, lines, 10, listY, 300, listHeight, -1, textColor, quantity, GameConfig.lineHeight, (byte)3, (byte)4, true);
            // A non-empty message is shown as a dialog on top of the main layout; only the
            // confirmable message reply uses button variant 3.
            if(message != null && message.length() > 0)
                if(state == stateDetail)
                    UiPainter.drawDialogButtons(g, message, (byte)1);
                else
                if(state == stateMessage)
                    if(confirmResult == 1)
                        UiPainter.drawDialogButtons(g, message, (byte)3);
                    else
                        UiPainter.drawDialogButtons(g, message, (byte)1);
        }
    }

    /**
     * Values of zero or less show a fixed label instead of a formatted duration.
     */
    private String formatTime(int seconds)
    {
        if(seconds > 0)
            return UiPainter.formatDurationDetailed(seconds);
        else
            return "Ch\u01b0a k\u00edch ho\u1ea1t";
    }

    /**
     * Drops the large arrays and dialog text when leaving the screen; paint indexes iconIds and
     * descTexts, which are null after this.
     */
    private void reset()
    {
        iconIds = null;
        descTexts = (String[][])null;
        state = stateNone;
        message = null;
        infoLines = null;
        descLines = null;
    }

    /**
     * Routes one key code: back and confirm codes work in every state, key 48 opens the
     * description view, the info view takes all other keys for itself, and the rest move focus or
     * the selected tier; except in the info view, the summary lines are rebuilt at the end.
     */
    public final void handleKey(int key)
    {
        // First closes any dialog or sub-view; only from stateNone does it clear the screen and
        // return to the previous screen.
        if(key == -7)
        {
            if(state > stateNone)
            {
                state = stateNone;
            } else
            {
                reset();
                game.changeState(game.previousScreen, false);
            }
        } else
        if(key == -5 || key == -6)
        {
            // Confirm always clears the dialog text; what it sends next depends on the state, then
            // on focus.
            if(message != null)
                message = null;
            // Detail replies only need dismissing.
            if(state == stateDetail)
                state = stateNone;
            else
            if(state == stateMessage)
            {
                // A confirmable message sends a detail request for the selected tier; any other
                // message just closes.
                if(confirmResult == 1)
                    game.controller.sendVipAction(stateDetail, selectedIndex);
                state = stateNone;
            } else
            if(focus == focusToggle)
            {
                // The state is set before the reply arrives; loadDelta replaces it with the
                // reply's action.
                state = stateActivate;
                game.controller.sendVipAction(stateActivate, selectedIndex);
            } else
            if(focus == focusSlot)
            {
                // Confirm on the tier row asks the server for the message for the selected tier.
                state = stateMessage;
                game.controller.sendVipAction(stateMessage, selectedIndex);
            }
        } else
        if(key == 48)
        {
            // Key 48 is the character code of '0'; it opens the full description only when the
            // tier image holds focus.
            if(focus == focusIdle)
                state = stateInfo;
        } else
        if(state == stateInfo)
        {
            // In the info view every other key goes to region 0 and returns early, so the summary
            // lines are not rebuilt.
            SlotState.handleCommand(0, key);
            return;
        } else
        if(key == -1)
        {
            // Moves focus one level up, stopping at the tier image.
            if(focus > focusIdle)
                focus--;
            else
                focus = focusIdle;
            // A locked tier skips the claim button; from the tier row, up goes straight to the
            // tier image.
            if(focus == focusToggle && unlocked == 0)
                focus = focusIdle;
        } else
        if(key == -2)
        {
            if(focus < focusQuantity)
                focus++;
            else
                focus = focusQuantity;
            // Going down from the tier image past a locked button lands on the tier row.
            if(focus == focusToggle && unlocked == 0)
                focus = focusSlot;
        } else
        if(key == -3)
        {
            // On the list, left lowers the position but not below 1; on the row it moves to the
            // previous tier.
            if(focus == focusQuantity)
            {
                if(quantity > 1)
                    quantity--;
                else
                    quantity = 1;
            } else
            if(focus == focusSlot)
            {
                // SlotState moves the cursor in region 2 and reports the new cell; the position
                // resets to 1 only when the tier actually changed.
                byte previousIndex = selectedIndex;
                SlotState.handleCommand(2, key);
                selectedIndex = (byte)SlotState.getLastItem(2);
                if(previousIndex != selectedIndex)
                    quantity = 1;
            }
        } else
        if(key == -4)
            if(focus == focusQuantity)
            {
                // The position rises up to maxCount from the last paint; if maxCount is 0 the else
                // branch stores 0 and the next paint sets it back to 1.
                if(quantity < maxCount)
                    quantity++;
                else
                    quantity = maxCount;
            } else
            if(focus == focusSlot)
            {
                byte previousIndex = selectedIndex;
                SlotState.handleCommand(2, key);
                selectedIndex = (byte)SlotState.getLastItem(2);
                if(previousIndex != selectedIndex)
                    quantity = 1;
            }
        // Rebuilt after each key since selectedIndex may have changed; the level-based label is
        // used when a current tier exists.
        if(vipLevel >= 0)
        {
            infoLines = (new String[] {
                (new StringBuffer()).append("VIP(").append(vipLevel + 1).append("C\u00e2\u0301p").append(")").toString(), (new StringBuffer()).append("Th\u01a1\u0300i gian co\u0300n la\u0323i:").append(formatTime(remainTime)).toString(), (new StringBuffer()).append("\u0110i\u1ec3m VIP hi\u1ec7n t\u1ea1i").append(vipPoints).toString(), (new StringBuffer()).append("Th\u1ed1ng k\u00ea \u0111i\u1ec3m VIP").append(totalPoints).toString()
            });
        } else
        {
            infoLines = (new String[] {
                (new StringBuffer()).append("VIP(").append(selectedIndex + 1).append("C\u00e2\u0301p").append(")").toString(), (new StringBuffer()).append("Th\u01a1\u0300i gian co\u0300n la\u0323i:").append(formatTime(remainTime)).toString(), (new StringBuffer()).append("\u0110i\u1ec3m VIP hi\u1ec7n t\u1ea1i").append(vipPoints).toString(), (new StringBuffer()).append("Th\u1ed1ng k\u00ea \u0111i\u1ec3m VIP").append(totalPoints).toString()
            });
        }
    }
}
