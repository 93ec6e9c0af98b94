import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Talking and menus against the game stand-in: the tutorial's dialogs and scripts, the main menu
 * on the left soft key and the help tree behind it, an NPC's menu with the choice list, form and
 * confirmation behind its entries, and the rules of those dialogs (a form's required field, a
 * confirmation's payload and its two-step mode, a loaded help node opened again without asking).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkTest {
    private static final int FIRE = GameHarness.FIRE;
    private static final int LEFT_SOFT = GameHarness.LEFT_SOFT;
    private static final int RIGHT_SOFT = GameHarness.RIGHT_SOFT;
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = -3, RIGHT = -4;

    static Screen2 screen;

    @BeforeClass
    public static void enterGame() throws Exception {
        // A new player: the stand-in has the tutorial's dialogs for it.
        TalkStub.tutorialOn = true;
        screen = GameHarness.enterGame("hoithoai", "matkhau1", "Thoai");
    }

    @AfterClass
    public static void noMoreTutorials() {
        TalkStub.tutorialOn = false;
    }

    /** What the stand-in has heard from this player. */
    private static TalkStub.Player player() {
        return TalkStub.players.get("r" + GameContext.roleInfo[GameContext.ROLE_ID]);
    }

    private static String[] menuLines() {
        return (String[]) GameHarness.get(screen.menu, "lines");
    }

    /** Holds an arrow down, walking the hero, until the condition holds. */
    private static void hold(int key, String what, BooleanSupplier condition) throws Exception {
        GameHarness.display().keyPressed(key);
        GameHarness.waitFor(what, condition);
        GameHarness.display().keyReleased(key);
    }

    /** Walks the hero with the arrows across to npc's column, then up or down beside it. */
    private static void walkTo(Actor npc) throws Exception {
        TroopUnit hero = screen.context.tileMap.currentUnit;
        boolean right = hero.tileX < npc.tileX;
        hold(right ? RIGHT : LEFT, "the column", () -> right == hero.tileX >= npc.tileX);
        hold(hero.tileY < npc.tileY ? DOWN : UP, "the hero beside it", () -> screen.context.nearNpc() == npc);
    }

    /** Walks the hero up to the village chief, and fire beside him asks for his menu. */
    private static void talk() throws Exception {
        Actor chief = screen.context.tileMap.getEntity(WorldStub.NPC_ID, (byte) 2);
        if (screen.context.nearNpc() != chief) {
            walkTo(chief);
        }
        GameHarness.press(FIRE);
        GameHarness.waitFor("the NPC menu", () -> screen.screenId == 17 && screen.menu != null);
    }

    /** The NPC's answer (a message dialog) shows; a confirm closes it. */
    private static void readMessage(String text) throws Exception {
        GameHarness.waitFor("the message " + text, () -> screen.tutorialOpen()
                && text.equals(((String[]) GameHarness.get(screen.tutorial, "lines"))[0]));
        GameHarness.press(FIRE);
        GameHarness.waitFor("the message closed", () -> !screen.tutorialOpen());
    }

    @Test
    public void a_theTutorialWalksItsDialogsAndScriptsAndLeavesTheWorldBehindItsScreens() throws Exception {
        GameHarness.waitFor("the welcome", () -> screen.tutorialOpen() && screen.tutorial.dialogType == 0);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the gift question", () -> screen.tutorialOpen() && screen.tutorial.dialogType == 3);
        GameHarness.press(FIRE);
        // The question's result goes to the code it named: kind 1, the gift id and 1.
        GameHarness.waitFor("the gift taken", () -> player().results.stream()
                .anyMatch(r -> Arrays.equals(r, new int[] { 447, 1, TalkStub.GIFT_ID, 1 })));

        // The scripted tutorial opens the main menu on its talents entry, then picks it.
        GameHarness.waitFor("the script", () -> screen.tutorialOpen() && screen.tutorial.dialogType == 2);
        assertEquals(0, screen.tutorial.getTutorialId());
        GameHarness.press(FIRE);
        GameHarness.waitFor("the main menu", () -> screen.screenId == 11);
        assertEquals(3, screen.menu.selectedIndex);
        assertTrue(screen.tutorialOpen());
        GameHarness.press(FIRE);
        GameHarness.waitFor("the entry's request", () -> screen.context.lastSentOpcode == Screen2.MAIN_CODES[3][0]);
        GameHarness.press(FIRE);
        assertTrue(screen.indicators[10]);
        // The accepted gift is in the bag.
        assertTrue(ItemsStub.states.values().stream().flatMap(st -> Arrays.stream(st.bag))
                .anyMatch(item -> item != null && item.id == TalkStub.GIFT_ID));

        // The next script (wearing the gift): back midway asks first, and back again goes on.
        GameHarness.waitFor("the gift's script", () -> screen.tutorialOpen() && screen.tutorial.getTutorialId() == 5);
        GameHarness.press(RIGHT_SOFT);
        assertTrue((Boolean) GameHarness.get(screen.tutorial, "confirmOpen"));
        assertTrue(screen.tutorialOpen());
        GameHarness.press(RIGHT_SOFT);
        // Its steps open the bag on the gift (not its first slot), pick it and wear it (a helmet).
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the bag on the gift", () -> ((GameItem) ((ItemGrid)
                screen.screen.getFocusedElement()).getCurrentItem()).id == TalkStub.GIFT_ID);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the gift worn", () -> ItemsStub.states.values().stream()
                .anyMatch(st -> st.worn[2] != null && st.worn[2].id == TalkStub.GIFT_ID));

        // The battle's dialog: once confirmed, the fight with the wolf starts (448) and plays.
        GameHarness.waitFor("the battle's dialog", () -> screen.tutorialOpen()
                && TalkStub.BATTLE_LINE.equals(((String[]) GameHarness.get(screen.tutorial, "lines"))[0]));
        Actor wolf = screen.context.tileMap.getEntity(WorldStub.MONSTER_ID, (byte) 2);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the fight", () -> player().battles.contains(WorldStub.MONSTER_ID) && wolf.hp < wolf.maxHp);

        // The keys' script opens the help list and, once it is shown, its second entry (id 2).
        GameHarness.waitFor("the keys' script", () -> screen.tutorialOpen() && screen.tutorial.getTutorialId() == 7);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the help list", () -> screen.screenId == 124 && MenuPanel.getCurrent() != null);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the second entry", () -> player().helpRequests.equals(Arrays.asList(0, 2)));
        GameHarness.press('1');
        GameHarness.press(FIRE);
        GameHarness.waitFor("the script's end", () -> !screen.tutorialOpen());

        // Back out of what it opened: the entry, the help list, the main menu (whose entry closed
        // the bag under it); the world.
        for (int i = 0; i < 3; i++) {
            GameHarness.press(RIGHT_SOFT);
        }
        assertEquals(GameContext.IN_GAME, screen.screenId);
        assertEquals(0, screen.subScreenId);
    }

    @Test
    public void aa_theGuideLeadsANewRoleToTheNpcItsHintsName() throws Exception {
        Tutorial hints = screen.context.tutorialHints;
        TroopUnit hero = screen.context.tileMap.currentUnit;
        // The first hint, over the hero: walk to Thái vân tiên tử.
        assertEquals(0, hints.step);
        GameHarness.waitFor("the hint over the hero", () -> hero.bubbleState == 1);
        assertTrue(hero.bubbleText.startsWith("\u1ea4n ph\u00edm h\u01b0\u1edbng d\u1eabn"));
        // Another player comes and goes: each time the scene comes again, and the hero keeps its hint.
        int other;
        try (ChatTest.Peer peer = new ChatTest.Peer(Integer.parseInt(GameConfig.account[2]), "Khach")) {
            other = peer.roleId;
            peer.body(130).writeInt(other);
            peer.send();
            GameHarness.waitFor("the other hero", () -> screen.context.tileMap.getEntity(other, (byte) 3) != null);
        }
        GameHarness.waitFor("the other hero gone", () -> screen.context.tileMap.getEntity(other, (byte) 3) == null);
        assertEquals(hero.bubbleText, screen.context.tileMap.currentUnit.bubbleText);

        walkTo(screen.context.tileMap.getEntity(WorldStub.GUIDE_ID, (byte) 2));
        GameHarness.waitFor("the hint to pick her", () -> hints.step == 1);
        // A key the step's hint doesn't ask for leaves it; the middle key it asks for passes it.
        GameHarness.press('8');
        Thread.sleep(300);
        assertEquals(1, hints.step);
        GameHarness.press(FIRE);
        GameHarness.waitFor("her menu", () -> screen.screenId == 17);
        assertEquals(WorldStub.GUIDE_ID, player().talkingTo);
        GameHarness.waitFor("the hint to talk", () -> hints.step == 2);
        GameHarness.press(RIGHT_SOFT);
        Thread.sleep(300);
        assertEquals(2, hints.step);
        assertEquals(0, player().hintGroups);
        // Talking to her: the group ends and the server hears it.
        GameHarness.press(FIRE);
        GameHarness.waitFor("the group's end", () -> player().hintGroups == 1);
        assertEquals(2, hints.state);
        GameHarness.press(RIGHT_SOFT);
    }

    @Test
    public void ab_afterTheTutorialAndThePetSkillListTheBagShowsItsItemsAndTakesTheArrows() throws Exception {
        GameHarness.press(LEFT_SOFT);
        GameHarness.press('7');
        GameHarness.press('2');
        GameHarness.waitFor("the skill list", () -> screen.screenId == -40 && screen.context.petList != null);
        GameHarness.press(RIGHT_SOFT);
        GameHarness.waitFor("the skill menu", () -> screen.screenId == 11);
        GameHarness.press('0');
        GameHarness.press('0');
        GameHarness.waitFor("the world", () -> screen.screenId == GameContext.IN_GAME && screen.menu == null);
        GameHarness.press(LEFT_SOFT);
        GameHarness.press('8');
        GameHarness.press('1');
        GameHarness.waitFor("the bag's items", () -> screen.subScreenId == 3
                && ((ItemGrid) screen.screen.getElement((byte) 1)).getCurrentItem() != null);
        GameHarness.press(RIGHT);
        assertEquals(1, ((ItemGrid) screen.screen.getElement((byte) 1)).getCursorIndex());
        GameHarness.press(RIGHT_SOFT);
        assertEquals(0, screen.subScreenId);
    }

    @Test
    public void b_theLeftSoftKeyOpensTheMainMenuAndItsHelpTree() throws Exception {
        GameHarness.press(LEFT_SOFT);
        GameHarness.waitFor("the main menu", () -> screen.screenId == 11 && screen.menu != null);
        assertEquals("1." + Screen2.MAIN_MENU[0], menuLines()[0]);
        assertEquals("0.Quay la\u0323i", menuLines()[Screen2.MAIN_MENU.length]);
        // An entry with a sub-list shows it; back returns to the top list on that entry.
        GameHarness.press('1');
        assertEquals("1." + Screen2.MAIN_SUBMENUS[0][0], menuLines()[0]);
        GameHarness.press('0');
        assertEquals("1." + Screen2.MAIN_MENU[0], menuLines()[0]);
        assertEquals(0, screen.menu.selectedIndex);

        // Hỗ trợ: the help tree's root comes from the server.
        int asked = player().helpRequests.size();
        GameHarness.press('9');
        GameHarness.waitFor("the help menu", () -> screen.screenId == 124 && MenuPanel.getCurrent() != null);
        MenuPanel root = MenuPanel.getCurrent();
        assertArrayEquals(TalkStub.help.get(0).labels, (String[]) GameHarness.get(root, "labels"));
        assertEquals(Collections.singletonList(0),
                player().helpRequests.subList(asked, player().helpRequests.size()));
        GameHarness.press(FIRE);
        GameHarness.waitFor("the first entry's node", () -> MenuPanel.getCurrent() != root);
        MenuPanel child = MenuPanel.getCurrent();
        assertEquals((byte) 1, GameHarness.get(child, "mode"));
        assertArrayEquals(TalkStub.help.get(1).labels, (String[]) GameHarness.get(child, "labels"));

        GameHarness.press(RIGHT_SOFT);
        GameHarness.press(RIGHT_SOFT);
        GameHarness.waitFor("the main menu again", () -> screen.screenId == 11 && MenuPanel.getCurrent() == null);
        GameHarness.press(RIGHT_SOFT);
        GameHarness.waitFor("the world", () -> screen.screenId == GameContext.IN_GAME && screen.menu == null);
    }

    @Test
    public void c_aLoadedHelpNodeOpensAgainWithoutAskingTheServer() throws Exception {
        GameHarness.press(LEFT_SOFT);
        GameHarness.press('9');
        GameHarness.waitFor("the help menu", () -> screen.screenId == 124 && MenuPanel.getCurrent() != null);
        MenuPanel root = MenuPanel.getCurrent();
        GameHarness.press(FIRE);
        GameHarness.waitFor("the first entry's node", () -> MenuPanel.getCurrent() != root);
        MenuPanel child = MenuPanel.getCurrent();
        int asked = player().helpRequests.size();
        GameHarness.press(RIGHT_SOFT);
        assertSame(root, MenuPanel.getCurrent());
        GameHarness.press(FIRE);
        assertSame(child, MenuPanel.getCurrent());
        assertEquals(asked, player().helpRequests.size());
        // Its second entry (a text page) is asked for by its own id.
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the text page", () -> MenuPanel.getCurrent() != child);
        assertEquals(Integer.valueOf(12), player().helpRequests.get(asked));
        assertEquals((byte) 2, GameHarness.get(MenuPanel.getCurrent(), "mode"));
        screen.closeAllMenus();
    }

    @Test
    public void d_talkingToAnNpcShowsItsMenuAndAPickedChoiceIsAnswered() throws Exception {
        talk();
        assertEquals("1." + TalkStub.NPC_ENTRIES[0], menuLines()[0]);
        assertEquals(WorldStub.NPC_ID, player().talkingTo);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the choice list", () -> screen.context.dialog instanceof ChoiceMenu2);
        assertEquals(GameContext.IN_GAME, screen.screenId);
        // Key 2 picks the second visible row and confirms it.
        GameHarness.press('2');
        GameHarness.waitFor("the choice sent", () -> player().choices.size() == 1);
        assertEquals(TalkStub.CHOICES[1], player().choices.get(0));
        assertNull(screen.context.dialog);
        readMessage(TalkStub.CHOICE_LINES[1]);
    }

    @Test
    public void e_theFormKeepsAnEmptyRequiredFieldAndSendsTheFilledOne() throws Exception {
        talk();
        GameHarness.press('2');
        GameHarness.waitFor("the form", () -> GameHarness.current() instanceof OptionForm);
        OptionForm form = (OptionForm) GameHarness.current();
        Command send = (Command) GameHarness.get(form, "primaryCommand");
        TextField name = (TextField) form.get(1);
        ChoiceGroup school = (ChoiceGroup) form.get(2);
        assertEquals("", name.getString());

        // Empty: a notice, nothing sent, the form stays.
        GameHarness.display().commandAction(send, form);
        Thread.sleep(300);
        assertEquals(0, player().formSends);
        assertFalse(GameHarness.current() instanceof Screen2);
        GameHarness.waitFor("the notice's end", () -> GameHarness.current() == form);

        name.setString("H\u00f9ng");
        school.setSelectedIndex(2, true);
        GameHarness.display().commandAction(send, form);
        GameHarness.waitFor("the form sent", () -> player().formSends == 1);
        assertEquals("H\u00f9ng", player().form.get(1));
        assertEquals(TalkStub.SCHOOLS[2], player().form.get(2));
        GameHarness.waitFor("the game screen", () -> GameHarness.current() instanceof Screen2);
        readMessage("\u0110\u00e3 ghi danh: H\u00f9ng (" + TalkStub.SCHOOLS[2] + ")");
    }

    @Test
    public void f_theFormsCancelIsSentEvenWithTheFieldEmptied() throws Exception {
        talk();
        GameHarness.press('2');
        GameHarness.waitFor("the form", () -> GameHarness.current() instanceof OptionForm);
        Form form = (Form) GameHarness.current();
        // The server fills the field with what it holds.
        assertEquals("H\u00f9ng", ((TextField) form.get(1)).getString());
        ((TextField) form.get(1)).setString("");
        GameHarness.display().commandAction((Command) GameHarness.get(form, "secondaryCommand"), form);
        GameHarness.waitFor("the cancel", () -> player().formCancels == 1);
        assertEquals("H\u00f9ng", player().form.get(1));
        GameHarness.waitFor("the game screen", () -> GameHarness.current() instanceof Screen2);
    }

    @Test
    public void g_aTwoStepConfirmationIsCancelledThenAcceptedFromItsPromptAndMovesTheRole() throws Exception {
        talk();
        GameHarness.press('3');
        GameHarness.waitFor("the confirmation", () -> screen.context.dialog instanceof ConfirmScreen);
        GameHarness.press(RIGHT_SOFT);
        GameHarness.waitFor("the refusal", () -> player().confirms.size() == 1);
        assertFalse(player().confirms.get(0));
        assertArrayEquals(new byte[] { 0, 0, 0, TalkStub.DESTINATION_ID }, player().lastPayload);
        assertNull(screen.context.dialog);
        assertEquals(1, screen.context.tileMap.mapId);

        talk();
        GameHarness.press('3');
        GameHarness.waitFor("the confirmation", () -> screen.context.dialog instanceof ConfirmScreen);
        // Two steps: fire only opens the prompt, in which the right soft key is the accept.
        GameHarness.press(FIRE);
        Thread.sleep(300);
        assertEquals(1, player().confirms.size());
        assertTrue((Boolean) GameHarness.get(screen.context.dialog, "confirming"));
        GameHarness.press(RIGHT_SOFT);
        GameHarness.waitFor("the acceptance", () -> player().confirms.size() == 2);
        assertTrue(player().confirms.get(1));
        assertArrayEquals(new byte[] { 0, 0, 0, TalkStub.DESTINATION_ID }, player().lastPayload);
        assertNull(screen.context.dialog);
        // The role is moved into the destination, whose scene the client loads.
        GameHarness.waitFor("the destination", () -> screen.context.tileMap.mapId == TalkStub.DESTINATION_ID);
        int roleId = Integer.parseInt(GameContext.roleInfo[GameContext.ROLE_ID]);
        assertEquals(TalkStub.DESTINATION_ID, WorldStub.worlds.get(roleId).get(0).scene);
        readMessage("\u0110\u00e3 \u0111\u1ebfn " + TalkStub.DESTINATION + ".");
        // Right into the city's exit: back to the village and its chief.
        for (int i = 0; i < 20 && screen.context.tileMap.mapId != 1; i++) {
            GameHarness.press(RIGHT);
        }
        GameHarness.waitFor("the village", () -> screen.context.tileMap.mapId == 1 && screen.context.tileMap.loaded);
    }

    @Test
    public void i_aListDialogAnswersItsSelectedRow() throws Exception {
        talk();
        GameHarness.press('4');
        GameHarness.waitFor("the list", () -> screen.context.dialog instanceof DialogController);
        DialogController list = (DialogController) screen.context.dialog;
        assertEquals(TalkStub.NPC_ENTRIES[3], list.title);
        // Its rows are drawn in the lists' white, readable on the dark list.
        IconElement rows = (IconElement) list.recordStore.getElement(list.recordStore.activeIndex);
        assertEquals(GameConfig.rowStyle, rows.getRow(0)[0].textStyles[0]);
        int roleId = Integer.parseInt(GameContext.roleInfo[GameContext.ROLE_ID]);
        // The row's flags: confirm ("Xem") sends an accept of the row's id, the role's (no
        // action: -1), and closes; the stand-in answers with the role's own list.
        GameHarness.press(FIRE);
        GameHarness.waitFor("the answer", () -> player().listAnswers.size() == 1);
        assertArrayEquals(new int[] { 1, roleId, -1 }, player().listAnswers.get(0));
        GameHarness.waitFor("the role's list", () -> screen.context.dialog instanceof DialogController
                && ((DialogController) screen.context.dialog).title.equals("Thoai"));
        GameHarness.press(RIGHT_SOFT);
        GameHarness.waitFor("the list closed", () -> screen.context.dialog == null);
    }

    @Test
    public void j_theShopOpensThePlayerMenuWhosePickIsBoughtAndWhoseCancelGoesBack() throws Exception {
        talk();
        GameHarness.press('5');
        GameHarness.waitFor("the player menu", () -> screen.context.activeMenu != null);
        assertArrayEquals(TalkStub.SHOP_KINDS, screen.context.activeMenu.labels);
        GameHarness.press('1');
        assertEquals("1." + TalkStub.SHOP_GOODS[0][0], ((String[]) GameHarness.get(screen.menu2, "lines"))[0]);
        // The option's category and value (optionTable) go to the server, whose answer shows.
        GameHarness.press('2');
        GameHarness.waitFor("the purchase", () -> player().bought.size() == 1);
        assertEquals(TalkStub.SHOP_GOODS[0][1], player().bought.get(0));
        readMessage("\u0110\u00e3 mua " + TalkStub.SHOP_GOODS[0][1] + ".");
        // Back from the goods, then the cancel goes where the menu said: the NPC's menu.
        GameHarness.press(RIGHT_SOFT);
        assertArrayEquals(TalkStub.SHOP_KINDS, screen.context.activeMenu.labels);
        GameHarness.press(RIGHT_SOFT);
        GameHarness.waitFor("the NPC menu again", () -> screen.screenId == 17 && screen.context.activeMenu == null);
        assertFalse(screen.context.busy);
        screen.closeAllMenus();
    }
}
