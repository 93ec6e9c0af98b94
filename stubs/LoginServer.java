import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's login server, which can't be had. It speaks the client's login
 * framing over HTTP on this machine: a request body is a u16 length, a command byte and the
 * command's fields; a response body is an s16 length and that many bytes, the first being the
 * response command. It keeps the registered accounts in memory, refuses a wrong password, and
 * answers a good login with a list of one game server, the game server stand-in (on a port of
 * the account's own), with the account's characters there. CorpSync's requests are answered
 * with the corporation id of the account logged in last. An answer, head and body, goes out in
 * one write, as the client reads only the body that has already arrived.
 */
public final class LoginServer {
    private final ServerSocket server;
    private final String gameHost;
    private final Map<String, String[]> accounts = new HashMap<>();
    private int nextId = 1;
    private int lastAccountId;
    /** The login stand-in running: the game stand-ins check an account's password with it. */
    static LoginServer running;
    /** The game stand-in, whose characters the server list counts. */
    GameServer game;

    public LoginServer(int port, String gameHost) throws IOException {
        this.gameHost = gameHost;
        running = this;
        server = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> handle(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The account that logged in last: the game server's connections belong to it. */
    public synchronized int lastAccountId() {
        return lastAccountId;
    }

    /** The account named name is account id, and password is its password. */
    public synchronized boolean checks(String name, String password, int id) {
        String[] account = accounts.get(name);
        return account != null && account[0].equals(password) && account[1].equals(String.valueOf(id));
    }

    public void stop() throws IOException {
        server.close();
    }

    /** One request a connection: its line, its head (the body's length) and its body. */
    @SuppressWarnings("deprecation")
    private void handle(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            String request = in.readLine();
            int length = 0;
            for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            byte[] body = new byte[length];
            in.readFully(body);
            socket.getOutputStream().write(answer(request, new DataInputStream(new ByteArrayInputStream(body))));
        } catch (IOException e) {
        }
    }

    private byte[] answer(String request, DataInputStream in) throws IOException {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (request.startsWith("GET")) {
            // CorpSync's second step (/corp?id=N): a redirect whose location carries that
            // account's corporation id.
            String query = String.valueOf(java.net.URI.create(request.split(" ")[1]).getQuery());
            String corp = null;
            synchronized (this) {
                for (String[] account : accounts.values()) {
                    if (query.equals("id=" + account[1])) {
                        corp = account[2];
                    }
                }
            }
            answer.write(("HTTP/1.1 302 Found\r\nLocation: http://" + gameHost + (corp == null ? "/" : "/?corp=" + corp)
                    + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            return answer.toByteArray();
        }
        in.readUnsignedShort();
        int command = in.readByte();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        synchronized (this) {
            answer(command, in, out);
        }
        byte[] body = bytes.toByteArray();
        answer.write(("HTTP/1.1 200 OK\r\nContent-Length: " + (body.length + 2) + "\r\nConnection: close\r\n\r\n")
                .getBytes("ISO-8859-1"));
        new DataOutputStream(answer).writeShort(body.length);
        answer.write(body);
        return answer.toByteArray();
    }

    private void answer(int command, DataInputStream in, DataOutputStream out) throws IOException {
        switch (command) {
        case 53: {
            skip(in, 5);
            readString(in);
            readString(in);
            readString(in);
            String name = readString(in);
            String password = readString(in);
            String[] account = accounts.get(name);
            if (name.isEmpty()) {
                // Nothing saved yet: only the device account, left unchanged.
                out.writeByte(23);
                writeString(out, "");
            } else if (account == null || !account[0].equals(password)) {
                out.writeByte(-53);
                out.writeByte(0);
                writeString(out, "Sai tài khoản hoặc mật khẩu");
            } else {
                out.writeByte(-53);
                out.writeByte(1);
                lastAccountId = Integer.parseInt(account[1]);
                writeServerList(out, lastAccountId);
            }
            break;
        }
        case 43: {
            skip(in, 5);
            readString(in);
            if (in.readInt() != 0) {
                readString(in);
            }
            readString(in);
            String name = readString(in);
            String password = readString(in);
            out.writeByte(-43);
            if (accounts.containsKey(name)) {
                out.writeByte(0);
                writeString(out, "Tài khoản đã tồn tại");
            } else {
                int id = nextId++;
                accounts.put(name, new String[] {password, String.valueOf(id), String.valueOf(1000 + id)});
                out.writeByte(1);
                lastAccountId = id;
                writeServerList(out, id);
            }
            break;
        }
        case 13:
            out.writeByte(-13);
            out.writeByte(1);
            writeString(out, "");
            writeString(out, "");
            break;
        case 14: {
            in.readByte();
            String name = readString(in);
            String oldPassword = readString(in);
            String newPassword = readString(in);
            String[] account = accounts.get(name);
            boolean ok = account != null && account[0].equals(oldPassword);
            if (ok) {
                account[0] = newPassword;
            }
            out.writeByte(-14);
            out.writeByte(ok ? 1 : 0);
            writeString(out, ok ? "Đổi mật khẩu thành công" : "Sai tài khoản hoặc mật khẩu");
            break;
        }
        case 24:
            // CorpSync's first step names where the corporation id of the account logged in last
            // is asked for; with none logged in yet there is none to ask.
            out.writeByte(24);
            out.writeByte(lastAccountId == 0 ? 0 : 1);
            if (lastAccountId != 0) {
                writeString(out, "/corp");
                writeString(out, "?id=" + lastAccountId);
            }
            break;
        default:
            out.writeByte(23);
            writeString(out, "");
        }
    }

    private void writeServerList(DataOutputStream out, int accountId) throws IOException {
        out.writeBoolean(true);
        out.writeInt(accountId);
        out.writeInt(1);
        out.writeInt(1);
        writeString(out, "Máy chủ 1");
        // The account's own port on the game stand-in.
        writeString(out, gameHost.substring(0, gameHost.indexOf(':') + 1) + game.port(accountId));
        out.writeByte(0);
        // The "Nhân vật" column: the account's characters on the game stand-in.
        synchronized (game) {
            out.writeByte(game.roles.getOrDefault(accountId, java.util.List.of()).size());
        }
        writeString(out, "");
    }

    static void skip(InputStream in, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            in.read();
        }
    }

    static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readShort()];
        in.readFully(b);
        return new String(b, "UTF-8");
    }

    static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        out.writeShort(b.length);
        out.write(b);
    }
}
