import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The activity screens, opened from the player's main menu in the world and answered by the game
 * server stand-in (ActivitiesStub): what each draws from the reply, each one's action, and the
 * actions the stand-in's rules refuse. One role plays them all; each refusal test spends what is
 * left of the resource first, whatever the tests before it spent.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivitiesTest {
    static final int LEFT = -3, RIGHT = -4;
    static Screen2 screen;
    static GameContext context;

    @BeforeClass
    public static void enterWorld() throws Exception {
        GameHarness.start();
        if (GameHarness.current() instanceof Screen2 && ((Screen2) GameHarness.current()).context.tileMap != null) {
            // Another test class has entered the world already: its role plays these too.
            screen = (Screen2) GameHarness.current();
        } else {
            screen = GameHarness.enterGame("hoatdong", "matkhau", "HoatDg");
        }
        context = screen.context;
    }

    /** From the world: the main menu (left soft key), then its entries by their digit keys. */
    private static void openFromMenu(int... digits) throws Exception {
        backToWorld();
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor("the main menu", () -> screen.screenId == 11);
        for (int digit : digits) {
            GameHarness.press('0' + digit);
        }
    }

    private static void backToWorld() throws Exception {
        for (int i = 0; i < 6 && (screen.screenId != GameContext.IN_GAME || context.noticeShown); i++) {
            GameHarness.press(GameHarness.RIGHT_SOFT);
        }
        GameHarness.waitFor("the world", () -> screen.screenId == GameContext.IN_GAME && !context.noticeShown);
    }

    /** The text the canvas draws now (the screen shown and any notice over it). */
    private static String drawn() {
        Recorder g = new Recorder(Image.createImage(320, 240).getGraphics());
        g.setFont(Font.getDefaultFont());
        screen.paint(g);
        return g.texts.toString();
    }

    private static void waitDrawn(String text) throws InterruptedException {
        GameHarness.waitFor("\"" + text + "\" drawn", () -> drawn().contains(text));
    }

    /** Presses key and waits for the notice it brings, whose text is returned (closed after). */
    private static String noticeAfter(int key) throws Exception {
        GameHarness.press(key);
        GameHarness.waitFor("a notice", () -> context.noticeShown);
        String text = context.noticeText;
        assertTrue(drawn().contains(text));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        return text;
    }

    @Test
    public void a1ConstellationShowsTheStarsAndTrainingLightsOne() throws Exception {
        openFromMenu(1, 4);
        GameHarness.waitFor("the constellation", () -> screen.screenId == -30);
        waitDrawn("Nh\u1ecb th\u1eadp b\u00e1t tinh t\u00fa \u0111\u1ed3");
        waitDrawn("Ti\u1ebfn \u0111\u1ed9 tinh \u0111\u1ed32/7");
        GameHarness.press(GameHarness.FIRE);
        waitDrawn("Tinh \u0111\u1ed3 tr\u01b0\u1edbc m\u1eaft2/7");
        int before = starRow();
        String text = noticeAfter(GameHarness.FIRE);
        while (text.startsWith("Tu luy\u1ec7n")) {
            text = noticeAfter(GameHarness.FIRE);
        }
        assertEquals("\u0110\u00e3 th\u1eafp s\u00e1ng sao " + before, text);
        // The page moves on to the next star, whose line the reply carried.
        waitDrawn("Sao " + (before + 1) + ": sinh m\u1ec7nh +" + (before + 1) * 10);
        waitDrawn("Ti\u1ebfn \u0111\u1ed9 tinh \u0111i\u1ec3m0/10");
    }

    /** The star shown (1-based) on the constellation's star page. */
    private static int starRow() {
        String text = drawn();
        int at = text.indexOf("Sao ");
        int row = 0;
        while (at >= 0) {
            row = Math.max(row, Integer.parseInt(text.substring(at + 4, text.indexOf(':', at))));
            at = text.indexOf("Sao ", at + 1);
        }
        return row;
    }

    @Test
    public void a2ConstellationTrainingWithoutStarPointsAsksAndGoesOnConfirmed() throws Exception {
        openFromMenu(1, 4);
        GameHarness.waitFor("the constellation", () -> screen.screenId == -30);
        GameHarness.press(GameHarness.FIRE);
        waitDrawn("Tinh \u0111\u1ed3 tr\u01b0\u1edbc m\u1eaft");
        for (int i = 0; i < 8 && context.confirmCommand == 0; i++) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitFor("the answer", () -> context.noticeShown);
            if (context.confirmCommand == 0) {
                GameHarness.press(GameHarness.RIGHT_SOFT);
            }
        }
        assertEquals("Kh\u00f4ng \u0111\u1ee7 \u0111i\u1ec3m tinh t\u00fa, d\u00f9ng 1 Tinh th\u1ea1ch \u0111\u1ec3 tu luy\u1ec7n?",
                context.noticeText);
        waitDrawn("\u0110\u1ed3ng \u00fd");
        // Yes sends the training again, confirmed: the stand-in spends the star stone instead.
        assertEquals("Tu luy\u1ec7n th\u00e0nh c\u00f4ng", noticeAfter(GameHarness.FIRE));
    }

    @Test
    public void b1DivinationShowsTheTriesAndADivineSpendsOne() throws Exception {
        openFromMenu(1, 1);
        GameHarness.waitFor("the divination", () -> screen.screenId == -21);
        String counts = "S\u1ed1 l\u1ea7n mi\u1ec5n ph\u00ed \u0111o\u00e1n quy\u1ec1n c\u00f2n l\u1ea1i:";
        waitDrawn(counts + "3");
        waitDrawn("Kim b\u1ea3o");
        // Options menu, entry 2: one round.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press('2');
        waitDrawn(counts + "2");
        // 0 shows the history, where the round stands; it takes keys, and back leaves it.
        GameHarness.press('0');
        waitDrawn("L\u1ea7n 1: ");
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        waitDrawn(counts + "2");
    }

    @Test
    public void b2DivinationWithoutTriesLeftAsksAndGoesOnConfirmed() throws Exception {
        openFromMenu(1, 1);
        GameHarness.waitFor("the divination", () -> screen.screenId == -21);
        for (int i = 0; i < 4 && !context.noticeShown; i++) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.press('2');
            GameHarness.waitFor("the answer", () -> context.netState == GameContext.STATE_IDLE);
        }
        assertEquals(566, context.confirmCommand);
        assertTrue(context.noticeText, context.noticeText.startsWith(
                "\u0110\u00e3 h\u1ebft s\u1ed1 l\u1ea7n \u0111o\u00e1n quy\u1ec1n mi\u1ec5n ph\u00ed h\u00f4m nay, d\u00f9ng"));
        waitDrawn("\u0110\u1ed3ng \u00fd");
        // Yes sends the round again, confirmed: the stand-in plays it for Th\u1ea7n quy\u1ec3n.
        GameHarness.press(GameHarness.FIRE);
        waitDrawn("S\u1ed1 l\u1ea7n mi\u1ec5n ph\u00ed \u0111o\u00e1n quy\u1ec1n c\u00f2n l\u1ea1i:0");
        GameHarness.press('0');
        waitDrawn("L\u1ea7n 4: ");
    }

    @Test
    public void c1WuxingShowsTheElementsAndTrainsOne() throws Exception {
        openFromMenu(1, 3);
        GameHarness.waitFor("the five elements", () -> screen.wuxingOpen);
        waitDrawn("Ng\u0169 h\u00e0nh");
        GameHarness.press(GameHarness.FIRE);
        waitDrawn("Kinh nghi\u1ec7m ng\u0169 h\u00e0nh");
        waitDrawn("Kim h\u1ed9 th\u1ec3");
        GameHarness.press(GameHarness.FIRE);
        waitDrawn("c\u1ea7n ti\u00eau hao");
        assertEquals("Tu luy\u1ec7n Kim th\u00e0nh c\u00f4ng", noticeAfter(GameHarness.FIRE));
        assertEquals(60, context.wuxingScreen.exp[0]);
        // The second training levels Kim up: the page shows the effects of level 2 and 3.
        GameHarness.press(GameHarness.FIRE);
        waitDrawn("c\u1ea7n ti\u00eau hao");
        assertEquals("Kim l\u00ean c\u1ea5p 2", noticeAfter(GameHarness.FIRE));
        waitDrawn("Gi\u1ea3m 3%");
        assertFalse(drawn().contains("Gi\u1ea3m 1%"));
    }

    @Test
    public void c2WuxingTrainingWithoutStonesIsRefused() throws Exception {
        openFromMenu(1, 3);
        GameHarness.waitFor("the five elements", () -> screen.wuxingOpen);
        GameHarness.press(GameHarness.FIRE);
        for (int i = 0; i < 5 && context.wuxingScreen.state != -1; i++) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitFor("the cost", () -> context.wuxingScreen.state == 0);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitFor("the answer", () -> context.noticeShown || context.wuxingScreen.state == -1);
            if (context.noticeShown) {
                GameHarness.press(GameHarness.RIGHT_SOFT);
            }
        }
        waitDrawn("Kh\u00f4ng \u0111\u1ee7 Ng\u0169 h\u00e0nh th\u1ea1ch");
    }

    @Test
    public void d1VipShowsEachTiersPrivilegesAndBuysOne() throws Exception {
        openFromMenu(3);
        GameHarness.waitFor("the VIP tiers", () -> screen.screenId == GameContext.VIP_SCREEN);
        waitDrawn("Thu\u1ed9c t\u00ednh VIP");
        waitDrawn("\u0110i\u1ec3m VIP hi\u1ec7n t\u1ea1i");
        waitDrawn("V1\u0110\u1eb7c quy\u1ec1n");
        GameHarness.press(RIGHT);
        waitDrawn("V2\u0110\u1eb7c quy\u1ec1n");
        waitDrawn("2. C\u00f3 th\u1ec3 d\u00f9ng ch\u1ee9c n\u0103ng kho t\u1eeb xa");
        GameHarness.press(GameHarness.FIRE);
        waitDrawn("Mua VIP 2 c\u1ea7n 30 \u0111i\u1ec3m VIP");
        GameHarness.press(GameHarness.FIRE);
        waitDrawn("\u0110\u00e3 k\u00edch ho\u1ea1t VIP 2");
        assertEquals(1, context.vipLevel);
        waitDrawn("VIP(2C\u00e2\u0301p)");
    }

    @Test
    public void d2VipTierBeyondThePlayersPointsIsRefused() throws Exception {
        openFromMenu(3);
        GameHarness.waitFor("the VIP tiers", () -> screen.screenId == GameContext.VIP_SCREEN);
        waitDrawn("Thu\u1ed9c t\u00ednh VIP");
        for (int i = 0; i < 4; i++) {
            GameHarness.press(RIGHT);
        }
        waitDrawn("V5\u0110\u1eb7c quy\u1ec1n");
        GameHarness.press(GameHarness.FIRE);
        waitDrawn("Kh\u00f4ng \u0111\u1ee7 \u0111i\u1ec3m VIP \u0111\u1ec3 mua VIP 5");
    }

    @Test
    public void e1StrongholdShowsTheNodesAndEntersTheGuildsOwn() throws Exception {
        openFromMenu(1, 2);
        GameHarness.waitFor("the stronghold", () -> screen.screenId == -24);
        waitDrawn("Tranh \u0111o\u1ea1t Ti\u00ean Ph\u1ee7");
        waitDrawn("K\u1ef3 Ti\u00ean \u0111\u1ed9ng");
        waitDrawn("Bang 7");
        GameHarness.press(GameHarness.FIRE);
        // V\u00e0o: the player's own node, entered to hold it; the reply puts him at its gate in the world.
        assertEquals("\u0110\u00e3 v\u00e0o gi\u1eef K\u1ef3 Ti\u00ean \u0111\u1ed9ng", noticeAfter(GameHarness.FIRE));
        assertEquals(GameContext.IN_GAME, screen.screenId);
        assertEquals(ActivitiesStub.GATE_X, context.tileMap.currentUnit.tileX);
        assertEquals(ActivitiesStub.GATE_Y, context.tileMap.currentUnit.tileY);
    }

    @Test
    public void e2StrongholdWarOnTheGuildsOwnNodeIsRefusedAndAnotherDeclaredAndEntered() throws Exception {
        openFromMenu(1, 2);
        GameHarness.waitFor("the stronghold", () -> screen.screenId == -24);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        assertEquals("Kh\u00f4ng th\u1ec3 tuy\u00ean chi\u1ebfn v\u1edbi K\u1ef3 Ti\u00ean \u0111\u1ed9ng",
                noticeAfter(GameHarness.FIRE));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(LEFT);
        waitDrawn("\u0110an H\u00e0 \u0111\u1ed9ng");
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        String text = noticeAfter(GameHarness.FIRE);
        assertTrue(text, text.endsWith("tuy\u00ean chi\u1ebfn v\u1edbi \u0110an H\u00e0 \u0111\u1ed9ng"));
        // Inspect: the node's guilds, the player's among the declared (no guild holds it).
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        waitDrawn("Tuy\u00ean chi\u1ebfn bang: Bang 7");
        assertFalse(drawn().contains("Bang -1"));
        // Entering it now attacks it: the side the player enters on goes with V\u00e0o.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP);
        assertEquals("\u0110\u00e3 v\u00e0o \u0111\u00e1nh \u0110an H\u00e0 \u0111\u1ed9ng", noticeAfter(GameHarness.FIRE));
    }

    @Test
    public void fChallengeListShowsThreeTiersAndPicksAChallenger() throws Exception {
        openFromMenu(1, 5);
        GameHarness.waitFor("the challenges", () -> screen.screenId == GameContext.challengeListScreen);
        waitDrawn("Danh s\u00e1ch khi\u00eau chi\u1ebfn");
        waitDrawn("L\u00fd B\u1ea1ch");
        GameHarness.press(RIGHT);
        waitDrawn("T\u00f4 Th\u1ee9c");
        GameHarness.press(RIGHT);
        waitDrawn("B\u1ea1ch C\u01b0 D\u1ecb");
        // Down hands the keys to the tier's list (row 0 its title); the next picks the first challenger.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, ((ScrollList) GameHarness.get(context.challengeList, "list2")).selectedRow);
    }

    @Test
    public void gBossRewardsShowEachTiersItemsAndClaims() throws Exception {
        openFromMenu(1, 6);
        GameHarness.waitFor("the boss rewards", () -> screen.screenId == -38);
        waitDrawn("Ph\u1ea7n th\u01b0\u1edfng b\u00e1 ch\u1ee7");
        waitDrawn("\u0110\u1ed3ng");
        waitDrawn("8/10");
        waitDrawn("1/30");
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the world", () -> screen.screenId != -38);
    }

    @Test
    public void h1MemberListShowsTheGuildAndInvitesOne() throws Exception {
        openFromMenu(2);
        GameHarness.waitFor("the members", () -> screen.screenId == -32);
        waitDrawn("H\u00e0n T\u00edn");
        waitDrawn("Ti\u00eau H\u00e0");
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        assertEquals("\u0110\u00e3 m\u1eddi Ti\u00eau H\u00e0", noticeAfter(GameHarness.FIRE));
        waitDrawn("(\u0110ang ch\u1edd)");
    }

    @Test
    public void h2InvitingAMemberAlreadyAskedIsRefused() throws Exception {
        openFromMenu(2);
        GameHarness.waitFor("the members", () -> screen.screenId == -32);
        GameHarness.press(GameHarness.DOWN);
        noticeAfter(GameHarness.FIRE);
        assertEquals("Tr\u01b0\u01a1ng L\u01b0\u01a1ng \u0111ang ch\u1edd tr\u1ea3 l\u1eddi", noticeAfter(GameHarness.FIRE));
    }

    /** A Graphics that draws into an image and keeps the text drawn. */
    static final class Recorder extends Graphics {
        final StringBuilder texts = new StringBuilder();
        final Graphics target;

        Recorder(Graphics target) {
            this.target = target;
        }

            public void clipRect(int a0, int a1, int a2, int a3) {
                target.clipRect(a0, a1, a2, a3);
            }

            public void drawArc(int a0, int a1, int a2, int a3, int a4, int a5) {
                target.drawArc(a0, a1, a2, a3, a4, a5);
            }

            public void drawChar(char a0, int a1, int a2, int a3) {
                texts.append(a0); target.drawChar(a0, a1, a2, a3);
            }

            public void drawChars(char[] a0, int a1, int a2, int a3, int a4, int a5) {
                texts.append(new String(a0, a1, a2)).append('\n'); target.drawChars(a0, a1, a2, a3, a4, a5);
            }

            public void drawImage(Image a0, int a1, int a2, int a3) {
                target.drawImage(a0, a1, a2, a3);
            }

            public void drawLine(int a0, int a1, int a2, int a3) {
                target.drawLine(a0, a1, a2, a3);
            }

            public void drawRect(int a0, int a1, int a2, int a3) {
                target.drawRect(a0, a1, a2, a3);
            }

            public void drawRoundRect(int a0, int a1, int a2, int a3, int a4, int a5) {
                target.drawRoundRect(a0, a1, a2, a3, a4, a5);
            }

            public void drawString(String a0, int a1, int a2, int a3) {
                texts.append(a0).append('\n'); target.drawString(a0, a1, a2, a3);
            }

            public void drawSubstring(String a0, int a1, int a2, int a3, int a4, int a5) {
                texts.append(a0, a1, a1 + a2).append('\n'); target.drawSubstring(a0, a1, a2, a3, a4, a5);
            }

            public void fillArc(int a0, int a1, int a2, int a3, int a4, int a5) {
                target.fillArc(a0, a1, a2, a3, a4, a5);
            }

            public void fillRect(int a0, int a1, int a2, int a3) {
                target.fillRect(a0, a1, a2, a3);
            }

            public void fillRoundRect(int a0, int a1, int a2, int a3, int a4, int a5) {
                target.fillRoundRect(a0, a1, a2, a3, a4, a5);
            }

            public int getBlueComponent() {
                return target.getBlueComponent();
            }

            public int getClipHeight() {
                return target.getClipHeight();
            }

            public int getClipWidth() {
                return target.getClipWidth();
            }

            public int getClipX() {
                return target.getClipX();
            }

            public int getClipY() {
                return target.getClipY();
            }

            public int getColor() {
                return target.getColor();
            }

            public Font getFont() {
                return target.getFont();
            }

            public int getGrayScale() {
                return target.getGrayScale();
            }

            public int getGreenComponent() {
                return target.getGreenComponent();
            }

            public int getRedComponent() {
                return target.getRedComponent();
            }

            public int getStrokeStyle() {
                return target.getStrokeStyle();
            }

            public int getTranslateX() {
                return target.getTranslateX();
            }

            public int getTranslateY() {
                return target.getTranslateY();
            }

            public void setClip(int a0, int a1, int a2, int a3) {
                target.setClip(a0, a1, a2, a3);
            }

            public void setColor(int a0) {
                target.setColor(a0);
            }

            public void setColor(int a0, int a1, int a2) {
                target.setColor(a0, a1, a2);
            }

            public void setFont(Font a0) {
                target.setFont(a0);
            }

            public void setGrayScale(int a0) {
                target.setGrayScale(a0);
            }

            public void setStrokeStyle(int a0) {
                target.setStrokeStyle(a0);
            }

            public void translate(int a0, int a1) {
                target.translate(a0, a1);
            }

            public void drawRegion(Image a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8) {
                target.drawRegion(a0, a1, a2, a3, a4, a5, a6, a7, a8);
            }

            public void drawRGB(int[] a0, int a1, int a2, int a3, int a4, int a5, int a6, boolean a7) {
                target.drawRGB(a0, a1, a2, a3, a4, a5, a6, a7);
            }

            public void fillTriangle(int a0, int a1, int a2, int a3, int a4, int a5) {
                target.fillTriangle(a0, a1, a2, a3, a4, a5);
            }

            public void copyArea(int a0, int a1, int a2, int a3, int a4, int a5, int a6) {
                target.copyArea(a0, a1, a2, a3, a4, a5, a6);
            }

            public int getDisplayColor(int a0) {
                return target.getDisplayColor(a0);
            }
    }
}
