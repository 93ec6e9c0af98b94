import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * mapKey turns the device's key codes into the codes the screens' handleKey methods switch on:
 * -1 to -4 the arrows (up, down, left, right), -5 fire, -6 and -7 the left and right soft keys.
 */
public class GameConfigTest {
    @Test
    public void mapsArrowFireAndSoftKeysToTheScreensCodes() {
        // MicroEmulator's default device: arrows -1..-4, fire -5, soft keys -6 (left), -7 (right).
        int[] device = {-1, -2, -3, -4, -5, -6, -7};
        int[] game = {-1, -2, -3, -4, -5, -6, -7};
        for (int i = 0; i < device.length; i++) {
            assertEquals("device key " + device[i], game[i], GameConfig.mapKey(device[i]));
        }
        // Another maker's soft and fire codes reach the same game codes; digits pass unchanged.
        assertEquals(-6, GameConfig.mapKey(-21));
        assertEquals(-7, GameConfig.mapKey(-22));
        assertEquals(-5, GameConfig.mapKey(-20));
        assertEquals('5', GameConfig.mapKey('5'));
    }
}
