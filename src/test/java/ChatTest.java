import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.text.Normalizer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chat and text entry and recharge, from the start command against the stand-ins:
 * the chat line the player sends comes back relayed and is drawn over the world; the other
 * entries of the input form send what their code writes, or are refused as the form refuses;
 * a team formed with another player at the player's yes carries its chat, as the guild both are
 * in carries its lines and messages, and a blacklisted player's lines stop, and the other leaves
 * the team when its client closes; the
 * item picker puts the picked item's code into the chat line; recharge opens from the player's
 * menu and its back leads to the world, a card is answered unpaid and an SMS payment refused, and the reward screens show the stand-in's rewards.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    static final String ACCOUNT = "tanggau1";
    static final String ROLE = "Tuyet";
    static final int POUND = 35;

    private static Screen2 screen;
    /** The account's id at the login stand-in, which the game stand-in keys its state by. */
    private int account;
    /** The player's role (the run's one player may have been entered by another test class). */
    private String role;

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
    }

    @Before
    public void enterWorld() throws Exception {
        if (screen == null || screen.context.tileMap == null) {
            screen = GameHarness.enterGame(ACCOUNT, "matkhau1", ROLE);
        }
        screen.returnToGame();
        account = Integer.parseInt(GameConfig.account[2]);
        role = GameContext.roleInfo[GameContext.ROLE_NAME];
        closeAll();
    }

    /** Back to the world with nothing over it. */
    private void closeAll() throws Exception {
        GameHarness.waitFor("the game screen", () -> GameHarness.current() == screen);
        screen.context.noticeShown = false;
        screen.closeAllMenus();
        screen.context.keyLocked = false;
    }

    /** Picks entries of the main menu (left soft key) by their digit / '#' shortcuts. */
    private void menu(int... keys) throws Exception {
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor("the main menu", () -> screen.screenId == 11);
        for (int key : keys) {
            GameHarness.press(key);
        }
    }

    /** The input form the last step opened (not an earlier one still shown). */
    private Form form() throws Exception {
        GameHarness.waitFor("the input form", () -> GameHarness.current() instanceof GameInputForm
                && GameHarness.current() != lastForm);
        lastForm = (Form) GameHarness.current();
        return lastForm;
    }

    private static Form lastForm;

    /** The text field of the shown form whose label starts with label (accents composed or not). */
    private static TextField field(Form form, String label) {
        String wanted = Normalizer.normalize(label, Normalizer.Form.NFC);
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField
                    && Normalizer.normalize(form.get(i).getLabel(), Normalizer.Form.NFC).startsWith(wanted)) {
                return (TextField) form.get(i);
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** The player picks the form's command held in field name (its soft-key menu entry). */
    private static void command(Form form, String name) throws Exception {
        GameHarness.display().commandAction((Command) GameHarness.get(form, name), form);
    }

    /** The form refuses: it stays, under an alert with text, and nothing went to the server. */
    private static void assertRefused(Form form, String text) throws Exception {
        GameHarness.waitFor("the alert " + text, () -> GameHarness.current() instanceof Alert
                && ((Alert) GameHarness.current()).getString().equals(text));
        GameHarness.waitFor("the form again", () -> GameHarness.current() == form);
    }

    private String notice() throws Exception {
        GameHarness.waitFor("a notice", () -> GameHarness.current() == screen && screen.context.noticeShown);
        return screen.context.noticeText;
    }

    private static Object recharge() {
        return GameHarness.get(UiManager.getInstance(), "screenPanel");
    }

    /**
     * Another player: a plain socket speaking the client's framing to the game stand-in, on an
     * account registered with the login stand-in, playing a role it creates.
     */
    static final class Peer implements AutoCloseable {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        /** The id of the role it created. */
        final int roleId;

        Peer(String account, String role) throws Exception {
            this(seed(account), role);
        }

        private static int seed(String account) throws Exception {
            GameHarness.seedAccount(account, "matkhau2");
            return 0;
        }

        /** Another phone of the account with id account, playing a role it creates there. */
        Peer(int account, String role) throws Exception {
            socket = new Socket("127.0.0.1", Integer.getInteger("game.port", 1888));
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            DataOutputStream body = body(16);
            body.writeInt(account);
            LoginServer.writeString(body, role);
            body.write(new byte[3]);
            send();
            DataInputStream created = read(16);
            created.readByte();
            roleId = created.readInt();
        }

        private ByteArrayOutputStream pending;
        private int pendingCommand;

        /** Starts the body of a request command. */
        DataOutputStream body(int command) {
            pending = new ByteArrayOutputStream();
            pendingCommand = command;
            return new DataOutputStream(pending);
        }

        void send() throws Exception {
            byte[] b = pending.toByteArray();
            out.writeShort(9253);
            out.writeShort(b.length + 9);
            out.writeByte(0);
            out.writeInt(0);
            out.writeShort(pendingCommand);
            out.write(b);
            out.flush();
        }

        /** The body of the next frame of command (the others are passed over). */
        DataInputStream read(int command) throws Exception {
            while (true) {
                in.readShort();
                byte[] b = new byte[in.readShort() - 9];
                in.readByte();
                in.readInt();
                int got = in.readShort() & 0xFFFF;
                in.readFully(b);
                if (got == command) {
                    return new DataInputStream(new ByteArrayInputStream(b));
                }
            }
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }

    /** The next chat line the peer reads: its channel's tag, its sender and its text. */
    private static void assertLine(Peer peer, byte tag, String from, String text) throws Exception {
        DataInputStream line = peer.read(700);
        assertEquals(tag, line.readByte());
        assertEquals(from, LoginServer.readString(line));
        assertEquals(text, LoginServer.readString(line));
    }

    @Test
    public void chatLineIsSentAndComesBackOverTheWorld() throws Exception {
        menu(POUND, '1');
        Form form = form();
        field(form, "K\u00eanh th\u1ebf gi\u1edbi").setString("Xin chao ca nha");
        command(form, "sendCommand");

        GameHarness.waitFor("the relayed line", () -> !screen.context.textBlocks.isEmpty()
                && ((TextBlock) screen.context.textBlocks.lastElement()).fullText.endsWith("Xin chao ca nha"));
        TextBlock line = (TextBlock) screen.context.textBlocks.lastElement();
        assertEquals(ColorTable.tagLabels[0] + role + ": Xin chao ca nha", line.fullText);
        String[] got = ChatStub.lines.get(ChatStub.lines.size() - 1);
        assertEquals("4", got[0]);
        assertEquals("Xin chao ca nha", got[2]);
        assertSame(screen, GameHarness.current());
        assertEquals(GameContext.IN_GAME, screen.screenId);
        // The chat box draws it over the world's bottom rows.
        Image image = Image.createImage(320, 240);
        image.getGraphics().fillRect(0, 0, 320, 240);
        screen.drawChat(image.getGraphics());
        int[] row = new int[320];
        image.getRGB(row, 0, 320, 0, 240 - 4 - GameConfig.lineHeight / 2, 320, 1);
        boolean drawn = false;
        for (int pixel : row) {
            drawn |= (pixel & 0xFFFFFF) != 0;
        }
        assertTrue(drawn);
    }

    @Test
    public void emptyChatLineAndTeamChatOutsideATeamAreRefused() throws Exception {
        int sent = ChatStub.lines.size();
        screen.openFeature(7003);
        Form form = form();
        field(form, "K\u00eanh th\u1ebf gi\u1edbi").setString("   ");
        command(form, "sendCommand");
        assertRefused(form, "M\u01a1\u0300i nh\u00e2\u0323p n\u00f4\u0323i dung g\u01b0\u0309i \u0111i!");
        command(form, "backCommand");

        screen.openFeature(7001);
        form = form();
        field(form, "K\u00eanh \u0111\u00f4\u0323i").setString("Ai co o day");
        command(form, "sendCommand");
        assertRefused(form, "Ba\u0323n kh\u00f4ng trong \u0111\u00f4\u0323i kh\u00f4ng th\u00ea\u0309 g\u01b0\u0309i tin \u0111\u00f4\u0323i!");
        command(form, "backCommand");
        assertEquals(sent, ChatStub.lines.size());
    }

    @Test
    public void friendEntrySendsTheNameAndTheServersAnswerShows() throws Exception {
        screen.openFeature(7105);
        Form form = form();
        field(form, "T\u00ean").setString("");
        command(form, "confirmCommand");
        assertRefused(form, "\u8bf7\u8f93\u5165\uff01");
        field(form, "T\u00ean").setString(role);
        command(form, "confirmCommand");
        assertRefused(form, "Kh\u00f4ng th\u00ea\u0309 th\u00eam ba\u0309n th\u00e2n la\u0300m ba\u0323n");

        field(form, "T\u00ean").setString("Nguoi La");
        command(form, "confirmCommand");
        assertEquals("Kh\u00f4ng t\u00ecm th\u1ea5y Nguoi La", notice());
        assertTrue(!ChatStub.relations.containsKey(account) || ChatStub.relations.get(account).get(0).isEmpty());
    }

    /** The player picks entry index of the form's choice group at position item. */
    private static void pick(Form form, int item, int index) {
        ((ChoiceGroup) form.get(item)).setSelectedIndex(index, true);
        ((ItemStateListener) form).itemStateChanged(form.get(item));
    }

    @Test
    public void itemSearchOffersTheKindsOfTheChosenCategory() throws Exception {
        screen.openFeature(7109);
        Form form = form();
        // Categories: 5, its kinds: 6, their kinds: 7. Equipment's weapons list the weapons.
        pick(form, 5, 1);
        pick(form, 6, 1);
        assertEquals("Đao", ((ChoiceGroup) form.get(7)).getString(1));
        // The treasures' last kinds have no kinds below them.
        pick(form, 5, 5);
        pick(form, 6, 8);
        assertEquals(7, form.size());
        command(form, "backCommand");
    }

    @Test
    public void letterUnderAHighLevelPasswordAsksForItAndThenGoes() throws Exception {
        screen.openFeature(7117);
        Form form = form();
        field(form, "Nh\u00e2\u0323p ta\u0300i khoa\u0309n").setString(GameConfig.account[0]);
        field(form, "Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u tro\u0300").setString("matkhau1");
        field(form, "Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u cao").setString("caocap99");
        field(form, "Xa\u0301c nh\u00e2\u0323n").setString("caocap98");
        command(form, "confirmCommand");
        assertRefused(form, "Hai l\u00e2\u0300n nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p kh\u00f4ng \u0111\u00f4\u0300ng nh\u00e2\u0301t");
        // A wrong game password is refused by the server.
        field(form, "Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u tro\u0300").setString("matkhau9");
        field(form, "Xa\u0301c nh\u00e2\u0323n").setString("caocap99");
        command(form, "confirmCommand");
        assertEquals("Sai t\u00e0i kho\u1ea3n ho\u1eb7c m\u1eadt kh\u1ea9u", notice());
        assertNull(ChatStub.highPasswords.get(account));
        screen.context.noticeShown = false;
        screen.openFeature(7117);
        form = form();
        field(form, "Nh\u00e2\u0323p ta\u0300i khoa\u0309n").setString(GameConfig.account[0]);
        field(form, "Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u tro\u0300").setString("matkhau1");
        field(form, "Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u cao").setString("caocap99");
        field(form, "Xa\u0301c nh\u00e2\u0323n").setString("caocap99");
        command(form, "confirmCommand");
        assertEquals("\u0110\u00e3 thi\u1ebft l\u1eadp m\u1eadt kh\u1ea9u c\u1ea5p cao", notice());
        screen.context.noticeShown = false;

        // The letter waits for the password: the server asks for it (718), the form opens.
        sendLetter(role);
        form = form();
        assertRefused(form, "H\u00f2m th\u01b0 \u0111ang kh\u00f3a");
        field(form, "Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u cao").setString("caocap99");
        command(form, "confirmCommand");
        assertEquals("M\u1eadt kh\u1ea9u \u0111\u00fang", notice());
        screen.context.noticeShown = false;

        sendLetter(role);
        // Sent, the letter form closes on the world and shows the server's answer.
        assertEquals("\u0110\u00e3 g\u1eedi th\u01b0 cho " + role, notice());
        assertEquals(GameContext.IN_GAME, screen.screenId);
        assertEquals("Thu gui chinh minh", ChatStub.letters.get(role).get(0)[2]);
    }

    /** Opens the letter form and sends a letter to role. */
    private void sendLetter(String role) throws Exception {
        screen.openFeature(7108);
        Form form = form();
        field(form, "Ti\u00eau").setString("Chao");
        field(form, "Ng\u01b0\u01a1\u0300i nh\u00e2\u0323n").setString(role);
        field(form, "Chi\u0301nh").setString("Thu gui chinh minh");
        command(form, "confirmCommand");
    }

    @Test
    public void amountsOutOfRangeAreRefused() throws Exception {
        screen.bonusValue = "";
        Form form = screen.openInputForm(18, 5);
        GameHarness.waitFor("the split form", () -> GameHarness.current() == form);
        field(form, "S\u00f4\u0301").setString("9");
        command(form, "confirmCommand");
        assertRefused(form, "Ha\u0303y xa\u0301c nh\u00e2\u0323n gia\u0301 tri\u0323 nh\u00e2\u0323p nho\u0309 h\u01a1n5\u3002");
        field(form, "S\u00f4\u0301").setString("");
        command(form, "confirmCommand");
        assertRefused(form, "M\u01a1\u0300i nh\u00e2\u0323p M\u00e3 l\u01b0\u01a1\u0323ng!\uff01");
        assertEquals("", screen.bonusValue);
        field(form, "S\u00f4\u0301").setString("5");
        command(form, "confirmCommand");
        GameHarness.waitFor("the game screen", () -> GameHarness.current() == screen);
        assertEquals("5", screen.bonusValue);
    }

    @Test
    public void rechargeOpensFromTheMenuRefusesAnEmptyCardAndGoesBackToTheWorld() throws Exception {
        int tried = ChatStub.cards.getOrDefault(account, java.util.Collections.emptyList()).size();
        menu('5', '1');
        GameHarness.waitFor("the carriers", () -> screen.screenId == GameContext.RECHARGE_SCREEN
                && GameHarness.get(recharge(), "menu") != null && !LoginScreen2.connecting);
        GameHarness.press('1');
        GameHarness.waitFor("the card form", () -> (Byte) GameHarness.get(recharge(), "state") == 1);
        assertEquals("mobi", GameHarness.get(recharge(), "selectedItem"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals("M\u01a1\u0300i nh\u00e2\u0323p ma\u0303 the\u0309!", notice());
        assertEquals(tried, ChatStub.cards.getOrDefault(account, java.util.Collections.emptyList()).size());
        // The notice takes a key; back to the carriers, and back from them to the world.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(0, ((Byte) GameHarness.get(recharge(), "state")).intValue());
        GameHarness.press('0');
        Thread.sleep(500);
        assertEquals(GameContext.IN_GAME, screen.screenId);
        assertEquals(0, screen.subScreenId);
    }

    @Test
    public void cardPaymentIsAnsweredUnpaid() throws Exception {
        screen.openRecharge();
        GameHarness.waitFor("the carriers", () -> GameHarness.get(recharge(), "menu") != null
                && !LoginScreen2.connecting);
        GameHarness.press('3');
        GameHarness.waitFor("the card form", () -> (Byte) GameHarness.get(recharge(), "state") == 1);
        // The player types the card number and serial on the keypad, a field each.
        Screen form = (Screen) GameHarness.get(recharge(), "form");
        GameHarness.press(GameHarness.DOWN);
        for (char digit : "1234".toCharArray()) {
            GameHarness.press(digit);
        }
        GameHarness.press(GameHarness.DOWN);
        for (char digit : "9876".toCharArray()) {
            GameHarness.press(digit);
        }
        assertEquals("1234", ((TextInputField) form.getElement((byte) 4)).text);
        assertEquals("9876", ((TextInputField) form.getElement((byte) 5)).text);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the answer", () -> (Byte) GameHarness.get(recharge(), "mode") == 2);
        assertEquals("Th\u1ebb ch\u01b0a \u0111\u01b0\u1ee3c thanh to\u00e1n (viettel), s\u1ed1 xu: 0",
                GameHarness.get(recharge(), "message"));
        String[] card = ChatStub.cards.get(account).get(ChatStub.cards.get(account).size() - 1);
        assertEquals("1234", card[1]);
        assertEquals("9876", card[2]);
        assertEquals(0, (int) ChatStub.coins.getOrDefault(account, 0));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(0, ((Byte) GameHarness.get(recharge(), "state")).intValue());
    }

    @Test
    public void smsPaymentIsRefusedByTheStandIn() throws Exception {
        screen.openRecharge();
        GameHarness.waitFor("the carriers", () -> GameHarness.get(recharge(), "menu") != null
                && !LoginScreen2.connecting);
        GameHarness.press('6');
        GameHarness.waitFor("the SMS form", () -> (Byte) GameHarness.get(recharge(), "state") == 2);
        int asked = ChatStub.smsRequests.getOrDefault(account, 0);
        GameHarness.press(GameHarness.FIRE);
        // The refusal shows as the SMS form's dialog; no message is sent.
        GameHarness.waitFor("the refusal", () -> (Byte) GameHarness.get(recharge(), "mode") == 1);
        assertEquals("N\u1ea1p qua SMS ch\u01b0a \u0111\u01b0\u1ee3c thanh to\u00e1n, s\u1ed1 xu: 0",
                GameHarness.get(recharge(), "message"));
        assertEquals(asked + 1, (int) ChatStub.smsRequests.get(account));
        assertNull(GameHarness.get(recharge(), "phoneNumber"));
        assertEquals(0, (int) ChatStub.coins.getOrDefault(account, 0));
    }

    @Test
    public void teamFormsWithAnotherPlayerAndItsChatAndTheGuildsReachIt() throws Exception {
        try (Peer peer = new Peer("banthan2", "BanTh")) {
            // The other player is in the world and online (it has talked).
            peer.body(130).writeInt(peer.roleId);
            peer.send();
            DataOutputStream body = peer.body(700);
            body.writeByte(4);
            LoginServer.writeString(body, "Chao");
            LoginServer.writeString(body, "");
            body.writeInt(0);
            peer.send();
            peer.read(700);

            // Both are in the guild: its chat line and its message reach the other player.
            screen.openFeature(7002);
            Form form = form();
            ((TextField) form.get(0)).setString("Hop bang");
            command(form, "sendCommand");
            assertLine(peer, ChatStub.TAG_GUILD, role, "Hop bang");
            screen.openFeature(7110);
            form = form();
            field(form, "Tin nh\u0103\u0301n bang").setString("Toi nay hop");
            command(form, "confirmCommand");
            assertEquals("\u0110\u00e3 g\u1eedi tin bang " + ActivitiesStub.GUILD, notice());
            GameHarness.press(GameHarness.RIGHT_SOFT);
            assertLine(peer, ChatStub.TAG_GUILD, role, "Toi nay hop");

            // The other player invites the player, whose yes joins its team.
            LoginServer.writeString(peer.body(701), role);
            peer.send();
            assertEquals(1, peer.read(701).readByte());
            assertEquals("BanTh m\u1eddi b\u1ea1n v\u00e0o \u0111\u1ed9i", notice());
            assertEquals(701, screen.context.confirmCommand);
            assertEquals(0, screen.context.teamMembers.size());
            GameHarness.press(GameHarness.FIRE);
            assertEquals("\u0110\u00e3 v\u00e0o \u0111\u1ed9i c\u1ee7a BanTh", notice());
            GameHarness.press(GameHarness.RIGHT_SOFT);
            assertEquals("BanTh", screen.context.teamMembers.elementAt(0));
            DataInputStream joined = peer.read(701);
            assertEquals(1, joined.readByte());
            assertEquals(role + " \u0111\u00e3 v\u00e0o \u0111\u1ed9i", LoginServer.readString(joined));
            // Inviting it through the invite form now: it has a team.
            screen.openFeature(7103);
            form = form();
            field(form, "Nh\u00e2\u0323p t\u00ean").setString("BanTh");
            command(form, "confirmCommand");
            assertEquals("BanTh \u0111\u00e3 c\u00f3 \u0111\u1ed9i", notice());
            GameHarness.press(GameHarness.RIGHT_SOFT);

            // Team chat now goes, to the other member.
            screen.openFeature(7001);
            form = form();
            field(form, "K\u00eanh \u0111\u00f4\u0323i").setString("Di san boss");
            command(form, "sendCommand");
            assertLine(peer, ChatStub.TAG_TEAM, role, "Di san boss");

            // Once blacklisted, its private lines no longer reach the player.
            screen.openFeature(7106);
            form = form();
            field(form, "T\u00ean").setString("BanTh");
            command(form, "confirmCommand");
            assertEquals("\u0110\u00e3 th\u00eam BanTh v\u00e0o danh s\u00e1ch \u0111en", notice());
            screen.context.noticeShown = false;
            int shown = screen.context.textBlocks.size();
            body = peer.body(700);
            body.writeByte(1);
            LoginServer.writeString(body, "Nghe khong");
            LoginServer.writeString(body, role);
            body.writeInt(0);
            peer.send();
            assertEquals(ChatStub.TAG_SYSTEM, peer.read(700).readByte());
            Thread.sleep(500);
            assertEquals(shown, screen.context.textBlocks.size());
        }
        // Its client closed: it has left the player's team, and a private line to it is answered
        // that it is offline.
        GameHarness.waitFor("the other player gone", () -> !ChatStub.online.containsKey("BanTh"));
        assertEquals("BanTh \u0111\u00e3 r\u1eddi \u0111\u1ed9i", notice());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(0, screen.context.teamMembers.size());
        menu(POUND, '6');
        Form form = form();
        field(form, "G\u1eedi cho").setString("BanTh");
        field(form, "Nh\u1eadp tin").setString("Con do khong");
        command(form, "confirmCommand");
        GameHarness.waitFor("the answer", () -> ((TextBlock) screen.context.textBlocks.lastElement()).fullText
                .endsWith("BanTh kh\u00f4ng tr\u1ef1c tuy\u1ebfn"));
    }

    @Test
    public void itemPickerPutsThePickedBagItemIntoTheChatLine() throws Exception {
        screen.openFeature(7003);
        Form form = form();
        field(form, "K\u00eanh th\u1ebf gi\u1edbi").setString("Xem ");
        command(form, "chooseEquipCommand");
        GameHarness.waitFor("the bag", () -> GameHarness.current() == screen && screen.subScreenId == 3
                && screen.context.inventory.getItemAt((byte) 0, (byte) 0) != null);
        GameHarness.press(GameHarness.FIRE);
        form = form();
        assertEquals("Xem /bag101", field(form, "K\u00eanh th\u1ebf gi\u1edbi").getString());
        command(form, "backCommand");
    }

    @Test
    public void rewardScreensShowTheStandInsRewards() throws Exception {
        menu('5', '2');
        GameHarness.waitFor("the accumulated rewards", () -> screen.screenId == -36);
        GameHarness.waitFor("the item images", () -> screen.context.imageCache.containsKey("4301")
                && screen.context.imageCache.containsKey("4306"));
        GameHarness.press('0');
        assertTrue(screen.context.keyLocked);
        assertEquals("Qu\u00e0 4301", screen.context.itemName);
        Image image = Image.createImage(320, 240);
        screen.paint(image.getGraphics());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(GameContext.IN_GAME, screen.screenId);

        screen.openFeature(-35);
        GameHarness.waitFor("the recurring rewards", () -> screen.screenId == -35);
        screen.paint(image.getGraphics());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        screen.openFeature(-34);
        GameHarness.waitFor("the first-time rewards", () -> screen.screenId == -34);
        screen.paint(image.getGraphics());
        // Its second cell opens too.
        GameHarness.press(-4);
        GameHarness.press('0');
        assertTrue(screen.context.keyLocked);
        assertEquals("Qu\u00e0 4202", screen.context.itemName);
        screen.paint(image.getGraphics());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // Its left soft key opens recharge, whose back returns to it, and its back to the world.
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor("recharge", () -> screen.screenId == GameContext.RECHARGE_SCREEN
                && GameHarness.get(recharge(), "menu") != null && !LoginScreen2.connecting);
        GameHarness.press('0');
        assertEquals(-34, screen.screenId);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(GameContext.IN_GAME, screen.screenId);
        assertEquals(0, screen.subScreenId);
    }
}
