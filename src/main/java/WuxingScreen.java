/*
 * Shows a five-element panel on a 320x240 canvas and drives it from server packets and key
 * presses. loadData fills parallel per-element arrays from one packet and loads the images.
 * readUpdate later changes the state byte, which paint and handleKey both read to pick the detail
 * page (state 1) or the menu page (states 3, 0 and -1, where 0 and -1 add a dialog). On the detail
 * page the user steps through a ring of icons. Confirming there, when the owner's previous screen
 * is -11, wraps the chosen element's effect texts and opens the menu, whose confirm keys send
 * requests through the owner's client. Closing the detail page releases images and data, so
 * loadData must run again before the next paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class WuxingScreen {
    byte[] elementTypes;
    byte selectedIndex = 0;
    short[] levels;
    byte[] unlocked;
    /**
     * Experience toward the next level per element; paintMenu draws it against expNeeded as a
     * progress fill.
     */
    int[] exp;
    int[] expNeeded;
    /**
     * The four attribute arrays are parallel and indexed [element][attribute]; each row's length
     * is the attribute count read for that element, and readUpdate may replace a row with one of a
     * different length.
     */
    byte[][] attrTypes = null;
    int[][] attrValues = null;
    int[][] attrBonuses = null;
    int[][] attrUpgrades = null;
    String[] names;
    String[] titles;
    String[] extraNames;
    String[] extraDescs;
    String[] currentEffects;
    String[] nextEffects;
    byte[] hasNext;
    String[] synergyTexts;
    /**
     * Starts at 1, so the detail page shows first; readUpdate, showEffects and handleMenuKey
     * change it.
     */
    byte state = 1;
    String pendingMessage;
    /**
     * Stays -1 until a state-0 update supplies the cost shown in the confirmation dialog.
     */
    short cost = -1;
    Image[][] icons;
    Image background;
    Screen2 owner;
    /**
     * Offsets of the five icons relative to the background image, indexed by element; paintIcons
     * adds 10 to x and the background's top to y.
     */
    int[][] iconPositions = {{21, 92}, {55, 4}, {4, 38}, {105, 38}, {88, 92}};
    /**
     * Rebuilt on every paintIcons call as {x, y, 29, 29} per element, so it only holds screen
     * positions after at least one detail paint.
     */
    int[][] hitBoxes;
    // navOrder maps an element index to its place in the ring, navCycle maps a ring place back to the index
    byte[] navOrder = {3, 0, 4, 1, 2};
    /**
     * Worked pair: element 0 sits at ring place navOrder[0] = 3, and navCycle[3] = 0 maps back;
     * both arrays must stay inverse permutations of 0..4.
     */
    byte[] navCycle = {1, 3, 4, 0, 2};

    public WuxingScreen(Screen2 owner) {
        this.owner = owner;
    }

    private void loadImages() {
        // Two variants per element: variant 0 is drawn for every icon, and variant 1 is drawn over
        // the selected one.
        icons = new Image[5][2];
        for (byte idx = 0; idx < 5; idx = (byte)(idx + 1)) {
            for (byte state = 0; state < 2; state = (byte)(state + 1)) {
                icons[idx][state] = UiPainter.loadImage("/wuxing/" + idx + "_" + state + ".png");
            }
        }
        background = UiPainter.loadImage("/wuxing/wuxing_background.png");
        background.getWidth();
        background.getHeight();
    }

    private void releaseImages() {
        // Also drops elementTypes, which paintIcons reads for its icon count.
        elementTypes = null;
        background = null;
        icons = null;
    }

    /**
     * attrUpgrades, extraNames, extraDescs and the wrapped effect texts are not cleared here;
     * loadData reallocates or overwrites the ones it reads.
     */
    private void releaseData() {
        pendingMessage = null;
        elementTypes = null;
        levels = null;
        unlocked = null;
        exp = null;
        expNeeded = null;
        attrTypes = null;
        attrValues = null;
        attrBonuses = null;
        names = null;
        titles = null;
        hasNext = null;
        synergyTexts = null;
    }

    /**
     * The packet must follow this exact read order. Per element: type byte, attribute count byte,
     * level short, exp int, exp-needed int, then type byte plus three ints per attribute, then
     * unlocked byte, name, title, hasNext byte and two optional strings. A final string of synergy
     * text closes the packet, and any misalignment shifts every later read.
     */
    public final void loadData(PacketBuffer packet) {
        hitBoxes = new int[5][4];
        elementTypes = new byte[5];
        names = new String[5];
        unlocked = new byte[5];
        attrTypes = new byte[5][];
        attrValues = new int[5][];
        attrBonuses = new int[5][];
        attrUpgrades = new int[5][];
        titles = new String[5];
        hasNext = new byte[5];
        extraNames = new String[5];
        extraDescs = new String[5];
        levels = new short[5];
        exp = new int[5];
        expNeeded = new int[5];
        for (byte i = 0; i < 5; i = (byte) (i + 1)) {
            elementTypes[i] = packet.readByte();
            byte attrCount = packet.readByte();
            // A negative count byte from the packet makes these allocations throw
            // NegativeArraySizeException.
            attrTypes[i] = new byte[attrCount];
            attrValues[i] = new int[attrCount];
            attrBonuses[i] = new int[attrCount];
            attrUpgrades[i] = new int[attrCount];
            levels[i] = packet.readShort();
            exp[i] = packet.readInt();
            expNeeded[i] = packet.readInt();
            for (byte j = 0; j < attrCount; j = (byte) (j + 1)) {
                attrTypes[i][j] = packet.readByte();
                attrValues[i][j] = packet.readInt();
                attrBonuses[i][j] = packet.readInt();
                attrUpgrades[i][j] = packet.readInt();
            }
            unlocked[i] = packet.readByte();
            names[i] = packet.readString();
            titles[i] = packet.readString();
            hasNext[i] = packet.readByte();
            // The extra name and description are only present in the packet when hasNext is
            // exactly 1; otherwise the slots keep their old values.
            if (hasNext[i] == 1) {
                extraNames[i] = packet.readString();
                extraDescs[i] = packet.readString();
            }
        }
        // Wrapped to the screen width minus padding on both sides, giving one table row per line
        // in paintMenu.
        synergyTexts = UiPainter.wrapText(packet.readString(), 320 - (GameConfig.sidePadding << 1), GameConfig.textFont);
        loadImages();
    }

    /**
     * The first byte becomes the new state. 0 means a cost follows. -1 means a message follows,
     * then a changed flag, and flag 1 means per-element records follow. Any other value only
     * switches pages, and paint draws nothing for values outside 1, 3, 0 and -1.
     */
    public final void readUpdate(PacketBuffer packet) {
        state = packet.readByte();
        if (state == 0) {
            cost = packet.readShort();
            return;
        }
        if (state == -1) {
            pendingMessage = packet.readString();
            byte changed;
            // When the flag is not 1 the message stays pending and state stays -1, so paintMenu
            // draws it as a one-button dialog until the confirm key moves to state 3.
            if ((changed = packet.readByte()) == 1) {
                byte elementCount = packet.readByte();
                for (byte n = 0; n < elementCount; n = (byte) (n + 1)) {
                    // Each record names its own element index, so only changed elements need to be
                    // sent; an index outside 0..4 throws ArrayIndexOutOfBoundsException.
                    byte index = packet.readByte();
                    byte attrCount = packet.readByte();
                    attrTypes[index] = new byte[attrCount];
                    attrValues[index] = new int[attrCount];
                    attrBonuses[index] = new int[attrCount];
                    attrUpgrades[index] = new int[attrCount];
                    levels[index] = packet.readShort();
                    exp[index] = packet.readInt();
                    expNeeded[index] = packet.readInt();
                    for (byte j = 0; j < attrCount; j = (byte) (j + 1)) {
                        attrTypes[index][j] = packet.readByte();
                        attrValues[index][j] = packet.readInt();
                        attrBonuses[index][j] = packet.readInt();
                        attrUpgrades[index][j] = packet.readInt();
                    }
                    unlocked[index] = packet.readByte();
                    names[index] = packet.readString();
                    titles[index] = packet.readString();
                    hasNext[index] = packet.readByte();
                    if (hasNext[index] == 1) {
                        extraNames[index] = packet.readString();
                        extraDescs[index] = packet.readString();
                    }
                }
                synergyTexts = UiPainter.wrapText(packet.readString(), 320 - (GameConfig.sidePadding << 1), GameConfig.textFont);
                // On this path the message is shown as a client notice and then cleared, so the -1
                // dialog in paintMenu is not drawn; showEffects then moves to state 3 with freshly
                // wrapped texts.
                if (pendingMessage != null && pendingMessage.length() > 0) {
                    owner.client.showNotice(pendingMessage);
                }
                pendingMessage = null;
                showEffects();
            }
        }
    }

    public final void paint(Graphics graphics) {
        if (state == 1) {
            paintDetail(graphics);
            return;
        }
        if (state == 3 || state == 0 || state == -1) {
            paintMenu(graphics);
        }
    }

    /**
     * Maps a code to a display name: 0 to 4 give five base names, 5 to 9 and 10 to 14 repeat them
     * with a suffix, and any other code returns null. Callers pass both element indexes and
     * attribute type codes.
     */
    private String elementName(byte type) {
        String name = null;
        switch (type) {
            case 0:
                name = "Va\u0300ng";
                break;
            case 1:
                name = "M\u00f4\u0323c";
                break;
            case 2:
                name = "Thu\u0309y";
                break;
            case 3:
                name = "Ho\u0309a";
                break;
            case 4:
                name = "Th\u00f4\u0309";
                break;
            case 5:
                name = "Va\u0300ngC\ufffd";
                break;
            case 6:
                name = "M\u00f4\u0323cC\ufffd";
                break;
            case 7:
                name = "Thu\u0309yC\ufffd";
                break;
            case 8:
                name = "Ho\u0309aC\ufffd";
                break;
            case 9:
                name = "Th\u00f4\u0309C\ufffd";
                break;
            case 10:
                name = "Va\u0300ngKh\ufffdng";
                break;
            case 11:
                name = "M\u00f4\u0323cKh\ufffdng";
                break;
            case 12:
                name = "Thu\u0309yKh\ufffdng";
                break;
            case 13:
                name = "Ho\u0309aKh\ufffdng";
                break;
            case 14:
                name = "Th\u00f4\u0309Kh\ufffdng";
        }
        return name;
    }

    private void paintDetail(Graphics graphics) {
        UiPainter.drawPanelFrame(0, 0, 320, UiPainter.headerHeight, 2828325, graphics);
        UiPainter.drawString("Ng\u0169 h\u00e0nh", 160, 3, GameConfig.anchorTopCenter, -1, 16762624, graphics);
        graphics.setColor(0);
        graphics.fillRect(0, UiPainter.headerHeight, 320, 240 - UiPainter.headerHeight);
        paintIcons(graphics);
        // The left-footer label only appears when the owner's previous screen is -11, because
        // handleDetailKey only reacts to the confirm keys in that case.
        if (owner.previousScreen != -11) {
            UiPainter.drawFooter(null, "Trở lại", graphics);
        } else {
            UiPainter.drawFooter("Chi tiết", "Trở lại", graphics);
        }

        graphics.setColor(UiConstants.colors[2]);
        graphics.drawLine(155, 27, 155, 213);
        int attrCount = attrTypes[selectedIndex].length;
        // Sized for attrCount + 2 rows, and only rows 0 through attrCount are filled; the
        // description below is placed rows.length - 1 lines under y 60.
        String[][] rows = new String[attrCount + 2][];
        int[][] rowColors = new int[attrCount + 2][];
        int[][] rowWidths = new int[attrCount + 2][];
        rows[0] = new String[]{"Ng\u0169 h\u00e0nh:", elementName(selectedIndex),
            new StringBuffer().append("(").append(levelName(levels[selectedIndex]))
            .append(")").toString()};
        rowColors[0] = new int[]{UiConstants.colors[2], UiConstants.colors[2], UiConstants.colors[2]};
        rowWidths[0] = new int[]{-1, -1, -1};

        for (int k = 0; k < attrCount; ++k) {
            // The bonus is shown in parentheses only when positive, e.g. value 120 with bonus 15
            // renders as "120(+15)".
            if (attrBonuses[selectedIndex][k] <= 0) {
                rows[k + 1] = new String[]{new StringBuffer().append(
                        elementName(attrTypes[selectedIndex][k])).append(":").toString(),
                    new StringBuffer().append("").append(attrValues[selectedIndex][k]).
                    toString()};
            } else {
                rows[k + 1] = new String[]{new StringBuffer().append(
                        elementName(attrTypes[selectedIndex][k])).append(":").toString(),
                    new StringBuffer().append("").append(attrValues[selectedIndex][k]).
                    append("(+").append(attrBonuses[selectedIndex][k]).append(")").toString()
                };
            }
            rowColors[k + 1] = new int[]{UiConstants.colors[2], UiConstants.colors[2]};
            rowWidths[k + 1] = new int[]{-1, -1};
        }

        // When the element is locked, a fixed note is appended to its effect name.
        if (unlocked[selectedIndex] == 1) {
            Screen2.drawDescription(new StringBuffer().append("Tính năng ngũ hành").append(names[selectedIndex]).
                    toString(), 160, 60 + (rows.length - 1) * GameConfig.lineHeight, UiConstants.colors[2], graphics);
        } else {
            Screen2.drawDescription(new StringBuffer().append("Tính năng ngũ hành").append(names[selectedIndex]).
                    append("(Cứ tăng hai cấp thì kích hoạt kỹ năng này)").toString(), 160, 60 + (rows.length - 1) * GameConfig.lineHeight, UiConstants.colors[2], graphics);
        }
        UiPainter.drawTable(graphics, rows, rowColors, rowWidths, 0, 160, 60, 150, 213, GameConfig.lineHeight);
    }

    /**
     * Splits a level into a tier and a step of 1 to 10. Level 23 gives tier 3, step 3. Level 10
     * first gives i = 1, n = 0, and the correction turns it into tier 1, step 10 rather than tier
     * 2, step 0. Level 0 stays tier 1, step 0 because the correction needs i > 0.
     */
    private String levelName(short level) {
        int i = level / 10;
        int n = level % 10;
        if (n == 0 && i > 0) {
            n = 10;
            --i;
        }
        return new StringBuffer().append(i + 1).append("TR\ufffd").append(n).append("Câ\u0301p").toString();
    }

    private void paintIcons(Graphics graphics) {
        int x = 0;
        int y = 0;
        // Top of the background image: 2 pixels plus the header height plus 20, matching the y
        // used for the selected icon below.
        final int ICON_BASE_Y = 2 + UiPainter.headerHeight + 20;
        graphics.drawImage(background, 10, ICON_BASE_Y, GameConfig.anchorTopLeft);
        int count = elementTypes.length;

        for (byte k = 0; k < count; k = (byte) (k + 1)) {
            x = iconPositions[k][0] + 10;
            y = iconPositions[k][1] + ICON_BASE_Y;
            graphics.drawImage(icons[k][0], x, y, GameConfig.anchorTopLeft);
            hitBoxes[k] = new int[]{x, y, 29, 29};
        }
        // The selected element's variant-1 icon is drawn last so it covers the plain icon drawn in
        // the loop.
        graphics.drawImage(icons[selectedIndex][1],
                iconPositions[selectedIndex][0] + 10, iconPositions[selectedIndex][1]
                + ICON_BASE_Y, GameConfig.anchorTopLeft);
    }

    /**
     * Keys -4 and -1 advance one place around the ring and wrap from the last place to the first;
     * keys -3 and -2 step back and wrap from the first to the last. Example: from element 0,
     * navOrder gives place 3 and navCycle[4] = 2, so 0 moves to 2. From element 2 at place 4,
     * forward wraps to navCycle[0] = 1. Other keys change nothing.
     */
    private void moveSelection(int key) {
        if (key == -4 || key == -1) {
            if (navOrder[selectedIndex] < navOrder.length - 1) {
                selectedIndex = navCycle[navOrder[selectedIndex] + 1];
                return;
            }
            selectedIndex = navCycle[0];
            return;
        }

        if (key == -3 || key == -2) {
            if (navOrder[selectedIndex] > 0) {
                selectedIndex = navCycle[navOrder[selectedIndex] - 1];
                return;
            }
            selectedIndex = navCycle[navCycle.length - 1];
        }
    }

    private void paintMenu(Graphics graphics) {
        UiPainter.drawPanelFrame(0, 0, 320, UiPainter.headerHeight, 2828325, graphics);
        UiPainter.drawString(new StringBuffer().append("Ng\u0169 h\u00e0nhTu h\ufffdnh-").
                append(elementName(selectedIndex)).toString(), 160, 3, GameConfig.anchorTopCenter, -1, 16762624, graphics);
        graphics.setColor(0);
        graphics.fillRect(0, UiPainter.headerHeight, 320, (240 - UiPainter.headerHeight));
        UiPainter.drawFooter("Tu h\ufffdnh", "Trở lại", graphics);
        // Rows above the table are stacked one line height apart: level, then experience, then the
        // table starting at tableY.
        int levelY = UiPainter.headerHeight + 5;
        int rowHeight = GameConfig.lineHeight;
        UiPainter.drawTextClipped(graphics,
                new StringBuffer().append("Cấp độ ngũ hành").append(levelName(levels[selectedIndex])).toString(),
                10, levelY, 300, rowHeight, 0, -1,
                UiConstants.colors[2], true);
        int expY = levelY + GameConfig.lineHeight;
        UiPainter.drawString("Kinh nghiệm ngũ hành",
                10, expY, GameConfig.anchorTopLeft, -1, UiConstants.colors[2], graphics);
        int labelWidth = UiPainter.textWidth("Kinh nghiệm ngũ hành");
        // The bar starts right after the label and takes the rest of the 300-pixel line width.
        UiPainter.drawProgressFill(graphics, exp[selectedIndex], expNeeded[selectedIndex],
                10 + labelWidth, expY, 300 - labelWidth, GameConfig.lineHeight, -1);
        int tableY = expY + GameConfig.lineHeight;
        // Base count: one heading for current attributes, one row per attribute, and one synergy
        // heading plus its lines; the optional sections add their own heading plus their lines.
        int rowCount = 1 + attrTypes[selectedIndex].length + 1
                + synergyTexts.length;
        if (currentEffects != null) {
            rowCount += 1 + currentEffects.length;
        }

        if (hasNext[selectedIndex] == 1 && nextEffects != null) {
            rowCount += 1 + nextEffects.length;
        }
        int attrCount = attrTypes[selectedIndex].length;
        int row = 0;
        String[][] rows = new String[rowCount][];
        int[][] rowColors = new int[rowCount][];
        int[][] rowWidths = new int[rowCount][];
        rows[0] = new String[]{"Thuộc tính hiện tại"};
        rowColors[0] = new int[]{UiConstants.colors[2]};
        rowWidths[0] = new int[]{300};

        ++row;

        for (int k = 0; k < attrCount; ++k) {
            // A positive upgrade value is appended as the next-level increase; zero or negative
            // shows the plain value.
            if (attrUpgrades[selectedIndex][k] > 0) {
                rows[row] = new String[]{new StringBuffer().append(elementName(attrTypes[selectedIndex][k])).
                        append(":").append(attrValues[selectedIndex][k]).
                        append("(Tăng cấp kế").append(attrUpgrades[selectedIndex][k]).
                        append("điê\u0309m").append(")").toString()};
            } else {
                rows[row] = new String[]{new StringBuffer().append(
                        elementName(attrTypes[selectedIndex][k])).
                        append(":").append(attrValues[selectedIndex][k]).toString()};
            }
            rowColors[row] = new int[]{UiConstants.colors[2]};
            rowWidths[row] = new int[]{300};
            ++row;
        }

        rows[row] = new String[]{"Tính năng ngũ hành hiện tại"};
        // The current-effect heading and lines use colour 2 when unlocked and colour 10 otherwise.
        if (unlocked[selectedIndex] == 1) {
            rowColors[row] = new int[]{UiConstants.colors[2]};
        } else {
            rowColors[row] = new int[]{UiConstants.colors[10]};
        }
        rowWidths[row] = new int[]{300};

        ++row;
        int lineCount = currentEffects.length;

        for (int k = 0; k < lineCount; ++k) {
            rows[row] = new String[]{currentEffects[k]};
            if (unlocked[selectedIndex] == 1) {
                rowColors[row] = new int[]{UiConstants.colors[2]};
            } else {
                rowColors[row] = new int[]{UiConstants.colors[10]};
            }
            rowWidths[row] = new int[]{300};
            ++row;
        }

        if (hasNext[selectedIndex] == 1) {
            rows[row] = new String[]{"Tính năng ngũ hành kế tiếp"};
            rowColors[row] = new int[]{UiConstants.colors[2]};
            rowWidths[row] = new int[]{300};
            ++row;
            lineCount = nextEffects.length;

            for (int k = 0; k < lineCount; ++k) {
                rows[row] = new String[]{nextEffects[k]};
                rowColors[row] = new int[]{UiConstants.colors[10]};
                rowWidths[row] = new int[]{300};
                ++row;
            }
        }

        rows[row] = new String[]{"Ngũ hành cộng sinh"};
        rowColors[row] = new int[]{UiConstants.colors[7]};
        rowWidths[row] = new int[]{300};
        ++row;
        for (byte k = 0; k < synergyTexts.length; k = (byte) (k + 1)) {
            rows[row] = new String[]{synergyTexts[k]};
            rowColors[row] = new int[]{UiConstants.colors[7]};
            rowWidths[row] = new int[]{300};
            ++row;
        }
        // The table fills from tableY down to y 213, the same bottom edge as the detail page.
        UiPainter.drawTable(graphics, rows, rowColors, rowWidths, 1, 10, tableY, 300, 213 - tableY, GameConfig.lineHeight);

        // State 0 draws the cost confirmation with button set 3, and state -1 draws the pending
        // message with button set 1; state 3 has no dialog.
        if (state == 0) {
            UiPainter.drawDialogButtons(graphics, new StringBuffer().append("lần tu luyện này cần tiêu hao").append(cost).append("Ngũ hành thạch,có dùng không?").toString(), (byte) 3);
        } else if (state == -1 && pendingMessage != null) {
            UiPainter.drawDialogButtons(graphics, pendingMessage, (byte) 1);
        }

    }

    /**
     * Dispatches on the same state values as paint, so keys always go to the page being drawn;
     * other states ignore keys.
     */
    public final void handleKey(int key) {
        if (state == 1) {
            handleDetailKey(key);
            return;
        }
        if (state == 3 || state == 0 || state == -1) {
            handleMenuKey(key);
            return;
        }
    }

    /** The selected element's page: its current and next effects, wrapped once. */
    private void showEffects() {
        // Wrapped with the same width as the synergy text so the menu's rows line up.
        currentEffects = UiPainter.wrapText(new StringBuffer().append(names[selectedIndex]).append(":")
                .append(titles[selectedIndex]).toString(), 320 - (GameConfig.sidePadding << 1), GameConfig.textFont);
        nextEffects = UiPainter.wrapText(new StringBuffer().append(extraNames[selectedIndex]).append(":")
                .append(extraDescs[selectedIndex]).toString(), 320 - (GameConfig.sidePadding << 1), GameConfig.textFont);
        // Switching to 3 makes paint and handleKey use the menu page from the next call on.
        state = 3;
    }

    private void handleDetailKey(int key) {
        // The confirm keys only open the menu when the owner's previous screen is -11, matching
        // the footer label drawn by paintDetail.
        if (key == -6 || key == -5) {
            if (owner.previousScreen == -11) {
                showEffects();
            }
        } else if (key == -7) {
            // Closing clears the owner's open flag and frees images and data, but only hands
            // control back to the owner's previous screen when it was -11.
            owner.wuxingOpen = false;
            releaseImages();
            releaseData();
            if (owner.previousScreen == -11) {
                owner.changeState(owner.previousScreen, false);
            }

        } else {
            moveSelection(key);
        }
    }

    private void handleMenuKey(int key) {
        // In state 0 confirming sends request -1 for the selected element, and in state 3 it sends
        // request 0; in state -1 it only dismisses the message.
        if (key == -6 || key == -5) {
            if (state == 0) {
                owner.client.requestWuxing((byte) -1, selectedIndex);
                return;
            } else if (state == -1) {
                state = 3;
                return;
            } else if (state == 3) {
                owner.client.requestWuxing((byte) 0, selectedIndex);
                return;
            }
        } else if (key == -7) {
            // From the plain menu this key returns to the detail page and resets SlotState
            // position 1; from either dialog state it only closes the dialog back to state 3.
            if (state == 3) {
                state = 1;
                SlotState.setPosition(1, 0, 0, 0);
                return;
            } else {
                state = 3;
            }
        } else {
            // Every other key is passed to SlotState slot 1 unchanged.
            SlotState.handleCommand(1, key);
        }

    }
}
