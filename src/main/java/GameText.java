/**
 * Labels of the character creation page: professions, genders and countries, with the hint shown
 * for each country. Profession names are those of the chat form's faction list; the create page
 * offers classNames.length - 2 of them, so the last two stand for professions not yet open.
 */
public final class GameText {
    public static final String[] classNames = { "L\u01b0\u0323c si\u0303", "Thi\u0301ch kha\u0301ch",
            "Hoa\u0301n l\u00f4i s\u01b0", "Thi\u00ean s\u01b0", "Ch\u01b0a m\u01a1\u0309", "Ch\u01b0a m\u01a1\u0309" };

    public static final String[] genderNames = { "Nam", "N\u01b0\u0303" };

    public static final String[] countryNames = { "N\u01b0\u01a1\u0301c 1", "N\u01b0\u01a1\u0301c 2", "N\u01b0\u01a1\u0301c 3" };

    public static final String[] countryHints = { "Gia nh\u00e2\u0323p n\u01b0\u01a1\u0301c 1.",
            "Gia nh\u00e2\u0323p n\u01b0\u01a1\u0301c 2.", "Gia nh\u00e2\u0323p n\u01b0\u01a1\u0301c 3." };
}
