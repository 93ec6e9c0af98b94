import javax.microedition.lcdui.Graphics;

/**
 * The bag page, Screen2's sub-screen 3 over the world (the tutorial waits for screenId 30 with
 * subScreenId 3): the equipment slots above the bag, two item grids of one Screen page over
 * GameContext.inventory. The server fills both (CMD_BAG); select on a bag item offers to wear it
 * (CMD_EQUIP: the reply moves it into the equipment slot the server names, and what was worn there
 * back into its bag slot), to refine it (Screen2.openRefine) or to raise its stars (raiseStars).
 */
public final class BagScreen {
    // The bag's contents, empty body. Reply: for the bag, then the equipment, a count byte and per
    // item its slot byte, item id (int), template id (short), name and level byte.
    public static final int CMD_BAG = 520;
    // Wear a bag item: its slot byte. Reply: byte 1, the bag slot and the equipment slot it goes
    // to; or byte 0 and the text of the refusal.
    public static final int CMD_EQUIP = 521;
    private final Screen2 host;
    private final Inventory inventory;
    private final Screen page = new Screen();
    private final ItemGrid equipGrid;
    private final ItemGrid bagGrid;
    // A bag item's options (select on it): wear it, refine it or raise its stars (SpiritRefinePanel).
    private static final String[] ITEM_OPTIONS = { "Trang b\u1ecb", "Luy\u1ec7n h\u00f3a", "N\u00e2ng sao" };
    private OptionMenu2 options;

    public BagScreen(Screen2 host) {
        this.host = host;
        this.inventory = host.context.inventory;
        this.equipGrid = this.addGrid((byte) 0, 45, 6, 2);
        this.bagGrid = this.addGrid((byte) 1, 105, 10, 4);
        this.equipGrid.downId = 1;
        this.bagGrid.upId = 0;
        this.page.screenX = 0;
        this.page.originY = 25;
        this.page.width = 320;
        this.page.height = 188;
        this.page.activeIndex = 1;
        this.bagGrid.setActive(true);
        this.page.setFocusedElement(this.bagGrid);
    }

    private ItemGrid addGrid(byte id, int y, int columns, int rows) {
        ItemGrid grid = new ItemGrid(this.page);
        grid.id = id;
        grid.upId = grid.downId = grid.leftId = grid.rightId = -1;
        grid.x = (short) (160 - columns * 10);
        grid.y = (short) y;
        grid.columns = (byte) columns;
        grid.visibleRows = (byte) rows;
        grid.height = (short) (rows * 20);
        grid.width = (short) (columns * 20);
        grid.maxIndex = Byte.MAX_VALUE;
        grid.setRenderer(this.host);
        this.page.elementsTable.put(String.valueOf(id), grid);
        return grid;
    }

    /**
     * Shows the bag (the current page of the canvas) on its first slot and asks the server what
     * it holds.
     */
    public final boolean open() {
        this.equipGrid.items = this.inventory.equipment;
        this.bagGrid.items = this.inventory.items;
        this.bagGrid.row = 0;
        this.bagGrid.col = 0;
        this.page.setActiveElement((byte) 1);
        this.host.screen = this.page;
        this.host.changeState(GameContext.IN_GAME, true);
        this.host.subScreenId = 3;
        this.host.context.setNetState(GameContext.STATE_WAITING);
        this.host.context.packet.rewind();
        return this.host.context.send(CMD_BAG, this.host.context.packet.toByteArray());
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        this.host.drawTitle("H\u00e0nh trang", g);
        UiPainter.drawFooter("Thao ta\u0301c", "Tr\u1edf l\u1ea1i", g);
        this.host.drawText("Trang b\u1ecb", this.equipGrid.x, this.equipGrid.y - GameConfig.lineHeight, g, 0xFFC800);
        this.host.drawText("T\u00fai \u0111\u1ed3", this.bagGrid.x, this.bagGrid.y - GameConfig.lineHeight, g, 0xFFC800);
        this.page.paint(g);
        GameItem item = (GameItem) this.currentGrid().getCurrentItem();
        if (item != null) {
            this.host.drawText(item.name + " +" + item.level, 10, 213 - GameConfig.lineHeight, g, 0xFFFFFF);
        }
        if (this.options != null) {
            this.options.paint(g);
        }
    }

    public final void handleKey(int key) {
        if (this.options != null) {
            this.options.handleKey(key);
            byte choice = this.options.takeResult();
            if (choice != -1) {
                this.options = null;
                if (choice == 0) {
                    this.equip(this.bagGrid.getCursorIndex());
                } else if (choice > 0) {
                    // The refine screens put their own pages on the canvas and clear them on
                    // leaving: the bag's page is not theirs.
                    this.host.screen = null;
                }
                if (choice == 1) {
                    this.host.openRefine(this.bagGrid.getCursorIndex());
                } else if (choice == 2) {
                    this.raiseStars(this.bagGrid.getCursorIndex());
                }
            }
        } else if (key == -7) {
            this.host.screen = null;
            this.host.subScreenId = 0;
            this.host.changeState(this.host.previousScreen, false);
            if (this.host.chatInputState == 2) {
                this.host.endPick(null);
            }
        } else if ((key == -5 || key == -6) && this.host.chatInputState == 2 && this.bagGrid.getCurrentItem() != null) {
            // The chat form's item picker: the item goes into the line as "/bag1" and its place.
            int place = this.bagGrid.getCursorIndex() + 1;
            this.host.screen = null;
            this.host.subScreenId = 0;
            this.host.changeState(this.host.previousScreen, false);
            this.host.endPick((place < 10 ? "/bag10" : "/bag1") + place);
        } else if ((key == -5 || key == -6) && this.currentGrid() == this.bagGrid) {
            if (this.bagGrid.getCurrentItem() != null) {
                this.options = new OptionMenu2(ITEM_OPTIONS);
            }
        } else {
            this.page.handleKey(key);
        }
    }

    private ItemGrid currentGrid() {
        return this.page.activeIndex == 0 ? this.equipGrid : this.bagGrid;
    }

    /** Asks to wear the item in bag slot slot (CMD_EQUIP). */
    public final boolean equip(byte slot) {
        this.host.context.setNetState(GameContext.STATE_WAITING);
        this.host.context.packet.rewind();
        this.host.context.packet.writeByte(slot);
        return this.host.context.send(CMD_EQUIP, this.host.context.packet.toByteArray());
    }

    /** Raising the stars of the bag item in slot: asked for (570), the reply opens screen -22. */
    private boolean raiseStars(byte slot) {
        if (this.host.spiritPanel == null) {
            this.host.spiritPanel = new SpiritRefinePanel(this.host);
        }
        this.host.spiritPanel.mode = 0;
        this.host.spiritPanel.sealArg = slot;
        this.host.spiritPanel.sealArg2 = slot;
        return this.host.spiritPanel.sendRefine(slot, (short) -1);
    }

    /** The replies to CMD_BAG and CMD_EQUIP. */
    public final void onReply(int command) {
        PacketBuffer in = this.host.context.packetBuffer;
        if (command == CMD_BAG) {
            this.inventory.resizeBag((byte) this.inventory.items.length);
            this.inventory.clearEquipment();
            for (byte category = 0; category < 2; category++) {
                int count = in.readByte();
                for (int i = 0; i < count; i++) {
                    byte slot = in.readByte();
                    GameItem item = category == 0 ? (GameItem) new BagItem() : new EquipItem();
                    item.itemId = in.readInt();
                    item.id = in.readShort();
                    item.name = in.readString();
                    item.level = in.readByte();
                    this.inventory.putItem(item, slot);
                }
            }
            this.bagGrid.items = this.inventory.items;
        } else if (in.readByte() == 1) {
            byte bagSlot = in.readByte();
            byte equipSlot = in.readByte();
            GameItem item = this.inventory.getItemAt((byte) 0, bagSlot);
            GameItem worn = this.inventory.getItemAt((byte) 1, equipSlot);
            this.inventory.removeItemAt((byte) 0, bagSlot);
            this.inventory.removeItemAt((byte) 1, equipSlot);
            this.inventory.putItem(this.moveTo(item, (byte) 1), equipSlot);
            if (worn != null) {
                this.inventory.putItem(this.moveTo(worn, (byte) 0), bagSlot);
            }
        } else {
            this.host.context.showMessage(in.readString());
        }
    }

    /** A copy of item as the kind category holds (1 equipment, 0 the bag). */
    private GameItem moveTo(GameItem item, byte category) {
        GameItem copy = category == 0 ? (GameItem) new BagItem() : new EquipItem();
        copy.itemId = item.itemId;
        copy.id = item.id;
        copy.name = item.name;
        copy.level = item.level;
        return copy;
    }
}
