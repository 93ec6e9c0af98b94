/*
 * Shows a table dialog built from a server packet and sends the player's choices back. load reads
 * the title, columns, colors, paging, soft key labels, server id and rows, then fills the list of
 * a screen layout chosen by column count. handleKey works on that list in state 0 and on an
 * OptionMenu2 of the selected row's actions in state 1. Flag bits of each row or action decide
 * whether hints hide and whether a reply goes out. Replies are written to game.outPacket and sent
 * through game.network to serverId.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogController {
    int index;
    int count;
    Screen recordStore = new Screen();
    String title;
    byte state = 0;
    boolean hasImages;
    byte pageIndex;
    byte pageCount;
    byte itemCount;
    String confirmLabel = "X\u00e1c nh\u1eadn";
    String backLabel = "Tr\u1edf l\u1ea1i";
    byte[] itemFlags = null;
    String[][] itemActions = (String[][])null;
    int selectedIndex = 0;
    byte[][] actionFlags = (byte[][])null;
    int[][] actionValues = (int[][])null;
    String altConfirmLabel = "X\u00e1c nh\u1eadn";
    String altBackLabel = "Tr\u1edf l\u1ea1i";
    OptionMenu2 subMenu = null;
    int[] itemIds = null;
    int serverId = 0;
    byte[] payload;
    GameContext game;
    Hashtable imageCache = new Hashtable();
    short[] imageIndices = null;

    public DialogController(GameContext game) {
        this.game = game;
    }

    /**
     * The packet fields must come in exactly the order they are read: title, column count and
     * titles, two header colors, the image flag, page index and count, confirm and back labels,
     * server id, then the rows.
     */
    public final void load(PacketBuffer packet) {
        this.title = packet.readString();
        this.itemCount = packet.readByte();
        String[] columnTitles = new String[this.itemCount];

        byte i;
        for(i = 0; i < this.itemCount; ++i) {
            columnTitles[i] = packet.readString();
        }

        int headerColor = packet.readInt();
        int headerTextColor = packet.readInt();
        this.hasImages = packet.readBoolean();
        this.pageIndex = packet.readByte();
        this.pageCount = packet.readByte();
        String confirmText = packet.readString();
        // An empty label becomes null, which also stops the matching key from acting on rows
        // without actions.
        this.confirmLabel = confirmText.equals("") ? null : confirmText;
        String backText = packet.readString();
        this.backLabel = backText.equals("") ? null : backText;
        this.serverId = packet.readShort();
        byte rowCount = packet.readByte();
        String[][] cellTexts = new String[rowCount][this.itemCount];
        this.itemFlags = new byte[rowCount];
        int[][] rowStyles = new int[rowCount][1];
        this.itemIds = new int[rowCount];
        this.itemActions = new String[rowCount][];
        this.actionValues = new int[rowCount][];
        this.actionFlags = new byte[rowCount][];
        String[] rowDescriptions = new String[rowCount];

        byte row;
        byte j;
        // Each row holds one text per column, an id, a flag byte, one style value, a description
        // and an action count. A count of zero or less leaves the row's three action arrays null,
        // which handleKey treats as a row without a submenu.
        for(row = 0; row < rowCount; ++row) {
            for(j = 0; j < this.itemCount; ++j) {
                cellTexts[row][j] = packet.readString();
            }

            this.itemIds[row] = packet.readInt();
            this.itemFlags[row] = packet.readByte();
            rowStyles[row][0] = packet.readInt();
            rowDescriptions[row] = packet.readString();
            if ((j = packet.readByte()) > 0) {
                this.itemActions[row] = new String[j];
                this.actionValues[row] = new int[j];
                this.actionFlags[row] = new byte[j];

                for(int k = 0; k < j; ++k) {
                    this.itemActions[row][k] = packet.readString();
                    this.actionValues[row][k] = packet.readInt();
                    this.actionFlags[row][k] = packet.readByte();
                }
            } else {
                this.itemActions[row] = null;
                this.actionValues[row] = null;
                this.actionFlags[row] = null;
            }
        }

        boolean withImages;
        // Image indices are read only when this flag is set. A row's image is copied only when its
        // index is not -1 and the game cache has it; otherwise the row's icon stays null.
        if (withImages = packet.readBoolean()) {
            this.imageIndices = new short[rowCount];

            for(row = 0; row < rowCount; ++row) {
                this.imageIndices[row] = packet.readShort();
                // A row's image is the item icon of its index, taken from the game's image cache.
                String key = String.valueOf(this.imageIndices[row]);
                if (this.imageIndices[row] != -1 && this.game.imageCache.containsKey(key)) {
                    this.imageCache.put(key, this.game.imageCache.get(key));
                }
            }
        }

        // The layout file depends on the column count, so three columns load
        // /data/ui/commList3.bin. The element it activates must be an IconElement.
        this.recordStore.loadFromResource("/data/ui/commList" + this.itemCount + ".bin");
        this.recordStore.selectionMode = 2;
        IconElement list;
        (list = (IconElement)this.recordStore.getElement(this.recordStore.activeIndex)).setHeader(columnTitles, headerColor, headerTextColor);
        list.clearRows();
        this.recordStore.setActiveElement((byte)0);

        // Only the first column gets the image, the description and color 65280; the other columns
        // get plain text with color -1.
        for(int r = 0; r < cellTexts.length; ++r) {
            MenuItemRow[] rows = new MenuItemRow[this.itemCount];

            for(j = 0; j < this.itemCount; ++j) {
                rows[j] = new MenuItemRow();
                if (j == 0) {
                    rows[j].setup(withImages ? (Image)this.imageCache.get(String.valueOf(this.imageIndices[r])) : null, rowStyles[r], new String[]{cellTexts[r][j]}, rowDescriptions[r].equals("") ? null : rowDescriptions[r], (int[])null, 65280, (String[])null, false);
                } else {
                    rows[j].setup((Image)null, rowStyles[r], new String[]{cellTexts[r][j]}, (String)null, (int[])null, -1, (String[])null, false);
                }
            }

            // addRow is called once per row with that row's column cells.
            list.addRow(rows);
        }

        // The list took the focus while it was empty: focusing it again selects its first row.
        list.setActive(true);
        // The scroll range ends at the bottom edge of the filled list.
        this.recordStore.updateScroll((short) (list.y + list.height));
    }

    /**
     * Keys -6 and -5 act on the confirm side and -7 on the back side. On either key, a selected
     * row with actions opens its submenu; otherwise the row's flag bits decide what happens.
     */
    public final void handleKey(int key) {
        if (this.recordStore == null) {
            return;
        }
        if (this.state == 0) {
            this.recordStore.handleKey(key);

            short selected;
            // With no selected row the dialog closes: the screen returns to previousScreen,
            // navDepth resets to 0 and the menu unlocks.
            if ((selected = ((IconElement)this.recordStore.getElement((byte)0)).getSelectedIndex()) == -1) {
                this.game.screen.changeState(this.game.screen.previousScreen, false);
                this.game.navDepth = 0;
                this.game.menuLocked = false;
                return;
            }

            if (key == -6 || key == -5) {
                if (this.game.menuLocked) {
                    return;
                }

                if (this.itemActions[selected] == null) {
                    if (this.confirmLabel != null) {
                        byte flags;
                        // For confirm, bit 4 hides hints, bit 2 sends an accept reply and bit 0
                        // makes sendChoice notify first; flags 0x15 do all three.
                        if (((flags = this.itemFlags[selected]) >> 4 & 1) == 1) {
                            this.game.hintsVisible = false;
                        }

                        if ((flags >> 2 & 1) == 1) {
                            this.sendChoice(true, (flags & 1) == 1, this.itemIds[selected], -1);
                        }
                    }
                } else {
                    this.state = 1;
                    this.selectedIndex = selected;
                    this.subMenu = new OptionMenu2(this.itemActions[selected]);
                }
            } else if (key == -7) {
                if (this.itemActions[selected] == null) {
                    if (this.backLabel != null) {
                        byte flags;
                        // For back, bit 5 hides hints and navigates, bit 3 sends a reply with
                        // accept 0 and bit 1 notifies. Navigation leaves the dialog only at
                        // navDepth 2 or more; below that it sets previousScreen to IN_GAME
                        // instead.
                        if (((flags = this.itemFlags[selected]) >> 5 & 1) == 1) {
                            if (this.game.screen.previousScreen != GameContext.IN_GAME) {
                                if (this.game.navDepth >= 2) {
                                    this.game.screen.changeState(this.game.screen.previousScreen, false);
                                    this.game.navDepth = 0;
                                    this.game.menuLocked = false;
                                } else {
                                    this.game.screen.previousScreen = GameContext.IN_GAME;
                                }

                                this.game.menuLocked = false;
                            }

                            this.game.hintsVisible = false;
                        }

                        if ((flags >> 3 & 1) == 1) {
                            this.sendChoice(false, (flags >> 1 & 1) == 1, this.itemIds[selected], -1);
                        }
                    }
                } else {
                    this.state = 1;
                    this.selectedIndex = selected;
                    this.subMenu = new OptionMenu2(this.itemActions[selected]);
                }
            }

            // Paging works only when hasImages is set. Key -3 asks for the previous page while
            // pageIndex is above 0, and -4 asks for the next page while pageIndex is below
            // pageCount.
            if (this.hasImages) {
                if (key == -3) {
                    if (this.pageIndex > 0) {
                        this.sendConfirm(true);
                        return;
                    }
                } else if (key == -4 && this.pageIndex < this.pageCount) {
                    this.sendConfirm(false);
                    return;
                }
            }
        } else if (this.state == 1) {
            this.subMenu.handleKey(key);
            byte choice;
            // -1 means nothing has been chosen yet, and -2 returns to the list. Any other value
            // indexes the selected row's actions, whose bits 4, 2 and 1 act as on the back side
            // but send that action's value with accept 0.
            if ((choice = this.subMenu.takeResult()) != -1) {
                if (choice == -2) {
                    this.state = 0;
                } else {
                    byte flags;
                    if (((flags = this.actionFlags[this.selectedIndex][choice]) >> 4 & 1) == 1) {
                        this.game.hintsVisible = false;
                    }

                    if ((flags >> 2 & 1) == 1) {
                        this.sendChoice(false, (flags >> 1 & 1) == 1, this.itemIds[this.selectedIndex], this.actionValues[this.selectedIndex][choice]);
                    }
                }
            }

            // Clearing the result after every key makes each choice act only once.
            if (this.subMenu != null) {
                this.subMenu.clearResult();
            }
        }

    }

    /**
     * In state 1 the list stays visible under the submenu and the footer switches to the
     * alternative labels.
     */
    public final void draw(Graphics g) {
        UiPainter.drawTitleScreen(this.title, g);
        if (this.state == 0) {
            this.recordStore.paint(g);
            UiPainter.drawFooter(this.confirmLabel, this.backLabel, g);
        } else if (this.state == 1) {
            this.recordStore.paint(g);
            this.subMenu.paint(g);
            UiPainter.drawFooter(this.altConfirmLabel, this.altBackLabel, g);
        }

    }

    /**
     * The request holds an accept byte of 1 or 0, the item id, the action value (-1 when there is
     * none), a payload length byte and the payload bytes. payload must be set before the first
     * reply.
     */
    private boolean sendChoice(boolean accept, boolean notify, int itemId, int actionValue) {
        if (notify) {
            this.game.sendMessage(GameContext.MSG_DIALOG);
        }

        this.game.outPacket.rewind();
        if (accept) {
            this.game.outPacket.writeByte((byte)1);
        } else {
            this.game.outPacket.writeByte((byte)0);
        }

        this.game.outPacket.writeInt(itemId);
        this.game.outPacket.writeInt(actionValue);
        this.game.outPacket.writeByte((byte)this.payload.length);

        for(byte i = 0; i < this.payload.length; ++i) {
            this.game.outPacket.writeByte(this.payload[i]);
        }

        return this.game.network.send(this.serverId, this.game.outPacket.toByteArray());
    }

    /**
     * Like sendChoice this rewinds outPacket first, then writes byte 2 (back) or 3 (forward)
     * as the whole request.
     */
    private boolean sendConfirm(boolean previous) {
        this.game.sendMessage(GameContext.MSG_DIALOG);
        this.game.hintsVisible = false;
        this.game.outPacket.rewind();
        if (previous) {
            this.game.outPacket.writeByte((byte)2);
        } else {
            this.game.outPacket.writeByte((byte)3);
        }

        return this.game.network.send(this.serverId, this.game.outPacket.toByteArray());
    }
}
