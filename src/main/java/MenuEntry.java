/**
 * One entry of the hub's menuItems, the list the game cursor moves through; TutorialDialog finds
 * an entry by its name.
 */
public final class MenuEntry {
    public String name;
}
