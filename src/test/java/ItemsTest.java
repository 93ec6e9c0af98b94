import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The character's belongings and growth: from the player's menu, against the
 * game server stand-in (ItemsStub), the bag and wearing an item, enhancing, refining and raising
 * stars, transforming, the treasure's skills and the pet with its rename form, skills and
 * shortcuts; then the slot rules Inventory keeps itself.
 */
public class ItemsTest {
    private static final int FIRE = GameHarness.FIRE;
    private static final int UP = GameHarness.UP;
    private static final int DOWN = GameHarness.DOWN;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;

    private static Screen2 screen;

    /**
     * Main menu entry key (a digit), then the sub-menu's entry key, 0 none. Each job starts in the
     * world with nothing open.
     */
    @BeforeClass
    public static void enterGame() throws Exception {
        screen = GameHarness.enterGame("vatpham", "matkhau1", "Pham");
    }

    private static void openFromMenu(int entry, int subEntry) throws Exception {
        screen.context.noticeShown = false;
        screen.closeAllMenus();
        // The page a job left open (the bag's) goes too, as leaving it with back does.
        screen.screen = null;
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor("the main menu", () -> screen.screenId == 11);
        GameHarness.press(entry);
        if (subEntry != 0) {
            GameHarness.press(subEntry);
        }
    }

    /** The main menu's refine (the bag), then its first item's menu. */
    private static void openFirstRefineItem() throws Exception {
        openFromMenu('8', '3');
        GameHarness.waitFor("the bag's items", () -> screen.context.inventory.items[0] != null
                && screen.context.netState == GameContext.STATE_IDLE);
        GameHarness.press(FIRE);
    }

    private static void waitForNotice(String text) throws InterruptedException {
        GameHarness.waitFor("the notice " + text, () -> screen.context.noticeShown
                && screen.context.noticeText.startsWith(text));
    }

    private static Object field(Object owner, String name) {
        return GameHarness.get(owner, name);
    }

    /** The frame loop still runs (it stops at the first exception a screen throws). */
    private static void assertFramesRun() throws InterruptedException {
        int tick = Screen2.frameTick;
        Thread.sleep(400);
        assertTrue("the frame loop stopped", Screen2.frameTick > tick);
    }

    @Test
    public void wearingABagItemMovesItIntoTheEquipmentAndTheWornOneBackToItsSlot() throws Exception {
        Inventory inventory = screen.context.inventory;
        openFromMenu('8', '1');
        GameHarness.waitFor("the bag's items", () -> screen.subScreenId == 3 && inventory.items[0] != null
                && inventory.equipment[0] != null && screen.context.netState == GameContext.STATE_IDLE);
        GameItem item = inventory.items[0];
        GameItem worn = inventory.equipment[0];
        GameHarness.press(FIRE);
        GameHarness.press('1');
        GameHarness.waitFor("the item worn", () -> inventory.equipment[0].itemId == item.itemId);
        assertTrue(inventory.equipment[0] instanceof EquipItem);
        assertEquals(item.name, inventory.equipment[0].name);
        assertEquals(worn.itemId, inventory.items[0].itemId);
        assertTrue(inventory.items[0] instanceof BagItem);
        // Still the bag page, showing the same arrays.
        assertEquals(3, screen.subScreenId);
        assertSame(screen.screen, field(screen.bag, "page"));
    }

    /** White pixels where the role's name is drawn (top centre), as the game screen paints now. */
    private static int namePixels() {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(320, 240);
        synchronized (screen) {
            screen.paint(image.getGraphics());
        }
        int[] pixels = new int[120 * 16];
        image.getRGB(pixels, 0, 120, 100, 2, 120, 16);
        int white = 0;
        for (int p : pixels) {
            white += (p & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        return white;
    }

    @Test
    public void theRoleNameIsDrawnOverTheWorldOnlyNotOverTheBag() throws Exception {
        screen.closeAllMenus();
        GameHarness.waitFor("the world", () -> screen.screenId == GameContext.IN_GAME && screen.subScreenId == 0);
        assertTrue(namePixels() > 0);
        openFromMenu('8', '1');
        GameHarness.waitFor("the bag", () -> screen.subScreenId == 3 && screen.context.netState == GameContext.STATE_IDLE);
        assertEquals(0, namePixels());
    }

    @Test
    public void anotherRoleOfTheAccountWearsFromItsOwnBagNotFromThisOne() throws Exception {
        Inventory inventory = screen.context.inventory;
        openFromMenu('8', '1');
        GameHarness.waitFor("the bag's items", () -> inventory.items[0] != null && inventory.equipment[0] != null
                && screen.context.netState == GameContext.STATE_IDLE);
        int item = inventory.items[0].itemId;
        int worn = inventory.equipment[0].itemId;
        try (ChatTest.Peer other = new ChatTest.Peer(Integer.parseInt(GameConfig.account[2]), "Khac")) {
            other.body(521).writeByte(0);
            other.send();
            assertEquals(1, other.read(521).readByte());
        }
        openFromMenu('8', '1');
        GameHarness.waitFor("the bag's items", () -> inventory.items[0] != null && inventory.equipment[0] != null
                && screen.context.netState == GameContext.STATE_IDLE);
        assertEquals(item, inventory.items[0].itemId);
        assertEquals(worn, inventory.equipment[0].itemId);
    }

    @Test
    public void aPotionCannotBeWornAndStaysInTheBag() throws Exception {
        Inventory inventory = screen.context.inventory;
        openFromMenu('8', '1');
        GameHarness.waitFor("the bag's items", () -> inventory.items[2] != null
                && screen.context.netState == GameContext.STATE_IDLE);
        GameItem potion = inventory.items[2];
        GameHarness.press(RIGHT);
        GameHarness.press(RIGHT);
        GameHarness.press(FIRE);
        GameHarness.press('1');
        waitForNotice("V\u1eadt ph\u1ea9m n\u00e0y kh\u00f4ng th\u1ec3 trang b\u1ecb");
        assertSame(potion, inventory.items[2]);
    }

    @Test
    public void enhancingAWornItemAsksFirstThenRaisesItsLevel() throws Exception {
        EnhanceScreen enhance = EnhanceScreen.getInstance();
        openFromMenu('8', '2');
        GameHarness.waitFor("the enhance screen", () -> screen.screenId == Screen2.ENHANCE_SCREEN
                && screen.command == Screen2.ENHANCE_SCREEN);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the item's details", () -> (Byte) field(enhance, "state") == 2);
        int target = (Integer) field(enhance, "targetLevel");
        GameHarness.press(FIRE);
        GameHarness.waitFor("the question", () -> screen.context.confirmCommand == 604);
        GameHarness.press(FIRE);
        waitForNotice("\u0110i\u1ec3m h\u00f3a th\u00e0nh c\u00f4ng");
        assertTrue(screen.context.noticeText.endsWith("+" + target));
        GameHarness.waitFor("the next level", () -> (Integer) field(enhance, "targetLevel") == target + 1);
        // The options are asked for again: the item's entry shows its new level.
        GameHarness.waitFor("the options again", () -> ((String[][]) field(enhance, "options"))[0][0]
                .endsWith("+" + target));
    }

    @Test
    public void leavingEnhanceAndOpeningItAgainWaitsForItsOptions() throws Exception {
        openFromMenu('8', '2');
        GameHarness.waitFor("the enhance screen", () -> screen.screenId == Screen2.ENHANCE_SCREEN
                && screen.command == Screen2.ENHANCE_SCREEN);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the world", () -> screen.screenId == GameContext.IN_GAME);
        openFromMenu('8', '2');
        GameHarness.waitFor("the enhance screen again", () -> screen.screenId == Screen2.ENHANCE_SCREEN
                && screen.command == Screen2.ENHANCE_SCREEN && screen.context.netState == GameContext.STATE_IDLE);
        assertFramesRun();
    }

    @Test
    public void refiningABagItemRaisesTheChosenAttributeAfterTheQuestion() throws Exception {
        openFirstRefineItem();
        GameHarness.press('2');
        GameHarness.waitFor("the refine panel", () -> screen.screenId == -23);
        int[] levels = (int[]) field(screen.spiritPanel, "levels");
        int before = levels[0];
        GameHarness.press(FIRE);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the question", () -> screen.context.confirmCommand == 577);
        GameHarness.press(FIRE);
        waitForNotice("Luy\u1ec7n h\u00f3a th\u00e0nh c\u00f4ng");
        assertEquals(before + 1, ((int[]) field(screen.spiritPanel, "levels"))[0]);
    }

    @Test
    public void leavingRefineGoesBackToTheBagWithItsItems() throws Exception {
        openFirstRefineItem();
        GameHarness.press('2');
        GameHarness.waitFor("the refine panel", () -> screen.screenId == -23);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the bag again", () -> screen.screenId == GameContext.IN_GAME && screen.subScreenId == 3);
        assertSame(screen.context.inventory.items, ((ItemGrid) field(screen.bag, "bagGrid")).items);
        assertFramesRun();
    }

    @Test
    public void sealingTheBagsSpiritTakesItOutOfTheSealPageAndTheBag() throws Exception {
        openFirstRefineItem();
        GameHarness.press('2');
        GameHarness.waitFor("the refine panel", () -> screen.screenId == -23);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the seal page", () -> screen.menuState == 2);
        GameHarness.press(RIGHT);
        GameHarness.press(RIGHT);
        GameHarness.press(RIGHT);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the question", () -> screen.context.confirmCommand == 573);
        GameHarness.press(FIRE);
        waitForNotice("Phong \u1ea5n th\u00e0nh c\u00f4ng");
        assertNull(screen.context.inventory.items[3]);
        assertSame(screen.context.inventory.items, field(screen.screen.getElement((byte) 3), "items"));
    }

    @Test
    public void raisingABagItemsStarsAsksFirstThenShowsTheNewStars() throws Exception {
        openFirstRefineItem();
        GameHarness.press('3');
        GameHarness.waitFor("the star screen", () -> screen.screenId == -22);
        byte stars = (Byte) field(screen.spiritPanel, "starCount");
        GameHarness.press(FIRE);
        GameHarness.waitFor("the question", () -> screen.context.confirmCommand == 571);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the new stars", () -> (Byte) field(screen.spiritPanel, "starCount") == stars + 1);
        // Back goes to the bag it was opened from.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the bag again", () -> screen.screenId == GameContext.IN_GAME && screen.subScreenId == 3);
        assertFramesRun();
    }

    @Test
    public void transformingAddsTheFormOnceAndSwitchingToItChangesTheHero() throws Exception {
        openFromMenu('6', 0);
        GameHarness.waitFor("the transformation panel", () -> screen.screenId == -28);
        TransformPanel panel = screen.transformPanel;
        assertEquals(0, panel.status);
        // Before a transformation the first tab (Chuyển hóa) has no forms to open.
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        assertFalse((Boolean) field(field(panel, "listView"), "expanded"));
        GameHarness.press(RIGHT);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        waitForNotice("H\u00f3a th\u1ea7n th\u00e0nh c\u00f4ng");
        GameHarness.waitFor("the forms", () -> panel.status == 1);
        assertArrayEquals(new String[] { "B\u1ea3n th\u1ec3", "V\u00f5 th\u1ea7n" }, panel.names);
        // A second transformation is refused with the server's text.
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        waitForNotice("B\u1ea1n \u0111\u00e3 H\u00f3a th\u1ea7n");
        GameHarness.press(UP);
        GameHarness.press(UP);
        GameHarness.press(LEFT);
        GameHarness.press(DOWN);
        GameHarness.press(DOWN);
        // Up back to the top form, and up once more closes the list.
        GameHarness.press(UP);
        GameHarness.press(UP);
        assertFalse((Boolean) field(field(panel, "listView"), "expanded"));
        GameHarness.press(DOWN);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the hero in the new form",
                () -> "V\u00f5 th\u1ea7n".equals(screen.context.tileMap.currentUnit.displayName));
        assertEquals(2, panel.selectedId);
    }

    @Test
    public void advancingASkillRaisesItsTierAfterTheQuestion() throws Exception {
        openFromMenu('7', '1');
        GameHarness.waitFor("the skill slots", () -> screen.screenId == Screen2.SKILL_SCREEN
                && screen.skillMenu.skillTiers[0] > 0);
        int tier = screen.skillMenu.skillTiers[0];
        // The first slot (the menu keeps its slot between openings).
        GameHarness.press(LEFT);
        GameHarness.press(FIRE);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the question", () -> screen.context.confirmCommand == 595);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the new tier", () -> screen.skillMenu.skillTiers[0] == tier + 1);
    }

    @Test
    public void aSkillAtItsTopTierIsRefusedWithoutAsking() throws Exception {
        openFromMenu('7', '1');
        GameHarness.waitFor("the skill slots", () -> screen.screenId == Screen2.SKILL_SCREEN
                && screen.skillMenu.skillTiers[1] > 0);
        GameHarness.press(RIGHT);
        GameHarness.press(FIRE);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        waitForNotice("K\u1ef9 n\u0103ng ph\u00e1p kh\u00ed \u0111\u00e3 \u0111\u1ea1t s\u1ed1 c\u1ea5p gi\u1edbi h\u1ea1n");
        assertEquals(0, screen.context.confirmCommand);
        assertEquals(6, screen.skillMenu.skillTiers[1]);
    }

    @Test
    public void aQuestionAnsweredWithBackSendsNothing() throws Exception {
        openFromMenu('7', '1');
        GameHarness.waitFor("the skill slots", () -> screen.screenId == Screen2.SKILL_SCREEN
                && screen.skillMenu.skillTiers[0] > 0);
        int tier = screen.skillMenu.skillTiers[0];
        // The first slot (the menu keeps its slot between openings).
        GameHarness.press(LEFT);
        GameHarness.press(FIRE);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the question", () -> screen.context.confirmCommand == 595);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(0, screen.context.confirmCommand);
        Thread.sleep(500);
        assertEquals(tier, screen.skillMenu.skillTiers[0]);
    }

    /** Opens the pet panel and its rename form (the name row, third of the first tab). */
    private static RenamePetForm openRenameForm() throws Exception {
        openFromMenu('4', 0);
        GameHarness.waitFor("the pet panel", () -> screen.screenId == -41);
        GameHarness.press(DOWN);
        GameHarness.press(DOWN);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the rename form", () -> GameHarness.current() instanceof RenamePetForm);
        return (RenamePetForm) GameHarness.current();
    }

    private static void confirm(RenamePetForm form, String name) {
        ((TextField) form.get(0)).setString(name);
        GameHarness.display().commandAction((Command) field(form, "confirmCommand"), form);
    }

    @Test
    public void thePetIsShownAndRenamed() throws Exception {
        RenamePetForm form = openRenameForm();
        PetPanel pet = PetPanel.getInstance();
        assertEquals("H\u1ed5 Con", pet.petName);
        assertEquals(pet.petName, ((TextField) form.get(0)).getString());
        confirm(form, "M\u00e8o");
        waitForNotice("\u0110\u1ed5i t\u00ean th\u00e0nh c\u00f4ng");
        assertEquals("M\u00e8o", pet.petName);
        GameHarness.waitFor("the game again", () -> GameHarness.current() == screen);
    }

    /** Opens the pet panel on its skill tree (the third tab), the first skill selected. */
    private static PetPanel openPetSkills() throws Exception {
        openFromMenu('4', 0);
        GameHarness.waitFor("the pet panel", () -> screen.screenId == -41);
        GameHarness.press(RIGHT);
        GameHarness.press(RIGHT);
        GameHarness.press(DOWN);
        PetPanel pet = PetPanel.getInstance();
        assertEquals("1", pet.selectedSkillKey);
        return pet;
    }

    @Test
    public void thePetSkillPreviewClosesOnAnyKeyAndTheTreeTakesKeysAgain() throws Exception {
        PetPanel pet = openPetSkills();
        GameHarness.press('0');
        assertTrue(screen.context.transitioning);
        GameHarness.press(FIRE);
        assertFalse(screen.context.transitioning);
        GameHarness.press(RIGHT);
        assertEquals("2", pet.selectedSkillKey);
    }

    @Test
    public void aPointIntoAPetSkillRaisesItsLevelAsTheServerAnswers() throws Exception {
        PetPanel pet = openPetSkills();
        int points = pet.points;
        int level = ((SkillEntry) pet.skills.get("1")).level;
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the new level", () -> ((SkillEntry) pet.skills.get("1")).level == level + 1);
        assertEquals(points - 1, pet.points);
        assertEquals(GameContext.STATE_IDLE, screen.context.netState);
    }

    @Test
    public void theSkillMenuListsThePetsSkillsAndSavesItsShortcuts() throws Exception {
        openFromMenu('7', '2');
        GameHarness.waitFor("the skill list", () -> screen.screenId == -40 && screen.context.petList != null);
        assertTrue(java.util.Arrays.asList(screen.context.petList.petNames).contains("C\u1eafn x\u00e9"));
        // Back leads to the skill menu it came from, whose third entry is the shortcut setup.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the skill menu", () -> screen.screenId == 11);
        GameHarness.press('3');
        GameHarness.waitFor("the shortcut setup", () -> screen.screenId == -39);
        PetPanel pet = PetPanel.getInstance();
        // Past the attack and the pet's two skills the cells are empty: '0' there opens no preview.
        for (int i = 0; i < 3; i++) {
            GameHarness.press(RIGHT);
        }
        GameHarness.press('0');
        assertFalse(screen.context.transitioning);
        for (int i = 0; i < 3; i++) {
            GameHarness.press(LEFT);
        }
        GameHarness.press('2');
        int saved = pet.savedKeys[1];
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        waitForNotice("\u0110\u00e3 l\u01b0u ph\u00edm t\u1eaft");
        assertEquals(saved, pet.equippedKeys[1]);
    }

    @Test
    public void feedingThePetTenTimesShowsTheLevelItReaches() throws Exception {
        openFromMenu('4', 0);
        GameHarness.waitFor("the pet panel", () -> screen.screenId == -41);
        PetPanel pet = PetPanel.getInstance();
        int level = (Integer) field(pet, "level");
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        GameHarness.press('2');
        GameHarness.waitFor("the question", () -> screen.context.confirmCommand == 624);
        GameHarness.press(FIRE);
        waitForNotice("Nu\u00f4i d\u01b0\u1ee1ng th\u00e0nh c\u00f4ng");
        assertTrue(((ScrollList) field(pet, "infoPanel")).items[3].contains("<str>" + (level + 1) + "</str>"));
    }

    @Test
    public void anEmptyPetNameIsRefusedByTheFormWithoutARequest() throws Exception {
        RenamePetForm form = openRenameForm();
        String name = PetPanel.getInstance().petName;
        confirm(form, "  ");
        waitForNotice("Khoong th\u1ec3 \u0111\u1ec3 tr\u1eafng");
        GameHarness.waitFor("the game again", () -> GameHarness.current() == screen);
        // No request went: no server answer replaces the form's own text.
        Thread.sleep(500);
        assertEquals("Khoong th\u1ec3 \u0111\u1ec3 tr\u1eafng", screen.context.noticeText);
        assertEquals(name, PetPanel.getInstance().petName);
    }

    // Inventory's own rules.

    private static GameItem item(GameItem item, int itemId, int templateId) {
        item.itemId = itemId;
        item.id = (short) templateId;
        return item;
    }

    @Test
    public void eachKindGoesToItsOwnArrayAndTheCountsFollowTheOccupiedSlots() {
        Inventory inventory = new Inventory();
        inventory.putItem(item(new BagItem(), 1, 101), (byte) 5);
        inventory.putItem(item(new BagItem(), 2, 102), (byte) 1);
        inventory.putItem(item(new EquipItem(), 3, 201), (byte) 0);
        inventory.putItem(item(new GemItem(), 4, 301), (byte) 2);
        assertArrayEquals(new short[] { 102, 101 }, inventory.getIds((byte) 0));
        assertArrayEquals(new short[] { 201 }, inventory.getIds((byte) 1));
        assertArrayEquals(new short[] { 301 }, inventory.getIds((byte) 3));
        assertNull(inventory.getIds((byte) 2));
        // Emptying an empty slot leaves the count alone; emptying a full one lowers it.
        inventory.removeItemAt((byte) 0, (byte) 7);
        assertEquals(2, inventory.getIds((byte) 0).length);
        inventory.removeItemAt((byte) 0, (byte) 1);
        assertArrayEquals(new short[] { 101 }, inventory.getIds((byte) 0));
        assertNull(inventory.getItemAt((byte) 0, (byte) -1));
        assertNull(inventory.getItemAt((byte) 0, (byte) 60));
    }

    @Test
    public void aBagCopyKeepsItsFlagsWhileOtherKindsCopyOnlyTheSharedFields() {
        Inventory inventory = new Inventory();
        BagItem bagItem = (BagItem) item(new BagItem(), 1, 101);
        bagItem.tier = 3;
        bagItem.flagged = true;
        bagItem.level = 4;
        BagItem bagCopy = (BagItem) inventory.cloneItem(bagItem);
        assertEquals(3, bagCopy.tier);
        assertTrue(bagCopy.flagged);
        assertEquals(4, bagCopy.level);
        GameItem gem = item(new GemItem(), 2, 301);
        gem.flagged = true;
        gem.count = 5;
        GameItem gemCopy = inventory.cloneItem(gem);
        assertTrue(gemCopy instanceof GemItem);
        assertEquals(5, gemCopy.count);
        assertEquals(false, gemCopy.flagged);
    }

    @Test
    public void equipmentFindsTheFirstMatchButPotionsTheLast() {
        Inventory inventory = new Inventory();
        inventory.putItem(item(new EquipItem(), 7, 201), (byte) 1);
        inventory.putItem(item(new EquipItem(), 7, 202), (byte) 4);
        inventory.putItem(item(new PotionItem(), 9, 401), (byte) 0);
        inventory.putItem(item(new PotionItem(), 9, 402), (byte) 3);
        assertEquals(201, inventory.findItem((byte) 1, 7).id);
        assertEquals(402, inventory.findItem((byte) 2, 9).id);
        assertEquals(201, inventory.getEquipValue(7));
        assertEquals(-1, inventory.getEquipValue(8));
    }

    @Test
    public void growingAnArrayKeepsItsItemsWhereTheyWere() {
        Inventory inventory = new Inventory();
        GameItem item = item(new ScrollItem(), 1, 501);
        inventory.putItem(item, (byte) 19);
        inventory.growArray((byte) 4, 5);
        assertEquals(25, inventory.scrolls.length);
        assertSame(item, inventory.scrolls[19]);
        assertNull(inventory.scrolls[24]);
    }

    @Test
    public void buffsNeverTakeSlotZeroAndAreDroppedWhenTheSlotsAreFull() {
        Inventory inventory = new Inventory();
        for (short id = 1; id <= 18; id++) {
            inventory.addBuff(id);
        }
        assertEquals(-100, inventory.buffSlots[0]);
        assertEquals(1, inventory.buffSlots[1]);
        assertEquals(17, inventory.buffSlots[17]);
        inventory.removeBuff((short) 5);
        assertEquals(-100, inventory.buffSlots[5]);
        inventory.addBuff((short) 42);
        assertEquals(42, inventory.buffSlots[5]);
    }
}
