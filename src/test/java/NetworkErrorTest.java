import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start with the login stand-in stopped after it: logging in ends on the network error. */
public class NetworkErrorTest {
    @Test
    public void loginWithTheLoginServerStoppedShowsTheNetworkError() throws Exception {
        GameHarness.start();
        GameHarness.login.stop();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.submitForm("matmang1", "matkhau1");
        GameHarness.waitFor("the network error", () -> GameHarness.menuState() == -4);
        assertEquals("Tình trạng mạng không tốt, đang tìm mạng, xin đợi",
                java.text.Normalizer.normalize((String) GameHarness.get(GameHarness.app().menuScreen, "statusText"),
                        java.text.Normalizer.Form.NFC));
    }
}
