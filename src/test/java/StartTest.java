import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start: the network choice, the main menu and its music, logging in and registering against
 * the login stand-in. In this order: once an account is saved, a later start logs it in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void startGame() throws Exception {
        // Another phone has logged in at the login stand-in before this one starts.
        GameHarness.start("dienthoai1", "matkhau1");
    }

    @Test
    public void a_startShowsTheMainMenuAndKeysMoveThroughIt() throws Exception {
        assertEquals(-8, GameHarness.menuState());
        // The network chosen at the first start is kept; the first connect's guild sync brings
        // the corporation of the account logged in last (the stand-in's first, 1001).
        assertEquals(0, GameConfig.connectionMode);
        GameHarness.waitFor("the corporation id", () -> GameConfig.corpId.equals("1001"));
        assertMusicPlays();
        assertMenuTakesKeys();
    }

    @Test
    public void ab_networkPickedInTheSettingsIsSavedForTheNextStart() throws Exception {
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the network settings", () -> (Byte) GameHarness.get(GameHarness.loginView(), "screen") == 10);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor("the settings' answer", () -> (Byte) GameHarness.get(GameHarness.login(), "stage") == 3);
        // The saved user record, as the next start reads it: music, the account and the version,
        // the last slot, the names, the nickname and the server address, then the network.
        RecordStore store = RecordStore.openRecordStore("userinfo", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.readBoolean();
        for (int i = 0; i < 4 + 7; i++) {
            in.readUTF();
            if (i == 3) {
                in.readByte();
            }
        }
        assertEquals(1, in.readByte());
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the main menu", () -> (Byte) GameHarness.get(GameHarness.loginView(), "screen") == 0);
        assertMenuTakesKeys();
    }

    @Test
    public void c_restoreShowsItsMessageAndTheMenuTakesKeysAgain() throws Exception {
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the restore's message", () -> GameConfig.fadeActive);
        GameHarness.waitFor("the message to end", () -> !GameConfig.fadeActive);
        assertMenuTakesKeys();
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP);
    }

    @Test
    public void b_noOnTheExitQuestionComesBackToTheMenu() throws Exception {
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the exit question", () -> GameHarness.menuState() == -6);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the main menu", () -> GameHarness.menuState() == -8);
        assertEquals(0, ((Byte) GameHarness.get(GameHarness.loginView(), "screen")).intValue());
        assertMenuTakesKeys();
    }

    @Test
    public void d_wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        GameHarness.seedAccount("dangky2", "matkhau2");
        GameHarness.logIn("dangky2", "saimatkhau");
        assertNotEquals(-5, GameHarness.menuState());
        assertEquals(1, ((Byte) GameHarness.get(GameHarness.login(), "stage")).intValue());
        assertEquals("Sai tài khoản hoặc mật khẩu", GameHarness.get(GameHarness.login(), "message"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the main menu", () -> (Byte) GameHarness.get(GameHarness.loginView(), "screen") == 0);
    }

    @Test
    public void e_registeredAccountLogsInAndIsRemembered() throws Exception {
        GameHarness.register("dangky1", "matkhau1");
        assertEquals("dangky1", GameConfig.account[0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the server list", () -> GameHarness.menuState() == -5);
        String[][] rows = (String[][]) GameHarness.get(GameHarness.app().menuScreen, "serverRows");
        assertEquals("127.0.0.1:" + GameHarness.game.port(Integer.parseInt(GameConfig.account[2])), rows[0][2]);

        // Back comes to the main menu, though the account is saved.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the main menu", () -> GameHarness.menuState() == -8);
        Thread.sleep(500);
        assertEquals(-8, GameHarness.menuState());
        assertMenuTakesKeys();
        GameConfig.account[0] = "";
        assertTrue(RecordCache.loadUserInfo());
        assertEquals("dangky1", GameConfig.account[0]);
    }

    @Test
    public void f_savedLoginRefusedAtTheStartShowsTheRefusalAndTheMenuTakesKeys() throws Exception {
        MainCanvas first = GameHarness.app().menuScreen;
        GameHarness.logIn("dangky1", "matkhau1");
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the game screen", () -> GameHarness.current() instanceof Screen2);
        Screen2 game = (Screen2) GameHarness.current();
        GameHarness.waitFor("the create page", () -> game.context.characterScreen != null
                && (Byte) GameHarness.get(game.context.characterScreen, "mode") == 1);

        // The password is changed on another phone; back on the character screens, the start
        // logs the saved account in again.
        request(14, out -> {
            out.writeByte((byte) 0);
            for (String s : new String[] {"dangky1", "matkhau1", "matkhau9"}) {
                out.writeString(s);
            }
        });
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the refusal on the menu", () -> GameHarness.current() instanceof MainCanvas
                && GameHarness.app().menuScreen != first && GameHarness.menuState() == -8
                && (Byte) GameHarness.get(GameHarness.loginView(), "screen") == 0
                && (Byte) GameHarness.get(GameHarness.login(), "stage") == 1);
        assertEquals("Sai tài khoản hoặc mật khẩu", GameHarness.get(GameHarness.login(), "message"));
        assertMusicPlays();
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(-1, ((Byte) GameHarness.get(GameHarness.login(), "stage")).intValue());
        assertMenuTakesKeys();
    }

    @Test
    public void g_menuMusicStopsInTheWorld() throws Exception {
        assertMusicPlays();
        GameHarness.enterGame("amnhac1", "matkhau1", "AmNhac");
        assertNull(GameConfig.music.player);
    }

    /** The menu's music runs: its player started, and the sound card takes its samples. */
    private static void assertMusicPlays() throws Exception {
        GameHarness.waitFor("the music", () -> GameConfig.music.player.getState() == Player.STARTED);
        Player player = GameConfig.music.player;
        long frames = SilentAudio.framesPlayed;
        Thread.sleep(500);
        assertTrue(SilentAudio.framesPlayed > frames);
        assertEquals(player, GameConfig.music.player);
    }

    private static void assertMenuTakesKeys() throws Exception {
        int selected = (Byte) GameHarness.get(GameHarness.loginView(), "selectedIndex");
        GameHarness.press(GameHarness.DOWN);
        assertEquals(selected + 1, ((Byte) GameHarness.get(GameHarness.loginView(), "selectedIndex")).intValue());
        GameHarness.press(GameHarness.UP);
        assertEquals(selected, ((Byte) GameHarness.get(GameHarness.loginView(), "selectedIndex")).intValue());
    }

    interface Body {
        void write(PacketBuffer out) throws Exception;
    }

    /** Another phone's request to the login stand-in, in the client's own framing. */
    private static void request(int command, Body body) throws Exception {
        PacketBuffer out = new PacketBuffer();
        out.writeShort((short) 0);
        out.writeByte((byte) command);
        body.write(out);
        java.net.HttpURLConnection http = (java.net.HttpURLConnection)
                new java.net.URL("http://127.0.0.1:" + GameHarness.login.port() + "/login").openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(out.toByteArray());
        http.getInputStream().readAllBytes();
    }
}
