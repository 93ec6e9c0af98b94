import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the game server's belongings commands, which can't be had: the bag and equipment
 * (520 contents, 521 wear), enhancing worn items (602 options, 603 details, 604 enhance, for gold),
 * spirit refining (572 a bag item's spirit, 577 its attributes for a Linh thach, 574 the bag's
 * spirits to seal, 573 sealing one into the item), raising an item's stars (570 its stars, 571
 * raise for a Linh thach), transformation (588 forms, 589 transform, 590 switch form), the
 * treasure's skill slots (595) and the pet (619 pet, 621 its skills, 622 shortcuts, 623 rename, 624
 * feed on its food, 625 points, 626 a skill's level, 627 fight/rest). Each role keeps its
 * items, purse, skills and pet here while the stand-in runs, and every reply is written from that
 * state.
 */
final class ItemsStub {
    static final int MAX_ENHANCE = 10;
    static final int MAX_REFINE = 5;
    static final int MAX_TIER = 6;
    static final int MAX_STARS = 10;
    // The spirits' names by kind (the client's own order).
    static final String[] SPIRIT_NAMES = { "Qu\u1ef7", "Linh", "Qu\u1ef7", "Th\u1ea7n", "Th\u00e1nh" };
    static final String[] SPIRIT_ATTRS = { "C\u00f4ng k\u00edch", "Ph\u00f2ng ng\u1ef1", "Sinh m\u1ec7nh",
            "Ph\u00e1p l\u1ef1c", "T\u1ed1c \u0111\u1ed9" };
    static final int PET_SPRITE = WorldStub.MONSTER_BODY;

    /** One item: its unique id, template id, name, level, the equipment slot it goes to (-1 none). */
    static final class Item {
        int itemId;
        short id;
        String name;
        byte level;
        byte wearSlot;
        final int[] spirit = new int[5];
        // The spirit sealed in a worn kind of item, or the one a spirit item holds to seal (-1
        // none); the item's stars.
        int spiritKind;
        int stars;

        Item(int itemId, int id, String name, int level, int wearSlot) {
            this.itemId = itemId;
            this.id = (short) id;
            this.name = name;
            this.level = (byte) level;
            this.wearSlot = (byte) wearSlot;
            this.spiritKind = wearSlot >= 0 ? 1 : -1;
        }
    }

    /** One slot of the treasure's skills (595). */
    static final class Skill {
        byte ready;
        int level;
        short icon;
        String name;
        byte tier;
        byte locked;

        Skill(int ready, int level, int icon, String name, int tier) {
            this.ready = (byte) ready;
            this.level = level;
            this.icon = (short) icon;
            this.name = name;
            this.tier = (byte) tier;
        }
    }

    /** One role's belongings. */
    static final class State {
        final Item[] bag = new Item[60];
        final Item[] worn = new Item[12];
        final Skill[] skills = {
                new Skill(1, 1, 3001, "H\u1ecfa c\u1ea7u", 2),
                new Skill(1, 1, 3002, "B\u0103ng ti\u1ec5n", MAX_TIER),
                new Skill(1, 0, 0, null, 0),
                new Skill(0, 0, 0, null, 0),
                new Skill(0, 0, 0, null, 0) };
        byte orbs = 2;
        byte herbs = 1;
        // The purse: gold (enhancing), Linh thach (refining, stars) and the pet's food.
        int gold = 2000;
        int stones = 5;
        int food = 15;
        // Transformation: 0 none yet, else the tier byte 589 was sent with (0 martial, 2 sage);
        // the form in use (1 the body, 2 the transformed one).
        int transformTier = -1;
        int form = 1;
        String petName = "H\u1ed5 Con";
        int petLevel = 3;
        int petExp = 40;
        int petPoints = 2;
        final int[] petStats = { 10, 8, 6, 5, 4 };
        final int[] petCommitted = new int[5];
        byte petRank = 1;
        byte petTier = 1;
        int fighting = -1;
        final int[] shortcuts = { -1, -1, -1, -1, -1 };
        // The pet's skill levels by tree key (1 learned at the start) and its skill points.
        final Map<Integer, Integer> petSkills = new HashMap<>(Map.of(1, 1));
        int petSkillPoints = 2;

        State() {
            this.bag[0] = new Item(1001, 101, "Ki\u1ebfm Thanh Phong", 0, 0);
            this.bag[1] = new Item(1002, 102, "\u00c1o V\u1ea3i", 0, 1);
            this.bag[2] = new Item(1003, 201, "B\u00ecnh m\u00e1u", 0, -1);
            this.bag[3] = new Item(1004, 301, "Kh\u00ed linh Th\u1ea7n", 0, -1);
            this.bag[3].spiritKind = 3;
            this.worn[0] = new Item(1000, 100, "Ki\u1ebfm G\u1ed7", 2, 0);
        }
    }

    static final Map<String, State> states = new HashMap<>();

    private ItemsStub() {
    }

    /** The belongings of the player a connection plays: its role once chosen, else its account. */
    static State state(GameServer.Session s) {
        return states.computeIfAbsent(TalkStub.key(s), k -> new State());
    }

    static boolean answer(GameServer.Session s, int command, DataInputStream in, DataOutputStream out)
            throws IOException {
        State st = state(s);
        switch (command) {
        case 520:
            writeItems(out, st.bag);
            writeItems(out, st.worn);
            return true;
        case 521: {
            int slot = in.readByte();
            Item item = slot >= 0 && slot < st.bag.length ? st.bag[slot] : null;
            if (item == null || item.wearSlot < 0) {
                out.writeByte(0);
                LoginServer.writeString(out, item == null ? "\u00d4 tr\u1ed1ng" : "V\u1eadt ph\u1ea9m n\u00e0y kh\u00f4ng th\u1ec3 trang b\u1ecb");
                return true;
            }
            st.bag[slot] = st.worn[item.wearSlot];
            st.worn[item.wearSlot] = item;
            out.writeByte(1);
            out.writeByte(slot);
            out.writeByte(item.wearSlot);
            return true;
        }
        case 602:
            writeEnhanceOptions(out, st);
            return true;
        case 603:
            writeEnhanceDetails(out, st.worn[in.readByte()]);
            return true;
        case 604: {
            Item item = st.worn[in.readByte()];
            boolean confirmed = in.readByte() == 1;
            if (item == null || item.level >= MAX_ENHANCE) {
                out.writeByte(0);
                LoginServer.writeString(out, item == null ? "Kh\u00f4ng c\u00f3 trang b\u1ecb" : "\u0110\u00e3 \u0111\u1ea1t c\u1ea5p t\u1ed1i \u0111a");
            } else if (st.gold < cost(item)) {
                out.writeByte(0);
                LoginServer.writeString(out, "Kh\u00f4ng \u0111\u1ee7 v\u00e0ng");
            } else if (!confirmed) {
                out.writeByte(1);
                LoginServer.writeString(out, "\u0110i\u1ec3m h\u00f3a ti\u00eau hao " + cost(item) + " v\u00e0ng, ti\u1ebfp t\u1ee5c?");
            } else {
                st.gold -= cost(item);
                item.level++;
                ByteArrayOutputStream details = new ByteArrayOutputStream();
                writeEnhanceDetails(new DataOutputStream(details), item);
                s.send(603, details.toByteArray());
                out.writeByte(0);
                LoginServer.writeString(out, "\u0110i\u1ec3m h\u00f3a th\u00e0nh c\u00f4ng: " + item.name + " +" + item.level);
            }
            return true;
        }
        case 572: {
            Item item = target(st, in);
            if (item == null) {
                out.writeByte(0);
                LoginServer.writeString(out, "Kh\u00f4ng c\u00f3 v\u1eadt ph\u1ea9m");
                return true;
            }
            out.writeByte(1);
            out.writeByte(item.spiritKind);
            if (item.spiritKind < 0) {
                return true;
            }
            LoginServer.writeString(out, SPIRIT_NAMES[item.spiritKind]);
            out.writeByte(5);
            for (int i = 0; i < 5; i++) {
                out.writeByte(item.spirit[i] > 0 ? 1 : 0);
                LoginServer.writeString(out, SPIRIT_ATTRS[i] + " +" + item.spirit[i] * 5);
                out.writeByte(1);
                LoginServer.writeString(out, "C\u1ea5p t\u1ed1i \u0111a " + MAX_REFINE);
                out.writeByte(item.spirit[i] < MAX_REFINE ? 1 : 0);
                out.writeInt(item.spirit[i]);
                LoginServer.writeString(out, item.spirit[i] * 20 + "/100");
            }
            LoginServer.writeString(out, item.name);
            return true;
        }
        case 577: {
            Item item = target(st, in);
            int slot = in.readByte();
            boolean confirmed = in.readByte() == 1;
            if (item == null || item.spiritKind < 0) {
                out.writeByte(0);
                out.writeByte(0);
                LoginServer.writeString(out, "Kh\u00f4ng c\u00f3 kh\u00ed linh");
            } else if (item.spirit[slot] >= MAX_REFINE) {
                out.writeByte(0);
                out.writeByte(0);
                LoginServer.writeString(out, "\u0110\u00e3 \u0111\u1ea1t c\u1ea5p t\u1ed1i \u0111a");
            } else if (st.stones < 1) {
                out.writeByte(0);
                out.writeByte(0);
                LoginServer.writeString(out, "Kh\u00f4ng \u0111\u1ee7 Linh th\u1ea1ch");
            } else if (!confirmed) {
                out.writeByte(0);
                out.writeByte(1);
                LoginServer.writeString(out, "Luy\u1ec7n h\u00f3a ti\u00eau hao 1 Linh th\u1ea1ch, ti\u1ebfp t\u1ee5c?");
            } else {
                st.stones--;
                item.spirit[slot]++;
                out.writeByte(2);
                out.writeInt(item.spirit[slot]);
                LoginServer.writeString(out, item.spirit[slot] * 20 + "/100");
                LoginServer.writeString(out, SPIRIT_ATTRS[slot] + " +" + item.spirit[slot] * 5);
                LoginServer.writeString(out, "Luy\u1ec7n h\u00f3a th\u00e0nh c\u00f4ng");
            }
            return true;
        }
        case 574: {
            // The bag's spirit items, by slot (only a kind of item worn takes a spirit).
            Item item = target(st, in);
            int count = 0;
            for (Item each : st.bag) {
                count += item != null && item.wearSlot >= 0 && isSpirit(each) ? 1 : 0;
            }
            out.writeByte(count > 0 ? 1 : 0);
            if (count == 0) {
                LoginServer.writeString(out, "Kh\u00f4ng c\u00f3 kh\u00ed linh \u0111\u1ec3 phong \u1ea5n");
                return true;
            }
            out.writeByte(count);
            for (int i = 0; i < st.bag.length; i++) {
                if (isSpirit(st.bag[i])) {
                    out.writeShort(i);
                }
            }
            return true;
        }
        case 573: {
            // Seals the spirit of the bag item in the slot sent into the item (type 1 confirmed).
            Item item = target(st, in);
            int slot = in.readShort();
            boolean confirmed = in.readByte() == 1;
            Item spirit = slot >= 0 && slot < st.bag.length ? st.bag[slot] : null;
            if (item == null || item.wearSlot < 0 || !isSpirit(spirit)) {
                out.writeByte(0);
                out.writeByte(0);
                LoginServer.writeString(out, "Kh\u00f4ng c\u00f3 kh\u00ed linh");
            } else if (!confirmed) {
                out.writeByte(0);
                out.writeByte(1);
                LoginServer.writeString(out, "Phong \u1ea5n " + spirit.name + " v\u00e0o " + item.name + ", ti\u1ebfp t\u1ee5c?");
            } else {
                item.spiritKind = spirit.spiritKind;
                st.bag[slot] = null;
                // The bag without the spirit goes first (the client's seal page shows the bag).
                ByteArrayOutputStream items = new ByteArrayOutputStream();
                answer(s, 520, in, new DataOutputStream(items));
                s.send(520, items.toByteArray());
                out.writeByte(1);
                LoginServer.writeString(out, "Phong \u1ea5n th\u00e0nh c\u00f4ng: kh\u00ed linh " + SPIRIT_NAMES[item.spiritKind]);
            }
            return true;
        }
        case 570: {
            Item item = target(st, in);
            out.writeByte(item == null ? 0 : 1);
            if (item == null) {
                return true;
            }
            out.writeByte(item.stars);
            LoginServer.writeString(out, item.name + " " + item.stars + " sao");
            out.writeByte(item.stars);
            out.writeByte(2);
            for (int i = 0; i < 2; i++) {
                LoginServer.writeString(out, SPIRIT_ATTRS[i]);
                out.writeShort(starBonus(item.stars + 1));
                out.writeShort(starBonus(item.stars));
            }
            out.writeByte(2);
            LoginServer.writeString(out, "Ti\u00eau hao:");
            LoginServer.writeString(out, "1 Linh th\u1ea1ch (c\u00f2n " + st.stones + ")");
            LoginServer.writeString(out, "C\u1ea5p sao t\u1ed1i \u0111a:");
            LoginServer.writeString(out, String.valueOf(MAX_STARS));
            return true;
        }
        case 571: {
            // Raises the item's stars (mode 1 confirmed); the client asks 570 again after it.
            Item item = target(st, in);
            boolean confirmed = in.readByte() == 1;
            String refusal = item == null ? "Kh\u00f4ng c\u00f3 v\u1eadt ph\u1ea9m"
                    : item.stars >= MAX_STARS ? "\u0110\u00e3 \u0111\u1ea1t c\u1ea5p sao t\u1ed1i \u0111a"
                    : st.stones < 1 ? "Kh\u00f4ng \u0111\u1ee7 Linh th\u1ea1ch" : null;
            if (refusal != null || !confirmed) {
                out.writeByte(0);
                out.writeByte(refusal == null ? 1 : 0);
                LoginServer.writeString(out, refusal != null ? refusal
                        : "N\u00e2ng sao ti\u00eau hao 1 Linh th\u1ea1ch, ti\u1ebfp t\u1ee5c?");
                return true;
            }
            st.stones--;
            item.stars++;
            out.writeByte(1);
            return true;
        }
        case 588:
            writeForms(out, st, in.readByte());
            return true;
        case 589: {
            in.readByte();
            int tier = in.readByte();
            if (st.transformTier >= 0) {
                out.writeByte(0);
                LoginServer.writeString(out, "B\u1ea1n \u0111\u00e3 H\u00f3a th\u1ea7n");
            } else {
                st.transformTier = tier;
                out.writeByte(1);
                out.writeByte(1);
                LoginServer.writeString(out, "H\u00f3a th\u1ea7n th\u00e0nh c\u00f4ng");
            }
            return true;
        }
        case 590:
            st.form = in.readInt();
            writeForm(s, out, st);
            return true;
        case 595:
            return answerSkills(s, st, in, out);
        case 619:
            s.send(714, icons(3101, 3102));
            s.send(621, petSkills(st));
            writePet(out, st);
            return true;
        case 621:
            s.send(714, icons(3101, 3102));
            out.write(petSkills(st));
            return true;
        case 626: {
            // One point into the skill of the key sent: its new level (1, first learned: its type).
            int key = in.readInt();
            int level = st.petSkills.getOrDefault(key, 0);
            if (st.petSkillPoints < 1 || !canRaise(st, key)) {
                out.writeByte(0);
                return true;
            }
            st.petSkillPoints--;
            st.petSkills.put(key, level + 1);
            out.writeByte(level + 1);
            if (level == 0) {
                out.writeByte(0);
            }
            return true;
        }
        case 622:
            in.readByte();
            for (int i = 0; i < 5; i++) {
                st.shortcuts[i] = in.readInt();
            }
            out.writeByte(1);
            LoginServer.writeString(out, "\u0110\u00e3 l\u01b0u ph\u00edm t\u1eaft");
            return true;
        case 623: {
            String name = LoginServer.readString(in);
            boolean valid = !name.trim().isEmpty() && name.length() <= 6;
            if (valid) {
                st.petName = name;
            }
            out.writeByte(valid ? 1 : 0);
            LoginServer.writeString(out, valid ? "\u0110\u1ed5i t\u00ean th\u00e0nh c\u00f4ng" : "T\u00ean kh\u00f4ng h\u1ee3p l\u1ec7");
            return true;
        }
        case 624: {
            int times = in.readByte() == 1 ? 10 : 1;
            boolean confirmed = in.readByte() == 1;
            if (st.food < times) {
                out.writeByte(0);
                out.writeByte(0);
                LoginServer.writeString(out, "Kh\u00f4ng \u0111\u1ee7 th\u1ee9c \u0103n");
                return true;
            }
            out.writeByte(confirmed ? 1 : 0);
            out.writeByte(confirmed ? 0 : 1);
            LoginServer.writeString(out, confirmed ? "Nu\u00f4i d\u01b0\u1ee1ng th\u00e0nh c\u00f4ng"
                    : "Nu\u00f4i d\u01b0\u1ee1ng " + times + " l\u1ea7n ti\u00eau hao " + times + " th\u1ee9c \u0103n, ti\u1ebfp t\u1ee5c?");
            if (confirmed) {
                st.food -= times;
                st.petExp += 10 * times;
                st.petPoints += times;
                // Each 100 experience is a level. The reply carries none: a new one goes first, in the pet (619).
                if (st.petExp >= 100) {
                    st.petLevel += st.petExp / 100;
                    st.petExp %= 100;
                    ByteArrayOutputStream pet = new ByteArrayOutputStream();
                    writePet(new DataOutputStream(pet), st);
                    s.send(619, pet.toByteArray());
                }
                out.writeByte(st.petRank);
                out.writeByte(st.petTier);
                out.writeInt(st.petStats[1]);
                out.writeInt(st.petExp);
                out.writeInt(100);
                out.writeInt(PET_SPRITE);
                out.writeInt(PET_SPRITE);
                out.writeInt(st.petPoints);
            }
            return true;
        }
        case 625: {
            int[] add = new int[5];
            int total = 0;
            for (int i = 0; i < 5; i++) {
                add[i] = in.readInt();
                total += add[i];
            }
            if (total > st.petPoints) {
                out.writeByte(0);
                LoginServer.writeString(out, "\u0110i\u1ec3m s\u1ed1 kh\u00f4ng \u0111\u1ee7");
                return true;
            }
            st.petPoints -= total;
            for (int i = 0; i < 5; i++) {
                st.petCommitted[i] += add[i];
            }
            out.writeByte(1);
            writePetLife(out, st);
            out.writeByte(0);
            return true;
        }
        case 627: {
            int action = in.readByte();
            int index = action == 0 ? in.readByte() : -1;
            if (action == 0) {
                in.readByte();
            }
            st.fighting = index;
            out.writeByte(1);
            out.writeByte(action == 0 ? 0 : 1);
            out.writeByte(0);
            LoginServer.writeString(out, action == 0 ? "Chi\u1ebfn th\u00fa xu\u1ea5t chi\u1ebfn" : "Chi\u1ebfn th\u00fa ngh\u1ec9 ng\u01a1i");
            out.writeInt(PET_SPRITE);
            return true;
        }
        default:
            return false;
        }
    }

    private static void writeItems(DataOutputStream out, Item[] items) throws IOException {
        int count = 0;
        for (Item item : items) {
            count += item != null ? 1 : 0;
        }
        out.writeByte(count);
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                out.writeByte(i);
                out.writeInt(items[i].itemId);
                out.writeShort(items[i].id);
                LoginServer.writeString(out, items[i].name);
                out.writeByte(items[i].level);
            }
        }
    }

    /** 572-577 name their item as a bag slot byte, or -1 and an equipment slot short. */
    private static Item target(State st, DataInputStream in) throws IOException {
        int bagSlot = in.readByte();
        int wornSlot = in.readShort();
        if (bagSlot >= 0 && bagSlot < st.bag.length) {
            return st.bag[bagSlot];
        }
        return wornSlot >= 0 && wornSlot < st.worn.length ? st.worn[wornSlot] : null;
    }

    private static int cost(Item item) {
        return 100 * (item.level + 1);
    }

    /** 602: four masters, each offering the worn items (locked once at the top level). */
    private static void writeEnhanceOptions(DataOutputStream out, State st) throws IOException {
        out.writeByte(4);
        for (int option = 0; option < 4; option++) {
            out.writeByte(option);
            int count = 0;
            for (Item item : st.worn) {
                count += item != null ? 1 : 0;
            }
            out.writeByte(count);
            for (int slot = 0; slot < st.worn.length; slot++) {
                Item item = st.worn[slot];
                if (item != null) {
                    out.writeByte(slot);
                    out.writeByte(item.level < MAX_ENHANCE ? 1 : 0);
                    LoginServer.writeString(out, item.name + " +" + item.level);
                }
            }
        }
    }

    /** 603: the worn item's stats now and at the next level, and the cost. */
    private static void writeEnhanceDetails(DataOutputStream out, Item item) throws IOException {
        if (item == null) {
            out.writeByte(0);
            LoginServer.writeString(out, "Kh\u00f4ng c\u00f3 trang b\u1ecb");
            return;
        }
        out.writeByte(1);
        out.writeByte(0);
        out.writeByte(item.wearSlot);
        LoginServer.writeString(out, item.name + " +" + item.level + ". ");
        out.writeByte(2);
        LoginServer.writeString(out, "C\u00f4ng k\u00edch");
        LoginServer.writeString(out, String.valueOf(10 + 5 * item.level));
        LoginServer.writeString(out, "5");
        LoginServer.writeString(out, "Ph\u00f2ng ng\u1ef1");
        LoginServer.writeString(out, String.valueOf(6 + 3 * item.level));
        LoginServer.writeString(out, "3");
        out.writeInt(item.level + 1);
        out.writeInt(cost(item));
        out.writeInt(100 * MAX_ENHANCE);
        LoginServer.writeString(out, item.name);
        LoginServer.writeString(out, "\u0110i\u1ec3m h\u00f3a t\u0103ng thu\u1ed9c t\u00ednh trang b\u1ecb");
        out.writeInt(-1);
        LoginServer.writeString(out, "C\u1ea5p " + item.level);
        LoginServer.writeString(out, item.level < MAX_ENHANCE ? "C\u1ea5p " + (item.level + 1) : "");
    }

    /** 588: the body and, once transformed, the transformed form. */
    private static void writeForms(DataOutputStream out, State st, int type) throws IOException {
        out.writeByte(type);
        out.writeInt(st.form);
        if (st.transformTier < 0) {
            out.writeByte(0);
            return;
        }
        out.writeByte(2);
        writeFormEntry(out, 1, "B\u1ea3n th\u1ec3", 0, 2);
        writeFormEntry(out, 2, formName(st), 2, 4);
    }

    /** The transformed form's name: martial (tier 0) or sage. */
    private static String formName(State st) {
        return st.transformTier == 0 ? "V\u00f5 th\u1ea7n" : "Th\u00e1nh ti\u00ean";
    }

    private static void writeFormEntry(DataOutputStream out, int id, String name, int type, int size)
            throws IOException {
        out.writeInt(id);
        LoginServer.writeString(out, name);
        out.writeByte(type);
        out.writeShort(size);
        out.writeByte(1);
        out.writeShort(-1);
        out.writeInt(-1);
    }

    /**
     * 590: the hero as the form chosen shows it: transformed, the form's name and kind (4 martial,
     * 5 sage); else the role's name and profession; the role's level and its hero's hit points
     * (the role keeps no experience); nothing worn.
     */
    private static void writeForm(GameServer.Session s, DataOutputStream out, State st) throws IOException {
        boolean transformed = st.form == 2;
        WorldStub.Unit hero = WorldStub.world(s, s.role.id).get(0);
        out.writeByte(transformed ? (st.transformTier == 0 ? 4 : 5) : s.role.profession);
        out.writeShort(WorldStub.HERO_BODY);
        LoginServer.writeString(out, transformed ? formName(st) : s.role.name);
        out.writeInt(s.role.level);
        out.writeInt(0);
        out.writeInt(hero.hp);
        out.writeInt(hero.maxHp);
        for (int i = 0; i < 14; i++) {
            out.writeByte(i == 13 ? 1 : 0);
        }
        out.writeByte(0);
        out.writeByte(0);
        out.writeInt(-1);
        LoginServer.writeString(out, "");
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(4);
    }

    /**
     * 595: action 0 looks, 1 rerolls the unlocked skills (an orb), 2 raises the slot's tier (up to
     * MAX_TIER), 3 locks or unlocks the slot (a herb to lock).
     */
    private static boolean answerSkills(GameServer.Session s, State st, DataInputStream in, DataOutputStream out)
            throws IOException {
        int action = in.readByte();
        in.readByte();
        int slot = in.readByte();
        in.readByte();
        Skill skill = slot >= 0 && slot < 5 ? st.skills[slot] : null;
        String refusal = null;
        if (action == 1) {
            if (st.orbs == 0) {
                refusal = "Kh\u00f4ng \u0111\u1ee7 H\u1ed7n nguy\u00ean ch\u00e2u";
            } else {
                st.orbs--;
                for (Skill each : st.skills) {
                    if (each.level != 0 && each.locked == 0) {
                        each.tier = 1;
                    }
                }
            }
        } else if (action == 2) {
            if (skill == null || skill.level == 0) {
                refusal = "K\u1ef9 n\u0103ng kh\u00f4ng t\u1ed3n t\u1ea1i";
            } else if (skill.tier >= MAX_TIER) {
                refusal = "K\u1ef9 n\u0103ng ph\u00e1p kh\u00ed \u0111\u00e3 \u0111\u1ea1t s\u1ed1 c\u1ea5p gi\u1edbi h\u1ea1n";
            } else {
                skill.tier++;
            }
        } else if (action == 3 && skill != null && skill.level != 0) {
            skill.locked = (byte) (1 - skill.locked);
        }
        if (refusal != null) {
            out.writeByte(0);
            out.writeByte(0);
            LoginServer.writeString(out, refusal);
            return true;
        }
        s.send(714, icons(st.skills[0].icon, st.skills[1].icon));
        out.writeByte(1);
        for (Skill each : st.skills) {
            out.writeByte(each.ready);
            if (each.ready == 1) {
                out.writeInt(each.level);
                if (each.level != 0) {
                    out.writeShort(each.icon);
                    LoginServer.writeString(out, each.name);
                    out.writeByte(each.tier);
                    out.writeByte(each.tier + 1);
                    LoginServer.writeString(out, each.name + " c\u1ea5p " + each.tier);
                    out.writeByte(each.locked);
                    out.writeByte(1);
                }
            }
        }
        out.writeByte(st.orbs);
        out.writeByte(st.herbs);
        return true;
    }

    // The pet's skill tree: keys 1 and 2 (the second needs the first), their names and icons.
    static final String[] PET_SKILLS = { "C\u1eafn x\u00e9", "G\u1ea7m th\u00e9t" };
    static final int PET_SKILL_CAP = 5;

    /** 626 may raise the skill of key: in the tree, below its cap, its prerequisite learned. */
    private static boolean canRaise(State st, int key) {
        return (key == 1 || key == 2 && st.petSkills.containsKey(1))
                && st.petSkills.getOrDefault(key, 0) < PET_SKILL_CAP;
    }

    /** 621: the pet's skill tree (two nodes, the second after the first), its skills, shortcuts. */
    private static byte[] petSkills(State st) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        writeNode(out, 1, PET_SKILLS[0], 3101, PET_SKILL_CAP, 0, 0, new int[] { -1, 2, -1, -1 }, new int[0]);
        writeNode(out, 2, PET_SKILLS[1], 3102, PET_SKILL_CAP, 1, 0, new int[] { -1, -1, -1, 1 }, new int[] { 1 });
        out.writeByte(st.petSkills.size());
        for (Map.Entry<Integer, Integer> skill : st.petSkills.entrySet()) {
            out.writeShort(skill.getKey());
            out.writeBoolean(false);
            LoginServer.writeString(out, PET_SKILLS[skill.getKey() - 1]);
            out.writeByte(PET_SKILL_CAP);
            out.writeByte(1);
            out.writeByte(0);
            out.writeByte(skill.getValue());
            out.writeShort(3100 + skill.getKey());
        }
        out.writeByte(5);
        for (int key : st.shortcuts) {
            out.writeInt(key);
        }
        out.writeInt(st.petSkillPoints);
        out.writeInt(st.petLevel);
        return bytes.toByteArray();
    }

    private static boolean isSpirit(Item item) {
        return item != null && item.wearSlot < 0 && item.spiritKind >= 0;
    }

    /** An attribute's bonus at stars stars. */
    private static int starBonus(int stars) {
        return 10 * stars;
    }

    private static void writeNode(DataOutputStream out, int key, String name, int icon, int cap, int column,
            int row, int[] bounds, int[] prerequisites) throws IOException {
        out.writeShort(key);
        LoginServer.writeString(out, name);
        out.writeShort(icon);
        out.writeByte(cap);
        out.writeByte(column);
        out.writeByte(row);
        for (int bound : bounds) {
            out.writeShort(bound);
        }
        out.writeByte(prerequisites.length);
        for (int prerequisite : prerequisites) {
            out.writeShort(prerequisite);
        }
    }

    /** 619: the pet, its training rows and the pets it can send to fight. */
    private static void writePet(DataOutputStream out, State st) throws IOException {
        out.writeInt(PET_SPRITE);
        out.writeInt(PET_SPRITE);
        LoginServer.writeString(out, st.petName);
        out.writeInt(st.petLevel);
        LoginServer.writeString(out, "");
        out.writeInt(st.petExp);
        out.writeInt(100);
        out.writeByte(st.petRank);
        out.writeByte(st.petTier);
        out.writeInt(st.petStats[1]);
        out.writeInt(st.petExp);
        out.writeInt(100);
        for (int i = 0; i < 5; i++) {
            out.writeInt(st.petStats[i]);
            out.writeInt(st.petCommitted[i]);
            out.writeInt(2);
        }
        out.writeInt(st.petPoints);
        writePetLife(out, st);
        out.writeByte(0);
        out.writeByte(1);
        out.writeByte(0);
        LoginServer.writeString(out, st.petName);
        out.writeInt(PET_SPRITE);
        out.writeByte(st.fighting == 0 ? 1 : 0);
    }

    private static void writePetLife(DataOutputStream out, State st) throws IOException {
        int life = 100 + 10 * (st.petStats[0] + 2 * st.petCommitted[0]);
        int power = 50 + 10 * (st.petStats[3] + 2 * st.petCommitted[3]);
        out.writeInt(life);
        out.writeInt(life);
        out.writeInt(power);
        out.writeInt(power);
    }

    /** A 714 frame: one 16x16 square PNG per icon id. */
    static byte[] icons(int... ids) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(ids.length);
        for (int id : ids) {
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    image.setRGB(x, y, 0x404040 + id * 0x1F3D % 0xBFBFBF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            out.writeShort(id);
            out.writeShort(png.size());
            out.write(png.toByteArray());
        }
        return bytes.toByteArray();
    }
}
