/**
 * Which menu opened the current sub-screen (Screen2.menuSource): the skill list goes back to the
 * skill menu (screen 10) when that menu opened it.
 */
public final class MenuSource {
    public static final byte SKILL_MENU = 1;
}
