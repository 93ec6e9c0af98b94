import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.zip.DeflaterOutputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Color;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.ui.J2SECanvasUI;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

/**
 * The world: the scene and actors the server's enter-world reply names, the cell and pixel rules
 * of the map, the hero's stepping, and a combat result applied from a server
 * packet. The game hub runs without a connection (no frame loop: each test steps the frames), on
 * the running game's device and record stores when GameHarness has started it in this run, else
 * on an in-memory display and temporary record stores; resources come from src/main/resources.
 */
public class WorldTest {
    private static final int HERO = 7;
    private static final int NPC = 900001;
    private static final int MONSTER = 900002;

    private GameContext context;
    private TileMap2 map;

    // What the other tests of this run (the running game) use, put back after these tests.
    private static Device savedDevice;
    private static MicroEmulator savedEmulator;
    private static GameContext savedHost;
    private static boolean savedAutoConnect;
    private static int savedPlayer;
    // The running game of GameHarness is there: its device, resources and stores serve these tests.
    private static boolean gameRunning;

    @BeforeClass
    public static void emulator() throws IOException {
        savedDevice = DeviceFactory.getDevice();
        savedEmulator = MIDletBridge.getMicroEmulator();
        savedHost = RecordCache.host;
        savedAutoConnect = NetworkConnection.autoConnect;
        savedPlayer = GameContext.playerEntityId;
        // No game server in these tests: the hub must not dial the default address.
        NetworkConnection.autoConnect = false;
        gameRunning = GameHarness.login != null && savedDevice != null && !Proxy.isProxyClass(savedDevice.getClass());
        if (gameRunning) {
            return;
        }
        final J2SEDeviceDisplay display = new J2SEDeviceDisplay(null);
        display.setIsColor(true);
        display.setNumColors(1 << 24);
        display.setNumAlphaLevels(256);
        display.setBackgroundColor(new Color(0xFFFFFF));
        display.setForegroundColor(new Color(0));
        display.setDisplayRectangle(new Rectangle(0, 0, 320, 240));
        display.setDisplayPaintable(new Rectangle(0, 0, 320, 240));
        final J2SEFontManager fonts = new J2SEFontManager();
        // Only canvases get a UI here (the game's screens are canvases).
        final Object[] ui = new Object[1];
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] { Device.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        return name.equals("getDeviceDisplay") ? display
                                : name.equals("getFontManager") ? fonts
                                : name.equals("getUIFactory") ? ui[0]
                                : name.equals("hasPointerEvents") || name.equals("hasRepeatEvents") ? Boolean.FALSE : null;
                    }
                }));
        ui[0] = new UIFactory() {
            public CanvasUI createCanvasUI(javax.microedition.lcdui.Canvas canvas) {
                return new J2SECanvasUI(canvas);
            }

            public EventDispatcher createEventDispatcher(javax.microedition.lcdui.Display display) {
                return null;
            }

            public AlertUI createAlertUI(javax.microedition.lcdui.Alert alert) {
                return null;
            }

            public CommandUI createCommandUI(javax.microedition.lcdui.Command command) {
                return null;
            }

            public FormUI createFormUI(javax.microedition.lcdui.Form form) {
                return null;
            }

            public ListUI createListUI(javax.microedition.lcdui.List list) {
                return null;
            }

            public TextBoxUI createTextBoxUI(javax.microedition.lcdui.TextBox box) {
                return null;
            }
        };
        final File folder = Files.createTempDirectory("rms").toFile();
        final FileRecordStoreManager stores = new FileRecordStoreManager() {
            protected File getSuiteFolder() {
                return folder;
            }
        };
        MicroEmulator emulator = (MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] { MicroEmulator.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("getRecordStoreManager")) {
                            return stores;
                        }
                        if (name.equals("getResourceAsStream")) {
                            return WorldTest.class.getResourceAsStream((String) args[0]);
                        }
                        return name.equals("checkPermission") ? Integer.valueOf(1)
                                : name.equals("platformRequest") ? Boolean.FALSE : null;
                    }
                });
        stores.init(emulator);
        MIDletBridge.setMicroEmulator(emulator);
        RecordCache.openStores();
        GameConfig.font = javax.microedition.lcdui.Font.getDefaultFont();
    }

    @AfterClass
    public static void restore() throws Exception {
        if (!gameRunning) {
            RecordCache.closeAll();
            // Put back as it was, without setDevice's init of a device already in use.
            java.lang.reflect.Field device = DeviceFactory.class.getDeclaredField("device");
            device.setAccessible(true);
            device.set(null, savedDevice);
            MIDletBridge.setMicroEmulator(savedEmulator);
            if (savedEmulator != null) {
                RecordCache.openStores();
            }
        }
        RecordCache.host = savedHost;
        NetworkConnection.autoConnect = savedAutoConnect;
        GameContext.playerEntityId = savedPlayer;
    }

    @Before
    public void enterWorld() throws Exception {
        Screen2 screen = new Screen2(null);
        // The test steps the frames itself: the canvas loop ends after the frame it may be in.
        screen.stop();
        Thread.sleep(Screen2.frameMs + 50);
        context = screen.context;
        context.characterScreen = null;
        context.gameState = GameContext.IN_GAME;
        // The stand-in's world: the hero, an NPC and a monster (hp 100) a few cells to the right.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(GameContext.CMD_ENTER_WORLD);
        out.writeShort(1);
        out.writeInt(HERO);
        out.writeByte(3);
        actor(out, HERO, 3, 0, "Hero", 1201, 56, 168, 500);
        actor(out, NPC, 2, 0, "Tr\u01b0\u01a1\u0309ng la\u0300ng", 1202, 88, 56, 1000);
        actor(out, MONSTER, 2, 1, "So\u0301i hoang", 1203, 152, 168, 100);
        receive(bytes.toByteArray());
        map = context.tileMap;
    }

    private static void actor(DataOutputStream out, int id, int kind, int side, String name, int body, int x, int y,
            int hp) throws IOException {
        out.writeInt(id);
        out.writeByte(kind);
        out.writeByte(side);
        byte[] text = name.getBytes("UTF-8");
        out.writeShort(text.length);
        out.write(text);
        out.writeShort(body);
        out.writeShort(x);
        out.writeShort(y);
        out.writeByte(0);
        out.writeInt(hp);
        out.writeInt(hp);
    }

    /** The server's bytes arrive and one frame runs (GameContext.update). */
    private void receive(byte[] packet) {
        context.packetBuffer.setData(packet, packet.length);
        context.update();
    }

    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            context.update();
        }
    }

    private byte[] combatResult(int damage, int hpLeft, int effect) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(GameContext.CMD_ATTACK);
        out.writeInt(HERO);
        out.writeInt(MONSTER);
        out.writeByte(2);
        out.writeInt(damage);
        out.writeInt(hpLeft);
        out.writeShort(effect);
        out.writeByte(0);
        return bytes.toByteArray();
    }

    @Test
    public void theEnterWorldReplyLoadsTheBundledSceneAndItsActors() {
        assertNotNull(map);
        assertTrue(map.loaded);
        assertEquals(20, map.mapCols);
        assertEquals(15, map.mapRows);
        assertEquals(320, map.mapWidth);
        assertEquals(240, map.mapHeight);
        assertEquals(HERO, GameContext.playerEntityId);
        TroopUnit hero = map.currentUnit;
        assertEquals(HERO, hero.entityId);
        assertEquals(56, hero.tileX);
        assertEquals(168, hero.tileY);
        assertSame(hero, map.troopsByKey.get(String.valueOf(HERO)));
        Actor monster = map.getEntity(MONSTER, (byte) 2);
        assertEquals(1, monster.side);
        assertEquals(100, monster.hp);
        assertEquals(0, map.getEntity(NPC, (byte) 2).side);
        // A frame later the loaded actors stand in the drawn layer, and the scene paints.
        frames(2);
        assertTrue(hero.inLayer);
        assertTrue(monster.inLayer);
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(320, 240);
        map.paint(image.getGraphics());
        int[] pixel = new int[1];
        // The wall tile (grey) at the top-left corner cell, grass inside.
        image.getRGB(pixel, 0, 1, 4, 4, 1, 1);
        assertEquals(0x8C8C8C, pixel[0] & 0xFFFFFF);
        image.getRGB(pixel, 0, 1, 40, 40, 1, 1);
        assertEquals(0x4A8C32, pixel[0] & 0xFFFFFF);
        // The hero's body (blue coat) stands over its foot point, where the view shows it.
        image.getRGB(pixel, 0, 1, hero.tileX - map.viewX, hero.tileY - 13 - map.viewY, 1, 1);
        assertEquals(0x2850C8, pixel[0] & 0xFFFFFF);
        // The world's paint names the exit: the map's label, its text in the labels' light colour,
        // below the arrived hero's foot point, clear of the hero, its name and its hint.
        context.screen.paint(image.getGraphics());
        int[] row = new int[320];
        int named = -1;
        for (int y = 0; y < 213 && named < 0; y++) {
            image.getRGB(row, 0, 320, 0, y, 320, 1);
            for (int p : row) {
                named = (p & 0xFFFFFF) == 0xF3D7AE ? y : named;
            }
        }
        assertTrue(named > hero.tileY - map.viewY);
    }

    @Test
    public void cellsBlockAsTheirCodesSayAndOffMapIsItsOwnAnswer() throws Exception {
        TroopUnit hero = map.currentUnit;
        // Cell code 13 (the edge walls) blocks the whole 16-pixel cell, code 0 none of it.
        assertEquals(13, map.getTileFlags(0, 0));
        assertEquals(0, map.getTileFlags(1, 1));
        assertEquals(1, hero.checkTile(15, 15));
        assertEquals(0, hero.checkTile(16, 16));
        assertEquals(2, hero.checkTile(-1, 20));
        assertEquals(2, hero.checkTile(20, 240));
        assertEquals(2, map.xToCol(47));
        assertEquals(15, map.xRemainder(47));

        // A 3x1 scene: cell 1 has code 3 (its left half blocked), read through TileMap2.loadFromBytes.
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(raw);
        s.writeShort(3);
        s.writeShort(1);
        s.writeShort(0);
        s.writeByte(0);
        s.writeByte(0);
        s.write(new byte[] { 0, 3, 0 });
        s.writeShort(0);
        s.writeByte(0);
        s.writeInt(0);
        s.write(new byte[] { 0, 0, 1, 0 });
        s.writeShort(0);
        s.writeInt(5);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(zipped);
        z.write(raw.toByteArray());
        z.close();
        TileMap2 small = new TileMap2(context);
        assertTrue(small.loadFromBytes(zipped.toByteArray()));
        assertEquals(5, small.mapId);
        TroopUnit walker = new TroopUnit();
        walker.gameData = small;
        // Every pixel of the cell's left half is blocked, up to its last row; the right half is open.
        assertEquals(1, walker.checkTile(16, 0));
        assertEquals(1, walker.checkTile(23, 15));
        assertEquals(0, walker.checkTile(24, 15));
        assertEquals(0, walker.checkTile(31, 0));
        assertEquals(2, walker.checkTile(48, 0));
    }

    @Test
    public void anArrowKeyWalksTheHeroUntilTheWallsStopIt() {
        TroopUnit hero = map.currentUnit;
        context.screen.handleKey(-2);
        frames(3);
        assertTrue(hero.tileY > 168);
        assertEquals(56, hero.tileX);
        // Held down, the hero walks to the bottom wall (row 14, pixels 224 and down), then slides
        // along it (TroopUnit's side steps) into the corner, never onto a wall cell.
        for (int i = 0; i < 150; i++) {
            frames(1);
            assertTrue(hero.tileY < 224);
            assertTrue(hero.tileX < 304);
        }
        assertTrue(hero.tileY >= 208);
        int x = hero.tileX;
        int y = hero.tileY;
        frames(5);
        assertEquals(x, hero.tileX);
        assertEquals(y, hero.tileY);
        // Turned up and released, the hero has stepped up once and stands still.
        context.screen.handleKey(-1);
        frames(1);
        context.screen.keyReleased(-1);
        assertTrue(hero.tileY < y);
        y = hero.tileY;
        frames(5);
        assertEquals(y, hero.tileY);
    }

    @Test
    public void theFireKeyAttacksTheMonsterAndTheCombatResultIsApplied() throws IOException {
        TroopUnit hero = map.currentUnit;
        Actor monster = map.getEntity(MONSTER, (byte) 2);
        frames(2);
        // Too far for a blow (96 px): fire picks the monster and walks the hero up to it.
        context.screen.handleKey(-5);
        assertEquals(MONSTER, map.targetId);
        assertEquals(3, hero.moveMode);
        frames(30);
        // In reach, the hero struck (133 sent) and waits for the result.
        assertTrue(UiPainter.isWithinRadius(monster.tileX, monster.tileY, hero.tileX, hero.tileY, 32));
        assertTrue(context.busy);

        receive(combatResult(30, 70, 1300));
        assertFalse(context.busy);
        assertEquals(70, monster.hp);
        assertFalse(monster.isDetached());
        frames(1);
        assertEquals(1, monster.floatTexts.size());
        assertEquals(-30, ((int[]) monster.floatTexts.elementAt(0))[0]);

        // The last blow: hp 0, the monster plays its dying state and leaves the scene once it is over.
        context.screen.handleKey(-5);
        assertTrue(context.busy);
        context.packetBuffer.setData(combatResult(70, 0, -1), 22);
        context.dispatch(context.packetBuffer.readShort());
        assertEquals(0, monster.hp);
        assertEquals(2, monster.actionState);
        frames(40);
        assertFalse(monster.active);
        assertNull(map.getEntity(MONSTER, (byte) 2));
        // Nothing left to strike: fire sends nothing.
        context.screen.handleKey(-5);
        assertFalse(context.busy);
    }
}
