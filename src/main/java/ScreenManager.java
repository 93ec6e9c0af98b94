/*
 * Loads the game's configuration and switches the MIDlet display between a menu canvas and a game
 * screen, each built only when needed. The constructor must load configuration and fetch the
 * MIDlet before showing the menu, because show() gets the Display from the MIDlet.
 * takePendingState runs a background wipe and reopen of the record stores. It reports progress
 * through the static pendingState, which the worker thread sets via setPendingState.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ScreenManager {
	public MainCanvas menuScreen = null;
	public Screen2 gameScreen;
	/**
	 * Progress of the store wipe: -1 idle, 0 running, 1 finished but not yet reported. It is
	 * static so the worker thread can set it.
	 */
	private static byte pendingState = -1;
	public static DataStore dataStore;
	public GameMIDlet midlet;

	public ScreenManager() {
		this.loadConfig();
		this.midlet = GameMIDlet.getInstance();
		this.showMenu();
	}

	/**
	 * Runs once from the constructor, and the channel file is read after the defaults. The stores
	 * are wiped when there is no saved user info, or when RecordCache.isNewer reports true for the
	 * version string. They are opened in every branch.
	 */
	private void loadConfig() {
		GameConfig.loadDefaults();
		GameConfig.loadLocale();
		dataStore = new DataStore();
		this.readChannelFile("/Channels.bin");
        GameConfig.hasSaveData = RecordCache.loadUserInfo();
        if (!GameConfig.hasSaveData) {
            RecordCache.deleteAllStores();
            GameConfig.version = "2009-12-18-00";
            RecordCache.openStores();
        } else if (RecordCache.isNewer("2009-12-18-00")) {
            RecordCache.deleteAllStores();
            GameConfig.version = "2009-12-18-00";
            // Unlike the no-save branch, this one writes the user info again after setting the
            // version.
            RecordCache.saveUserInfo();
            RecordCache.openStores();
        } else {
            RecordCache.openStores();
        }
	}

	// ------------------------------------------------------------------
	// Phương thức hiển thị màn hình
	// ------------------------------------------------------------------
	public final void show(Displayable disp) {
	    Display.getDisplay(this.midlet).setCurrent(disp);
    }

	public final void showMenu() {
        if (this.menuScreen == null) {
            this.menuScreen = new MainCanvas(this);
        }
        this.show(this.menuScreen);
    }

	public final void showGameScreen() {
        // The menu is dropped while playing; releaseGameScreen rebuilds it.
        this.menuScreen = null;
        if (this.gameScreen == null) {
            this.gameScreen = new Screen2(this);
        }
        this.show(this.gameScreen);
        GameConfig.loading = false;
        RecordCache.collectGarbage();
    }

	public final void releaseGameScreen() {
        this.gameScreen = null;
        // Rebuilds the menu but does not display it, so the caller still has to show it.
        if (this.menuScreen == null) {
            this.menuScreen = new MainCanvas(this);
        }
        System.gc();
	}

	/**
	 * Marks ScreenHandler ready and, only while a menu exists, moves the menu to state -8/-10.
	 */
	public final void notifyTimeout(String string) {
        ScreenHandler.ready = true;
        if (this.menuScreen != null) {
            this.menuScreen.setState((byte)-8, (byte)-10);
        }
	}

	public final void forwardKey(byte by) {
        if (this.menuScreen != null) {
            this.menuScreen.forwardKey(by);
        }
	}

	/**
	 * Meant to be polled. The first call from idle starts the worker and returns 0, and calls
	 * while it runs also return 0. The first call after it finishes returns 1 and resets to -1, so
	 * the next call starts a new wipe.
	 */
	public final byte takePendingState() {
        if (pendingState == -1) {
            pendingState = 0;
            new Thread(){
                public final void run() {
                    RecordCache.deleteAllStores();
                    RecordCache.collectGarbage();
                    RecordCache.openStores();
                    ScreenManager.setPendingState((byte)1);
                    GameConfig.updating = false;
                }
            }.start();
            return pendingState;
        }
        if (pendingState == 1) {
            pendingState = -1;
            return 1;
        }
        return pendingState;
	}

	/**
	 * Reads the channel entries from the given resource: name, an unused
	 * field, host and path.
	 */
	public final void readChannelFile(String fileName) {
		try {
			// If the resource is absent, getResourceAsStream returns null and available() throws.
			// The catch below then prints the stack trace and leaves the GameConfig channel fields
			// unchanged.
			DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(fileName));
			if (dataInputStream.available() > 0) {
				GameConfig.channelName = dataInputStream.readUTF();
				dataInputStream.readUTF();
				GameConfig.defaultHost = dataInputStream.readUTF();
				GameConfig.defaultPath = dataInputStream.readUTF();
				// Both server modes and CorpSync ask the same login server.
				GameConfig.serverHosts = new String[] {GameConfig.defaultHost};
				GameConfig.serverBase = GameConfig.urlPrefix + GameConfig.defaultHost;
			}
		} catch (Exception e) {
            Exception cause = e;
			e.printStackTrace();
		}
	}

	public final void exitGame() {
		this.midlet.exitApp();
	}

	/**
	 * Called from the worker thread in takePendingState; returns the value it stored.
	 */
	static final byte setPendingState(byte by){
        ScreenManager.pendingState = by;
        return by;
    }
}
