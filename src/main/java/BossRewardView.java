import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BossRewardView {
	private static final class Reward {
		public int current;		//Current
		public byte max;		//Max
		public String name;		//Name of this category
		public byte count;		//Number of items
		public short[] ids;		//Item id
		public byte[] levels;	//Item quality, the code of its frame colour
	}

	private GameContext game = null;
	private Screen2 host = null;
	private PacketBuffer session = null;
	private PacketBuffer reader = null;

	private Reward[] rewards;
	private Image[][] images;

	private static BossRewardView instance = null;
	private static final int[] palette = {0xFF00, 0x70DD, 0xFE05AA};

	public static final BossRewardView getInstance() {
		if (instance == null) {
			instance = new BossRewardView();
		}
		return instance;
	}

	public final void bind(Screen2 host) {
		this.game = host.game;
		this.host = host;
		this.session = game.outBuffer;
		this.reader = game.inBuffer;
	}

	private void loadImages() {
		// Each category's row holds its own items.
		this.images = new Image[this.rewards.length][];
		for (int i = 0; i < this.images.length; i++) {
			this.images[i] = new Image[this.rewards[i].count];
			// Icons are cached under the decimal string of the item id; sendShortList asks only for
			// those missing, with the icon group taken as id / 1000 (e.g. id 2315 gives group 2).
			for (int j = 0; j < this.rewards[i].count; j++) {
				this.game.sendShortList((byte) (this.rewards[i].ids[j] / 1000),
						new short[] {this.rewards[i].ids[j]}, true);
			}
		}

		// Load Items
		this.readImages();
	}

	/** Fills the empty slots from the cache; a slot stays null while its icon is still absent. */
	private void readImages() {
		for (int i = 0; i < this.rewards.length; i++) {
			for (int j = 0; j < this.rewards[i].count; j++) {
				if (this.images[i][j] == null) {
					this.images[i][j] = (Image) (game.imageCache.get("" + (this.rewards[i].ids[j])));
				}
			}
		}
	}

	public final void paint(Graphics g) {
        host.drawTitle("Ph\u1ea7n th\u01b0\u1edfng b\u00e1 ch\u1ee7", g);
        int x = 0, y = 0;
        // The wrapped intro text starts at y 30 and spans the 320-pixel width minus a 5-pixel
        // margin on each side; the line count times the line height, plus 35 in all, becomes the
        // top of the progress header.
        y += 30 + UiPainter.drawWrappedTextLines("Th\u00e2n l\u00e0 b\u00e1 ch\u1ee7, mau hi\u1ec7u tri\u1ec7u m\u1ecdi ng\u01b0\u1eddi, ch\u1ec9 c\u1ea7n s\u1ed1 ng\u01b0\u1eddi l\u0129nh nh\u1eadn ph\u1ea7n th\u01b0\u1edfng \u0111\u1ea1t t\u1edbi s\u1ed1 l\u01b0\u1ee3ng nh\u1ea5t \u0111\u1ecbnh l\u00e0 b\u00e1 ch\u1ee7 c\u00f3 th\u1ec3 nh\u1eadn \u0111\u01b0\u1ee3c l\u01b0\u1ee3ng l\u1edbn ph\u1ea7n th\u01b0\u1edfng!", 5, 30, 320 - 2 * 5, 5, -1, g) * GameConfig.lineHeight + 5;
        UiPainter.drawPanelFrame(x, y, 320, 25, 0x2B2825, g);
        UiPainter.drawString("Ti\u1ebfn \u0111\u1ed9 l\u0129nh nh\u1eadn", 160, y + 5, GameConfig.centerAnchor, -1, 0xFFC700, g);

        y += 25;
        // The panel height 189 - y + 25 makes its bottom edge land at 214 whatever the intro text
        // height was.
        UiPainter.drawPanelFrame(x, y, 320, 189 - y + 25, 0x2B2825, g);

        y += 5;
        x = 0;
        // Icons still loading when the rewards came are read from the cache again; until the
        // first one is there (or while the first category holds none), no item is drawn.
        this.readImages();
        if (this.images[0].length == 0 || this.images[0][0] == null) {
            return;
        }
        // Every icon is assumed to be the size of the first one; this needs at least one category
        // with at least one item.
        int itemWidth = this.images[0][0].getHeight();
        int topMargin = this.images[0][0].getWidth();
        int positionX = x;
        int itemHeight = this.images[0][0].getHeight() + 1;
        // Items in a row are spaced by icon width plus 30 pixels, which leaves room for the
        // "current/max" label under each icon.
        int itemPadding = topMargin + 30;
        int levelMargin = itemHeight + GameConfig.lineHeight;
        int totalRows = y;
        for (int category = 0; category < this.rewards.length; category++) {
            for (int item = 0; item < this.rewards[category].count; item++) {
                // palette has three entries, so at most three categories can be drawn.
                UiPainter.drawString(this.rewards[category].name, x + 15, totalRows + levelMargin * category, GameConfig.defaultAnchor, palette[category], palette[category], g);
                positionX = x + 15 + UiPainter.measureText(this.rewards[category].name) + 10;
                if (this.images[category][item] != null) {
                    g.drawImage(this.images[category][item], positionX + item * itemPadding, totalRows + levelMargin * category, GameConfig.defaultAnchor);
                }
                // levels[item] is the item quality; colorForCode gives its frame colour.
                g.setColor(UiPainter.colorForCode(this.rewards[category].levels[item]));
                g.drawRect(positionX + item * itemPadding, totalRows + levelMargin * category, topMargin, itemWidth);
                UiPainter.drawString(this.rewards[category].current + "/" + this.rewards[category].max, positionX + item * itemPadding, totalRows + levelMargin * category + itemWidth, GameConfig.defaultAnchor, -1, 0x00ff00, g);
                // A separator is drawn under every category except the last.
                if (category != this.rewards.length - 1) {
                    int lineY = totalRows + levelMargin * category + itemWidth + GameConfig.lineHeight;
                    g.setColor(0xFFC700);
                    g.drawLine(x, lineY, x + 320, lineY);
                }
            }
        }
    }

	public final void onKey(int key) {
		// Keys -5, -6 and -7 all leave the view; clear() drops the singleton, so the next
		// getInstance() builds a fresh, unbound view.
		if (key == -5 || key == -6 || key == -7) {
			this.host.changeState(this.host.previousScreen, true);
			this.clear();
		}
	}

	/**
	 * Sends the reward request to the server.
	 * @return the result of sending the request
	 */
	public final boolean requestReward() {
		// The game state is set to waiting until the reply arrives; loadRewards sets it back to
		// ready.
		this.game.setState(GameContext.STATE_WAITING);
		this.session.rewind();
		// 616 is the request id sent with the rewound outgoing buffer.
		return game.connection.send(616, session.toByteArray());
	}

	/** Get items info from binary data*/
	public final void loadRewards() {
		this.game.setState(GameContext.STATE_READY);
		byte categories = this.reader.readByte();
		this.rewards = new Reward[categories];
		for (int i = 0; i < categories; i++) {
			this.rewards[i] = new Reward();
			this.rewards[i].name = this.reader.readString();
			this.rewards[i].count = this.reader.readByte();
			this.rewards[i].ids = new short[this.rewards[i].count];
			this.rewards[i].levels = new byte[this.rewards[i].count];
			for (int j = 0; j < this.rewards[i].count; j++) {
				this.rewards[i].ids[j] = reader.readShort();
				this.rewards[i].levels[j] = reader.readByte();
			}
			this.rewards[i].current = this.reader.readInt();
			this.rewards[i].max = this.reader.readByte();
		}
	}

	/** Get ready images and open the view*/
	public final void show() {
		// Images must be built after loadRewards, since loadImages reads the rewards array.
		this.loadImages();
		this.host.changeState((byte) -38, true);
	}

	private void clear() {
		this.rewards = null;
		this.instance = null;
	}

}
