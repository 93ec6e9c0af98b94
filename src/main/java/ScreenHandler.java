/*
 * Joins MainCanvas to a LoginScreen. The constructor starts the shared Engine thread and registers
 * the new LoginScreen as its listener, and paint, key, begin and connect calls are forwarded to
 * that screen. Server lists switch the canvas state, and updateServerAddress recomputes the HTTP
 * host and path from GameConfig.serverMode and saves them.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class ScreenHandler {
	private LoginScreen handler = null;

	private MainCanvas canvas = null;

	public static boolean ready = false;

	public ScreenHandler(MainCanvas canvas) {
		this.canvas = canvas;
		this.handler = new LoginScreen(this);
		Engine.getInstance().startThread();
		Engine.getInstance().setListener(this.handler);
	}

	public final void showServerList(String[][] servers, String[][] alt,
			boolean retry) {
		// A retry only changes the canvas state; the lists are stored and pendingReset is cleared
		// only on a first showing.
		if (retry) {
			this.canvas.setState((byte) -6, (byte) -8);
		} else {
			this.canvas.setServers(servers, alt);
			this.canvas.setState((byte) -5, (byte) -8);
			GameConfig.pendingReset = false;
		}
	}

	public final void showServerPicker(String[][] servers, String[][] alt) {
		// Only the first row is used: column 0 is parsed as the server id and column 2 becomes the
		// socket URL.
		GameConfig.serverId = (byte) Integer.parseInt(servers[0][0]);
		NetworkConnection.url = new StringBuffer().append("socket://")
				.append(servers[0][2]).toString();
		this.canvas.setState((byte) -3, (byte) -5);
		GameConfig.pendingReset = false;
	}

	public final void refresh() {
		this.canvas.showCanvas();
	}

	public final void openForm(LoginScreen login, LoginScreen2 screen,
			byte type, String text) {
		Display.getDisplay(GameMIDlet.getInstance()).setCurrent(
				new AccountForm(login, screen, type, text));
	}

	public final boolean handlesDisconnect() {
		return this.handler.isBusy();
	}

	public final void begin() {
		this.handler.begin();
	}

	public final void connect() {
		this.handler.connect();
	}

	public final void paint(Graphics graphics) {
		this.handler.paint(graphics);
	}

	public final void onKey(int keyCode) {
		this.handler.handleKey(keyCode);
	}

	/**
	 * Modes 0 and 1 both take the defaults, mode 2 takes a fixed address, and any other mode keeps
	 * the current one; the user info is saved in every case. Engine.checkTimeout calls this after
	 * toggling the mode.
	 */
	public static final void updateServerAddress() {
		if (GameConfig.serverMode == 1
				|| GameConfig.serverMode == 0) {

			GameConfig.hostAddress = GameConfig.defaultHost;
			GameConfig.servicePath = GameConfig.defaultPath;

		} else if (GameConfig.serverMode == 2) {

			GameConfig.hostAddress = "192.168.1.251:8080";
			GameConfig.servicePath = "/LoginServer1_01_05_clone/T4GamePowerServlet";

		}
		RecordCache.saveUserInfo();

	}

	public final void handleCode(byte mode) {
		GameConfig.serverMode = mode;
		updateServerAddress();
	}

	/**
	 * The restore runs on LoginScreen's own thread, which clears the request when it is done.
	 */
	public final void beginRestore() {
		GameConfig.restoreMode = true;
	}

	public final void flush() {
		((GameCanvas) this.canvas).flushGraphics();
	}

	/**
	 * Both references are nulled, so every forwarding method would then fail; this must be the
	 * last call.
	 */
	public final void release() {
		this.handler.release();
		this.handler = null;
		this.canvas = null;
	}
}
