/*
 * Holds a fixed table of 35 colours packed as 0x00RRGGBB integers, with a zero top byte, and looks
 * them up by a byte index; a colour is stored and passed around as its position in this array.
 */
package com.evvevia.mmorpg.dreamgame;

public final class ColorPalette {
    /**
     * A private constructor stops instances being made, since all access is static.
     */
    private ColorPalette() {
    }

    /**
     * The first 16 entries carry inline name comments; the last 19 are further shades reached only
     * by index, 16 to 34.
     */
    public static final int[] colors = {
            /*BLACK=*/0x00000000,
            /*GRAY=*/0x00808080,
            /*LIGHT_GRAY=*/0x00c0c0c0,
            /*WHITE=*/0x00ffffff,

            /*RED=*/0x00ff0000,
            /*DARK_RED=*/0x00800000,
            /*PURPLE=*/0x00800080,
            /*MAGENTA=*/0x00ff00ff,

            /*GREEN=*/0x00008000,
            /*LIME=*/0x0000ff00,
            /*OLIVE=*/0x00808000,
            /*YELLOW=*/0x00ffff00,

            /*BLUE=*/0x000000ff,
            /*NAVY=*/0x00000080,
            /*TEAL=*/0x00008080,
            /*CYAN=*/0x0000ffff,

            0x0087ceeb,
            0x0000bfff,
            0x001e90ff,
            0x004169e1,
            0x0000ff7f,
            0x0032cd32,
            0x00adff2f,
            0x00ff6347,
            0x00ff4500,
            0x00ffa500,
            0x00ffd700,
            0x00daa520,
            0x00f0e68c,
            0x00ffff8c,
            0x00add8e6,
            0x0087cefa,
            0x000070dd,
            0x00fe05aa,
            0x00ff7f00};

    /**
     * The byte is signed, so any negative value or any value above 34 throws
     * ArrayIndexOutOfBoundsException. For example, 12 gives 0x000000ff.
     */
    public static final int getColor(final byte i) {
        return colors[i];
    }
}
