import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;

/**
 * UiPainter's text wrapping and its money and time formats. Fonts measure through the
 * emulator's device, so the test gives it one whose font draws every character 6 px wide.
 */
public class UiPainterTest {
    private static final String VANG = "Va\u0300ng";
    private static final String BAC = "Ba\u0323c";
    private static final String DONG = "\u0110\u00f4\u0300ng";

    @BeforeClass
    public static void useFixedWidthFont() {
        final FontManager fonts = (FontManager) Proxy.newProxyInstance(FontManager.class.getClassLoader(),
                new Class[] { FontManager.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("charWidth")) {
                            return Integer.valueOf(6);
                        }
                        if (name.equals("stringWidth")) {
                            return Integer.valueOf(6 * ((String) args[1]).length());
                        }
                        if (name.equals("charsWidth")) {
                            return Integer.valueOf(6 * ((Integer) args[3]).intValue());
                        }
                        if (name.equals("getHeight")) {
                            return Integer.valueOf(15);
                        }
                        if (name.equals("getBaselinePosition")) {
                            return Integer.valueOf(12);
                        }
                        return null;
                    }
                });
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] { Device.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getFontManager") ? fonts : null;
                    }
                }));
        GameConfig.font = Font.getDefaultFont();
    }

    @Test
    public void wrapTextBreaksAtTheCharacterThatOverflows() {
        Font font = GameConfig.font;
        // 30 px holds five 6 px characters; the sixth starts the next line and nothing is dropped.
        assertArrayEquals(new String[] { "abcde", "fghij", "kl" }, UiPainter.wrapText("abcdefghijkl", 30, font));
        assertArrayEquals(new String[] { "abcde" }, UiPainter.wrapText("abcde", 30, font));
        // Spaces are ordinary characters: no word breaking.
        assertArrayEquals(new String[] { "ab c", "def" }, UiPainter.wrapText("ab cdef", 24, font));
        assertArrayEquals(new String[] { " " }, UiPainter.wrapText(null, 30, font));
        assertEquals(0, UiPainter.wrapText("", 30, font).length);
    }

    @Test
    public void formatCurrencySplitsIntoThreeUnitsAndLeavesOutZeros() {
        assertEquals("12" + VANG + "34" + BAC + "56" + DONG, UiPainter.formatCurrency(123456L));
        assertEquals("1" + VANG + "5" + DONG, UiPainter.formatCurrency(10005L));
        assertEquals("99" + BAC + "99" + DONG, UiPainter.formatCurrency(9999L));
        assertEquals("", UiPainter.formatCurrency(0L));
    }

    @Test
    public void formatXuSplitsAtHundredWithTwoLabelSets() {
        assertEquals("2Xu va\u0300ng50Xu ba\u0323c", UiPainter.formatXu(250, 0));
        assertEquals("2La\u0301 va\u0300ng50La\u0301 ba\u0323c", UiPainter.formatXu(250, 1));
        assertEquals("3Xu va\u0300ng", UiPainter.formatXu(300, 0));
        assertEquals("7Xu ba\u0323c", UiPainter.formatXu(7, 0));
        // Zero alone shows both units.
        assertEquals("0Xu va\u0300ng0Xu ba\u0323c", UiPainter.formatXu(0, 0));
    }

    @Test
    public void formatDurationShowsOnlyTheLargestWholeUnit() {
        assertEquals("1Nga\u0300y", UiPainter.formatDuration(90061));
        assertEquals("1Nga\u0300y", UiPainter.formatDuration(86400));
        assertEquals("23ti\u00ea\u0301ng", UiPainter.formatDuration(86399));
        assertEquals("1ti\u00ea\u0301ng", UiPainter.formatDuration(3600));
        assertEquals("59phu\u0301t", UiPainter.formatDuration(3599));
        assertEquals("1phu\u0301t", UiPainter.formatDuration(60));
        assertEquals("59gi\u00e2y", UiPainter.formatDuration(59));
        assertEquals("0gi\u00e2y", UiPainter.formatDuration(0));
    }
}
