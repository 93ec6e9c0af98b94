/*
 * Owns one socket to the game server, reads framed packets on a background thread and writes
 * framed packets on demand. connect opens the socket and starts a Receiver, which polls for input
 * and, through receive and readPacket, appends each packet's payload to a growing byte buffer. The
 * game side later calls flushBuffer to move the gathered bytes into its packetBuffer; appendBuffer
 * and flushBuffer are synchronized on this object so the two threads never see a half-updated
 * buffer. input, output and the enabled flag are static and so shared by every instance.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class NetworkConnection {
    public static boolean enabled = true;

    public static boolean autoConnect = true;

    /**
     * Holds one of the STATE_ codes below, set by connect, the reader thread and sendPacket.
     */
    public byte state = 0;

    public static byte defaultState = 0;

    public static byte STATE_WRITE_FAILED = 1;

    public static byte STATE_READ_FAILED = 2;

    public static byte STATE_CONNECT_FAILED = 3;

    public static byte STATE_CONNECTED = 4;

    /**
     * Payload bytes received but not yet flushed; starts at 3072 and grows in 3072-byte steps.
     */
    public byte[] buffer = new byte[3072];

    public int bufferLength = 0;

    private byte[] readBuffer;

    private SocketConnection socket;

    public static DataInputStream input;

    public static DataOutputStream output;

    public static String url = "socket://203.0.113.1:1888";

    private final GameContext owner;

    Receiver readerTask;

    int packetLength;

    /**
     * Connects at once when autoConnect is set; otherwise connect must be called before anything
     * can be sent.
     */
    public NetworkConnection(final GameContext client) {
        this.state = defaultState;
        owner = client;
        if (autoConnect) {
            connect();
        }
    }

    public final void connect() {
        try {
            // Mode 3 is Connector.READ_WRITE, and false asks for no timeout exceptions.
            socket = (SocketConnection) Connector.open(url, 3, false);
            // By SocketConnection constant these set KEEPALIVE off, DELAY off, then LINGER to 5
            // seconds.
            socket.setSocketOption((byte) 2, 0);
            socket.setSocketOption((byte) 0, 0);
            socket.setSocketOption((byte) 1, 5);
            input = ((InputConnection) socket).openDataInputStream();
            output = ((OutputConnection) socket).openDataOutputStream();
            // Constructing the Receiver starts its thread, so reading begins before state turns
            // CONNECTED.
            readerTask = new Receiver();
            state = STATE_CONNECTED;
        } catch (Exception e) {
            disconnect();
            state = STATE_CONNECT_FAILED;
            System.out.println("[FATAL ERROR]:\u65e0\u6cd5\u5efa\u7acb\u7f51\u7edc\u8fde\u63a5!");
        }
    }

    // Polls the input stream on its own thread and hands complete packets to the buffer.
    private final class Receiver implements Runnable {

        private Thread worker;

        Receiver() {
            worker = new Thread(this);
            worker.start();
        }

        public final void stop() {
            worker = null;
        }

        /**
         * The loop runs only while worker still points to this thread; stop clears it, so the
         * thread exits after its current pass, which includes a wait of up to 100 ms.
         */
        public final void run() {
            Thread thread = Thread.currentThread();
            while (thread == worker) {
                try {
                    UiPainter.currentTime();
                    // Checking available first keeps the thread from blocking when nothing has
                    // arrived; once bytes exist, readPacket blocks until the whole packet is in.
                    if (input != null && input.available() > 0) {
                        NetworkConnection.receive(NetworkConnection.this);
                    }
                    GameConfig.currentTime = UiPainter.currentTime();
                    synchronized (this) {
                        wait(100L);
                    }
                    Thread.yield();
                } catch (Exception e) {
                    // Any failure ends the thread for good: state becomes READ_FAILED and the
                    // connection is closed.
                    e.printStackTrace();
                    System.out.println("[FATAL ERROR]:\u6d88\u606f\u63a5\u6536\u7ebf\u7a0b\u6302\u4e86!");
                    state = STATE_READ_FAILED;
                    worker = null;
                    disconnect();
                }
            }
        }
    }

    public final void disconnect() {
        closeAll();
    }

    /**
     * Close errors are ignored so every resource is still tried and all references end up null.
     */
    private void closeAll() {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        input = null;
        output = null;
        socket = null;
        if (readerTask != null) {
            readerTask.stop();
        }
        readerTask = null;
    }

    /**
     * Bytes before the marker are discarded two at a time. The length field counts itself, so 2
     * and then 5 (the client-type byte and session int) are removed, leaving only what follows the
     * session id. Mirroring sendPacket, a 10-byte body arrives with length 19, and 19 - 2 - 5 = 12
     * bytes are buffered: the two-byte opcode plus the body.
     */
    private final void readPacket() throws IOException {
        int offset;

        // skip to the packet start marker
        while (input.readShort() != (short) 9253) {
        }
        packetLength = input.readShort() - 2;
        // Client type and session id are taken from each incoming packet and echoed in every later
        // send.
        GameConfig.clientType = input.readByte();
        GameConfig.sessionId = input.readInt();
        offset = 0;
        packetLength -= 5;
        readBuffer = new byte[packetLength];
        int length;
        if ((length = packetLength) > 0) {
            // Loops because one read may return fewer bytes than requested.
            for (int n = 0; offset != length && n != -1; offset += n) {
                n = input.read(readBuffer, offset, length - offset);
            }
        }
        appendBuffer();
        GameConfig.packetCount++;
        if (!enabled) {
            enabled = true;
        }
    }

    private synchronized void appendBuffer() {
        try {
            // With 3000 bytes held and a 200-byte packet, 3200 exceeds 3072, so the buffer grows
            // once to 6144.
            while (bufferLength + packetLength > buffer.length) {
                byte[] bigger = new byte[buffer.length + 3072];
                System.arraycopy(buffer, 0, bigger, 0, buffer.length);
                buffer = bigger;
            }
            System.arraycopy(readBuffer, 0, buffer, bufferLength, packetLength);
            bufferLength += packetLength;
        } catch (ArrayIndexOutOfBoundsException e) {
            System.err.println(new StringBuffer().append("==").append(e.getMessage()).toString());
        }
    }

    /**
     * Hands the array and its filled length to packetBuffer, then marks it empty so later packets
     * start at offset 0.
     */
    public final synchronized void flushBuffer() {
        if (bufferLength > 0) {
            owner.packetBuffer.setData(buffer, bufferLength);
            bufferLength = 0;
        }
    }

    // A frame is written in several calls: one thread's frame at a time.
    public final synchronized boolean sendPacket(final int opcode, final byte[] nr) {
        if (!enabled) {
            return false;
        }
        if (output == null) {
            return false;
        }

        // Every opcode except the seven listed is remembered as the game's last sent opcode.
        if (opcode != 1 && opcode != 143 && opcode != 133 && opcode != 136 && opcode != 11 && opcode != 160
                && opcode != 0x120) {
            owner.lastSentOpcode = opcode;
        }
        try {
            // Header order: marker short, length short, client-type byte, session int, opcode
            // short; length is the body plus 9, counting itself but not the marker.
            output.writeShort(9253);
            output.writeShort((short) (nr.length + 9));
            output.writeByte(GameConfig.clientType);
            output.writeInt(GameConfig.sessionId);
            output.writeShort((short) opcode);
            output.write(nr);
            output.flush();
            return true;
        } catch (IOException e) {
            // A write failure sets STATE_WRITE_FAILED but leaves the socket open.
            state = STATE_WRITE_FAILED;
            e.printStackTrace();
        }
        return false;
    }

    /** The name most screens send under. */
    public final boolean send(final int opcode, final byte[] body) {
        return sendPacket(opcode, body);
    }

    /**
     * Static entry point the Receiver uses to read one packet on a given connection.
     */
    static final void receive(final NetworkConnection conn) throws IOException {
        conn.readPacket();
    }
}
