/*
 * Holds static lookup tables shared by the UI: colours indexed by colour id, a 30-slot image array
 * and two default action labels.
 */
import javax.microedition.lcdui.Image;

/**
 * Color table indexed by color id.
 */
public final class UiConstants {
    /**
     * Twenty-nine entries for ids 0 to 28. Ids 7 to 10, 18, 19 and 26 take their values from
     * GameConfig rather than literals. Several ids share a value, such as 2 and 21, 12 and 17, 15
     * and 23, and 16 and 24.
     */
    public static final int[] colors = {
        16776960,                  // 0
        16711680,                  // 1
        16777215,                  // 2
        16715520,                  // 3
        7753216,                   // 4
        16375552,                  // 5
        3147014,                   // 6
        GameConfig.colorPrimary,   // 7
        GameConfig.colorSecondary, // 8
        GameConfig.colorFrame,     // 9
        GameConfig.colorShadow,    // 10
        1184274,                   // 11
        16762624,                  // 12
        3947580,                   // 13
        9009929,                   // 14
        28893,                     // 15
        10696174,                  // 16
        16762624,                  // 17
        GameConfig.colorPositive,  // 18
        GameConfig.colorAccent,    // 19
        0,                         // 20
        16777215,                  // 21
        2031360,                   // 22
        28893,                     // 23
        10696174,                  // 24
        -1,                        // 25
        GameConfig.colorShadow,    // 26
        16731169,                  // 27
        2883383                    // 28
    };

    /**
     * Shared image slots (30 entries).
     */
    public static final Image[] images = new Image[30];

    /**
     * Default action labels: "Confirm" (index 0) and "Back" (index 1).
     */
    public static final String[] labels = {
        "X\u00e1c nh\u1eadn",  // "Confirm"
        "Tr\u1edf l\u1ea1i"     // "Back"
    };
}
