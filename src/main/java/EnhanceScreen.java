/*
 * Runs a singleton enhancement screen through three views held in state. View 0 shows up to four
 * choices as images or as titles. View 1 lays an OptionMenu2 of the chosen entry's options over
 * them, and view 2 shows two scrolling lists of stat and skill lines. Server traffic runs as
 * request and reply pairs on codes 602, 603 and 604: requestEnhance gets the option table
 * (readOptionData), requestOption gets one option's details (readEnhanceData), and
 * requestEnhanceTo is answered in handleSelectResult. attach must run first, since every request,
 * paint and key path goes through host and screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.evvevia.mmorpg.dreamgame.ColorPalette;

public final class EnhanceScreen {
    private GameContext host = null;
    private Screen2 screen = null;
    /**
     * The same object as host.writer once attach has run, so bytes the request methods write
     * through host.writer are the bytes toByteArray returns here.
     */
    private PacketBuffer sender = null;
    private PacketBuffer reader = null;
    private OptionMenu2 dialog = null;
    /**
     * Current view: 0 choice menu, 1 option dialog, 2 stat and skill lists. paint and handleKey
     * switch on it; setState(byte) only runs the matching setup step, and only openOptions writes
     * this field.
     */
    private byte state = 0;
    private Image[] images = null;
    /**
     * Highlighted choice, also the row used in options, optionCodes, enabledIndices and
     * descriptions. It starts at 1, but loadImages resets it to 0.
     */
    private int selectedIndex = 1;
    /**
     * Number of choices the reply held; entries 1 to 3 are drawn and reachable only while this
     * count is greater than their index.
     */
    private byte optionCount = 4;
    private byte[] types = null;
    private String[][] options = null;
    /**
     * Per choice, the byte code of each option; requestOption sends one of these back.
     */
    private byte[][] optionCodes = null;
    /**
     * Per choice, the indices of options whose flag byte was 0; openOptions gives them to the
     * dialog as its locked items.
     */
    private byte[][] enabledIndices = null;
    private String[] statLines = null;
    private int[] statValues = null;
    private String[] skillLines = null;
    private int[] skillValues = null;
    private ScrollList statList = null;
    private ScrollList skillList = null;
    private byte itemId = 0;
    private int targetLevel = 0;
    private int goldCost = 0;
    private int gemCost = 0;
    /**
     * Scratch buffers that addLines fills while a 603 reply is parsed, holding one wrapped line
     * and its colour as a decimal string per element; they are null again once parsing ends.
     */
    private Vector lineTexts = null;
    private Vector lineColors = null;
    /**
     * Horizontal jitter applied to the highlighted image in view 0; paintMenu changes it by 2 on
     * each call.
     */
    private int shakeOffset = 0;
    private boolean shakeDirection = true;
    /**
     * One text per choice, indexed by selectedIndex and drawn under the choices in views 0 and 1.
     */
    private String[] descriptions = {
                "Long tu hổ: đối chiến tôn, cảnh giới điểm hóa, tăng thuộc tính, thu được thần nhân tuyệt kỹ.", 
                "Hoàng long chân nhân: đối bát quái, tinh đồ điểm hóa, tăng thuộc tính, thu được thần nhân tuyệt kỹ", 
                "Thác tháp lý thiên vương: đối ngũ hành, luyện hồn điểm hóa, tăng thuộc tính, thu được thần nhân tuyệt kỹ.", 
                "Nhị lang thần, Na tra: nâng cao hiệu quả điểm hóa thần nhân, thu được thần nhân tuyệt kỹ."
    };
    String[] titles = new String[]{
                "Long tu hổ", 
                "Ho\ufffdng long ch\ufffdn nh\ufffd", 
                "Lý thiên vương", 
                "Nhị lang thần, Na tra"
    };
    /**
     * Per stat-list row, the label and the "+bonus" text drawn after it in view 2; entry 0 is
     * empty, so bonuses start on the second row.
     */
    String[] bonusLabels = null;
    String[] bonusValues = null;
    /**
     * valueCount + 1 from the last 603 reply, so it is 1 even when no bonus values were sent.
     */
    byte bonusCount = 0;
    private static EnhanceScreen instance = null;

    /**
     * Sums GameConfig.font widths char by char; paintEnhanceInfo uses the result to start a bonus
     * value where its label text ends.
     */
    private int measureText(String src) {
            int width = 0;
            char[] chars = src.toCharArray();
            byte i = 0;

        while(true) {
                    char ch;
                    if (i >= chars.length) {
                            return width;
                    }

                    ch = chars[i];
                    width += GameConfig.font.charWidth(ch);
                    ++i;
        
    }
    }

    /**
     * Caches the parent's host, its reader and writer, and its option menu; everything else in the
     * class assumes these are set.
     */
    public final void attach(Screen2 parent) {
        this.host = parent.host;
        this.screen = parent;
        this.sender = this.host.writer;
        this.reader = this.host.reader;
        this.dialog = parent.optionMenu;
    }

    /**
     * Runs the setup step for a view (0 loads images, 1 builds the dialog, 2 builds the lists);
     * other values do nothing.
     */
    public final void setState(byte state) {
        switch(state) {
        case 0:
            this.loadImages();
            break;
        case 1:
            this.openOptions();
            break;
        default:
            break;
        case 2:
            this.initLists();
        }

    }

    /**
     * Stacks the two lists with a gap of two text lines plus 5 px for the heading and fill bar.
     * With lineHeight 16, stats take y 30 and height 94-32-5=57, skills start at 30+57+32+5=124
     * and end at 213, the bottom paintEnhanceInfo boxes up to.
     */
    private void initLists() {
            this.statList = new ScrollList();
            this.statList.setItems(this.statLines, this.statValues);
            this.statList.setBounds(14, 30, 292, 94 - (GameConfig.lineHeight << 1) - 5, GameConfig.lineHeight);
            this.statList.layout();
            this.skillList = new ScrollList();
            this.skillList.setItems(this.skillLines, this.skillValues);
            this.skillList.setBounds(14, this.statList.y + this.statList.height + (GameConfig.lineHeight << 1) + 5, 292, 89, GameConfig.lineHeight);
            this.skillList.layout();
    }

    /**
     * Builds a fresh dialog from the highlighted choice's labels and locks the entries its flag
     * bytes marked 0.
     */
    private void openOptions() {
            this.state = 1;
            this.dialog = new OptionMenu2(this.options[this.selectedIndex]);
            this.dialog.setLockedItems(this.enabledIndices[this.selectedIndex]);
    }

    /**
     * Images are kept as 0 background, 1 left, 2 centre, 3 right, 4 top. A load failure is printed
     * and the slots after it stay null; in noImages mode no array is made and painting uses
     * titles.
     */
    private void loadImages() {
        if (!GameConfig.noImages) {
               this.images = new Image[5];

            try {
                this.images[0] = UiPainter.loadImage("/dianhua/bg.png");
                this.images[1] = UiPainter.loadImage("/dianhua/lf.png");
                this.images[2] = UiPainter.loadImage("/dianhua/center.png");
                this.images[3] = UiPainter.loadImage("/dianhua/rt.png");
                this.images[4] = UiPainter.loadImage("/dianhua/top.png");
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        this.selectedIndex = 0;
    }

    /**
     * Clears the parsed reply data and images; the bonus arrays, enabledIndices and the dialog are
     * left as they are.
     */
    public final void releaseData() {
        if (this.images != null) {
                    this.images = null;
        }

        if (this.statList != null) {
                this.statList = null;
        }

        if (this.skillList != null) {
                    this.skillList = null;
        }

        this.types = null;
        this.options = (String[][])null;
        this.optionCodes = (byte[][])null;
        this.statLines = null;
        this.skillLines = null;
        this.statValues = null;
        this.skillValues = null;
        this.lineTexts = null;
        this.lineColors = null;
    }

    /**
     * Draws nothing unless the screen's command is -31, the value readOptionData passes to
     * sendCommand once the option table is parsed.
     */
    public final void paint(Graphics g) {
        if (this.screen.command != -31) {
                return;
        }

        this.screen.drawTitle("Điểm hóa", g);
        UiPainter.drawFooter("Xác nhận", "Trở lại", g);
        switch(this.state) {
        case 0:
            this.paintMenu(g);
        default:
            break;
        case 1:
            this.paintIntro(g);
            break;
        case 2:
            this.paintEnhanceInfo(g);
        }

    }

    /**
     * Two boxes frame the stat list and the area below it down to y 213, with the target-level
     * heading and a fill bar from goldCost and gemCost placed between the lists.
     */
    private void paintEnhanceInfo(Graphics g) {
            UiPainter.drawBox(0, 25, 320, this.statList.height + 5, 1184274, g);
            UiPainter.drawBox(0, this.statList.y + this.statList.height, 320, 213 - this.statList.y - this.statList.height, 1184274, g);
            UiPainter.drawString("Điểm hóa đến" + this.targetLevel + "Điều kiện chính", 160, this.statList.y + this.statList.height, 17, -1, -1, g);
            UiPainter.drawProgressFill(g, this.goldCost, this.gemCost, 14, this.statList.y + this.statList.height + GameConfig.lineHeight, this.statList.width, GameConfig.lineHeight, 0);
        if (this.statList != null) {
                this.statList.paint(g);
        }

        if (this.skillList != null) {
                this.skillList.paint(g);
        }

        if (this.bonusCount > 0) {
            for(byte i = 0; i < this.bonusCount; ++i) {
                // A bonus is drawn only if its row is on screen. With scrollTop 2 and visibleCount
                // 3, bonuses 2, 3 and 4 land on list rows 0, 1 and 2, and the others are skipped.
                if (i - this.statList.scrollTop < this.statList.visibleCount && i - this.statList.scrollTop >= 0) {
                    byte row = i;
                    if (this.bonusLabels != null) {
                            // bonus value is drawn right after its label text
                            int x = this.measureText(this.bonusLabels[row]) + this.statList.x;
                            int y = this.statList.y + (i - this.statList.scrollTop) * this.statList.rowHeight;
                            String hp = "" + this.bonusValues[row];
                           UiPainter.drawString(hp, x, y, 20, ColorPalette.colors[21], ColorPalette.colors[21], g);
                     }
                }
            }
        }

    }

    /**
     * Same layout as paintMenu without jitter or highlight, with the option dialog drawn last so
     * it sits on top.
     */
    private void paintIntro(Graphics g) {
        if (!GameConfig.noImages) {
                    // The left image's top is at 25 + topHeight - 25, that is, level with the
                    // bottom of the top image. The right image is anchored by its right edge at x
                    // 315, 10 px higher.
                    g.drawImage(this.images[1], 5, 25 + this.images[4].getHeight() - 25, GameConfig.anchorTopLeft);
            if (this.optionCount > 1) {
                        g.drawImage(this.images[2], 160 - (this.images[2].getWidth() >> 1), 25 + this.images[4].getHeight(), GameConfig.anchorTopLeft);
            }

            if (this.optionCount > 2) {
                        g.drawImage(this.images[3], 315, 25 + this.images[4].getHeight() - 35, GameConfig.anchorRight);
            }

            if (this.optionCount > 3) {
                    g.drawImage(this.images[4], 160 - (this.images[4].getWidth() >> 1), 25, GameConfig.anchorTopLeft);
        }

                UiPainter.drawWrappedTextLines(this.descriptions[this.selectedIndex], 0, 25 + this.images[4].getHeight() + this.images[2].getHeight(), 320, 0, 16762624, g);
        } else {
                UiPainter.drawString(this.titles[0], 5, 25 + GameConfig.lineHeight * 2, 20, 16762624, 16762624, g);
            if (this.optionCount > 1) {
                        UiPainter.drawString(this.titles[1], 160, 25 + GameConfig.lineHeight * 3, 17, 16762624, 16762624, g);
            }

            if (this.optionCount > 2) {
                        UiPainter.drawString(this.titles[2], 315, 25 + GameConfig.lineHeight * 2, 24, 16762624, 16762624, g);
            }

            if (this.optionCount > 3) {
                        UiPainter.drawString(this.titles[3], 160, 25 + GameConfig.lineHeight * 1, 17, 16762624, 16762624, g);
            }

            // In text mode the description goes below the titles. With lineHeight 16, 25+64=89 is
            // not over 120, so it starts at 136; with lineHeight 24, 121 is over 120, so it starts
            // at 25+120=145.
            if (25 + GameConfig.lineHeight * 4 > 120) {
                        UiPainter.drawWrappedText(this.descriptions[this.selectedIndex], 0, 25 + GameConfig.lineHeight * 5, 16762624, g);
            } else {
                        UiPainter.drawWrappedText(this.descriptions[this.selectedIndex], 0, 120 + GameConfig.lineHeight, 16762624, g);
            }
        }

            if (this.dialog != null) {
                this.dialog.paint(g);
        }

    }

    /**
     * Draws each available choice, giving the highlighted one the jitter offset (image mode) or
     * colour -1 (text mode), then the highlighted choice's description.
     */
    private void paintMenu(Graphics g) {
        if (!GameConfig.noImages) {
        // The offset moves 2 per call and turns around only after passing ±4, so it runs 0, 2, 4,
        // 6, 4, ..., -6, -4, and so on; its speed follows the repaint rate.
        if (this.shakeDirection) {
                this.shakeOffset += 2;
            if (this.shakeOffset > 4) {
                        this.shakeDirection = false;
            }
        } else {
                this.shakeOffset -= 2;
            if (this.shakeOffset < -4) {
                        this.shakeDirection = true;
            }
        }

            if (this.selectedIndex != 0) {
                    g.drawImage(this.images[1], 5, 25 + this.images[4].getHeight() - 25, GameConfig.anchorTopLeft);
        } else {
                    g.drawImage(this.images[1], 5 + this.shakeOffset, 25 + this.images[4].getHeight() - 25, GameConfig.anchorTopLeft);
        }

            if (this.optionCount > 1) {
            if (this.selectedIndex != 1) {
                        g.drawImage(this.images[2], 160 - (this.images[2].getWidth() >> 1), 25 + this.images[4].getHeight(), GameConfig.anchorTopLeft);
            } else {
                        g.drawImage(this.images[2], 160 - (this.images[2].getWidth() >> 1) + this.shakeOffset, 25 + this.images[4].getHeight(), GameConfig.anchorTopLeft);
            }
        }

            if (this.optionCount > 2) {
            if (this.selectedIndex != 2) {
                        g.drawImage(this.images[3], 315, 25 + this.images[4].getHeight() - 35, GameConfig.anchorRight);
            } else {
                        // Same as 315 + shakeOffset, the unhighlighted right edge moved by the
                        // jitter.
                        g.drawImage(this.images[3], 320 + this.shakeOffset - 5, 25 + this.images[4].getHeight() - 35, GameConfig.anchorRight);
            }
        }

            if (this.optionCount > 3) {
            if (this.selectedIndex != 3) {
                        g.drawImage(this.images[4], 160 - (this.images[4].getWidth() >> 1), 25, GameConfig.anchorTopLeft);
            } else {
                        g.drawImage(this.images[4], 160 - (this.images[4].getWidth() >> 1) + this.shakeOffset, 25, GameConfig.anchorTopLeft);
            }
        }

                UiPainter.drawWrappedTextLines(this.descriptions[this.selectedIndex], 0, 25 + this.images[4].getHeight() + this.images[2].getHeight(), 320, 0, 16762624, g);
        } else {
            if (this.selectedIndex != 0) {
                    UiPainter.drawString(this.titles[0], 5, 25 + GameConfig.lineHeight * 2, 20, 16762624, 16762624, g);
        } else {
                    UiPainter.drawString(this.titles[0], 5, 25 + GameConfig.lineHeight * 2, 20, -1, -1, g);
        }

            if (this.optionCount > 1) {
            if (this.selectedIndex != 1) {
                        UiPainter.drawString(this.titles[1], 160, 25 + GameConfig.lineHeight * 3, 17, 16762624, 16762624, g);
            } else {
                        UiPainter.drawString(this.titles[1], 160, 25 + GameConfig.lineHeight * 3, 17, -1, -1, g);
            }
        }

            if (this.optionCount > 2) {
            if (this.selectedIndex != 2) {
                        UiPainter.drawString(this.titles[2], 315, 25 + GameConfig.lineHeight * 2, 24, 16762624, 16762624, g);
            } else {
                        UiPainter.drawString(this.titles[2], 315, 25 + GameConfig.lineHeight * 2, 24, -1, -1, g);
            }
        }

            if (this.optionCount > 3) {
            if (this.selectedIndex != 3) {
                        UiPainter.drawString(this.titles[3], 160, 25 + GameConfig.lineHeight * 1, 17, 16762624, 16762624, g);
            } else {
                        UiPainter.drawString(this.titles[3], 160, 25 + GameConfig.lineHeight * 1, 17, -1, -1, g);
            }
        }

            if (25 + GameConfig.lineHeight * 4 > 120) {
                        UiPainter.drawWrappedText(this.descriptions[this.selectedIndex], 0, 25 + GameConfig.lineHeight * 5, 16762624, g);
        } else {
                    UiPainter.drawWrappedText(this.descriptions[this.selectedIndex], 0, 120 + GameConfig.lineHeight, 16762624, g);
        }
        }

    }

    /**
     * Keys are ignored unless the screen's command is -31, the same gate paint uses.
     */
    public final void handleKey(int index) {
        if (this.screen.command != -31) {
                return;
        }

        switch(this.state) {
        case 0:
            this.handleMenuKey(index);
            break;
        case 1:
            this.handleOptionKey(index);
            break;
        default:
            break;
        case 2:
            this.handleListKey(index);
        }

    }

    /**
     * -7 goes back to the menu and -6 or -5 sends 604 for the shown item with 0. Every key is then
     * passed on to both lists, so they scroll together.
     */
    private void handleListKey(int key) {
        switch(key) {
        case -7:
            this.state = 0;
            break;
        case -6:
        case -5:
            this.requestEnhanceTo((byte)0);
            break;
        default:
            break;
        }

        if (this.statList != null) {
                this.statList.handleKey(key);
        }

        if (this.skillList != null) {
                this.skillList.handleKey(key);
        }

    }

    /**
     * -1 and -2 move inside the dialog. -6 or -5 lets the dialog confirm, and then a result of -2
     * returns to the menu, while any other result requests that option's details. A confirm on a
     * locked entry does neither.
     */
    private void handleOptionKey(int key) {
        switch(key) {
        case -7:
            this.state = 0;
            break;
        case -6:
        case -5:
            if (this.dialog != null) {
                    this.dialog.handleKey(key);
            }

            byte opt = this.dialog.takeResult();
            if (!this.containsId(this.dialog.selectedIndex)) {
                if (opt == -2) {
                    this.state = 0;
                } else {
                    this.requestOption((short)opt);
                }
            }
        case -4:
        case -3:
        default:
            break;
        case -2:
        case -1:
            if (this.dialog != null) {
                this.dialog.handleKey(key);
            }
        }

    }

    /**
     * Linear search of the dialog's lockedItems; false for an empty array.
     */
    private boolean containsId(byte target) {
            byte i = 0;

        while(true) {
            if (i >= this.dialog.lockedItems.length) {
                    return false;
        }

                if (target == this.dialog.lockedItems[i]) {
                    return true;
        }

            ++i;
    }
    }

    /**
     * Moves the highlight among the choice positions and opens the dialog or leaves the screen.
     */
    private void handleMenuKey(int key) {
        switch(key) {
        case -7:
            this.state = 0;
                // Data is released before leaving, so the next visit starts from a new 602 reply.
                this.releaseData();
                this.screen.setCommand((byte) 0);
                this.screen.changeState(this.screen.previousScreen, false);
        default:
            break;
        case -6:
        case -5:
            this.state = 1;
                this.setState((byte) 1);
            break;
        // -4 steps 0→1 (needs 2 choices), 1→2 (needs 3), 2→0 and 3→2.
        case -4:
            if (this.selectedIndex == 0 && this.optionCount >= 2) {
                    this.selectedIndex = 1;
        } else if (this.selectedIndex == 1 && this.optionCount >= 3) {
                    this.selectedIndex = 2;
        } else if (this.selectedIndex == 2) {
                    this.selectedIndex = 0;
        } else if (this.selectedIndex == 3) {
                    this.selectedIndex = 2;
        }
            break;
        // -3 steps 0→2 (needs 3 choices), 1→0, 2→1 and 3→0.
        case -3:
            if (this.selectedIndex == 0 && this.optionCount >= 3) {
                    this.selectedIndex = 2;
        } else if (this.selectedIndex == 1) {
                    this.selectedIndex = 0;
        } else if (this.selectedIndex == 2) {
                    this.selectedIndex = 1;
        } else if (this.selectedIndex == 3) {
                    this.selectedIndex = 0;
        }
            break;
        // -2 only moves 3→1, and -1 jumps to 3 when four choices exist.
        case -2:
            if (this.selectedIndex == 3) {
                    this.selectedIndex = 1;
        }
            break;
        case -1:
            if (this.optionCount >= 4) {
                    this.selectedIndex = 3;
        }
        }

    }

    /**
     * Sets the host to wait before parsing, then sends each reply code to the reader for the
     * matching request.
     */
    public final void handleCommand(int cmd) {
        this.host.setState(GameContext.STATE_WAIT);
        switch(cmd) {
        case 602:
            this.readOptionData();
            break;
        case 603:
            this.readEnhanceData();
            break;
        case 604:
            this.handleSelectResult();
        }

    }

    private void handleSelectResult() {
            byte status = this.reader.readByte();
            String message = this.reader.readString();
        // Status 1 asks for a confirm that sends 604 again; other statuses show the message, and
        // the options are asked for again, their levels and locks as the enhance left them.
        if (status == 1) {
                this.host.showConfirm(message, 604);
        } else {
                this.host.showMessage(message);
                this.requestEnhance();
        }

    }

    /**
     * The reply is read in order: status; on 1, mode, item id, intro, the value block, three ints,
     * name, description, an optional condition block and two skill texts; otherwise a message
     * string.
     */
    private void readEnhanceData() {
            this.lineTexts = new Vector();
            this.lineColors = new Vector();
            byte errorCode;
        if ((errorCode = this.reader.readByte()) == 1) {
                byte mode = this.reader.readByte();
                this.itemId = this.reader.readByte();
                String baseIntro = this.reader.readString();
                this.addLines(baseIntro + "Tổng thuộc tính", ColorPalette.colors[3]);
                byte valueCount = this.reader.readByte();
                // With valueCount 2 the bonus rows are {"", "+a", "+b"}, one per line added after
                // the header.
                this.bonusCount = (byte) (valueCount + 1);
            if (valueCount == 0) {
                String values = this.reader.readString();
                    this.addLines(values, ColorPalette.colors[3]);
            } else {
                    this.bonusLabels = new String[valueCount + 1];
                    this.bonusValues = new String[valueCount + 1];
                    this.bonusLabels[0] = "";
                    this.bonusValues[0] = "";

                byte j;
                for(j = 0; j < valueCount; ++j) {
                    String attrName = this.reader.readString();
                    String attrValue = this.reader.readString();
                    String attrBonus = this.reader.readString();
                        this.bonusLabels[j + 1] = attrName + ": " + attrValue;
                        this.bonusValues[j + 1] = "+" + attrBonus;
                        this.addLines(attrName + ": " + attrValue, ColorPalette.colors[3]);
                    }
            }

                // Colours come back from their string form so the lists get plain ints.
                this.statLines = new String[this.lineTexts.size()];
                this.statValues = new int[this.lineColors.size()];

                byte i;
            for(i = 0; i < this.lineTexts.size(); ++i) {
                this.statLines[i] = (String)this.lineTexts.elementAt(i);
                this.statValues[i] = Integer.parseInt(this.lineColors.elementAt(i).toString());
            }

            this.targetLevel = this.reader.readInt();
            this.goldCost = this.reader.readInt();
            this.gemCost = this.reader.readInt();
                // The buffers are emptied and reused for the skill list lines.
                this.lineTexts.removeAllElements();
                this.lineColors.removeAllElements();
                String name = this.reader.readString();
                String desc = this.reader.readString();
                this.addLines(name, ColorPalette.colors[21]);
                this.addLines(desc, ColorPalette.colors[8]);
                int basePower;
            // A level of -1 means the reply has no condition block; otherwise a count follows,
            // then one done flag and line per condition, with done 1 coloured 8 and the rest
            // colour 1.
            if ((basePower = this.reader.readInt()) != -1) {
                    this.addLines("Điểm hóa đến" + basePower + "Điều kiện chính:", ColorPalette.colors[3]);
                    byte conditionCount = this.reader.readByte();

                for(i = 0; i < conditionCount; ++i) {
                    byte done = this.reader.readByte();
                    String line = this.reader.readString();
                    if (done == 1) {
                            this.addLines(line, ColorPalette.colors[8]);
                    } else {
                            this.addLines(line, ColorPalette.colors[1]);
                    }
                }
            }

                String curInfo = this.reader.readString();
                String nextInfo = this.reader.readString();
            // An empty skill text skips its heading and body.
            if (!curInfo.equals("")) {
                    this.addLines("Cấp kỹ năng hiện tại:", ColorPalette.colors[3]);
                    this.addLines(curInfo, ColorPalette.colors[21]);
            }

            if (!nextInfo.equals("")) {
                    this.addLines("Cấp kỹ năng kế tiếp:", ColorPalette.colors[3]);
                    this.addLines(nextInfo, ColorPalette.colors[8]);
            }

                this.skillLines = new String[this.lineTexts.size()];
                this.skillValues = new int[this.lineColors.size()];

            for(i = 0; i < this.lineTexts.size(); ++i) {
                this.skillLines[i] = (String)this.lineTexts.elementAt(i);
                this.skillValues[i] = Integer.parseInt(this.lineColors.elementAt(i).toString());
            }

                this.lineTexts = null;
                this.lineColors = null;
                // The lists are always built, but the view switches to them only when mode is 0.
                this.setState((byte) 2);
            if (mode == 0) {
                this.state = 2;
            }
        } else {
            String msg = this.reader.readString();
                this.host.showMessage(msg);
        }

    }

    /**
     * Wraps text to the 292 px list width and adds every resulting line with the same colour, so a
     * long string makes several rows.
     */
    private void addLines(String source, int color) {
            String[] lines = UiPainter.wrapText(source, 292, GameConfig.font);

            for(int i = 0; i < lines.length; ++i) {
                    this.lineTexts.addElement(lines[i]);
                    this.lineColors.addElement(Integer.toString(color));
            }

    }

    /**
     * The reply is read as: choice count; then, per choice, a type byte, an option count, and for
     * each option its code byte, a flag byte and a label string.
     */
    private void readOptionData() {
            this.host.setState(GameContext.STATE_WAIT);
            this.optionCount = this.reader.readByte();
            this.types = new byte[this.optionCount];
            this.options = new String[this.optionCount][];
            this.optionCodes = new byte[this.optionCount][];
            this.enabledIndices = new byte[this.optionCount][];

            for(byte i = 0; i < this.optionCount; ++i) {
                this.types[i] = this.reader.readByte();
            byte count = this.reader.readByte();
                this.options[i] = new String[count];
                this.optionCodes[i] = new byte[count];
                Vector ids = new Vector();

            for(byte j = 0; j < count; ++j) {
                this.optionCodes[i][j] = this.reader.readByte();
                byte id;
                // Options flagged 0 are remembered by index; flags 1,0,1,0 give {1, 3}.
                if ((id = this.reader.readByte()) == 0) {
                        ids.addElement(String.valueOf(j));
                }

                this.options[i][j] = this.reader.readString();
            }

                this.enabledIndices[i] = new byte[ids.size()];
            for(byte j = 0; j < ids.size(); ++j) {
                this.enabledIndices[i][j] = Byte.parseByte((String)ids.elementAt(j));
            }
            }

            // View 0 is shown with images loaded and the first choice highlighted.
            this.state = 0;
            this.setState((byte) 0);
            this.screen.sendCommand((byte) -31);
    }

    /**
     * Sends 602 with an empty body, since the writer is only rewound.
     */
    public final void requestEnhance() {
            this.host.setState(GameContext.STATE_SEND);
            this.host.writer.rewind();
            this.host.connection.send(602, this.sender.toByteArray());
    }

    /**
     * index is the dialog result for the highlighted choice; the option's code byte is sent with
     * 603.
     */
    public final void requestOption(short index) {
            this.host.setState(GameContext.STATE_SEND);
            this.host.writer.rewind();
            this.host.writer.writeByte(this.optionCodes[this.selectedIndex][index]);
            this.host.connection.send(603, this.sender.toByteArray());
    }

    /**
     * Sends 604 with the shown item id and idx; the confirm from handleSelectResult also goes out
     * on 604.
     */
    public final void requestEnhanceTo(byte idx) {
            this.host.setState(GameContext.STATE_SEND);
            this.host.writer.rewind();
            this.host.writer.writeByte(this.itemId);
            this.host.writer.writeByte(idx);
            this.host.connection.send(604, this.sender.toByteArray());
    }

    private EnhanceScreen() {
    }

    /**
     * Lazily makes the one shared instance; the constructor is private so this is the only way in.
     */
    public static final EnhanceScreen getInstance() {
        if (instance == null) {
                instance = new EnhanceScreen();
        }

            return instance;
    }
}
