import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The world through the running game (GameHarness: the MIDlet under MicroEmulator against the
 * stand-ins): entering puts the hero in the server's scene, the arrow keys walk it and the server
 * hears where it went, the fire key strikes the monster and the server's combat result shows.
 * (Apart from WorldTest, whose hub runs on a display and record stores of its own.)
 */
public class WorldGameTest {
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
}
