import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game screen's character list: the connection's frames routed to the character screen, and
 * creating a character (an empty name refused) and entering the world with it, against the game
 * stand-in, on the account that logged in for the connection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterTest {
    static Screen2 game;

    @BeforeClass
    public static void enterServer() throws Exception {
        GameHarness.start();
        GameHarness.register("nhanvat1", "matkhau1");
        GameHarness.press(GameHarness.FIRE);
        // Another phone logs in after this one and plays a role of its account: the server
        // picked next still enters this phone's account, whose create page shows.
        GameHarness.seedAccount("nhanvat2", "matkhau2");
        new ChatTest.Peer(GameHarness.login.lastAccountId(), "Khac").close();
        game = GameHarness.enterServer("nhanvat1", "matkhau1");
    }

    @Test
    public void a_bufferedFramesAreRoutedToTheCharacterScreen() throws Exception {
        GameHarness.waitFor("the create page", () -> game.context.characterScreen != null
                && (Byte) GameHarness.get(game.context.characterScreen, "mode") == 1);
        CharacterScreen characters = game.context.characterScreen;
        // The page's class images aren't bundled: the server's answers to their fetches (139, the
        // last for 1004) come first, so that the frames below are the last read.
        GameHarness.waitFor("the class images' answers",
                () -> RecordCache.getRecordEntry(RecordCache.KIND_IMG, "1004").state == 2);

        // A role list (20) and a delete result (22) as the connection buffers them: command code,
        // then the body, one after the other.
        PacketBuffer frames = new PacketBuffer();
        frames.writeShort((short) 20);
        frames.writeByte((byte) 1);
        frames.writeInt(1);
        frames.writeInt(77);
        frames.writeString("Thử");
        frames.writeString("Làng");
        frames.writeByte((byte) 0);
        frames.writeByte((byte) 3);
        frames.writeByte((byte) 1);
        frames.writeShort((short) 2);
        frames.writeBoolean(true);
        frames.writeShort((short) -1);
        frames.writeByte((byte) 0);
        frames.writeBoolean(false);
        frames.writeInt(-1);
        byte[] bytes = frames.toByteArray();
        synchronized (game.context.connection) {
            System.arraycopy(bytes, 0, game.context.connection.buffer, 0, bytes.length);
            game.context.connection.bufferLength = bytes.length;
        }
        GameHarness.waitFor("the list to be read", () -> characters.characters.elementAt(0) != null);
        MenuButton role = (MenuButton) characters.characters.elementAt(0);
        assertEquals(77, role.roleId);
        assertEquals("Thử", role.label);
        assertEquals(3, role.level);
        assertEquals(20, game.context.lastCommand);
        assertNull(characters.characters.elementAt(1));
    }

    @Test
    public void b_emptyNameIsRefusedAndANamedCharacterEntersTheWorld() throws Exception {
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor("the name form", () -> GameHarness.current() instanceof Form);
        Form form = (Form) GameHarness.current();
        Command confirm = (Command) GameHarness.get(form, "confirmCommand");

        GameHarness.display().commandAction(confirm, form);
        assertTrue(game.context.characterScreen != null && !(GameHarness.current() instanceof Screen2));
        int account = Integer.parseInt(GameConfig.account[2]);
        assertEquals(0, GameHarness.game.roles.getOrDefault(account, java.util.Collections.emptyList()).size());

        ((TextField) form.get(0)).setString("Hùng");
        GameHarness.display().commandAction(confirm, form);
        GameHarness.waitFor("the world", () -> game.context.characterScreen == null
                && game.context.tileMap != null && GameHarness.current() == game);
        assertEquals("Hùng", GameContext.roleInfo[GameContext.ROLE_NAME]);
        assertEquals(1, GameHarness.game.roles.get(account).size());
        assertEquals(GameContext.IN_GAME, game.screenId);
        assertNotNull(game.context.tileMap.currentUnit);
        // The world's scene comes once: no other replaces it.
        TileMap2 scene = game.context.tileMap;
        Thread.sleep(1000);
        assertSame(scene, game.context.tileMap);
    }
}
