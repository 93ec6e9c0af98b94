import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start: splash to the main menu, logging in and registering against the login stand-in.
 * In this order: once an account is saved, the start logs it in and shows the server list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
    }

    @Test
    public void a_startShowsTheMainMenuAndKeysMoveThroughIt() throws Exception {
        assertEquals(-8, GameHarness.menuState());
        int selected = (Byte) GameHarness.get(GameHarness.loginView(), "selectedIndex");
        GameHarness.press(GameHarness.DOWN);
        assertEquals(selected + 1, ((Byte) GameHarness.get(GameHarness.loginView(), "selectedIndex")).intValue());
        GameHarness.press(GameHarness.UP);
        assertEquals(selected, ((Byte) GameHarness.get(GameHarness.loginView(), "selectedIndex")).intValue());
    }

    @Test
    public void b_wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        GameHarness.seedAccount("dangky2", "matkhau2");
        GameHarness.logIn("dangky2", "saimatkhau");
        assertNotEquals(-5, GameHarness.menuState());
        assertEquals(1, ((Byte) GameHarness.get(GameHarness.login(), "stage")).intValue());
        assertEquals("Sai tài khoản hoặc mật khẩu", GameHarness.get(GameHarness.login(), "message"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the main menu", () -> (Byte) GameHarness.get(GameHarness.loginView(), "screen") == 0);
    }

    @Test
    public void c_registeredAccountLogsInAndIsRemembered() throws Exception {
        GameHarness.register("dangky1", "matkhau1");
        assertEquals("dangky1", GameConfig.account[0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the server list", () -> GameHarness.menuState() == -5);
        String[][] rows = (String[][]) GameHarness.get(GameHarness.app().menuScreen, "serverRows");
        assertEquals("127.0.0.1:" + Integer.getInteger("game.port", 1888), rows[0][2]);

        // Back on the menu, the saved account logs in again by itself: the server list returns.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the server list again", () -> GameHarness.menuState() == -5);
        GameConfig.account[0] = "";
        assertTrue(RecordCache.loadUserInfo());
        assertEquals("dangky1", GameConfig.account[0]);
    }
}
