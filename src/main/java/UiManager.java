/*
 * Lazily created singleton that passes paint, key, response, reset-code and menu-data calls to its
 * RechargeScreen. It also holds the connection and packet streams that the screen uses.
 * setConnection must run before setFlag or sendText. release disposes the screen and clears the
 * singleton, so the next getInstance builds a new manager and screen.
 */
import javax.microedition.lcdui.Graphics;

public final class UiManager {
	private static UiManager instance = null;

	private RechargeScreen screenPanel = null;

	private Screen2 connection;

	public NetworkConnection scene;

	public PacketBuffer readStream;

	public PacketBuffer writeStream;

	/** The screen recharge was opened from, which its back returns to. */
	public byte origin;

	private UiManager() {
		// The screen is handed this manager while it is still being constructed, which is how it
		// reaches the connection and streams.
		this.screenPanel = new RechargeScreen(this);
	}

	public static final UiManager getInstance() {
		if (instance == null) {
			instance = new UiManager();
		}

		return instance;
	}

	public final void setConnection(Screen2 connection) {
		this.connection = connection;
	}

	public final void setContext(NetworkConnection scene, PacketBuffer readStream,
			PacketBuffer writeStream) {
		this.scene = scene;
		this.readStream = readStream;
		this.writeStream = writeStream;
	}

	public final void release() {
		this.screenPanel.dispose();
		// Clearing the static reference lets the next getInstance build a new manager; callers
		// still holding this object find its screen and connection null.
		instance = null;
		this.screenPanel = null;
		this.connection = null;
		this.scene = null;
	}

	public final void paint(Graphics graphics) {
		this.screenPanel.paint(graphics);
	}

	public final void handleKey(int key) {
		this.screenPanel.handleKey(key);
	}

	public final void handleAction(int action) {
		this.screenPanel.onResponse(action);
	}

	public final void setFlag(byte flag, boolean value) {
		// The flag and value are passed unchanged to the connection set by setConnection.
		this.connection.changeState(flag, value);
	}

	public final void handleCode(byte code) {
		this.screenPanel.reset(code);
	}

	public final void sendText(String text) {
		this.connection.context.showText(text);
	}

	public final void reset() {
		this.screenPanel.requestMenuData();
	}
}
