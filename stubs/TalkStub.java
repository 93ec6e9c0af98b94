import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game server's talk commands, which can't be had: an NPC's menu (442) and the
 * dialog behind each of its entries (449 kind 6: a choice list 445, a form 443, a confirmation
 * 444, a list dialog 441), the answers to those (recorded per player, each answered with the
 * NPC's message, a 446 dialog, or for the ranking's "Xem" with the role's own list; the travel
 * confirmation moves the role into its destination, as WorldStub's areas do), the help menu
 * tree (440), and the tutorial dialogs (446 polls: each player's next step, while it has one;
 * 447 takes a dialog's result: an accepted gift goes into the role's bag). The tutorial is given
 * while tutorialOn is set (-Dtalk.tutorial=true), so that other areas' players aren't shown it;
 * the first poll then also marks the player as new (427 byte 1: the guide's hints), and 427 byte
 * 0 records a hint group the player finished. The shop entry opens the player menu (439), whose
 * option pick (449 kind 2) buys into the bag; the tutorial's battle (448) is answered with the
 * hero's blow on the monster (133, the world's).
 */
final class TalkStub {
    static final int CHOICE_FLAGS = 61;
    // The travel confirmation's: asked in two steps (bit 6), fire then the prompt's accept.
    static final int CONFIRM_MASK = 125;
    static final int FORM_FLAGS = 13;
    static final int MESSAGE = 446;
    static final int GIFT_ID = 501;
    static final int PLAYER_MENU = 439;

    /** What one player has told the talk commands. */
    static final class Player {
        int talkingTo = -1;
        final List<String> choices = new ArrayList<>();
        final Map<Integer, String> form = new HashMap<>();
        int formSends;
        int formCancels;
        final List<Boolean> confirms = new ArrayList<>();
        byte[] lastPayload;
        int tutorialStep;
        final List<int[]> results = new ArrayList<>();
        final List<int[]> listAnswers = new ArrayList<>();
        final List<Integer> helpRequests = new ArrayList<>();
        boolean markedNew;
        int hintGroups;
        final List<String> bought = new ArrayList<>();
        final List<Integer> battles = new ArrayList<>();
    }

    /** One node of the help tree: its mode (0 options, 1 list, 2 text) and entries. */
    static final class Node {
        final byte mode;
        final int[] ids;
        final String[] labels;

        Node(int mode, int[] ids, String... labels) {
            this.mode = (byte) mode;
            this.ids = ids;
            this.labels = labels;
        }
    }

    static final String[] NPC_ENTRIES = { "H\u1ecfi chuy\u1ec7n", "Ghi danh", "D\u1ecbch chuy\u1ec3n",
            "B\u1ea3ng x\u1ebfp h\u1ea1ng", "Ti\u1ec7m thu\u1ed1c" };
    // The shop's player menu (level 2): its kinds, each kind's goods, and per good its template id
    // (the option's value) under the kind's category.
    static final String[] SHOP_KINDS = { "H\u1ed3i m\u00e1u", "H\u1ed3i n\u1ed9i l\u1ef1c" };
    static final String[][] SHOP_GOODS = { { "B\u00ecnh m\u00e1u nh\u1ecf", "B\u00ecnh m\u00e1u l\u1edbn" },
            { "B\u00ecnh lam nh\u1ecf", "B\u00ecnh lam l\u1edbn" } };
    static final int[][] SHOP_IDS = { { 201, 202 }, { 211, 212 } };
    static final String CHOICE_PROMPT = "Ng\u01b0\u01a1i mu\u1ed1n bi\u1ebft \u0111i\u1ec1u g\u00ec?";
    static final String[] CHOICES = { "V\u1ec1 l\u00e0ng", "V\u1ec1 nhi\u1ec7m v\u1ee5", "Kh\u00f4ng c\u00f3 g\u00ec" };
    static final String[] CHOICE_LINES = { "L\u00e0ng T\u00e2n Th\u1ee7 l\u00e0 n\u01a1i m\u1ecdi thi\u1ebfu hi\u1ec7p b\u1eaft \u0111\u1ea7u.",
            "H\u00e3y \u0111\u00e1nh S\u00f3i hoang ngo\u00e0i c\u1ed5ng l\u00e0ng.", "V\u1eady th\u00ec \u0111i \u0111i." };
    static final String[] SCHOOLS = { "Ki\u1ebfm", "\u0110ao", "Th\u01b0\u01a1ng" };
    static final String DESTINATION = "Kinh th\u00e0nh";
    static final String GIFT_NAME = "M\u0169 T\u00e2n Th\u1ee7";
    static final String BATTLE_LINE = "S\u00f3i hoang \u0111ang qu\u1ea5y ph\u00e1 l\u00e0ng, h\u00e3y \u0111\u00e1nh b\u1ea1i n\u00f3!";
    static final int DESTINATION_ID = 2;

    static final Map<String, Player> players = new HashMap<>();
    static volatile boolean tutorialOn = Boolean.getBoolean("talk.tutorial");
    static final Map<Integer, Node> help = new HashMap<>();

    static {
        help.put(0, new Node(0, new int[] { 1, 2, 3 }, "H\u01b0\u1edbng d\u1eabn t\u00e2n th\u1ee7", "Ph\u00edm t\u1eaft",
                "Li\u00ean h\u1ec7"));
        help.put(1, new Node(1, new int[] { 11, 12 }, "Di chuy\u1ec3n", "Chi\u1ebfn \u0111\u1ea5u"));
        help.put(2, new Node(2, new int[] { 0, 0, 0 }, "Ph\u00edm tr\u00e1i: m\u1edf menu. ",
                "Ph\u00edm gi\u1eefa: ch\u1ecdn, t\u1ea5n c\u00f4ng, n\u00f3i chuy\u1ec7n. ", "Ph\u00edm ph\u1ea3i: quay l\u1ea1i."));
        help.put(3, new Node(2, new int[] { 0 }, "G\u1eedi th\u01b0 cho qu\u1ea3n tr\u1ecb qua menu H\u1ed7 tr\u1ee3."));
        help.put(11, new Node(2, new int[] { 0 }, "D\u00f9ng ph\u00edm h\u01b0\u1edbng \u0111\u1ec3 di chuy\u1ec3n nh\u00e2n v\u1eadt."));
        help.put(12, new Node(2, new int[] { 0 }, "Ch\u1ecdn qu\u00e1i v\u1eadt r\u1ed3i \u1ea5n ph\u00edm gi\u1eefa \u0111\u1ec3 t\u1ea5n c\u00f4ng."));
    }

    private TalkStub() {
    }

    /** The player a connection plays: its role once chosen, else its account. */
    static Player player(GameServer.Session s) {
        return players.computeIfAbsent(key(s), k -> new Player());
    }

    static String key(GameServer.Session s) {
        return s.role != null ? "r" + s.role.id : "a" + s.account;
    }

    static boolean answer(GameServer.Session s, int command, DataInputStream in, DataOutputStream out)
            throws IOException {
        if ((command < 440 || command > 449) && command != 427) {
            return false;
        }
        Player p = player(s);
        switch (command) {
        case 427:
            if (in.readByte() == 0) {
                p.hintGroups++;
            }
            return false;
        case 448: {
            in.readInt();
            int monster = in.readInt();
            p.battles.add(monster);
            ByteArrayOutputStream attack = new ByteArrayOutputStream();
            DataOutputStream body = new DataOutputStream(attack);
            body.writeInt(monster);
            body.writeByte(2);
            body.writeByte(-1);
            ByteArrayOutputStream blow = new ByteArrayOutputStream();
            WorldStub.answer(s, 133, new DataInputStream(new java.io.ByteArrayInputStream(attack.toByteArray())),
                    new DataOutputStream(blow));
            s.send(133, blow.toByteArray());
            return false;
        }
        case 440: {
            int id = in.readInt();
            p.helpRequests.add(id);
            Node node = help.get(id);
            if (node == null) {
                return false;
            }
            out.writeInt(id);
            out.writeByte(node.mode);
            out.writeByte(node.labels.length);
            for (int i = 0; i < node.labels.length; i++) {
                out.writeInt(node.ids[i]);
                LoginServer.writeString(out, node.labels[i]);
            }
            return true;
        }
        case 442:
            p.talkingTo = in.readInt();
            out.writeByte(NPC_ENTRIES.length);
            for (String entry : NPC_ENTRIES) {
                LoginServer.writeString(out, entry);
            }
            return true;
        case 449: {
            byte kind = in.readByte();
            if (kind == 2) {
                // An option of the player menu: its category byte and value.
                buy(s, p, in.readByte(), in.readInt());
                return false;
            }
            int value = in.readInt();
            if (kind == 6 && p.talkingTo != -1) {
                openEntry(s, p, value);
            } else {
                p.results.add(new int[] { command, kind, value });
            }
            return false;
        }
        case 445: {
            boolean confirmed = in.readByte() == 1;
            int selected = in.readByte();
            in.skipBytes(in.readByte());
            if (confirmed && selected >= 0 && selected < CHOICES.length) {
                p.choices.add(CHOICES[selected]);
                s.send(MESSAGE, message(0, CHOICE_LINES[selected]));
            }
            return false;
        }
        case 443:
            readForm(s, p, in);
            return false;
        case 444: {
            boolean accept = in.readByte() == 1;
            byte[] payload = new byte[in.readByte()];
            in.readFully(payload);
            p.confirms.add(accept);
            p.lastPayload = payload;
            if (accept && new DataInputStream(new java.io.ByteArrayInputStream(payload)).readInt() == DESTINATION_ID) {
                WorldStub.travel(s, DESTINATION_ID);
                s.send(MESSAGE, message(0, "\u0110\u00e3 \u0111\u1ebfn " + DESTINATION + "."));
            }
            return false;
        }
        case 441: {
            int[] answer = { in.readByte(), in.readInt(), in.readInt() };
            p.listAnswers.add(answer);
            GameServer.Role role = null;
            for (GameServer.Role r : ranking()) {
                role = r.id == answer[1] ? r : role;
            }
            if (answer[0] != 1 || role == null) {
                return false;
            }
            // "Xem" on a ranked role: its own list dialog (name, level, map), closed by back.
            String[][] rows = { { "T\u00ean", role.name }, { "C\u1ea5p", String.valueOf(role.level) },
                    { "B\u1ea3n \u0111\u1ed3", role.map } };
            writeList(out, role.name, "", "", "", 48, rows, new int[] { role.id, role.id, role.id });
            return true;
        }
        case 446: {
            if (tutorialOn && !p.markedNew) {
                p.markedNew = true;
                s.send(427, new byte[] { 1 });
            }
            byte[] step = tutorialStep(s, p);
            if (step == null) {
                return false;
            }
            p.tutorialStep++;
            out.write(step);
            return true;
        }
        case 447:
            if (in.available() >= 9) {
                p.results.add(new int[] { command, in.readByte(), in.readInt(), in.readInt() });
                int[] result = p.results.get(p.results.size() - 1);
                if (result[1] == 1 && result[2] == GIFT_ID) {
                    giveGift(s);
                }
            } else {
                p.results.add(new int[] { command, in.readByte(), in.readByte() });
            }
            return false;
        default:
            return false;
        }
    }

    /** The dialog behind the talking NPC's entry index, pushed under its own command. */
    static void openEntry(GameServer.Session s, Player p, int index) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        switch (index) {
        case 0:
            LoginServer.writeString(out, CHOICE_PROMPT);
            out.writeByte(CHOICES.length);
            for (String c : CHOICES) {
                LoginServer.writeString(out, c);
            }
            out.writeByte(CHOICE_FLAGS);
            out.writeInt(445);
            out.writeByte(1);
            out.writeByte(index);
            s.send(445, bytes.toByteArray());
            break;
        case 1:
            LoginServer.writeString(out, NPC_ENTRIES[1]);
            out.writeShort(443);
            out.writeByte(FORM_FLAGS);
            LoginServer.writeString(out, "G\u1eedi");
            LoginServer.writeString(out, "H\u1ee7y");
            out.writeByte(3);
            out.writeByte(0);
            LoginServer.writeString(out, "Nh\u1eadp t\u00ean v\u00e0 ch\u1ecdn ph\u00e1i.");
            out.writeByte(3);
            out.writeInt(1);
            LoginServer.writeString(out, "T\u00ean");
            out.writeInt(0);
            LoginServer.writeString(out, p.form.getOrDefault(1, ""));
            out.writeByte(12);
            out.writeByte(2);
            out.writeInt(2);
            LoginServer.writeString(out, "Ph\u00e1i");
            out.writeByte(SCHOOLS.length);
            for (String school : SCHOOLS) {
                LoginServer.writeString(out, school);
            }
            out.writeByte(1);
            out.writeByte(index);
            s.send(443, bytes.toByteArray());
            break;
        case 2:
            LoginServer.writeString(out, "\u0110i \u0111\u1ebfn " + DESTINATION + "?");
            LoginServer.writeString(out, "\u0110\u1ed3ng \u00fd");
            LoginServer.writeString(out, "H\u1ee7y");
            out.writeByte(CONFIRM_MASK);
            out.writeInt(444);
            out.writeByte(4);
            out.writeInt(DESTINATION_ID);
            s.send(444, bytes.toByteArray());
            break;
        case 3:
            writeRanking(out);
            s.send(441, bytes.toByteArray());
            break;
        case 4:
            out.writeByte(2);
            out.writeByte(17);
            out.writeByte(SHOP_KINDS.length);
            for (int i = 0; i < SHOP_KINDS.length; i++) {
                LoginServer.writeString(out, SHOP_KINDS[i]);
                out.writeByte(0);
                out.writeInt(0);
                out.writeByte(0);
                out.writeByte(SHOP_GOODS[i].length);
                for (int j = 0; j < SHOP_GOODS[i].length; j++) {
                    LoginServer.writeString(out, SHOP_GOODS[i][j]);
                    out.writeInt(SHOP_IDS[i][j]);
                    out.writeByte(0);
                    LoginServer.writeString(out, String.valueOf(SHOP_IDS[i][j]));
                    LoginServer.writeString(out, String.valueOf(i));
                }
            }
            s.send(PLAYER_MENU, bytes.toByteArray());
            break;
        default:
            break;
        }
    }

    /** Every account's roles, the highest level first. */
    static List<GameServer.Role> ranking() {
        List<GameServer.Role> roles = new ArrayList<>();
        for (List<GameServer.Role> each : GameServer.roles.values()) {
            roles.addAll(each);
        }
        roles.sort((a, b) -> b.level - a.level);
        return roles;
    }

    /**
     * The ranking list dialog (DialogController's layout): name and level of every role; its row
     * id is the role's id, which "Xem" (441) answers with that role's own list dialog.
     */
    static void writeRanking(DataOutputStream out) throws IOException {
        List<GameServer.Role> roles = ranking();
        String[][] rows = new String[roles.size()][];
        int[] ids = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new String[] { roles.get(i).name, String.valueOf(roles.get(i).level) };
            ids[i] = roles.get(i).id;
        }
        writeList(out, NPC_ENTRIES[3], "T\u00ean", "C\u1ea5p", "Xem", 60, rows, ids);
    }

    /** A two-column list dialog (441 answers its rows): title, heads, its left key, rows and their ids. */
    static void writeList(DataOutputStream out, String title, String head1, String head2, String left, int flags,
            String[][] rows, int[] ids) throws IOException {
        LoginServer.writeString(out, title);
        out.writeByte(2);
        LoginServer.writeString(out, head1);
        LoginServer.writeString(out, head2);
        out.writeInt(7802127);
        out.writeInt(16762624);
        out.writeBoolean(false);
        out.writeByte(0);
        out.writeByte(0);
        LoginServer.writeString(out, left);
        LoginServer.writeString(out, "Tr\u1edf l\u1ea1i");
        out.writeShort(441);
        out.writeByte(rows.length);
        for (int i = 0; i < rows.length; i++) {
            LoginServer.writeString(out, rows[i][0]);
            LoginServer.writeString(out, rows[i][1]);
            out.writeInt(ids[i]);
            out.writeByte(flags);
            out.writeInt(0xFFFFFF);
            LoginServer.writeString(out, "");
            out.writeByte(0);
        }
        out.writeBoolean(false);
    }

    /**
     * A form's answer: primary (1) or secondary (0), a count, then type-coded entries (2: id and
     * index; 3: id and text; an empty text field is left out) and the one extra byte sent back.
     */
    static void readForm(GameServer.Session s, Player p, DataInputStream in) throws IOException {
        boolean primary = in.readByte() == 1;
        in.readByte();
        Map<Integer, String> fields = new HashMap<>();
        while (in.available() > 2) {
            byte type = in.readByte();
            int id = in.readInt();
            if (type == 2) {
                fields.put(id, SCHOOLS[in.readInt()]);
            } else if (type == 3) {
                fields.put(id, LoginServer.readString(in));
            } else {
                int n = in.readInt();
                in.skipBytes(4 * n);
            }
        }
        if (!primary) {
            p.formCancels++;
            return;
        }
        p.form.putAll(fields);
        p.formSends++;
        s.send(MESSAGE, message(0, "\u0110\u00e3 ghi danh: " + fields.get(1) + " (" + fields.get(2) + ")"));
    }

    /** The shop's option pick: the good of template id value in its kind goes into the bag. */
    static void buy(GameServer.Session s, Player p, int kind, int value) throws IOException {
        for (int j = 0; kind >= 0 && kind < SHOP_IDS.length && j < SHOP_IDS[kind].length; j++) {
            if (SHOP_IDS[kind][j] == value) {
                boolean stored = putInBag(s, new ItemsStub.Item(2000 + p.bought.size(), value, SHOP_GOODS[kind][j], 0, -1));
                if (stored) {
                    p.bought.add(SHOP_GOODS[kind][j]);
                }
                s.send(MESSAGE, message(0, stored ? "\u0110\u00e3 mua " + SHOP_GOODS[kind][j] + "."
                        : "H\u00e0nh trang \u0111\u00e3 \u0111\u1ea7y."));
            }
        }
    }

    /** The newbie gift (a helmet to wear) goes into the role's bag once. */
    static void giveGift(GameServer.Session s) {
        ItemsStub.State st = ItemsStub.state(s);
        for (ItemsStub.Item item : st.bag) {
            if (item != null && item.id == GIFT_ID) {
                return;
            }
        }
        putInBag(s, new ItemsStub.Item(1501, GIFT_ID, GIFT_NAME, 0, 2));
    }

    /** Puts item in the first free slot of the bag; false when it is full. */
    static boolean putInBag(GameServer.Session s, ItemsStub.Item item) {
        ItemsStub.Item[] bag = ItemsStub.state(s).bag;
        for (int i = 0; i < bag.length; i++) {
            if (bag[i] == null) {
                bag[i] = item;
                return true;
            }
        }
        return false;
    }

    /** The bag slot of the gift, or -1 when it isn't there. */
    static int giftSlot(GameServer.Session s) {
        ItemsStub.Item[] bag = ItemsStub.state(s).bag;
        for (int i = 0; i < bag.length; i++) {
            if (bag[i] != null && bag[i].id == GIFT_ID) {
                return i;
            }
        }
        return -1;
    }

    /** The player's next tutorial dialog, or null when it has none due. */
    static byte[] tutorialStep(GameServer.Session s, Player p) throws IOException {
        if (!tutorialOn) {
            return null;
        }
        switch (p.tutorialStep) {
        case 0:
            return message(0, "Ch\u00e0o m\u1eebng thi\u1ebfu ch\u1ee7 \u0111\u1ebfn L\u00e0ng T\u00e2n Th\u1ee7!",
                    "\u1ea4n ph\u00edm tr\u00e1i \u0111\u1ec3 m\u1edf menu, ph\u00edm gi\u1eefa \u0111\u1ec3 n\u00f3i chuy\u1ec7n.");
        case 1: {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(message(3, "Nh\u1eadn qu\u00e0 t\u00e2n th\u1ee7?"));
            out.writeByte(1);
            out.writeShort(447);
            out.writeInt(GIFT_ID);
            out.writeInt(1);
            return bytes.toByteArray();
        }
        case 2: {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(message(2, ""));
            out.writeByte(0);
            out.writeByte(0);
            return bytes.toByteArray();
        }
        case 3: {
            // The script on wearing the gift: param is its bag slot. A role without the gift (it
            // refused it) goes on to the next step.
            if (giftSlot(s) < 0) {
                p.tutorialStep++;
                return tutorialStep(s, p);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(message(2, ""));
            out.writeByte(5);
            out.writeByte(giftSlot(s));
            return bytes.toByteArray();
        }
        case 4: {
            // The tutorial's battle: the wolf, fought once the dialog is confirmed.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(0);
            out.writeInt(WorldStub.MONSTER_ID);
            out.writeBoolean(false);
            out.writeByte(1);
            LoginServer.writeString(out, BATTLE_LINE);
            return bytes.toByteArray();
        }
        case 5: {
            // The script on the shortcut keys (the settings under Hỗ trợ).
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(message(2, ""));
            out.writeByte(7);
            out.writeByte(0);
            return bytes.toByteArray();
        }
        default:
            return null;
        }
    }

    /** The common head of a 446 dialog: its type, two unused fields and its lines. */
    static byte[] message(int type, String... lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        out.writeInt(0);
        out.writeBoolean(false);
        out.writeByte(lines.length);
        for (String line : lines) {
            LoginServer.writeString(out, line);
        }
        return bytes.toByteArray();
    }
}
