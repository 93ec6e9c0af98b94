import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The start with the login stand-in stopped after it: logging in ends on the network error, and
 * the retry (in the other server mode) goes to the login server that /Channels.bin names.
 */
public class NetworkErrorTest {
    @Test
    public void loginWithTheLoginServerStoppedShowsTheNetworkErrorAndTheRetryReachesTheChannelFilesServer()
            throws Exception {
        // The built-in address names a port where nothing listens; the channel file names the stand-in's.
        System.setProperty("game.host", "127.0.0.1:1");
        GameHarness.start();
        GameHarness.login.stop();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.submitForm("matmang1", "matkhau1");
        GameHarness.waitFor("the network error", () -> GameHarness.menuState() == -4);
        assertEquals("Tình trạng mạng không tốt, đang tìm mạng, xin đợi",
                java.text.Normalizer.normalize((String) GameHarness.get(GameHarness.app().menuScreen, "statusText"),
                        java.text.Normalizer.Form.NFC));

        // The login server back on its port: fire on the error logs in again, and the server list comes.
        GameHarness.login = new LoginServer(GameHarness.login.port(), "127.0.0.1:" + Integer.getInteger("game.port", 1888));
        GameHarness.login.game = GameHarness.game;
        GameHarness.seedAccount("matmang1", "matkhau1");
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the server list", () -> GameHarness.menuState() == -5);
    }
}
