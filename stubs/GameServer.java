import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game server, which can't be had. A socket server on this machine that reads
 * the client's frames (marker 9253, length, client type, session id, command, body) and answers
 * each command in the same framing, from the state it keeps: each account's characters. A
 * connection belongs to the account whose login's server list named its port (on the port given,
 * to the account that last logged in), until the client names its account (with a new character,
 * command 16).
 */
public final class GameServer {
    static final int PROFESSIONS = 4;

    /** One character of an account. */
    static final class Role {
        int id;
        String name;
        byte profession;
        byte gender;
        byte country;
        byte level = 1;
        String map = "Làng Tân Thủ";
    }

    /**
     * One client connection: the account it belongs to, the character in play, and the stream
     * that frames go out on (send pushes a frame the client didn't ask for).
     */
    public static final class Session {
        /** The account logged in for it, until the client names its own (command 16). */
        public int account;
        public Role role;
        final DataOutputStream out;
        byte clientType;
        int sessionId;

        Session(int account, DataOutputStream out) {
            this.account = account;
            this.out = out;
        }

        public synchronized void send(int command, byte[] body) throws IOException {
            out.writeShort(9253);
            out.writeShort(body.length + 9);
            out.writeByte(clientType);
            out.writeInt(sessionId);
            out.writeShort(command);
            out.write(body);
            out.flush();
        }
    }

    private final ServerSocket server;
    private final LoginServer login;
    static final Map<Integer, List<Role>> roles = new HashMap<>();
    private final Map<Integer, ServerSocket> ports = new HashMap<>();
    private int nextRoleId = 1;

    public GameServer(int port, LoginServer login) throws IOException {
        this.login = login;
        login.game = this;
        server = listen(port, 0);
    }

    /**
     * Serves the connections made to port on this machine, as account's (0: the account logged
     * in last, until the client names its own).
     */
    private ServerSocket listen(int port, int account) throws IOException {
        ServerSocket server = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket, account)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    /**
     * The port of account's own connections, which the login stand-in's server list names: each
     * connection keeps the account that logged in for it, though another logs in later.
     */
    synchronized int port(int account) throws IOException {
        if (!ports.containsKey(account)) {
            ports.put(account, listen(0, account));
        }
        return ports.get(account).getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        for (ServerSocket each : ports.values()) {
            each.close();
        }
    }

    private void serve(Socket socket, int account) {
        Session session = null;
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            session = new Session(account != 0 ? account : login.lastAccountId(), out);
            while (true) {
                if (in.readShort() != 9253) {
                    continue;
                }
                int length = in.readShort();
                session.clientType = in.readByte();
                session.sessionId = in.readInt();
                int command = in.readShort() & 0xFFFF;
                byte[] body = new byte[length - 9];
                in.readFully(body);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                boolean answered;
                synchronized (this) {
                    answered = answer(session, command, new DataInputStream(new java.io.ByteArrayInputStream(body)),
                            new DataOutputStream(reply));
                }
                if (answered) {
                    session.send(command, reply.toByteArray());
                }
            }
        } catch (IOException e) {
            // The client closed the connection: it is no longer online, and its hero leaves the
            // other players' scenes and its team.
            synchronized (this) {
                if (ChatStub.online.values().removeAll(java.util.Collections.singleton(session)) && session.role != null) {
                    WorldStub.show(session, WorldStub.world(session, session.role.id).get(0).scene);
                    ChatStub.leave(session.role.name);
                }
            }
        }
    }

    /** Writes the reply body to a command; false when the command has no reply. */
    private boolean answer(Session session, int command, DataInputStream in, DataOutputStream out) throws IOException {
        List<Role> list = roles.computeIfAbsent(session.account, k -> new ArrayList<>());
        if (command == 130) {
            // Entering the world with a role: the other stand-ins answer for that role.
            in.mark(4);
            int id = in.readInt();
            in.reset();
            for (Role r : list) {
                if (r.id == id) {
                    session.role = r;
                }
            }
        }
        switch (command) {
        case 20:
            out.writeByte(1);
            out.writeInt(list.size());
            for (Role r : list) {
                out.writeInt(r.id);
                LoginServer.writeString(out, r.name);
                LoginServer.writeString(out, r.map);
                out.writeByte(r.profession);
                out.writeByte(r.level);
                out.writeByte(r.gender);
                out.writeShort(r.country);
                out.writeBoolean(true);
                out.writeShort(-1);
                out.writeByte(0);
                out.writeBoolean(false);
                out.writeInt(-1);
            }
            return true;
        case 18:
            out.writeByte(1);
            out.writeByte(PROFESSIONS);
            for (int p = 0; p < PROFESSIONS; p++) {
                out.writeBoolean(true);
                for (int side = 0; side < 2; side++) {
                    out.writeShort(-1);
                    out.writeByte(0);
                    out.writeInt(-1);
                }
            }
            out.writeByte(0);
            out.writeByte(0);
            return true;
        case 16: {
            session.account = in.readInt();
            list = roles.computeIfAbsent(session.account, k -> new ArrayList<>());
            Role r = new Role();
            r.name = LoginServer.readString(in);
            r.profession = in.readByte();
            r.gender = in.readByte();
            r.country = in.readByte();
            boolean taken = false;
            for (List<Role> each : roles.values()) {
                for (Role other : each) {
                    taken |= other.name.equals(r.name);
                }
            }
            if (taken) {
                out.writeByte(4);
            } else if (r.name.isEmpty() || list.size() >= 4) {
                out.writeByte(2);
            } else if (r.name.length() > 6) {
                // The form's limit (CharacterScreen's hint): the client tells the name can't be had.
                out.writeByte(5);
            } else {
                r.id = nextRoleId++;
                list.add(r);
                session.role = r;
                out.writeByte(1);
                out.writeInt(r.id);
                LoginServer.writeString(out, r.map);
            }
            return true;
        }
        case 22: {
            int id = in.readInt();
            String word = LoginServer.readString(in);
            boolean removed = word.equals("delete") && list.removeIf(r -> r.id == id);
            out.writeByte(removed ? 1 : 0);
            return true;
        }
        default:
            return false || WorldStub.answer(session, command, in, out)
                    || ItemsStub.answer(session, command, in, out)
                    || ChatStub.answer(session, command, in, out)
                    || TalkStub.answer(session, command, in, out)
                    || ActivitiesStub.answer(session, command, in, out);
        }
    }
}
