import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the game server's chat, text-entry and recharge commands, which can't be had: it
 * relays chat lines (700), with the items their "/bag" codes name, to the sender and, by
 * channel, to the other players it knows (private to the named one unless it blacklists the
 * sender, team and guild to their members, region to the same map, world and country to all),
 * answers each GameInputForm request (701-713, 715,
 * 716) from what it keeps (teams and team invitations, friends, blacklist and grudge lists,
 * letters, high-level password, signature, money offers, guild messages, items for sale, the login
 * stand-in's accounts; a letter from an account with a high-level password waits for it: the
 * stand-in asks with 718 and 710 opens the mailbox), draws item images (714) for the ids asked,
 * and answers the recharge commands: the option menu (497), the reward screens (609), a card
 * (470) and an SMS request (508). Billing can't be had either: every card and SMS request is
 * answered unpaid, and no account's coins ever rise, so no payment here succeeds.
 */
final class ChatStub {
    /** Chat tags as the client draws them (ColorTable.tagLabels). */
    static final byte TAG_WORLD = 0, TAG_COUNTRY = 1, TAG_GUILD = 2, TAG_TEAM = 3, TAG_PRIVATE = 4, TAG_SYSTEM = 7,
            TAG_REGION = 8;
    /** The carriers of the recharge menu: code, shown name; the last is the SMS entry. */
    static final String[][] CARRIERS = { { "mobi", "Mobifone" }, { "vina", "Vinaphone" }, { "viettel", "Viettel" },
            { "vtc", "VTC" }, { "gate", "Gate" }, { "sms", "SMS" } };

    /** Every chat line the stand-in got: channel, sender, text, receiver. */
    static final List<String[]> lines = new ArrayList<>();
    /** The players who have talked to the stand-in, by role name: where lines go. */
    static final Map<String, GameServer.Session> online = new HashMap<>();
    /** Per account: friends (0), blacklist (1) and grudge list (2). */
    static final Map<Integer, List<List<String>>> relations = new HashMap<>();
    /** Teams by member role name (each member of a team holds the same list of its names). */
    static final Map<String, List<String>> teams = new HashMap<>();
    /** Team invitations waiting, by the invited role name: who invited. */
    static final Map<String, String> invites = new HashMap<>();
    /** Items for sale on the market, which item search (704) looks through. */
    static final List<ItemsStub.Item> forSale = new ArrayList<>(List.of(
            new ItemsStub.Item(2001, 103, "Ki\u1ebfm L\u01b0u V\u00e2n", 10, 0),
            new ItemsStub.Item(2002, 104, "Gi\u00e1p Da", 5, 1),
            new ItemsStub.Item(2003, 201, "B\u00ecnh m\u00e1u", 1, -1)));
    /** Letters by receiver name: title, sender, text. */
    static final Map<String, List<String[]>> letters = new HashMap<>();
    static final Map<Integer, String> highPasswords = new HashMap<>();
    /** Accounts whose mailbox the high-level password has opened (request MAILBOX of 718/710). */
    static final java.util.Set<Integer> unlocked = new java.util.HashSet<>();
    static final int MAILBOX = 1;
    static final Map<Integer, String> signatures = new HashMap<>();
    static final Map<Integer, Long> offers = new HashMap<>();
    /** The last guild message by guild. */
    static final Map<String, String> guildNotes = new HashMap<>();
    /** Coins per account: nothing raises them, since no payment succeeds. */
    static final Map<Integer, Integer> coins = new HashMap<>();
    /** Card attempts per account: carrier, serial, code, each left unpaid. */
    static final Map<Integer, List<String[]>> cards = new HashMap<>();
    static final Map<Integer, Integer> smsRequests = new HashMap<>();
    /** Guest accounts registered through form 16: account -> character name. */
    static final Map<String, String> registered = new HashMap<>();

    /**
     * The reward screens' rows (609): per kind (7 recurring, 8 first-time, 9 accumulated), the
     * price of each page and its items (id, count).
     */
    static final int[][][] REWARDS = { { { 50, 4101, 1, 4102, 2, 4103, 1 } },
            { { 0, 4201, 1, 4202, 5, 4203, 1, 4204, 1 } },
            { { 100, 4301, 1, 4302, 2 }, { 300, 4303, 1, 4304, 3, 4305, 1 }, { 500, 4306, 1 } } };

    private ChatStub() {
    }

    static String name(GameServer.Session s) {
        return s.role != null ? s.role.name : "T\u00e0i kho\u1ea3n " + s.account;
    }

    /** A role name known to the stand-in: a player who has talked, or a hero in a world. */
    static boolean known(String name) {
        if (online.containsKey(name)) {
            return true;
        }
        for (List<WorldStub.Unit> units : WorldStub.worlds.values()) {
            if (!units.isEmpty() && units.get(0).name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    static byte[] chatLine(byte tag, String sender, String text) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeByte(tag);
        LoginServer.writeString(out, sender);
        LoginServer.writeString(out, text);
        return b.toByteArray();
    }

    /** A frame to another player; one whose connection has gone just misses it. */
    static void push(GameServer.Session to, int command, byte[] body) {
        try {
            to.send(command, body);
        } catch (IOException gone) {
            // That player has left.
        }
    }

    static void result(DataOutputStream out, boolean done, String text) throws IOException {
        out.writeByte(done ? 1 : 0);
        LoginServer.writeString(out, text);
    }

    /**
     * A team answer (701): the result (0 refused, 1 done, 2 an invitation), the text, and the
     * names it carries: the team's other members, or who invites.
     */
    static byte[] teamAnswer(int result, String text, List<String> names) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeByte(result);
        LoginServer.writeString(out, text);
        out.writeByte(names.size());
        for (String name : names) {
            LoginServer.writeString(out, name);
        }
        return b.toByteArray();
    }

    /** The other members of name's team (none outside a team). */
    static List<String> teamOf(String name) {
        List<String> others = new ArrayList<>(teams.getOrDefault(name, new ArrayList<>()));
        others.remove(name);
        return others;
    }

    /**
     * A player whose connection closed leaves its team, whose others are told (a team of one is
     * no team), and the invitations waiting for it or from it.
     */
    static void leave(String name) {
        invites.remove(name);
        invites.values().removeAll(java.util.Collections.singleton(name));
        List<String> team = teams.remove(name);
        if (team == null) {
            return;
        }
        team.remove(name);
        if (team.size() == 1) {
            teams.remove(team.get(0));
        }
        try {
            tellTeam(team, null, name + " \u0111\u00e3 r\u1eddi \u0111\u1ed9i");
        } catch (IOException never) {
            // The answers are written to memory.
        }
    }

    /** Tells the team's online members, but the sender, the text with their team as it is now. */
    static void tellTeam(List<String> team, GameServer.Session sender, String text) throws IOException {
        for (String member : team) {
            GameServer.Session other = online.get(member);
            if (other != null && other != sender) {
                push(other, 701, teamAnswer(1, text, teamOf(member)));
            }
        }
    }

    /** A player's guild: the activities stand-in's, which every role is in (none before a role). */
    static String guild(GameServer.Session s) {
        return s.role != null ? String.valueOf(ActivitiesStub.GUILD) : null;
    }

    /** The online members of guild (null for no guild). */
    static List<String> members(String guild) {
        if (guild == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, GameServer.Session> e : online.entrySet()) {
            if (guild.equals(guild(e.getValue()))) {
                names.add(e.getKey());
            }
        }
        return names;
    }

    /**
     * A chat line's "/bag?!" codes (the chat form's help): item ! of bag ? as the sender has it,
     * in brackets; bag 1 is the bag, 6 the treasure (its skills, as 712 lists them).
     */
    static String items(GameServer.Session s, String text) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/bag([16])(\\d\\d)").matcher(text);
        ItemsStub.State st = ItemsStub.state(s);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            int i = Integer.parseInt(m.group(2)) - 1;
            String name = null;
            if (m.group(1).equals("1") && i >= 0 && i < st.bag.length && st.bag[i] != null) {
                name = st.bag[i].name;
            } else if (m.group(1).equals("6") && i >= 0 && i < st.skills.length) {
                name = st.skills[i].name;
            }
            m.appendReplacement(b, java.util.regex.Matcher.quoteReplacement(name != null ? "[" + name + "]" : m.group()));
        }
        m.appendTail(b);
        return b.toString();
    }

    static boolean sameMap(GameServer.Session a, GameServer.Session b) {
        return a.role != null && b.role != null && a.role.map.equals(b.role.map);
    }

    static List<String> relation(GameServer.Session s, int list) {
        return relations.computeIfAbsent(s.account, k -> {
            List<List<String>> all = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                all.add(new ArrayList<>());
            }
            return all;
        }).get(list);
    }

    static boolean answer(GameServer.Session s, int command, DataInputStream in, DataOutputStream out)
            throws IOException {
        String me = name(s);
        switch (command) {
        case 700: {
            byte channel = in.readByte();
            String text = LoginServer.readString(in);
            String receiver = LoginServer.readString(in);
            in.readInt();
            online.put(me, s);
            lines.add(new String[] { String.valueOf(channel), me, text, receiver });
            text = items(s, text);
            byte tag = channel == 1 ? TAG_PRIVATE : channel == 2 ? TAG_TEAM : channel == 3 ? TAG_GUILD
                    : channel == 5 ? TAG_COUNTRY : channel == 6 ? TAG_REGION : TAG_WORLD;
            if (channel == 1) {
                GameServer.Session to = online.get(receiver);
                if (to == null) {
                    out.write(chatLine(TAG_SYSTEM, "", receiver + " kh\u00f4ng tr\u1ef1c tuy\u1ebfn"));
                    return true;
                }
                if (to != null && relation(to, 1).contains(me)) {
                    // The receiver has the sender on its blacklist: the line goes nowhere.
                    out.write(chatLine(TAG_SYSTEM, "", receiver + " kh\u00f4ng nh\u1eadn tin c\u1ee7a b\u1ea1n"));
                    return true;
                }
                if (to != null && to != s) {
                    push(to, 700, chatLine(tag, me, text));
                }
            } else if (channel == 2 || channel == 3) {
                // Team and guild lines go to the members online; outside one, nowhere.
                List<String> members = channel == 2 ? teams.get(me) : members(guild(s));
                if (members == null) {
                    out.write(chatLine(TAG_SYSTEM, "", channel == 2 ? "B\u1ea1n kh\u00f4ng trong \u0111\u1ed9i"
                            : "B\u1ea1n ch\u01b0a c\u00f3 bang"));
                    return true;
                }
                for (String member : members) {
                    GameServer.Session other = online.get(member);
                    if (other != null && other != s) {
                        push(other, 700, chatLine(tag, me, text));
                    }
                }
            } else if (channel == 4 || channel == 5 || channel == 6) {
                for (GameServer.Session other : online.values()) {
                    if (other != s && (channel != 6 || sameMap(other, s))) {
                        push(other, 700, chatLine(tag, me, text));
                    }
                }
            }
            out.write(chatLine(tag, me, text));
            return true;
        }
        case 701: {
            String name = LoginServer.readString(in);
            online.put(me, s);
            GameServer.Session to = online.get(name);
            if (name.equals(invites.get(me)) && !teams.containsKey(me)) {
                // Naming the one who invited accepts: the invited joins the inviter's team.
                invites.remove(me);
                List<String> team = teams.computeIfAbsent(name, k -> new ArrayList<>(List.of(name)));
                team.add(me);
                teams.put(me, team);
                tellTeam(team, s, me + " \u0111\u00e3 v\u00e0o \u0111\u1ed9i");
                out.write(teamAnswer(1, "\u0110\u00e3 v\u00e0o \u0111\u1ed9i c\u1ee7a " + name, teamOf(me)));
            } else if (to == null) {
                out.write(teamAnswer(0, known(name) ? name + " kh\u00f4ng tr\u1ef1c tuy\u1ebfn"
                        : "Kh\u00f4ng t\u00ecm th\u1ea5y " + name, List.of()));
            } else if (teams.containsKey(name)) {
                out.write(teamAnswer(0, name + " \u0111\u00e3 c\u00f3 \u0111\u1ed9i", List.of()));
            } else {
                invites.put(name, me);
                push(to, 701, teamAnswer(2, me + " m\u1eddi b\u1ea1n v\u00e0o \u0111\u1ed9i", List.of(me)));
                out.write(teamAnswer(1, "\u0110\u00e3 m\u1eddi " + name + " v\u00e0o \u0111\u1ed9i", teamOf(me)));
            }
            return true;
        }
        case 702: {
            byte list = in.readByte();
            boolean add = in.readBoolean();
            in.readInt();
            String name = LoginServer.readString(in);
            List<String> names = relation(s, list);
            String[] listNames = { "b\u1ea1n b\u00e8", "danh s\u00e1ch \u0111en", "b\u1ea3ng \u00e2n o\u00e1n" };
            if (add && !known(name)) {
                result(out, false, "Kh\u00f4ng t\u00ecm th\u1ea5y " + name);
            } else if (add && names.contains(name)) {
                result(out, false, name + " \u0111\u00e3 c\u00f3 trong " + listNames[list]);
            } else if (add) {
                names.add(name);
                result(out, true, "\u0110\u00e3 th\u00eam " + name + " v\u00e0o " + listNames[list]);
            } else {
                boolean removed = names.remove(name);
                result(out, removed, (removed ? "\u0110\u00e3 x\u00f3a " : "Kh\u00f4ng c\u00f3 ") + name);
            }
            return true;
        }
        case 703: {
            String title = LoginServer.readString(in);
            String receiver = LoginServer.readString(in);
            String text = LoginServer.readString(in);
            if (!known(receiver)) {
                result(out, false, "Kh\u00f4ng t\u00ecm th\u1ea5y " + receiver);
            } else if (highPasswords.containsKey(s.account) && !unlocked.contains(s.account)) {
                // A mailbox under a high-level password opens only with it: the server asks (718).
                ByteArrayOutputStream ask = new ByteArrayOutputStream();
                DataOutputStream a = new DataOutputStream(ask);
                a.writeInt(MAILBOX);
                LoginServer.writeString(a, "M\u1edf kh\u00f3a h\u00f2m th\u01b0");
                s.send(718, ask.toByteArray());
                result(out, false, "H\u00f2m th\u01b0 \u0111ang kh\u00f3a");
            } else {
                letters.computeIfAbsent(receiver, k -> new ArrayList<>()).add(new String[] { title, me, text });
                result(out, true, "\u0110\u00e3 g\u1eedi th\u01b0 cho " + receiver);
            }
            return true;
        }
        case 704: {
            String itemName = LoginServer.readString(in);
            short low = in.readShort();
            short high = in.readShort();
            List<String> found = new ArrayList<>();
            for (ItemsStub.Item item : forSale) {
                if (item.name.toLowerCase().contains(itemName.toLowerCase()) && (low < 0 || item.level >= low)
                        && (high < 0 || item.level <= high)) {
                    found.add(item.name + " c\u1ea5p " + item.level);
                }
            }
            result(out, !found.isEmpty(), found.isEmpty() ? "Kh\u00f4ng c\u00f3 v\u1eadt ph\u1ea9m \u0111ang b\u00e1n"
                    : "\u0110ang b\u00e1n: " + String.join(", ", found));
            return true;
        }
        case 705: {
            String account = LoginServer.readString(in);
            LoginServer.readString(in);
            String role = LoginServer.readString(in);
            boolean taken = registered.containsKey(account);
            if (!taken) {
                registered.put(account, role);
            }
            result(out, !taken, taken ? "T\u00e0i kho\u1ea3n " + account + " \u0111\u00e3 c\u00f3"
                    : "\u0110\u0103ng k\u00fd th\u00e0nh c\u00f4ng: " + account);
            return true;
        }
        case 706: {
            String account = LoginServer.readString(in);
            String password = LoginServer.readString(in);
            String high = LoginServer.readString(in);
            if (!LoginServer.running.checks(account, password, s.account)) {
                result(out, false, "Sai t\u00e0i kho\u1ea3n ho\u1eb7c m\u1eadt kh\u1ea9u");
                return true;
            }
            highPasswords.put(s.account, high);
            unlocked.remove(s.account);
            result(out, true, "\u0110\u00e3 thi\u1ebft l\u1eadp m\u1eadt kh\u1ea9u c\u1ea5p cao");
            return true;
        }
        case 707: {
            in.readByte();
            in.readByte();
            long amount = in.readLong();
            offers.put(s.account, amount);
            result(out, true, "\u0110\u00e3 \u0111\u1eb7t " + amount + " \u0111\u1ed3ng");
            return true;
        }
        case 708: {
            in.readByte();
            String text = LoginServer.readString(in);
            signatures.put(s.account, text);
            result(out, true, "\u0110\u00e3 l\u01b0u k\u00fd t\u00ean: " + text);
            return true;
        }
        case 709: {
            in.readByte();
            String first = LoginServer.readString(in);
            boolean taken = known(first) || registered.containsKey(first);
            result(out, !taken, taken ? first + " \u0111\u00e3 c\u00f3 ng\u01b0\u1eddi d\u00f9ng" : "\u0110\u00e3 s\u1eeda: " + first);
            return true;
        }
        case 710: {
            int request = in.readInt();
            String password = LoginServer.readString(in);
            boolean right = password.equals(highPasswords.get(s.account));
            if (right && request == MAILBOX) {
                unlocked.add(s.account);
            }
            result(out, right, right ? "M\u1eadt kh\u1ea9u \u0111\u00fang" : "Sai m\u1eadt kh\u1ea9u c\u1ea5p cao");
            return true;
        }
        case 711: {
            result(out, true, "B\u1ea1n b\u00e8: " + String.join(", ", relation(s, 0)));
            return true;
        }
        case 712: {
            List<String> skills = new ArrayList<>();
            for (ItemsStub.Skill skill : ItemsStub.state(s).skills) {
                if (skill.name != null) {
                    skills.add(skill.name + " c\u1ea5p " + skill.level);
                }
            }
            result(out, !skills.isEmpty(), "Ph\u00e1p b\u1ea3o: " + (skills.isEmpty() ? "kh\u00f4ng c\u00f3" : String.join(", ", skills)));
            return true;
        }
        case 713: {
            in.readShort();
            short quantity = in.readShort();
            int have = coins.getOrDefault(s.account, 0);
            result(out, false, "Kh\u00f4ng \u0111\u1ee7 xu (c\u00f3 " + have + " xu) \u0111\u1ec3 mua " + quantity);
            return true;
        }
        case 714: {
            in.readByte();
            short count = in.readShort();
            out.writeShort(count);
            for (int i = 0; i < count; i++) {
                short id = in.readShort();
                byte[] png = icon(id);
                out.writeShort(id);
                out.writeShort(png.length);
                out.write(png);
            }
            return true;
        }
        case 715: {
            String note = LoginServer.readString(in);
            String guild = guild(s);
            if (guild == null) {
                result(out, false, "B\u1ea1n ch\u01b0a c\u00f3 bang");
                return true;
            }
            guildNotes.put(guild, note);
            for (String member : members(guild)) {
                GameServer.Session other = online.get(member);
                if (other != null && other != s) {
                    push(other, 700, chatLine(TAG_GUILD, me, note));
                }
            }
            result(out, true, "\u0110\u00e3 g\u1eedi tin bang " + guild);
            return true;
        }
        case 716: {
            String name = LoginServer.readString(in);
            boolean there = known(name);
            result(out, there, there ? "\u0110\u00e3 m\u1eddi " + name : "Kh\u00f4ng t\u00ecm th\u1ea5y " + name);
            return true;
        }
        case 497:
            out.writeByte(CARRIERS.length);
            for (String[] c : CARRIERS) {
                LoginServer.writeString(out, c[0]);
                LoginServer.writeString(out, c[1]);
            }
            return true;
        case 470: {
            String carrier = LoginServer.readString(in);
            String serial = LoginServer.readString(in);
            LoginServer.readString(in);
            String code = LoginServer.readString(in);
            cards.computeIfAbsent(s.account, k -> new ArrayList<>()).add(new String[] { carrier, serial, code });
            out.writeByte(2);
            LoginServer.writeString(out, "Th\u1ebb ch\u01b0a \u0111\u01b0\u1ee3c thanh to\u00e1n (" + carrier + "), s\u1ed1 xu: "
                    + coins.getOrDefault(s.account, 0));
            return true;
        }
        case 508:
            // Billing can't be had: the SMS payment is refused, as the SMS form's dialog shows.
            smsRequests.merge(s.account, 1, Integer::sum);
            out.writeByte(0);
            LoginServer.writeString(out, "N\u1ea1p qua SMS ch\u01b0a \u0111\u01b0\u1ee3c thanh to\u00e1n, s\u1ed1 xu: "
                    + coins.getOrDefault(s.account, 0));
            return true;
        case 609: {
            byte kind = in.readByte();
            int[][] pages = REWARDS[Math.max(0, Math.min(2, kind - 7))];
            out.writeByte(kind);
            if (kind != 8) {
                LoginServer.writeString(out, "");
                LoginServer.writeString(out, "01/12");
                LoginServer.writeString(out, "31/12");
                LoginServer.writeString(out, "");
            }
            out.writeByte(pages.length);
            for (int[] page : pages) {
                out.writeInt(page[0]);
                out.writeByte((page.length - 1) / 2);
                for (int i = 1; i < page.length; i += 2) {
                    out.writeInt(page[i]);
                    out.writeInt(page[i + 1]);
                    out.writeInt(i / 2);
                    LoginServer.writeString(out, "Qu\u00e0 " + page[i]);
                    out.writeByte(4);
                    out.writeByte(1);
                    out.writeInt(page[i]);
                }
            }
            return true;
        }
        default:
            return false;
        }
    }

    /** A 16x16 PNG for an item id: a frame in a colour taken from the id. */
    static byte[] icon(short id) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((id % 36) / 36f, 0.7f, 0.9f)));
        g.fillRect(0, 0, 16, 16);
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, 15, 15);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(image, "png", b);
        return b.toByteArray();
    }
}
