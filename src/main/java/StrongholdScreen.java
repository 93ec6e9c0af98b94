/*
 * Shows the stronghold contest map: thirteen nodes with fixed positions and link tables, a moving
 * highlight, a small action menu and a detail box. It exchanges messages 578, 579, 580 and 586
 * with the server through the owner's session. A 578 reply must come first: onNodeData creates the
 * nodes array and fills in the occupants, calls loadResources to add layout and images, and
 * switches the owner to screen -24. paint and handleKey do nothing on any other screen. Keys move
 * the highlight along the links or pick a menu action that sends a request, whose reply returns
 * through handleMessage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StrongholdScreen {
	private Screen2 owner;
	private Image[] images;
	private PlayerData[] nodes;
	/**
	 * Index of the highlighted node; loadResources resets it to 12.
	 */
	private byte selectedNode = 12;
	private byte mode = 0;		    // 0: browse, 1: sub menu, 2: info screen
	/**
	 * Holds the first int of the 578 reply and is not a pixel offset; isSelected compares each
	 * node's mapId with it.
	 */
	private int offsetX = 0;
	/**
	 * Map origin added to every node position; mapY 25 matches the frame drawn at y 25 in paint.
	 */
	private int mapX = 0;
	private int mapY = 25;
	/**
	 * Position of each node before the map origin is added, indexed like nodeNames.
	 */
	private short[][] nodePositions = new short[][]{{155, 95}, {210, 75}, {100, 65}, {160, 125}, {240, 115}, {260, 55}, {220, 30}, {120, 30}, {55, 30}, {50, 70}, {70, 130}, {145, 150}, {225, 150}};
	/**
	 * For each node, the neighbour reached by key codes -1, -2, -3 and -4, in that order.
	 */
	private final byte[][] nodeLinks = new byte[][]{{2, 3, 2, 1}, {6, 4, 0, 5}, {7, 0, 9, 0}, {0, 11, 10, 12}, {5, 12, 1, 10}, {6, 4, 4, 9}, {12, 1, 7, 5}, {11, 2, 8, 6}, {10, 9, 6, 7}, {8, 10, 5, 2}, {9, 11, 9, 3}, {3, 7, 10, 12}, {4, 6, 11, 4}};
	private final String[] nodeNames = new String[]{"Không Minh điện", "Bảo Huyền cung", "Diệu Quang cung", "Tú Lạc cung", "Hoắc Lâm động", "Bồng Vân động", "Chu Lăng động", "Hư Lăng động", "Thái Nguyên động", "Hoa Diệu động", "Kim Đình động", "Đan Hà động", "Kỳ Tiên động"};
	/**
	 * Filled by onDetailData for the detail box; the two name lists start empty.
	 */
	String alliedNames = "";
	String assignedNames = "";
	String occupierName;
	String description;

	public StrongholdScreen(Screen2 gameScreen) {
		this.owner = gameScreen;
	}
	// The stronghold board graph: 13 nodes, each with four neighbour links.

	public final void loadResources() {
		// Needs the nodes already created by onNodeData, which calls this; it only adds layout,
		// images and the highlight.
		this.mode = 0;
		this.selectedNode = 12;
		// Slot 0 is the background, 1 to 3 are the faction icons, and 4 and 5 are the markers
		// drawn by drawNodeMarker.
		this.images = new Image[6];
		if(!GameConfig.noMapBackground) {
			this.images[0] = UiPainter.loadImage("/strongholder/mapbg.png");
		}
		this.images[1] = UiPainter.loadImage("/strongholder/s1.png");
		this.images[2] = UiPainter.loadImage("/strongholder/s2.png");
		this.images[3] = UiPainter.loadImage("/strongholder/s3.png");
		this.images[4] = UiPainter.loadImage("/strongholder/j0.png");
		this.images[5] = UiPainter.loadImage("/strongholder/j1.png");
		for (int i = 0; i < 13; ++i) {
			this.nodes[i].rank = (byte)i;
			this.nodes[i].title = this.nodeNames[i];
			this.nodes[i].x = this.nodePositions[i][0];
			this.nodes[i].y = this.nodePositions[i][1];
			// The link fields are reused: count, timer, direction and speed hold the targets for
			// key codes -1, -2, -3 and -4.
			this.nodes[i].count = this.nodeLinks[i][0];
			this.nodes[i].timer = this.nodeLinks[i][1];
			this.nodes[i].direction = this.nodeLinks[i][2];
			this.nodes[i].speed = this.nodeLinks[i][3];
			// Faction picks the icon: image 1 for node 0, image 2 for nodes 1 to 3, image 3 for
			// the rest.
			if (i == 0) {
				this.nodes[i].faction = 1;
			} else if (i < 4) {
				this.nodes[i].faction = 2;
			} else {
				this.nodes[i].faction = 3;
			}
			// isOnline marks the highlight, so only the starting node 12 begins highlighted.
			this.nodes[i].isOnline = false;
			if (i == 12) {
				this.nodes[i].isOnline = true;
			}
		}
	}

	public final void paint(Graphics graphics) {
		if (this.owner.screenId != -24) {
			return;
		}
		this.owner.drawTitle("Tranh đoạt Tiên Phủ", graphics);
		if (this.images[0] != null && !GameConfig.noMapBackground) {
			// Anchor 6 is VCENTER | LEFT, so the background is centred vertically on y 120.
			graphics.drawImage(this.images[0], this.mapX, 120, 6);
		}
		for (int i = 0; i < 13; ++i) {
			if (this.images[this.nodes[i].faction] != null) {
				graphics.drawImage(this.images[this.nodes[i].faction], this.nodes[i].x + this.mapX, this.nodes[i].y + this.mapY, GameConfig.anchorTopLeft);
			}
			// A node with mapId -1 gets no name label. Otherwise the name is drawn green when
			// isSelected matches the id from the 578 reply, and red when it does not.
			if (this.nodes[i].mapId != -1) {
				if (this.isSelected(this.nodes[i].mapId)) {
					this.drawColoredLabel(this.nodes[i].nickname, (short)(this.nodes[i].x + this.mapX), (short)(this.nodes[i].y + this.mapY), graphics, (byte)0);
				} else {
					this.drawColoredLabel(this.nodes[i].nickname, (short)(this.nodes[i].x + this.mapX), (short)(this.nodes[i].y + this.mapY), graphics, (byte)1);
				}
			}
			// Markers are drawn only at stage 1, which onNodeSelect sets on success.
			if (this.nodes[i].stage == 1) {
				this.drawNodeMarker(graphics, i);
			}
		}
		// A second pass, so the highlight label and corner marks sit above every node icon.
		for (int i = 0; i < 13; ++i) {
			if (!this.nodes[i].isOnline) continue;
			this.drawLabel(this.nodes[i].title, (short)(this.nodes[i].x + this.mapX), (short)(this.nodes[i].y + this.mapY), graphics);
			this.drawSelector((short)(this.nodes[i].x + this.mapX), (short)(this.nodes[i].y + this.mapY), 16, 16, graphics);
		}
		UiPainter.drawFrame(0, 25, 320, 189, 1184274, graphics);
		UiPainter.drawFooter("Thao ta\u0301c", "Trở lại", graphics);
		// Mode 1 paints the owner's sub menu over the map, and mode 2 the detail box.
		if (this.mode == 1) {
			this.owner.subMenu.paint(graphics);
		} else if (this.mode == 2) {
			String[] lines;
			// Box height is the wrapped lines plus four heading rows, times lineHeight, plus 20
			// pixels. Shift binds looser than minus, so the top is (240 - height) / 2. With
			// lineHeight 16 and 2 lines, height is 116 and top is 62.
			int boxHeight = ((lines = UiPainter.wrapText(this.description, 280, GameConfig.font)).length + 4) * GameConfig.lineHeight + 20;
			int boxTop = 240 - boxHeight >> 1;
			UiPainter.drawShadowBox(10, boxTop, 300, boxHeight, -2, graphics);
			UiPainter.drawString(new StringBuffer().append("Tiên Phủ danh:").append(this.nodes[selectedNode].title).toString(), 20, boxTop + 5 + 0 * GameConfig.lineHeight, 20, -1, 16494429, graphics);
			UiPainter.drawString(new StringBuffer().append("Chiếm lĩnh bang:").append(this.occupierName).toString(), 20, boxTop + 5 + 1 * GameConfig.lineHeight, 20, -1, 16494429, graphics);
			UiPainter.drawString(new StringBuffer().append("Giao chiến bang:").append(this.assignedNames).toString(), 20, boxTop + 5 + 2 * GameConfig.lineHeight, 20, -1, 16494429, graphics);
			UiPainter.drawString(new StringBuffer().append("Tuyên chiến bang:").append(this.alliedNames).toString(), 20, boxTop + 5 + 3 * GameConfig.lineHeight, 20, -1, 16494429, graphics);
			// Description lines start at row 4, below the four headings.
			for (int i = 0; i < lines.length; ++i) {
				UiPainter.drawString(lines[i], 20, boxTop + 5 + (i + 4) * GameConfig.lineHeight, 20, -1, 16494429, graphics);
			}
		}
	}

	public final void handleKey(int variableName) {
		if (this.owner.screenId != -24) {
			return;
		}
		if (this.mode == 0) {
			// In browse mode, each of the four key codes moves the highlight along the matching
			// link unless that link is -1. It clears isOnline on the old node and sets it on the
			// new one.
			if (variableName == -3) {
				if (this.nodes[this.selectedNode].direction != -1) {
					this.nodes[this.selectedNode].isOnline = false;
					this.selectedNode = this.nodes[this.selectedNode].direction;
					this.nodes[this.selectedNode].isOnline = true;
				}
			} else if (variableName == -1) {
				if (this.nodes[this.selectedNode].count != -1) {
					this.nodes[this.selectedNode].isOnline = false;
					this.selectedNode = this.nodes[this.selectedNode].count;
					this.nodes[this.selectedNode].isOnline = true;
				}
			} else if (variableName == -4) {
				if (this.nodes[this.selectedNode].speed != -1) {
					this.nodes[this.selectedNode].isOnline = false;
					this.selectedNode = this.nodes[this.selectedNode].speed;
					this.nodes[this.selectedNode].isOnline = true;
				}
			} else if (variableName == -2) {
				if (this.nodes[this.selectedNode].timer != -1) {
					this.nodes[this.selectedNode].isOnline = false;
					this.selectedNode = this.nodes[this.selectedNode].timer;
					this.nodes[this.selectedNode].isOnline = true;
				}
			} else if (variableName == -5 || variableName == -6) {
				this.mode = 1;
				this.owner.subMenu = new OptionMenu2(new String[]{"Va\u0300o", "Tuyên chiến", "Ki\u00ea\u0309m tra"});
			} else if (variableName == -7) {
				this.owner.changeState(this.owner.previousScreen, false);
			}
		} else if (this.mode == 1) {
			if (variableName == -6 || variableName == -5) {
				// The chosen entry sends its request and the screen stays in mode 1; a 586 reply
				// later switches to the detail box.
				switch (this.owner.subMenu.selectedIndex) {
					case 0: {
						// The side the player enters on: 0 his guild's own node (green), 1 another.
						this.owner.session.selectedSide = (byte)(this.isSelected(this.nodes[this.selectedNode].mapId) ? 0 : 1);
						this.sendMove();
						break;
                    }
					case 1: {
						this.sendOpenNode();
						break;
                    }
					case 2: {
						this.sendAttack();
						break;
                    }
					case 3: {
						this.mode = 0;
						break;
					}
					default:
						break;
				}
			} else if (variableName == -7) {
				this.mode = 0;
			} else if (this.owner.subMenu != null) {
				this.owner.subMenu.handleKey(variableName);
			}
		} else if (this.mode == 2) {
			// Any key closes the detail box and returns to the menu.
			this.mode = 1;
		}
	}

	/**
	 * Dispatches server replies by message id; unknown ids are ignored.
	 */
	public final void handleMessage(int messageId) {
		switch (messageId) {
			case 578: {
				this.onNodeData();
				break;
			}
			case 579: {
				this.onEnter();
				break;
			}
			case 580: {
				this.onNodeSelect();
				break;
			}
			case 586: {
				this.onDetailData();
			}
		}
	}

	private void onNodeData() {
		// Reads the 578 reply: one int kept in offsetX and a string that is discarded. Then, for
		// each of the 13 nodes, it reads an int id, a name and two stage bytes.
		this.owner.session.begin(GameContext.READ_OP);
		this.offsetX = this.owner.session.reader.readInt();
		this.owner.session.reader.readString();
		// A new array replaces any old nodes, so loadResources rebuilds the highlight and layout.
		this.nodes = new PlayerData[13];
		for (int i = 0; i < 13; ++i) {
			this.nodes[i] = new PlayerData();
			this.nodes[i].mapId = this.owner.session.reader.readInt();
			this.nodes[i].nickname = this.owner.session.reader.readString();
			this.nodes[i].stage = this.owner.session.reader.readByte();
			this.nodes[i].subStage = this.owner.session.reader.readByte();
		}
		this.loadResources();
		this.owner.changeState((byte)-24, true);
	}

	/**
	 * Reply to 580: a result byte, then a text. On result 1, the selected node gets stage and
	 * subStage 1, so paint draws its two j1 markers.
	 */
	private void onNodeSelect() {
		this.owner.session.begin(GameContext.READ_OP);
		byte result;
		if ((result = this.owner.session.reader.readByte()) == 1) {
			String string = this.owner.session.reader.readString();
			this.nodes[this.selectedNode].stage = 1;
			this.nodes[this.selectedNode].subStage = 1;
			this.owner.session.showText(string);
		} else {
			String string = this.owner.session.reader.readString();
			this.owner.session.showText(string);
		}
	}

	/** Entering (579): result 1 with the text and where the player now stands, else the text of the refusal. */
	private void onEnter() {
		this.owner.session.begin(GameContext.READ_OP);
		byte result = this.owner.session.reader.readByte();
		String string = this.owner.session.reader.readString();
		if (result == 1) {
			// The two shorts are read only on success, in argument order from left to right.
			this.owner.session.tileMap.currentUnit.moveTo(this.owner.session.reader.readShort(), this.owner.session.reader.readShort(), false);
			this.owner.changeState(GameContext.IN_GAME, false);
		}
		this.owner.session.showText(string);
	}

	private void onDetailData() {
		// Reset first because the allied names are appended to it below.
		this.alliedNames = "";
		this.owner.session.begin(GameContext.READ_OP);
		this.occupierName = this.owner.session.reader.readString();
		this.assignedNames = this.owner.session.reader.readString();
		// assignedNames joins two strings with a space.
		this.assignedNames = new StringBuffer().append(this.assignedNames).append(" ").append(this.owner.session.reader.readString()).toString();
		byte count = this.owner.session.reader.readByte();
		// A count byte comes before the allied names, and each name is appended with a leading
		// space, so names A and B give " A B". A count of zero or below adds none.
		for (int i = 0; i < count; ++i) {
			String string = this.owner.session.reader.readString();
			this.alliedNames = new StringBuffer().append(this.alliedNames).append(" ").append(string).toString();
		}
		this.description = this.owner.session.reader.readString();
		// Mode 2 makes paint show the detail box.
		this.mode = 2;
	}

	protected final boolean sendOpenNode() {
		// Each request rewinds the session writer and sends the selected node index as one byte
		// under its message id, returning what connection.send returns.
		this.owner.session.begin(GameContext.WRITE_OP);
		this.owner.session.writer.rewind();
		this.owner.session.writer.writeByte(this.selectedNode);
		return this.owner.session.connection.send(580, this.owner.session.writer.toByteArray());
	}

	protected final boolean sendAttack() {
		this.owner.session.begin(GameContext.WRITE_OP);
		this.owner.session.writer.rewind();
		this.owner.session.writer.writeByte(this.selectedNode);
		return this.owner.session.connection.send(586, this.owner.session.writer.toByteArray());
	}

	protected final boolean sendMove() {
		this.owner.session.begin(GameContext.WRITE_OP);
		this.owner.session.writer.rewind();
		this.owner.session.writer.writeByte(this.selectedNode);
		// After the node, sends the side byte chosen in handleKey.
		this.owner.session.writer.writeByte(this.owner.session.selectedSide);
		return this.owner.session.connection.send(579, this.owner.session.writer.toByteArray());
	}

	private void drawSelector(int x1, int y1, int w, int h, Graphics graphics) {
		graphics.setColor(255, 255, 0);
		// Switches every three ticks between an outer and an inner pair of corner marks, so the
		// selector pulses.
		if (GameContext.animTick % 6 < 3) {
			UiPainter.drawCornerMarks(x1, y1, w - 1, h - 1, 3, graphics);
			UiPainter.drawCornerMarks(x1 - 1, y1 - 1, w + 1, h + 1, 4, graphics);
		} else {
			UiPainter.drawCornerMarks(x1 + 2, y1 + 2, w - 5, h - 5, 4, graphics);
			UiPainter.drawCornerMarks(x1 + 1, y1 + 1, w - 3, h - 3, 3, graphics);
		}
	}

	private void drawLabel(String textstring, short x, short y, Graphics graphh) {
		int boxWidth = GameConfig.font.stringWidth(textstring) + 8;
		// The label is centred 8 pixels right of the node position and 30 below it, in a box 8
		// pixels wider than the text.
		short centerX = (short)(x + 8);
		short centerY = (short)(y + 30);
		UiPainter.drawStatusBox(centerX - boxWidth / 2, centerY - GameConfig.lineHeight / 2, boxWidth, GameConfig.lineHeight, 2828325, graphh);
		UiPainter.drawString(textstring, centerX, centerY - GameConfig.lineHeight / 2, GameConfig.textAnchor, -1, 16762624, graphh);
	}

	private void drawColoredLabel(String textlabel, short x, short y, Graphics graphics, byte n) {
		int boxWidth = GameConfig.font.stringWidth(textlabel) + 8;
		short centerX = (short)(x + 8);
		// Drawn 10 pixels above the node. The box colour is fixed; only the text colour depends on
		// n, with 0 giving green and anything else red.
		short centerY = (short)(y - 10);
		int textColor = n == 0 ? 65280 : 16711680;
		UiPainter.drawStatusBox(centerX - boxWidth / 2, centerY - GameConfig.lineHeight / 2, boxWidth, GameConfig.lineHeight, 16711680, graphics);
		UiPainter.drawString(textlabel, centerX, centerY - GameConfig.lineHeight / 2, GameConfig.textAnchor, -1, textColor, graphics);
	}

	private void drawNodeMarker(Graphics graphics, int n) {
		// subStage 1 draws the j1 image twice, 8 pixels left and 13 right of the node; subStage 2
		// draws j0 once; other values draw nothing.
		switch (this.nodes[n].subStage) {
			case 1: {
				graphics.drawImage(this.images[5], this.nodes[n].x + this.mapX - 8, this.nodes[n].y + this.mapY, GameConfig.anchorTopLeft);
				graphics.drawImage(this.images[5], this.nodes[n].x + this.mapX + 13, this.nodes[n].y + this.mapY, GameConfig.anchorTopLeft);
				break;
			}
			case 2: {
				graphics.drawImage(this.images[4], this.nodes[n].x + this.mapX, this.nodes[n].y + this.mapY, GameConfig.anchorTopLeft);
			}
		}
	}

	/**
	 * True when the node's id equals the first int from the 578 reply.
	 */
	private boolean isSelected(int n) {
		if (this.offsetX == n) {
			return true;
		}
		return false;
	}
}
