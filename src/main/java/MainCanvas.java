/*
 * Front canvas shown before the game proper: network choice, server list, connecting, error and
 * exit screens. A thread started by the constructor loops about every 100 ms, calling tick and
 * then render. Key events only store a mapped code in volatile fields, and tick handles that code
 * at most once per loop. setState records a state and subState and prepares that screen;
 * handleAction and render then use the state to pick a key handler and a painter. Once a server is
 * picked, the connecting screen calls dispose, which stops the loop and hands control to the
 * host's game screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {

	private boolean paused = false;
	/**
	 * Cycles through 0 to 79 in run; setState(-3) resets it to 0.
	 */
	private byte frame = 0;
	private ScreenManager host;
	public Graphics graphics;
	/**
	 * -1000 means no key is pending; tick clears it after every loop, whether or not the key was
	 * handled.
	 */
	private volatile int pendingKey = -1000;
	/**
	 * True only between a press and its release; a key released before tick runs is dropped,
	 * because keyReleased also overwrites pendingKey.
	 */
	private volatile boolean keyHeld = false;
	/**
	 * Cleared by stopGame and stopNetwork; the loop then ends at its next check, and no render
	 * follows a tick that cleared it.
	 */
	private volatile boolean running = true;
	/**
	 * Set by setServers and indexed by selectedIndex in onListKey and drawServerList.
	 */
	private String[][] serverRows = (String[][]) null;
	/**
	 * Frames painted while connecting with subState -5; dispose runs when it reaches 2.
	 */
	private int connectFrames = 0;
	private String message = "", connectMessage = "", statusText = "";
	/**
	 * While it is 1, handleAction drops every key except -5, -6 and -7.
	 */
	private byte confirmState = 0;
	// 1: waiting user confirm ; 2: user confirmed;
	private byte loadingTimer = 10;
	/**
	 * In state -2 this is the network choice, 0 or 1; in state -5 it is the chosen server row.
	 */
	private byte selectedIndex = 0;
	/**
	 * subState tells setState(-8) and drawConnecting which screen the state was entered from.
	 */
	private byte state = -1, subState = -1;
	// -8: main; -7: dialog; -6: exit; -5: server list;
	// -4: network error; -3: connecting; -2:network option; -1: loading;
	private Image loadingImage = null;
	private Screen listScreen = null;
	private ChoiceMenu dialog = null;
	private ScreenHandler engine = null;

	public MainCanvas(ScreenManager host) {
		// false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		super.setFullScreenMode(true);
		// Fetched once; render draws into it and run shows the result with flushGraphics.
		this.graphics = super.getGraphics();
		this.host = host;
		this.engine = new ScreenHandler(this);
		ScreenHandler.updateServerAddress();
		// The main state starts with subState -9; the first start (nothing saved yet) asks for the
		// network first.
		this.setState(GameConfig.hasSaveData ? (byte) -8 : (byte) -2, (byte) -9);
		if (GameConfig.autoConnect) {
			this.engine.connect();
		}

		// Started last, so the first tick already sees the state set above.
		new Thread(this).start();
	}

	/**
	 * Ends the front screens: stopNetwork also clears running, so the loop thread stops after its
	 * current frame.
	 */
	public final void dispose() {
		// The menu's music ends where the game begins.
		GameConfig.music.stop();
		this.stopNetwork();
		if (this.listScreen != null) {
			this.listScreen.clearElements();
		}

		this.listScreen = null;
		this.dialog = null;
		this.serverRows = (String[][]) null;
		this.loadingImage = null;
		this.graphics = null;
		this.message = null;
		this.connectMessage = null;
		this.statusText = null;
		this.engine.release();
		this.engine = null;
		// Needs host, so it must run before host is cleared on the next line.
		this.host.showGameScreen();
		this.host = null;
	}

	public final void stopGame() {
		this.running = false;
		this.host.exitGame();
	}

	public final void stopNetwork() {
		Engine.getInstance().stop();
		this.running = false;
	}

	/** Call repaint 100ms/time. */
	public final void run() {
		while (running) {
			// frame wraps after 79, giving 80 values.
			if (frame == 79) {
				frame = 0;
			} else {
				frame++;
			}
			long loopStart = UiPainter.currentTime();
			tick();
			// tick can end the loop, for instance through dispose, which nulls graphics, so render
			// is skipped in that case.
			if (running) {
				render();
				super.flushGraphics();
			}
			// Sleeps only for the rest of the 100 ms: a 30 ms frame waits 70 ms, while a frame of
			// 100 ms or more just yields. wait needs the monitor, hence the synchronized block.
			long elapsed = UiPainter.currentTime() - loopStart;
			try {
				if (elapsed < 100L) {
					synchronized (this) {
						this.wait(100L - elapsed);
					}
				} else {
					Thread.yield();
				}
			} catch (InterruptedException ignored) {}
		}
	}

	public final void keyPressed(int key) {
		// mapKey turns the device key code into the code that the handlers compare against.
		this.pendingKey = GameConfig.mapKey(key);
		this.keyHeld = true;
	}

	/**For button released*/
	public final void keyReleased(int key) {
		this.pendingKey = GameConfig.mapKey(key);
		this.keyHeld = false;
	}

	private void tick() {
		// An engine timeout shows the network error screen and keeps the current state as its
		// subState, unless the screen handler deals with the disconnect itself.
		if (Engine.getInstance().checkTimeout() && !this.engine.handlesDisconnect()) {
			this.setState((byte) -4, this.state);
		}

		// inputLocked blocks every key.
		if (this.pendingKey != -1000 && keyHeld && !GameConfig.inputLocked) {
			this.handleAction();
		}

		this.pendingKey = -1000;
	}

	/**Initialize UI and actions*/
	public final void setState(byte state, byte subState) {
		this.state = state;
		this.subState = subState;
		// Every state change restarts the shared loading progress at 0.
		UiPainter.loadingProgress = 0;
		switch (state) {
			case -8:
				// Once the handler is ready, returning to state -8 only makes this canvas current
				// again.
				if (ScreenHandler.ready) {
					this.showCanvas();
				} else {
					this.loadingImage = null;
					// Back from the exit question (-6) or the server list (-5) the menu shows again
					// without a new login; elsewhere the saved account logs in, and, as at the start,
					// the menu shows meanwhile.
					if (subState != -6 && subState != -5) {
						this.engine.begin();
					}
					// With subState -9 this step is skipped, because the constructor already
					// connects when autoConnect is set.
					if (subState != -9) {
						this.engine.connect();
					}
				}
				return;
			case -7:
				this.dialog = new ChoiceMenu(null, GameConfig.portalUrl, 16777215, null, (byte) 2);
				return;
			case -6: //User want to quit
				return;
			case -5: // Initialize server list status screen
				this.selectedIndex = 0;
				// With no server list yet, the connecting screen (subState -5) is shown instead,
				// and it disposes after two frames.
				if (listScreen == null) {
					this.setState((byte) -3, (byte) -5);
					return;
				}
				return;
			case -4:
				// The message depends on the engine: still searching, finished, or otherwise
				// failed.
				if(Engine.getInstance().isSearching()) {
					statusText = "Ti\u0300nh tra\u0323ng ma\u0323ng kh\u00f4ng t\u00f4\u0301t, \u0111ang ti\u0300m ma\u0323ng, xin \u0111\u01a1\u0323i";
				}else if (Engine.getInstance().isFinished()) {
					statusText = "Ma\u0323ng l\u00f4\u0303i, ha\u0303y \u0111\u0103ng nh\u00e2\u0323p la\u0323i";
				}else {
					statusText = "Ma\u0323ng l\u00f4\u0303i, trong ca\u0301ch th\u01b0\u0301c li\u00ean k\u00ea\u0301t ba\u0323n ha\u0303y thay \u0111\u00f4\u0309i thi\u00ea\u0301t l\u00e2\u0323p li\u00ean k\u00ea\u0301t ma\u0323ng.";
				}
				return;
			case -3: // Connecting
				frame = 0;
				// Only subState -9 starts a connection from here.
				if(subState == -9) {
					connectMessage = "\u0111ang li\u00ean k\u00ea\u0301t...";
					this.engine.connect();
				}
				return;
			case -2:
				this.selectedIndex = 0;
				this.loadLoadingImage();
				message = "Ta\u0300i khoa\u0309n di \u0111\u00f4\u0323ng ha\u0303y cho\u0323n ma\u0323ng di \u0111\u00f4\u0323ng, ta\u0300i khoa\u0309n li\u00ean th\u00f4ng cho\u0323n ma\u0323ng li\u00ean th\u00f4ng, \u201cca\u0301ch th\u01b0\u0301c li\u00ean k\u00ea\u0301t\u201d co\u0301 th\u00ea\u0309 ti\u00ea\u0301n ha\u0300nh s\u01b0\u0309a \u0111\u00f4\u0309i thu\u0309 c\u00f4ng khi \u201cB\u0103\u0301t \u0111\u00e2\u0300u tro\u0300 ch\u01a1i\u201d!";
				return;
			case -1: // Loading screen
				this.loadLoadingImage();
				return;
			default:
				return;
		}
	}

	private void handleAction() {
		// The first accepted key moves confirmState to 2, so the next keys pass again.
		if (this.confirmState == 1) {
			if (this.pendingKey != -5 && this.pendingKey != -6 && this.pendingKey != -7) {
				return;
			}
			this.confirmState = 2;
		}

		switch (this.state) {
			case -8:
				this.engine.onKey(this.pendingKey);
				return;
			case -7:
				this.onDialogKey(this.pendingKey);
				return;
			case -6:
				this.onSettingsKey(this.pendingKey);
				return;
			case -5: // Server list status
				this.onListKey(this.pendingKey);
				return;
			case -4:
				this.onConfirmKey(this.pendingKey);
				return;
			case -2:
				this.onLoadingKey(this.pendingKey);
				return;
			// The loading and connecting screens take no keys.
			case -1:
			case -3:
				return;
			default:
		}
	}

	private void loadLoadingImage() {
		this.selectedIndex = 0;
		// Loaded once and kept until dispose clears it.
		if (this.loadingImage == null) {
			this.loadingImage = UiPainter.loadImage("/loading1.png");
		}
	}

	private void drawLoading(Graphics g) {
		UiPainter.drawBox(0, 0, 320, 240, 0x121212, g);
		// Anchor 33 is HCENTER|BOTTOM, so the image sits centred with its bottom edge at y 90.
		g.drawImage(this.loadingImage, 160, 90, 33);
		if (this.loadingTimer >= 0) {
			this.loadingTimer--;
			return;
		} else {
			// Music is turned off before the main state is entered with subState -1.
			MidiPlayer.enabled = false;
			this.setState((byte) -8, (byte) -1);
		}
	}

	private void onLoadingKey(int key) {
		// Any key from -1 to -4 flips the choice between 0 and 1; -5 confirms it, and every other
		// key is ignored.
		if (key != -3 && key != -1 && key != -4 && key != -2) {
			if (key == -5) {
				// The two choices are the connection modes 0 and 1 (LoginScreen's network settings).
				GameConfig.connectionMode = this.selectedIndex;
				ScreenHandler.updateServerAddress();
				// With save data set, the constructor will next start in state -8 and skip this
				// screen.
				GameConfig.hasSaveData = true;
				this.setState((byte) -8, (byte) -2);
			}

			return;
		} else {
			this.selectedIndex = (byte) (this.selectedIndex == 0 ? 1 : 0);
		}
	}

	private void onListKey(int key) {
		if (this.listScreen == null) {
			return;
		}
		// The list moves its focus first; selectedIndex then follows the focused element's
		// selected row.
		this.listScreen.handleKey(key);
		if(this.listScreen.selectedMenuElement != -1) {
			IconElement tmp = ((IconElement) this.listScreen.getFocusedElement());
			this.selectedIndex = (byte) tmp.getSelectedIndex();
		}
		switch (key) {
			case -6:
			case -5:
				// A row with a non-empty column 5 is not entered: fadeActive makes drawServerList
				// show that column's text instead.
				if (!this.serverRows[this.selectedIndex][5].equals("")) {
					GameConfig.fadeActive = true;
					return;
				}
				GameConfig.serverId = (byte) Integer.parseInt(this.serverRows[this.selectedIndex][0]);
				NetworkConnection.url = "socket://" + this.serverRows[this.selectedIndex][2];
				// Connecting with subState -5 leads to dispose two frames later; the list is no
				// longer needed, so it is cleared.
				this.setState((byte) -3, (byte) -5);
				if (this.listScreen != null) {
					this.listScreen.clearElements();
					this.listScreen = null;
					return;
				}
				return;
			case -4:
			default:
				return;
			case -7:
				if (this.listScreen != null) {
					this.listScreen.clearElements();

					this.listScreen = null;
				}
				// subState -5 shows the menu again without a new login.
				this.setState((byte) -8, (byte) -5);
		}
	}

	/**For all to paint on the canvas*/
	public final void render() {
		// The font is set every frame because painters may change it.
		this.graphics.setFont(GameConfig.font);
		switch (this.state) {
			case -8: // Main canvas
				this.engine.paint(this.graphics);
				return;
			case -7: // Dialog
				this.drawDialog(this.graphics);
				return;
			case -6: // Exit confirmation
				this.drawExitConfirm(this.graphics);
				return;
			case -5: // Server list
				this.drawServerList(this.graphics);
				return;
			case -4: // Network error message
				// statusText was chosen by setState(-4).
				UiPainter.drawDialogButtons(this.graphics, statusText, (byte) 0);
				return;
			case -3: // Connecting status
				this.drawConnecting(this.graphics);
				return;
			case -2:
				this.drawNetworkChoice(this.graphics);
				return;
			case -1:
				this.drawLoading(this.graphics);
				return;
			default:
		}
	}

	/**Ask user if want to quit or not*/
	private void drawExitConfirm(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		// x is 160 minus half the text width, which centres the text; y is 120 minus the width of
		// the first word.
		UiPainter.drawString("Xa\u0301c nh\u00e2\u0323n thoa\u0301t?",
				160 - (UiPainter.textWidth("Xa\u0301c nh\u00e2\u0323n thoa\u0301t?") >> 1),
				120 - UiPainter.textWidth("Xa\u0301c"), GameConfig.defaultAnchor, -1, 0xffffff, g);
		UiPainter.drawFooter("C\ufffd", "Kh\ufffd", g);
	}

	private void drawDialog(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		g.setColor(16777215);
		UiPainter.drawFooter("Xa\u0301c nh\u00e2\u0323n", "Thoa\u0301t", g);
		this.dialog.render(g);
	}

	private void drawNetworkChoice(Graphics g) {
		UiPainter.drawBox(0, 0, 320, 240, 1184274, g);
		int y = 0;
		g.drawImage(this.loadingImage, 160, 70, 33);
		UiPainter.drawWrappedTextStyled(this.message, 10, 80, 300, 20, -1, 0xffffff, g);
		// The choices start below the wrapped message: 3 lines with a lineHeight of 15 give y = 85
		// + 45 = 130.
		y = 85 + GameConfig.lineHeight * UiPainter.wrapText(this.message, 300, GameConfig.font).length;
		String first, second;
		if (this.selectedIndex == 0) {
			first = "[  Ma\u0323ng di \u0111\u00f4\u0323ng  ]";
			second = "Ma\u0323ng li\u00ean th\u00f4ng";
		} else {
			first = "Ma\u0323ng di \u0111\u00f4\u0323ng";
			second = "[  Ma\u0323ng li\u00ean th\u00f4ng  ]";
		}
		// Anchor 17 is HCENTER|TOP; the selected choice is bracketed and drawn in 0x00FF00, the
		// other in 0xFFFFFF.
		UiPainter.drawString(first, 160, y, 17, 0, this.selectedIndex == 0 ? 65280 : 16777215, g);
		UiPainter.drawString(second, 160, y + 5 + GameConfig.lineHeight, 17, 0, this.selectedIndex == 1 ?
				65280 : 16777215, g);
	}

	/**Used to set data that include available servers for player.
	 *
	 * @param mainMenu server rows; column 0 is the server id, 2 the address, 5 a notice
	 * @param values table cells shown in the server list
	 */
	public final void setServers(String[][] mainMenu, String[][] values) {
		// A null table changes nothing, not even serverRows.
		if (values == null) {
			return;
		}
		this.serverRows = mainMenu;

		// The old list is cleared before it is replaced by a fresh one built from the layout
		// resource.
		if (this.listScreen != null) {
			this.listScreen.clearElements();
		}

		this.listScreen = null;
		this.listScreen = new Screen();
		this.listScreen.loadFromResource("/data/ui/SNP_List.bin");
		IconElement listElement;
		(listElement = (IconElement) this.listScreen.getElement((byte) 0)).setHeader(
				new String[]{"Ma\u0301y chu\u0309", "Nh\u00e2n v\u00e2\u0323t", "Tra\u0323ng tha\u0301i"},
				2829363, 16762624);
		listElement.selectionColor = 9266715;

		for (int i = 0; i < values.length; i++) {
			// Each row gets one cell per list column, so every values[i] must have at least
			// getColumnCount() entries.
			MenuItemRow[] options = new MenuItemRow[listElement.getColumnCount()];
			for (int j = 0; j < listElement.getColumnCount(); j++) {
				(options[j] = new MenuItemRow()).setup(null, new int[]{GameConfig.rowStyle}, new String[]{values[i][j]}, null, null, -1, null, j != 0);
			}

			listElement.addRow(options);
		}

		// Sending the table's focus key puts focus on the table before rows are picked.
		this.listScreen.handleKey(listElement.focusKey);
		this.listScreen.selectionMode = 2;
	}

	private void drawServerList(Graphics g) {
		UiPainter.drawStripedBackground(0, 0, 320, 240, 3293552, g);
		UiPainter.drawPanelFrameFilled(0, 0, 320, UiPainter.headerHeight, 2828325, 3293552, g);
		UiPainter.drawString("Cho\u0323n ma\u0301y chu\u0309", 160, 5, GameConfig.centerAnchor, -1, 16762624, g);
		UiPainter.drawFooterColored("Va\u0300o", "Tr\u1edf l\u1ea1i", 3293552, g);
		if (this.listScreen != null) {
			this.listScreen.paint(g);
		}

		if (GameConfig.fadeActive) {
			UiPainter.drawTimedMessage(g, this.serverRows[this.selectedIndex][5]);
		}
	}

	private void drawConnecting(Graphics g) {
		UiPainter.drawLoadingScreen(g);
		UiPainter.drawString(this.connectMessage, 160, 130, GameConfig.centerAnchor, -1, 0xFFC700, g);
		// connectFrames stops at 2, so dispose runs only once.
		if (this.subState == -5) {
			if (this.connectFrames < 2) {
				this.connectFrames++;
				if (this.connectFrames == 2) {
					this.dispose();
				}
			}
		}
	}

	/**
	 * Network error screen: -5 or -6 return to the menu if the engine is still searching (subState
	 * -10 logs in and connects again), and otherwise stop the game.
	 */
	private void onConfirmKey(int key) {
		if (key == -6 || key == -5) {
			if (Engine.getInstance().isSearching()) {
				this.setState((byte) -8, (byte) -10);
				Engine.getInstance().alertPending = false;
			} else {
				this.stopGame();
			}
		}
	}

	/**
	 * Exit question: -5 or -6 go to the portal dialog, and -7 returns to the menu without a new
	 * login.
	 */
	private void onSettingsKey(int key) {
		if (key != -6 && key != -5) {
			if (key == -7) {
				this.setState((byte) -8, (byte) -6);
			}
		} else {
			this.setState((byte) -7, (byte) -6);
		}

	}

	/**
	 * -5 or -6 open the portal URL and exit, -7 stops the game, and every other key goes to the
	 * dialog.
	 */
	private void onDialogKey(int key) {
		if (key != -6 && key != -5) {
			if (key == -7) {
				this.stopGame();
			} else {
				this.dialog.onKey(key);
			}
		} else {
			String url = GameConfig.portalUrl;
			UiPainter.openPlatformUrl(this.host.midlet, url);
			this.host.exitGame();
		}

	}

	public final void forwardKey(byte code) {
		this.engine.handleCode(code);
	}

	public final void showCanvas() {
		Display.getDisplay(this.host.midlet).setCurrent(this);
	}

	protected final void hideNotify() {
		// Music stops only in the main state; paused remembers this so that showNotify restarts
		// only music it stopped.
		if (MidiPlayer.enabled && this.state == -8) {
			GameConfig.music.stop();
			this.paused = true;
		}

	}

	protected final void showNotify() {
		if (MidiPlayer.enabled && this.state == -8 && this.paused) {
			GameConfig.music.play("/mid/0.mid");
			this.paused = false;
		}

	}
}
