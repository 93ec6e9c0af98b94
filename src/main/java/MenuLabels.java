/**
 * Holds two fixed public string tables, an eleven-entry menu name list and a six-entry help text
 * list. Both are written with Unicode escapes, which keep the accented text independent of the
 * source file's encoding. The static initializer builds two further label arrays in local
 * variables.
 */
public final class MenuLabels
{
    public static final String[] menuNames = {"Chu\u0309", "Chi", "Phu\u0323", "Bang", "Qu\u00f4\u0301c", "Ti\u00ea\u0301t", "Nga\u0300nh", "Vo\u0300ng", "\u0110oa\u0300n", "Gia", "S\u01b0"};
    public static final String[] helpTexts =
    {
        "Ch\u01b0a hoa\u0300n tha\u0300nh",
        "Ho\ufffdn th\ufffdnh",
        "\u0110a\u0303 n\u00f4\u0323p",
        "Th\u00e2\u0301t ba\u0323i",
        "Bo\u0309",
        "Ch\u01b0a nh\u00e2\u0323n"
    };

    static
    {
        String[] labels = {"Chat", "Gi\u00ea\u0301t qua\u0301i", "Thu th\u00e2\u0323p", "G\u01b0\u0309i \u0111\u00f4\u0300 v\u00e2\u0323t", "Ti\u0300m", "B\u0103\u0301t", "Pha\u0301", "H\u00f4\u0323 t\u00f4\u0301ng", "Ch\u01b0a nh\u00e2\u0323n"};
        String[] targetLabels = {"Nho\u0301m ma quy\u0309", "NPC chi\u0309 \u0111i\u0323nh"};
    }
}
