/**
 * Starts the stand-in servers on this machine: the login server (HTTP, port 8080, the address
 * that /Channels.bin names) and the game server (socket, port 1888) that its server list names.
 */
public final class Stubs {
    public static void main(String[] args) throws Exception {
        int gamePort = Integer.getInteger("game.port", 1888);
        LoginServer login = new LoginServer(Integer.getInteger("login.port", 8080), "127.0.0.1:" + gamePort);
        new GameServer(gamePort, login);
        System.out.println("Stand-in servers started");
    }
}
