import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The world through the running game (GameHarness: the MIDlet under MicroEmulator against the
 * stand-ins): entering puts the hero in the server's scene, the arrow keys walk it and the server
 * hears where it went, the fire key strikes the monster and the server's combat result shows;
 * another player's hero leaves the scene when its client closes, and a scene shows the hero once
 * though its role is on another connection too. (Apart from WorldTest, whose hub runs on a
 * display and record stores of its own.)
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldGameTest {
    private static final int LEFT = -3;
    private static final int RIGHT = -4;

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
    }

    @Test
    public void theHeroWalksTheSceneAndStrikesTheMonster() throws Exception {
        Screen2 screen = GameHarness.enterGame("thegioi1", "matkhau1", "Long");
        GameContext context = screen.context;
        GameHarness.waitFor("the scene", () -> context.tileMap != null && context.tileMap.currentUnit != null
                && context.tileMap.currentUnit.inLayer);
        TileMap2 map = context.tileMap;
        TroopUnit hero = map.currentUnit;
        int roleId = Integer.parseInt(GameContext.roleInfo[GameContext.ROLE_ID]);
        assertEquals(roleId, hero.entityId);
        assertEquals(1, map.mapId);

        int x = hero.tileX;
        GameHarness.press(RIGHT);
        assertTrue(hero.tileX > x);
        assertEquals(168, hero.tileY);
        // The stand-in heard where the hero stopped (143).
        WorldStub.Unit self = WorldStub.worlds.get(roleId).get(0);
        GameHarness.waitFor("the reported step", () -> self.x == hero.tileX);

        Actor monster = map.getEntity(WorldStub.MONSTER_ID, (byte) 2);
        int hp = monster.hp;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the combat result", () -> monster.hp < hp && !context.busy);
        assertEquals(WorldStub.worlds.get(roleId).get(2).hp, monster.hp);
        assertTrue(UiPainter.isWithinRadius(monster.tileX, monster.tileY, hero.tileX, hero.tileY, context.attackReach));
    }

    @Test
    public void theOtherPlayersHeroLeavesTheSceneWhenItsClientCloses() throws Exception {
        GameContext context = GameHarness.enterGame("thegioi1", "matkhau1", "Long").context;
        int other;
        try (ChatTest.Peer peer = new ChatTest.Peer("thegioi2", "Hoa")) {
            other = peer.roleId;
            peer.body(130).writeInt(other);
            peer.send();
            GameHarness.waitFor("the other player's hero", () -> context.tileMap.getEntity(other, (byte) 3) != null);
        }
        GameHarness.waitFor("the scene without it", () -> context.tileMap.getEntity(other, (byte) 3) == null);
    }

    @Test
    public void theVillageExitLeadsToTheCityFetchedOnceAndKept() throws Exception {
        Screen2 screen = GameHarness.enterGame("thegioi1", "matkhau1", "Long");
        GameContext context = screen.context;
        GameHarness.waitFor("the scene", () -> context.tileMap != null && context.tileMap.currentUnit != null
                && context.tileMap.currentUnit.inLayer);
        int roleId = Integer.parseInt(GameContext.roleInfo[GameContext.ROLE_ID]);
        // The city (scene 2) isn't bundled: the client asks the stand-in for it.
        assertNull(GameContext.class.getResource("/scn/2.scn"));
        // Left along the village's row 10, into its exit (column 1).
        for (int i = 0; i < 20 && context.tileMap.mapId == 1; i++) {
            GameHarness.press(LEFT);
        }
        GameHarness.waitFor("the city", () -> context.tileMap.mapId == 2 && context.tileMap.loaded);
        assertEquals(2, WorldStub.worlds.get(roleId).get(0).scene);
        assertEquals(264, context.tileMap.currentUnit.tileX);
        assertEquals(1, (int) WorldStub.fetches.get("scn/2"));
        SaveRecord entry = RecordCache.getRecordEntry(RecordCache.KIND_SCN, "2");
        assertEquals(3, entry.state);

        // Right into the city's exit (column 18), back to the village; then into the city again:
        // the fetched bytes serve it, not the stand-in.
        for (int i = 0; i < 20 && context.tileMap.mapId == 2; i++) {
            GameHarness.press(RIGHT);
        }
        GameHarness.waitFor("the village", () -> context.tileMap.mapId == 1 && context.tileMap.loaded);
        for (int i = 0; i < 20 && context.tileMap.mapId == 1; i++) {
            GameHarness.press(LEFT);
        }
        GameHarness.waitFor("the city again", () -> context.tileMap.mapId == 2 && context.tileMap.loaded);
        assertEquals(1, (int) WorldStub.fetches.get("scn/2"));

        // Frame by frame (after the first 610 frames) the fetched scene goes to its record store.
        for (int i = 0; i < 800 && entry.raw != null; i++) {
            Thread.sleep(100);
        }
        assertNull(entry.raw);
        assertEquals(java.nio.file.Files.readAllBytes(new java.io.File("stubs/scn/2.scn").toPath()).length,
                RecordCache.readBytes(RecordCache.KIND_SCN, "2").length);
        // The next start reads the stores' index afresh: the city loads from its store.
        RecordCache.openStores();
        assertEquals(3, RecordCache.getRecordEntry(RecordCache.KIND_SCN, "2").state);
        for (int i = 0; i < 20 && context.tileMap.mapId == 2; i++) {
            GameHarness.press(RIGHT);
        }
        GameHarness.waitFor("the village", () -> context.tileMap.mapId == 1 && context.tileMap.loaded);
        for (int i = 0; i < 20 && context.tileMap.mapId == 1; i++) {
            GameHarness.press(LEFT);
        }
        GameHarness.waitFor("the city from its store", () -> context.tileMap.mapId == 2 && context.tileMap.loaded);
        assertEquals(1, (int) WorldStub.fetches.get("scn/2"));
    }

    @Test
    public void theWalkedIntoSceneHoldsTheHeroOnceThoughItsRoleIsOnAnOlderConnection() throws Exception {
        GameContext context = GameHarness.enterGame("thegioi1", "matkhau1", "Long").context;
        int roleId = Integer.parseInt(GameContext.roleInfo[GameContext.ROLE_ID]);
        // The connection of the client before its restart, still open, plays the role too.
        try (ChatTest.Peer old = new ChatTest.Peer(Integer.parseInt(GameConfig.account[2]), "Cu")) {
            old.body(130).writeInt(roleId);
            old.send();
            java.io.DataInputStream entered;
            do {
                entered = old.read(130);
                entered.readShort();
            } while (entered.readInt() != roleId);
            int scene = context.tileMap.mapId;
            for (int i = 0; i < 20 && context.tileMap.mapId == scene; i++) {
                GameHarness.press(scene == 1 ? LEFT : RIGHT);
            }
            GameHarness.waitFor("the next scene", () -> context.tileMap.mapId != scene && context.tileMap.loaded);
            int copies = 0;
            for (GameObject2 o : (GameObject2[]) GameHarness.get(context.tileMap, "objectLists")) {
                for (; o != null; o = o.next) {
                    copies += o instanceof Actor && ((Actor) o).entityId == roleId ? 1 : 0;
                }
            }
            assertEquals(1, copies);
        }
    }
}
