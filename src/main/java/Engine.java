/*
 * Runs network requests one at a time on a single background worker thread over HTTP. sendRequest
 * takes a command byte and pulls the payload from the registered LoginScreen. It then either wakes
 * the worker or queues the pair. For each request, run calls exchange, which posts a
 * length-prefixed frame and passes the length-prefixed reply to the listener's handleMessage.
 * While a request is active (state 1), the UI side polls checkTimeout once per tick. After
 * timeoutTicks polls, the engine either flips the server mode and rebuilds itself, or reports the
 * timeout.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class Engine implements Runnable {
	private Thread thread = null;

	/**
	 * Loop condition of run; stop clears it and notifies, so a waiting worker wakes and leaves the
	 * loop.
	 */
	private boolean running = true;

	private HttpConnection connection = null;

	private DataInputStream inputStream = null;

	private DataOutputStream outputStream = null;

	/**
	 * Static, so the engine that restart builds still sees it; sendRequest reads it on every call,
	 * so it must be set before the first request.
	 */
	private static LoginScreen listener = null;

	/**
	 * Command of the request in progress; exchange writes it as the frame's type byte, and restart
	 * re-sends it.
	 */
	private static byte command = 0;

	private byte[] pendingData = null;

	/**
	 * Requests sent but not yet finished, including the one in flight; 0 means the next
	 * sendRequest goes straight to the worker instead of the queues.
	 */
	private int queueCount = 0;

	/**
	 * 1 while a request is in flight, 0 when idle; only state 1 advances the timeout count.
	 * Volatile because the worker writes it and the polling thread reads it.
	 */
	private volatile byte state = 0;

	private static int timeoutTicks = 1200;

	private int elapsedTicks = 0;

	private boolean autoSwitch = true;

	/**
	 * Parallel with queuedData: element i of each belongs to the same request, with the command
	 * stored as a decimal string.
	 */
	private Vector queuedCommands = new Vector();

	private Vector queuedData = new Vector();

	private static Engine instance = null;

	private boolean disconnected = false;

	public boolean finished = false;

	private boolean failed = false;

	/**
	 * Allows one silent retry per engine: the first IOException in exchange forces a timeout, and
	 * a later one marks the engine disconnected.
	 */
	private byte retryCount = 0;

	/**
	 * Set on the engine that restart builds after a timeout switched the server mode: while set,
	 * a network error is shown as a search in progress; MainCanvas clears it once shown.
	 */
	public boolean alertPending = false;

	/**
	 * The thread is created here but only started by startThread, which may run once per instance
	 * because Thread.start throws on a second call.
	 */
	private Engine() {
		this.thread = null;
		this.thread = new Thread(this);
	}

	public final void setListener(LoginScreen listener) {
		Engine.listener = listener;
	}

	/**
	 * stop and restart null the singleton, so the next call builds a new engine with a fresh
	 * thread and empty queues.
	 */
	public static final Engine getInstance() {
		if (Engine.instance == null) {
			Engine.instance = new Engine();
		}
		return Engine.instance;
	}

	/**
	 * Mode 0 takes the host picked by serverIndex from serverHosts; any other mode uses
	 * hostAddress. Both wrap it in baseUrl and servicePath.
	 */
	public static final String buildUrl() {
		if (GameConfig.serverMode == 0) {
			return new StringBuffer().append(GameConfig.baseUrl)
					.append(GameConfig.serverHosts[GameConfig.serverIndex])
					.append(GameConfig.servicePath).toString();
		}
		return new StringBuffer().append(GameConfig.baseUrl)
				.append(GameConfig.hostAddress)
				.append(GameConfig.servicePath).toString();
	}

	public final void startThread() {
		this.running = true;
		this.thread.start();
	}

	public final void stop() {
		this.running = false;
		synchronized (this) {
			notify();
		}

		Engine.instance = null;
		Engine.listener = null;
		this.thread = null;
		Engine.command = 0;
	}

	private void awaitWork() {
		synchronized (this) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Always a POST; only in mode 0 is the X-Online-Host header added, naming hostAddress while
	 * the URL names a serverHosts entry.
	 */
	public final boolean connectDefault() {
		return openConnection(Engine.buildUrl(), (byte) 1,
				GameConfig.serverMode == 0,
				GameConfig.hostAddress);
	}

	/**
	 * method 0 selects GET, 1 selects POST, and any other value keeps the connection's default. If
	 * open or a setter throws, it returns false and leaves connection null.
	 */
	public final boolean openConnection(String url, byte method,
			boolean sendHost, String host) {

		if (connection != null) {
			closeConnection();
		}

		try {
			connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);

			if (sendHost) {
				connection.setRequestProperty("X-Online-Host", host);
				connection.setRequestProperty("Accept", "*/*");
			}

			if (method == 0) {
				connection.setRequestMethod(HttpConnection.GET);
			} else if (method == 1) {
				connection.setRequestMethod(HttpConnection.POST);
			}
		} catch (IOException e) {
			connection = null;
			return false;
		}
		return true;
	}

	/**
	 * Returns a target only for a 302 response; any other code, no connection or an IOException
	 * gives null. The header is tried in lower case, then capitalised.
	 */
	public final String getRedirectLocation() {
		if (connection == null) {
			return null;
		}

		String redirectLocation;
		try {
			int code;
			if ((code = connection.getResponseCode()) != HttpConnection.HTTP_MOVED_TEMP) {
				return null;
			}

			redirectLocation = connection.getHeaderField("location");

			if (redirectLocation == null) {
				redirectLocation = connection.getHeaderField("Location");
			}
		} catch (IOException e) {
			return null;
		}
		return redirectLocation;
	}

	public final void configure(int timeout, boolean autoSwitch) {
		this.elapsedTicks = 0;
		Engine.timeoutTicks = 1200;
		this.autoSwitch = autoSwitch;
	}

	/**
	 * Builds a fresh engine and re-sends the last command. resetTimeout first turns autoSwitch off,
	 * so a second timeout is reported instead of switching servers again (after the sending, it
	 * would undo a failure that comes at once).
	 */
	private static final void restart() {
		Engine.instance = null;
		Engine.getInstance().startThread();
		Engine.instance.resetTimeout();
		Engine.instance.sendRequest(Engine.command);
		Engine.instance.alertPending = true;
	}

	public final boolean isSearching() {
		return this.alertPending;
	}

	public final boolean isFinished() {
		return this.finished ? true : false;
	}

	public final boolean consumeFailure() {
		if (this.failed) {
			this.failed = false;
			return true;
		}
		return false;
	}

	/**
	 * A pending disconnect is reported once and cleared. While state is 1, each call adds one
	 * tick, so with the limit at 1200 the call after the 1200th increment hits it. With
	 * autoSwitch, mode 0 becomes 1 and any other mode becomes 0, the address is recomputed, the
	 * engine is rebuilt and false is returned. Without it, true is returned.
	 */
	public final boolean checkTimeout() {
		if (this.disconnected) {
			this.disconnected = false;
			return true;
		}

		if (this.state == 1) {
			if (this.elapsedTicks < Engine.timeoutTicks) {
				++this.elapsedTicks;
			} else {
				if (this.autoSwitch) {
					// timed out: switch to the other server mode and start over
					GameConfig.serverMode = (byte) (GameConfig.serverMode == 0 ? 1
							: 0);

					ScreenHandler.updateServerAddress();
					restart();
				} else {
					return true;
				}
			}
		}

		return false;
	}

	public final void resetTimeout() {
		Engine.timeoutTicks = 1200;
		this.elapsedTicks = 0;
		this.autoSwitch = false;
	}

	/**
	 * Called by run before each exchange, so the count restarts per request, not per queue.
	 */
	public final void beginRequest() {
		markActive();
		this.elapsedTicks = 0;
	}

	private void markActive() {
		this.state = 1;
	}

	public final void markIdle() {
		this.state = 0;
	}

	/**
	 * The payload is taken from the listener at call time. With nothing outstanding, the command
	 * and payload load directly and the worker is woken; otherwise the pair joins the queues for
	 * dequeue.
	 */
	public final synchronized void sendRequest(byte cmd) {
		if (this.queueCount == 0) {
			++this.queueCount;
			Engine.command = cmd;
			this.pendingData = Engine.listener.getOutgoingBytes();
			synchronized (this) {
				notify();
			}
		} else {
			++this.queueCount;
			this.queuedCommands.addElement(Integer.toString(cmd));
			this.queuedData.addElement(Engine.listener.getOutgoingBytes());
		}
	}

	/**
	 * Runs under the monitor from run. After a disconnect it drops the current and all queued
	 * requests and parks the worker; otherwise it moves the oldest queued pair into command and
	 * pendingData.
	 */
	private void dequeue() {
		if (this.disconnected) {
			Engine.command = 0;
			this.pendingData = null;
			this.queueCount = 0;
			this.queuedCommands.removeAllElements();
			this.queuedData.removeAllElements();
			if (this.running) {
				awaitWork();
			}
		} else {
			Engine.command = (byte) Integer.parseInt((String) this.queuedCommands
					.elementAt(0));
			this.pendingData = (byte[]) this.queuedData.elementAt(0);
			this.queuedCommands.removeElementAt(0);
			this.queuedData.removeElementAt(0);
		}
	}

	/**
	 * The length counts the type byte plus the payload, so a 10-byte payload sends length 11 and
	 * 13 bytes in all. It returns false on IOException, and the stream is closed either way.
	 */
	public final boolean sendPacket(byte type, byte[] payload) {
		boolean sent = false;
		try {
			if (this.outputStream != null) {
				this.outputStream.close();
				this.outputStream = null;
			}

			this.outputStream = ((OutputConnection) connection).openDataOutputStream();
			this.outputStream.writeShort(payload.length + 1);
			this.outputStream.writeByte(type);
			this.outputStream.write(payload);
			this.outputStream.flush();

			sent = true;
		} catch (IOException e) {
		} finally {
			try {
				if (this.outputStream != null) {
					this.outputStream.close();
					this.outputStream = null;
				}
			} catch (IOException e) {
			}
		}
		return sent;
	}

	/**
	 * The reply's length counts only the body, so a length of 11 is followed by 11 bytes. No
	 * available bytes, a negative length or an IOException marks the engine disconnected and
	 * finished and returns null.
	 */
	public final byte[] readPacket() {

		byte[] data = null;
		try {
			if (this.inputStream != null) {
				this.inputStream.close();
				this.inputStream = null;
			}

			this.inputStream = ((InputConnection) connection).openDataInputStream();

			if (this.inputStream.available() > 0) {
				short size = this.inputStream.readShort();
				if (size < 0) {
					throw new IOException("Invalid packet length: " + size);
				}
				data = new byte[size];
				this.inputStream.readFully(data, 0, size);
			} else {
				this.disconnected = true;
				this.finished = true;

			}
		} catch (IOException e) {
			this.disconnected = true;
			this.finished = true;
		} finally {
			try {
				if (this.inputStream != null) {
					this.inputStream.close();
					this.inputStream = null;
				}
			} catch (IOException e) {
			}
		}
		return data;
	}

	public final void closeConnection() {
		try {
			if (this.inputStream != null) {
				this.inputStream.close();
				this.inputStream = null;
			}
			if (this.outputStream != null) {
				this.outputStream.close();
				this.outputStream = null;
			}
			if (this.connection != null) {
				this.connection.close();
				this.connection = null;
			}
		} catch (IOException ex) {
		}
	}

	/**
	 * If connectDefault fails, nothing is sent and state stays 1, so checkTimeout later handles
	 * it. Otherwise the frame matches sendPacket, and the reply is read as in readPacket but
	 * blocking on readShort without checking available().
	 */
	public final void exchange(byte[] payload) {
		if (connectDefault()) {
			try {
				byte[] response;

				this.outputStream = ((OutputConnection) connection).openDataOutputStream();
				this.outputStream.writeShort(payload.length + 1);
				this.outputStream.writeByte(Engine.command);
				this.outputStream.write(payload);
				this.outputStream.flush();
				this.inputStream = ((InputConnection) connection).openDataInputStream();

				int size = this.inputStream.readShort();
				if (size < 0) {
					throw new IOException("Invalid packet length: " + size);
				}
				response = new byte[size];

				this.inputStream.readFully(response, 0, size);

				if (Engine.listener != null) {
					Engine.listener.handleMessage(response);
				}

				markIdle();

				if (GameConfig.pendingReset) {
					GameConfig.pendingReset = false;

				}
			} catch (IOException ex) {
				// First failure: elapsedTicks is set to the limit, and because markIdle was
				// skipped state is still 1, so the next checkTimeout poll treats it as a timeout.
				// Later failures flag the engine disconnected and finished.
				if (this.retryCount == 0) {
					this.elapsedTicks = Engine.timeoutTicks;
					this.retryCount++;
					closeConnection();
				} else {
					this.disconnected = true;
					this.finished = true;
				}

				ex.printStackTrace();

			}
		}
	}

	/**
	 * Sleeps until the first enqueue. Each pass runs one exchange, then, holding the monitor,
	 * either loads the next queued command or waits.
	 */
	public final void run() {
		// If a request was enqueued before the thread began, queueCount is already above 0 and the
		// first wait is skipped.
		synchronized (this) {
			if (this.queueCount == 0) {
				awaitWork();
			}
		}

		while (this.running) {
			try {
				beginRequest();
				exchange(this.pendingData);
				synchronized (this) {
					// Decrementing under the monitor pairs with the check in sendRequest. A
					// request arriving now is either queued, or sent directly once the count is 0.
					if (this.queueCount > 0) {
						--this.queueCount;
					}
					if (this.queuedCommands.size() == 0) {
						awaitWork();
					} else {
						dequeue();
					}
				}
			} catch (Exception ex) {
				// Any other exception drops every pending request and sets failed for
				// consumeFailure, and the worker waits for the next sendRequest.
				this.disconnected = true;
				this.failed = true;
				ex.printStackTrace();
				synchronized (this) {
					this.queueCount = 0;
					this.queuedCommands.removeAllElements();
					this.queuedData.removeAllElements();
					if (this.running) {
						awaitWork();
					}
				}
			} finally {
				// Closed after every pass, so each request opens its own connection.
				closeConnection();
			}
		}
	}
}
