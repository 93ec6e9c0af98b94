/*
 * Lays out a string prefixed by a tag label as wrapped lines, finds each keyword in it and stores
 * the parts of each keyword, one per line, as underlined segments. layoutText fills lines and
 * three parallel segment vectors; keywords and keywordColors come from allocate and must be filled
 * before it runs. render draws lines, tag label and segments directly on each call. draw instead
 * builds a DrawCommand list once through buildCommands and replays it on later calls until
 * clearCommands marks it dirty again.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextBlock  {


    /**
     * render uses the icon-aware line drawing only when this is non-negative and icon is set.
     */
    int imageIndex = -1;

    Image icon = null;

    /**
     * Indexes ColorTable.tagLabels for the prefix and GameConfig.tagColors for the default color.
     */
    byte colorIndex;

    /**
     * -1 means the color is chosen from highlighted and colorIndex; any other value is used as is.
     */
    int color = -1;

    public static byte fontStyle = 0;

    boolean highlighted = false;

    byte align = 0;

    String prefix = "";

    byte spacing = 3;

    int offsetX = 0;

    int frame = 0;

    String fullText = null;

    String[] lines = null;

    /**
     * Parallel to keywordColors; allocate sizes both to entryCount plus charCount.
     */
    String[] keywords = null;

    BaseRecord[] entries = null;

    byte[] keywordColors = null;

    int[] keywordStarts = null;

    int[] entryPositions = null;

    byte scrollStep = 0;

    byte maxLines = 0;

    int[] charXs = null;

    int[] charYs = null;

    /**
     * Same index across these three vectors: a short[2] x,y pixel offset measured from the block's
     * first line, the segment text, and byte[3] holding color index, keyword index and line.
     */
    Vector segmentRects;

    Vector segmentTexts;

    Vector segmentInfo;

    /**
     * Counts render calls and is handed to the line drawing helpers.
     */
    int frameCounter = 0;

    byte firstLine = 0;

    byte lineCount = 0;

    public static long timestamp = 0;

    /**
     * Cached commands replayed by draw; only clearCommands empties it.
     */
    private Vector drawCommands = new Vector();

    private boolean commandsDirty = true;

    public TextBlock() {
        segmentRects = new Vector();
        segmentTexts = new Vector();
        segmentInfo = new Vector();
        frameCounter = 0;
    }

    /**
     * Example: allocate(2, 3) gives 3 char slots, 2 entry slots and 5 keyword slots. Every keyword
     * slot must hold a string before layoutText, since indexOf is called on each one.
     */
    public final void allocate(int entryCount, int charCount) {
        if (charCount > 0) {
            charXs = new int[charCount];
            charYs = new int[charCount];
        } else {
            charXs = null;
            charYs = null;
        }
        if (entryCount > 0) {
            entryPositions = new int[entryCount];
            entries = new BaseRecord[entryCount];
        } else {
            entryPositions = null;
            entryPositions = null;
        }
        int total;
        if ((total = entryCount + charCount) > 0) {
            keywords = new String[total];
            keywordColors = new byte[total];
        } else {
            keywordColors = null;
            keywords = null;
        }
    }
    public final void setTextWithIcon(String text, Image icon) {
        this.icon = icon;
        layoutText(text);
    }


    public final void layoutText(String text) {
        // fullText keeps the raw text, while the search and line offsets below use the text after
        // applyTextReplacements, so segments match what is drawn.
        fullText = ColorTable.tagLabels[colorIndex] + text;
        String displayText = ColorTable.tagLabels[colorIndex] + UiPainter.applyTextReplacements(text);
        // The width of 310 pixels is measured with GameConfig.font; repairSplitCodes runs on the
        // wrapped result.
        lines = UiPainter.repairSplitCodes(
            UiPainter.wrapText(displayText, 310, GameConfig.font));
        // Cleared first so a second layout does not keep segments from the previous text.
        segmentRects.removeAllElements();
        segmentTexts.removeAllElements();
        segmentInfo.removeAllElements();
        if (keywords != null) {
            int keywordCount = keywords.length;
            // Remembers where the last match of a keyword ended, so repeated keywords find later occurrences
            Hashtable lastEnds = new Hashtable();
            int[][] ranges = new int[keywordCount][2];
            for (int k = 0; k < keywordCount; k++) {
                // A repeated keyword searches from the end of its previous match: in "ab ab" the
                // first "ab" gets [0,2] and the second gets [3,5].
                if (lastEnds.containsKey(keywords[k])) {
                    ranges[k][0] = displayText.indexOf(keywords[k], Integer.parseInt((String) lastEnds.get(keywords[k])));
                    ranges[k][1] = ranges[k][0] + keywords[k].length();
                    lastEnds.put(keywords[k], String.valueOf(ranges[k][1]));
                } else {
                    ranges[k][0] = displayText.indexOf(keywords[k]);
                    ranges[k][1] = ranges[k][0] + keywords[k].length();
                    // A first miss leaves start at -1 and records nothing, so the split step below
                    // skips it.
                    if (ranges[k][0] != -1) {
                        lastEnds.put(keywords[k], String.valueOf(ranges[k][1]));
                    }
                }
            }

            // Start and end character offset of every wrapped line
            int lineTotal;
            short[][] lineRanges = new short[lineTotal = lines.length][2];
            // The offsets assume the wrapped lines join back into displayText: lines "abc" and
            // "de" give [0,3] and [3,5]. They are stored as shorts.
            for (int n = 0; n < lineTotal; n++) {
                if (n == 0) {
                    lineRanges[n][0] = 0;
                    lineRanges[n][1] = (short) lines[n].length();
                } else {
                    lineRanges[n][0] = lineRanges[n - 1][1];
                    lineRanges[n][1] = (short) (lineRanges[n][0] + lines[n].length());
                }
            }

            // Split each found keyword into one segment per line it covers
            for (int k = 0; k < keywordCount; k++) {
                if (ranges[k][0] != -1) {
                    // findRange maps a character offset to a row of lineRanges; the end offset is
                    // looked up the same way to find the keyword's last line.
                    short startLine = UiPainter.findRange(lineRanges, (short) ranges[k][0]);
                    short startCol = (short) (ranges[k][0] - lineRanges[startLine][0]);
                    short endLine = UiPainter.findRange(lineRanges, (short) ranges[k][1]);
                    if (startLine == endLine) {
                        segmentTexts.addElement(keywords[k]);
                        short[] rect = new short[2];
                        // At column 0 the x offset is 0; otherwise it is the pixel width of the
                        // text before the keyword on that line.
                        if (startCol == 0) {
                            rect[0] = 0;
                            rect[1] = (short) (startLine * GameConfig.lineHeight);
                        } else {
                            String before = displayText.substring(lineRanges[startLine][0], ranges[k][0]);
                            rect[0] = (short) GameConfig.font.stringWidth(before);
                            rect[1] = (short) (startLine * GameConfig.lineHeight);
                        }
                        segmentRects.addElement(rect);
                        // Color index, keyword index and line index; drawKeywords and
                        // buildCommands filter on the line.
                        byte[] info = new byte[3];
                        info[0] = keywordColors[k];
                        info[1] = (byte) k;
                        info[2] = (byte) startLine;
                        segmentInfo.addElement(info);
                    } else {
                        int span = endLine - startLine;
                        for (int part = 0; part <= span; part++) {
                            if (part == 0) {
                                segmentTexts.addElement(displayText.substring(ranges[k][0], lineRanges[startLine + part][1]));
                                short[] rect = new short[2];
                                if (startCol == 0) {
                                    rect[0] = 0;
                                    rect[1] = (short) ((startLine + part) * GameConfig.lineHeight);
                                } else {
                                    String before = displayText.substring(lineRanges[startLine][0], ranges[k][0]);
                                    rect[0] = (short) GameConfig.font.stringWidth(before);
                                    rect[1] = (short) ((startLine + part) * GameConfig.lineHeight);
                                }
                                segmentRects.addElement(rect);
                                byte[] info = new byte[3];
                                info[0] = keywordColors[k];
                                info[1] = (byte) k;
                                info[2] = (byte) startLine;
                                segmentInfo.addElement(info);
                            } else if (part == span) {
                                segmentTexts.addElement(displayText.substring(lineRanges[startLine + part][0], ranges[k][1]));
                                short[] rect = new short[2];
                                if (startCol == 0) {
                                    rect[0] = 0;
                                    rect[1] = (short) (endLine * GameConfig.lineHeight);
                                } else {
                                    // The x offset is the width of the text between the line start
                                    // and the keyword start when the keyword starts later on this
                                    // line; otherwise it is 0.
                                    if (lineRanges[startLine + part][0] < ranges[k][0]) {
                                        String before = displayText.substring(lineRanges[startLine + part][0], ranges[k][0]);
                                        rect[0] = (short) GameConfig.font.stringWidth(before);
                                    } else {
                                        rect[0] = 0;
                                    }
                                    rect[1] = (short) ((startLine + part) * GameConfig.lineHeight);
                                }
                                segmentRects.addElement(rect);
                                byte[] info = new byte[3];
                                info[0] = keywordColors[k];
                                info[1] = (byte) k;
                                info[2] = (byte) endLine;
                                segmentInfo.addElement(info);
                            } else {
                                segmentTexts.addElement(displayText.substring(lineRanges[startLine + part][0], lineRanges[startLine + part][1]));
                                short[] rect = new short[2];
                                if (startCol == 0) {
                                    rect[0] = 0;
                                    rect[1] = (short) (startLine * GameConfig.lineHeight);
                                } else {
                                    rect[0] = 0;
                                    rect[1] = (short) ((startLine + part) * GameConfig.lineHeight);
                                }
                                segmentRects.addElement(rect);
                                byte[] info = new byte[3];
                                info[0] = keywordColors[k];
                                info[1] = (byte) k;
                                info[2] = (byte) (startLine + part);
                                segmentInfo.addElement(info);
                            }
                        }
                    }
                }
            }
        }
        // The line count is stored in a byte.
        lineCount = (byte) lines.length;
    }

    public final void render(int x, int y, Graphics graphics, int firstLine, int lastLine) {
        frameCounter++;
        // With color -1, highlighted uses the fixed highlight value and otherwise the tag color; a
        // set color overrides both.
        if (color == -1) {
            if (highlighted)
                graphics.setColor(16711935);
            else graphics.setColor(GameConfig.tagColors[colorIndex]);
        }
        else
            graphics.setColor(color);
        if (imageIndex >= 0 && icon != null)
            UiPainter.drawLinesWithImage(graphics, lines, x, y, frameCounter, firstLine, lastLine, icon, "*&");
        else
            UiPainter.drawLines(graphics, lines, x, y, frameCounter, firstLine, lastLine);
        if (firstLine == 0)
            UiPainter.drawString(ColorTable.tagLabels[colorIndex], x, y, GameConfig.defaultAnchor, -1, GameConfig.tagColors[colorIndex], graphics);
        if (keywords != null)
            drawKeywords(x, y, graphics, firstLine, lastLine);
    }

    public final void drawKeywords(int x, int y, Graphics graphics, int firstLine, int lastLine) {
        for (int i = 0; i < segmentTexts.size(); i++) {
            byte[] info;
            // Only segments whose line lies in [firstLine, lastLine) are drawn. Their y moves up
            // by firstLine lines so scrolled rows align with the drawn lines.
            if ((info = (byte[]) segmentInfo.elementAt(i))[2] >= firstLine && info[2] < lastLine) {
                int segX = ((short[]) segmentRects.elementAt(i))[0] + x;
                int segY = ((short[]) segmentRects.elementAt(i))[1] + y - firstLine * GameConfig.lineHeight;
                String segment;
                // Anchor 20 is Graphics.TOP | LEFT. The underline sits lineHeight-2 below the
                // segment top and spans the segment's pixel width.
                UiPainter.drawString(segment = (String) segmentTexts.elementAt(i), segX, segY, 20, -1, UiConstants.colors[info[0]], graphics);
                graphics.setColor(16776960);
                graphics.drawLine(segX, segY + GameConfig.lineHeight - 2, segX + GameConfig.font.stringWidth(segment), segY + GameConfig.lineHeight - 2);
            }
        }
    }

    /**
     * The only place that marks the cache dirty, so the next draw rebuilds it with its current
     * position and lines.
     */
    public final void clearCommands() {
        drawCommands.removeAllElements();
        commandsDirty = true;
    }

    private void executeCommands(Graphics graphics) {
        DrawCommand command;
        for (int i = 0; i < drawCommands.size(); ++i) {
            command = (DrawCommand) drawCommands.elementAt(i);
            // Commands run in order, so a kind 0 command colors every text and line command after
            // it.
            if (command.kind == 0) {
                graphics.setColor(command.color);
            }
            if (command.kind == 1) {
                drawTextWithMarker(graphics, command.text, command.posX, command.posY, icon, "*&", 0);
            }
            if (command.kind == 2) {
                if (command.useIcon == 0) {
                    // The glyph sheet has 16 cells per row: code 37 gives row 2, column 5, read
                    // from source x 5*glyphWidth.
                    int row = command.glyphCode / 16;
                    int column = command.glyphCode % 16;
                    if (GameConfig.glyphImages[0] != null) {
                        UiPainter.drawImageClipped(
                            GameConfig.glyphImages[0], command.posX, command.posY, column * GameConfig.glyphWidth, row * GameConfig.glyphHeight, GameConfig.glyphWidth, GameConfig.glyphHeight, graphics);
                    }
                } else {
                    // Coin cells are 12x12 in one strip, so glyphCode 2 reads from source x 24.
                    if (GameConfig.coinIcon == null) {
                        GameConfig.loadCoinIcon(true);
                    }
                    UiPainter.drawImageClipped(
                        GameConfig.coinIcon, command.posX, command.posY, command.glyphCode * 12, 0, 12, 12, graphics);
                }
            }
            if (command.kind == 3) {
                graphics.drawLine(command.posX, command.posY, command.posX + command.width, command.posY);
            }
        }
    }

    /** Draws the text and puts the icon where markStr first occurs in it. */
    private void drawTextWithMarker(Graphics graphics, String text, int x, int y, Image icon, String markStr, int align) {
        int hasMarker = 0;
        int[] markerPos = null;
        int markerIndex = -1;
        // The icon's x is x plus the pixel width of the text before the marker. It is drawn after
        // the text, so it sits on top.
        if (icon != null && markStr != null && (markerIndex = text.indexOf(markStr)) >= 0) {
            (markerPos = new int[2])[0] = x + GameConfig.font.stringWidth(text.substring(0, markerIndex));
            markerPos[1] = y;
            hasMarker = 1;
        }

        graphics.drawString(text, x, y, align);
        if (hasMarker != 0 && markerIndex >= 0 && markerPos != null) {
            graphics.drawImage(icon, markerPos[0], markerPos[1], GameConfig.defaultAnchor);
        }

    }

    public final void draw(int x, int y, Graphics graphics, int firstLine, int lastLine) {
        // x, y and the line range are used only when rebuilding; later calls with other values
        // replay the cached positions until clearCommands runs.
        if (commandsDirty) {
            buildCommands(x, y, firstLine, lastLine);
        }
        executeCommands(graphics);
    }


    public final void buildCommands(int x, int y, int firstLine, int lastLine) {
        // The first command sets the base color using the same rule as render.
        if (color == -1) {
            if (highlighted) {
                drawCommands.addElement(new DrawCommand(this, 16711935));
            } else {
                drawCommands.addElement(new DrawCommand(this, GameConfig.tagColors[colorIndex]));
            }
        } else {
            drawCommands.addElement(new DrawCommand(this, color));
        }

        int top = y;
        for (int i = firstLine; i < lastLine; i++) {
            int rowY = top + (i - firstLine) * GameConfig.lineHeight;
            // A line is scanned for codes only if its first '=' has at least two characters after
            // it; other lines become one text command.
            if (lines[i].indexOf("=") != -1 && lines[i].indexOf("=") != lines[i].length() - 1 && lines[i].indexOf("=") != lines[i].length() - 2) {
                int penX = x;
                int segmentStart = 0;
                for (int j = 0; j < lines[i].length(); j++) {
                    // "=NN" with NN below 106 stands for a glyph
                    if (lines[i].charAt(j) == '=' && j < lines[i].length() - 2) {
                        int code;
                        try {
                            // Non-numeric characters after '=' give -1, so that '=' stays part of
                            // the plain text.
                            code = Integer.parseInt(lines[i].substring(j + 1, j + 3));
                        } catch (NumberFormatException e) {
                            code = -1;
                        }

                        if (code >= 0 && code < 106) {
                            String before = lines[i].substring(segmentStart, j);
                            drawCommands.addElement(new DrawCommand(this, penX, rowY, before));
                            int glyphX = penX + GameConfig.font.stringWidth(before);
                            // Codes 0 to 93 are glyph sheet cells; 94 to 105 index the coin strip,
                            // so "=96" draws coin cell 2.
                            if (code < 94) {
                                drawCommands.addElement(new DrawCommand(this, glyphX, rowY, code, (byte) 2, 0));
                            } else {
                                if (GameConfig.coinIcon == null) {
                                    GameConfig.loadCoinIcon(true);
                                }
                                drawCommands.addElement(new DrawCommand(this, glyphX, rowY, code - 94, (byte) 2, 1));
                            }
                            // The pen advances by the width of "=00" whatever the image width, and
                            // the scan resumes after the three code characters.
                            penX = glyphX + GameConfig.font.stringWidth("=00");
                            segmentStart = j + 3;
                        }
                    }
                }

                // Appends any text left after the last code.
                if (segmentStart < lines[i].length()) {
                    String rest = lines[i].substring(segmentStart, lines[i].length());
                    drawCommands.addElement(new DrawCommand(this, penX, rowY, rest));
                }
            } else {
                drawCommands.addElement(new DrawCommand(this, x, rowY, lines[i]));
            }
        }

        if (firstLine == 0) {
            drawCommands.addElement(new DrawCommand(this, GameConfig.tagColors[colorIndex]));
            drawCommands.addElement(new DrawCommand(this, x, top, ColorTable.tagLabels[colorIndex]));
        }

        if (keywords != null) {
            for (int k = 0; k < segmentTexts.size(); k++) {
                byte[] info;
                // Each visible segment adds four commands: its color, its text, the underline
                // color and a kind 3 line lineHeight-2 below its top.
                if ((info = (byte[]) segmentInfo.elementAt(k))[2] >= firstLine && info[2] < lastLine) {
                    int segX = ((short[]) segmentRects.elementAt(k))[0] + x;
                    int segY = ((short[]) segmentRects.elementAt(k))[1] + top - firstLine * GameConfig.lineHeight;
                    String segment = (String) segmentTexts.elementAt(k);
                    drawCommands.addElement(new DrawCommand(this, UiConstants.colors[info[0]]));
                    drawCommands.addElement(new DrawCommand(this, segX, segY, segment));
                    drawCommands.addElement(new DrawCommand(this, 16776960));
                    drawCommands.addElement(new DrawCommand(this, segX, segY + GameConfig.lineHeight - 2, GameConfig.font.stringWidth(segment), (byte) 3, 0));
                }
            }
        }

        // The cache stays valid until clearCommands; buildCommands appends without clearing.
        commandsDirty = false;
    }
}
