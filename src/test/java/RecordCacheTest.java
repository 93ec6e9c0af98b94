import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.FileRecordStoreManager;

/**
 * RecordCache against MicroEmulator's file record stores. RecordStore asks MIDletBridge for the
 * emulator's RecordStoreManager, so each test hands the bridge one whose folder is a fresh temp
 * directory; a new manager on the same folder stands for the next start of the game.
 */
public class RecordCacheTest {
    private File folder;

    private static void useStores(final File folder) {
        final FileRecordStoreManager stores = new FileRecordStoreManager() {
            protected File getSuiteFolder() {
                return folder;
            }
        };
        MicroEmulator emulator = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return stores;
            }

            public Launcher getLauncher() {
                return null;
            }

            public String getAppProperty(String key) {
                return null;
            }

            public InputStream getResourceAsStream(String name) {
                return RecordCacheTest.class.getResourceAsStream(name);
            }

            public void notifyDestroyed(MIDletContext context) {
            }

            public void destroyMIDletContext(MIDletContext context) {
            }

            public int checkPermission(String permission) {
                return 1;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        stores.init(emulator);
        MIDletBridge.setMicroEmulator(emulator);
    }

    @Before
    public void openStores() throws Exception {
        folder = Files.createTempDirectory("rms").toFile();
        useStores(folder);
        RecordCache.host = null;
        RecordCache.openStores();
    }

    @After
    public void closeStores() throws Exception {
        GameConfig.flags[0][6] = false;
        RecordCache.closeAll();
    }

    @Test
    public void accountAndServerSurviveReopeningTheStores() throws Exception {
        MidiPlayer.enabled = false;
        GameConfig.account[0] = "tester";
        GameConfig.account[1] = "secret";
        GameConfig.account[2] = "1001";
        for (int i = 3; i < 8; i++) {
            GameConfig.playerNames[i] = "player" + i;
        }
        GameConfig.version = "2009-12-18-00";
        GameConfig.lastSlot = 2;
        GameConfig.nickname = "Ti\u1ec3u Long";
        GameConfig.serverAddress = "localhost:9000";
        GameConfig.connectionMode = 0;
        GameConfig.difficulty = 1;
        GameConfig.accountTag = "tag";
        RecordCache.saveUserInfo();

        // the game closes, and starts again on the same record stores
        RecordCache.closeAll();
        MidiPlayer.enabled = true;
        for (int i = 0; i < 3; i++) {
            GameConfig.account[i] = "";
        }
        for (int i = 3; i < 8; i++) {
            GameConfig.playerNames[i] = "";
        }
        GameConfig.version = "";
        GameConfig.nickname = "";
        GameConfig.serverAddress = "";
        GameConfig.connectionMode = 1;
        GameConfig.difficulty = 0;
        GameConfig.accountTag = "";
        useStores(folder);

        assertTrue(RecordCache.loadUserInfo());
        RecordCache.openStores();
        assertEquals(false, MidiPlayer.enabled);
        assertEquals("tester", GameConfig.account[0]);
        assertEquals("secret", GameConfig.account[1]);
        assertEquals("1001", GameConfig.account[2]);
        for (int i = 3; i < 8; i++) {
            assertEquals("player" + i, GameConfig.playerNames[i]);
        }
        assertEquals("2009-12-18-00", GameConfig.version);
        assertEquals("Ti\u1ec3u Long", GameConfig.nickname);
        assertEquals("localhost:9000", GameConfig.serverAddress);
        assertEquals(0, GameConfig.connectionMode);
        assertEquals(1, GameConfig.difficulty);
        assertEquals("tag", GameConfig.accountTag);
        assertTrue(RecordCache.isNewer("2010-01-01-00"));

        // saving again overwrites the single record instead of adding one
        GameConfig.nickname = "other";
        RecordCache.saveUserInfo();
        assertTrue(RecordCache.loadUserInfo());
        assertEquals("other", GameConfig.nickname);
    }

    @Test
    public void releasedResourceIsFoundAgainInTheCache() {
        // with the async flag on, a drawn (visited) resource is parked on the LRU list when released
        GameConfig.flags[0][6] = true;
        Resource sprite = RecordCache.acquireObject(RecordCache.KIND_OBJ, "1104", false);
        assertNotNull("obj/1104.obj ships in src/main/resources", sprite);
        assertTrue(sprite.isLoaded());
        assertTrue(RecordCache.getRecordEntry(RecordCache.KIND_OBJ, "1104").isFile());

        sprite.visited = true;
        RecordCache.releaseObject(RecordCache.KIND_OBJ, "1104");
        assertSame(sprite, RecordCache.peekObject(RecordCache.KIND_OBJ, "1104"));
        assertSame(sprite, RecordCache.acquireObject(RecordCache.KIND_OBJ, "1104", false));
        assertEquals(1, sprite.extra);

        // one never drawn goes back to its pool instead, and the next acquire loads it anew
        sprite.visited = false;
        RecordCache.releaseObject(RecordCache.KIND_OBJ, "1104");
        assertNull(RecordCache.peekObject(RecordCache.KIND_OBJ, "1104"));
        assertEquals(0, sprite.loadState);
        Resource again = RecordCache.acquireObject(RecordCache.KIND_OBJ, "1104", false);
        assertTrue(again instanceof EffectTemplate);
        assertTrue(again.isLoaded());
        assertSame(again, RecordCache.peekObject(RecordCache.KIND_OBJ, "1104"));
    }
}
