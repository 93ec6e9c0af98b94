import java.awt.Color;
import java.awt.Graphics2D;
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
 * Stand-in for the game server's activity commands, which can't be had: the constellation
 * (605-607), divination (566, 568, 569), five elements (600, 601), VIP (612, 613), stronghold
 * (578-580, 586), challenge list (618), boss rewards (616) and the member list (610, 611). Each
 * account's activity state lives here and every answer is read from it and changed by the
 * request; the icons a reply names go out first as 714 frames, except the boss rewards' icons,
 * which the client asks for itself (714).
 */
public final class ActivitiesStub {
    static final String[] ELEMENTS = { "Kim", "Mộc", "Thủy", "Hỏa", "Thổ" };
    static final String[] SLOTS = { "Kim bảo", "Ngọc bảo", "Linh bảo", "Thần bảo", "Tiên bảo" };
    static final String[] HANDS = { "Búa", "Bao", "Kéo" };
    static final String[] RESULTS = { "thắng", "hòa", "thua" };
    static final String[] NODES = { "Không Minh điện", "Bảo Huyền cung", "Diệu Quang cung", "Tú Lạc cung",
            "Hoắc Lâm động", "Bồng Vân động", "Chu Lăng động", "Hư Lăng động", "Thái Nguyên động", "Hoa Diệu động",
            "Kim Đình động", "Đan Hà động", "Kỳ Tiên động" };
    static final int GUILD = 7;
    static final int DIVINE_ICON = 2101;
    static final int VIP_IMAGE = 2200;
    static final short[] VIP_ICONS = { 7024, 7025, 7026, 7027, 7028 };
    static final int[] VIP_PRICE = { 10, 30, 60, 100, 200 };
    // Thần quyền a divination costs once the free tries are spent; where entering a node puts the
    // player in the scene.
    static final int DIVINE_PRICE = 10;
    static final short GATE_X = 88;
    static final short GATE_Y = 104;

    /** One account's activity state. */
    static final class State {
        // Constellation: per element the constellations reached (0 = closed), the current star row
        // and its progress; the star points training spends, and the star stones it spends (when
        // the player agrees) once they are gone.
        byte[] reached = { 2, 1, 0, 0 };
        byte[] row = { 1, 1, 1, 1 };
        byte[] percent = new byte[4];
        int starPoints = 4;
        int starStones = 1;
        // Divination: free tries left, rounds won, treasure points, rounds played and their lines;
        // won rounds not yet spent on a hand-made guess (picks).
        int tries = 3;
        int wins;
        int fortune;
        int picks;
        int rounds;
        final List<String> history = new ArrayList<>();
        // Five elements: levels and experience, and the stones training spends.
        short[] level = { 1, 1, 1, 1, 1 };
        int[] exp = new int[5];
        int stones = 6;
        // VIP: the tier (-1 none), points to buy with, points ever gained, a gift waiting.
        byte vipLevel = -1;
        int vipPoints = 40;
        int vipTotal = 40;
        boolean giftReady;
        // Stronghold: the guild owning each node (-1 none), nodes at war, the node entered.
        int[] owner = new int[13];
        byte[] war = new byte[13];
        int entered = -1;
        // Challengers per tier, boss reward claims, and the guild members with a pending invite.
        final String[][] challengers = { { "Lý Bạch", "Đỗ Phủ" }, { "Tô Thức" }, { "Vương Duy", "Bạch Cư Dị", "Lý Hạ" } };
        final int[] bossClaims = { 8, 4, 1 };
        final int[] memberIds = { 501, 502, 503 };
        final String[] memberNames = { "Hàn Tín", "Trương Lương", "Tiêu Hà" };
        int invited = -1;

        State() {
            for (int i = 0; i < 13; i++) {
                owner[i] = i == 12 ? GUILD : i < 4 ? 3 : -1;
            }
        }
    }

    static final Map<String, State> STATES = new HashMap<>();

    /** The state of the player a connection plays: its role once chosen, else its account. */
    static State state(GameServer.Session s) {
        return STATES.computeIfAbsent(s.role != null ? "r" + s.role.id : "a" + s.account, k -> new State());
    }

    static boolean answer(GameServer.Session s, int command, DataInputStream in, DataOutputStream out)
            throws IOException {
        State st = state(s);
        switch (command) {
        case 605:
            openConstellation(st, out);
            return true;
        case 606:
            starPage(st, in.readByte(), in.readByte(), out);
            return true;
        case 607: {
            boolean confirmed = in.readByte() == 1;
            train(st, in.readByte(), confirmed, out);
            return true;
        }
        case 566:
            divine(s, st, in, out);
            return true;
        case 568:
            divineHistory(st, in.readByte(), out);
            return true;
        case 569:
            pickTreasure(st, in.readByte() == 1, out);
            return true;
        case 600:
            in.readInt();
            for (int i = 0; i < 5; i++) {
                out.writeByte(i);
                writeElement(st, i, out);
            }
            LoginServer.writeString(out, synergy(st));
            return true;
        case 601:
            trainElement(st, in.readByte(), in.readByte(), out);
            return true;
        case 612:
            sendImages(s, concat(new short[] { (short) VIP_IMAGE }, VIP_ICONS));
            writeVipProfile(st, out, false);
            out.writeByte(0);
            out.writeByte(0);
            return true;
        case 613:
            vipAction(st, in.readByte(), in.readByte(), out);
            return true;
        case 578:
            out.writeInt(GUILD);
            LoginServer.writeString(out, "Tiên Phủ");
            for (int i = 0; i < 13; i++) {
                out.writeInt(st.owner[i]);
                LoginServer.writeString(out, st.owner[i] == -1 ? "-" : "Bang " + st.owner[i]);
                out.writeByte(st.war[i]);
                out.writeByte(st.war[i]);
            }
            return true;
        case 579: {
            // Side 0 holds the guild's own node, side 1 attacks one the guild has declared war on.
            int node = in.readByte();
            int side = in.readByte();
            if (side == 0 ? st.owner[node] == GUILD : st.war[node] != 0) {
                st.entered = node;
                out.writeByte(1);
                LoginServer.writeString(out, (side == 0 ? "Đã vào giữ " : "Đã vào đánh ") + NODES[node]);
                // The player stands at the node's gate now.
                WorldStub.Unit hero = WorldStub.world(s, s.role.id).get(0);
                hero.x = GATE_X;
                hero.y = GATE_Y;
                out.writeShort(hero.x);
                out.writeShort(hero.y);
            } else {
                out.writeByte(0);
                LoginServer.writeString(out, (side == 0 ? "Bang của bạn chưa chiếm lĩnh " : "Bang của bạn chưa tuyên chiến với ")
                        + NODES[node]);
            }
            return true;
        }
        case 580: {
            int node = in.readByte();
            if (st.owner[node] == GUILD || st.war[node] != 0) {
                out.writeByte(0);
                LoginServer.writeString(out, "Không thể tuyên chiến với " + NODES[node]);
            } else {
                st.war[node] = 1;
                out.writeByte(1);
                LoginServer.writeString(out, "Đã tuyên chiến với " + NODES[node]);
            }
            return true;
        }
        case 586: {
            int node = in.readByte();
            LoginServer.writeString(out, st.owner[node] == -1 ? "Chưa có" : "Bang " + st.owner[node]);
            LoginServer.writeString(out, st.war[node] != 0 ? "Bang " + GUILD : "Không");
            LoginServer.writeString(out, st.war[node] != 0 && st.owner[node] != -1 ? "Bang " + st.owner[node] : "");
            out.writeByte(st.war[node]);
            if (st.war[node] != 0) {
                LoginServer.writeString(out, "Bang " + GUILD);
            }
            LoginServer.writeString(out, NODES[node] + (st.entered == node ? ": bạn đang ở đây." : ": Tiên Phủ của tam giới."));
            return true;
        }
        case 618:
            for (int t = 0; t < 3; t++) {
                out.writeByte(t);
                LoginServer.writeString(out, "Tầng " + (t + 1));
                out.writeByte(st.challengers[t].length);
                for (String name : st.challengers[t]) {
                    LoginServer.writeString(out, name);
                }
            }
            return true;
        case 616: {
            short[] ids = { 3001, 3002, 3003, 3011, 3012, 3013, 3021, 3022, 3023 };
            String[] names = { "Đồng", "Bạc", "Vàng" };
            int[] max = { 10, 20, 30 };
            out.writeByte(3);
            for (int c = 0; c < 3; c++) {
                LoginServer.writeString(out, names[c]);
                out.writeByte(3);
                for (int j = 0; j < 3; j++) {
                    out.writeShort(ids[c * 3 + j]);
                    out.writeByte(c + 1);
                }
                out.writeInt(st.bossClaims[c]);
                out.writeByte(max[c]);
            }
            return true;
        }
        case 610:
            out.writeByte(st.memberIds.length);
            for (int i = 0; i < st.memberIds.length; i++) {
                out.writeInt(st.memberIds[i]);
                LoginServer.writeString(out, st.memberNames[i]);
            }
            out.writeByte(st.invited);
            return true;
        case 611: {
            int id = in.readInt();
            int row = in.readByte();
            if (row == st.invited) {
                LoginServer.writeString(out, st.memberNames[row] + " đang chờ trả lời");
            } else if (row < 0 || row >= st.memberIds.length || st.memberIds[row] != id) {
                LoginServer.writeString(out, "Không tìm thấy thành viên");
            } else {
                st.invited = row;
                LoginServer.writeString(out, "Đã mời " + st.memberNames[row]);
            }
            out.writeByte(st.invited);
            return true;
        }
        default:
            return false;
        }
    }

    // ---- constellation ----

    static int openElements(State st) {
        int n = 0;
        while (n < 4 && st.reached[n] > 0) {
            n++;
        }
        return n;
    }

    static void openConstellation(State st, DataOutputStream out) throws IOException {
        int open = openElements(st);
        out.writeByte(open);
        out.writeByte(0);
        if (open == 0) {
            LoginServer.writeString(out, "Chưa mở tinh đồ nào");
            return;
        }
        for (int e = 0; e < open; e++) {
            out.writeByte(st.reached[e]);
            out.writeByte(st.reached[e] - 1);
            for (int c = 0; c < st.reached[e] - 1; c++) {
                LoginServer.writeString(out, "Tinh đồ " + (c + 1) + " đã mở");
            }
        }
        if (open == 4) {
            out.writeByte(0);
        }
    }

    static int stars(int constellation) {
        return constellation < 6 ? 7 : 10;
    }

    static int cap(int constellation) {
        return constellation < 6 ? 10 : 20;
    }

    static void starPage(State st, int element, int constellation, DataOutputStream out) throws IOException {
        int current = st.reached[element] - 1;
        if (constellation < 0 || constellation > current) {
            constellation = current;
        }
        boolean done = constellation < current;
        int row = done ? stars(constellation) : st.row[element];
        out.writeByte(st.reached[element]);
        out.writeByte(constellation);
        out.writeByte(row);
        out.writeByte(done ? cap(constellation) : st.percent[element]);
        out.writeByte(1);
        for (int r = 0; r < row; r++) {
            LoginServer.writeString(out, starLine(r));
        }
    }

    static String starLine(int row) {
        return "Sao " + (row + 1) + ": sinh mệnh +" + (row + 1) * 10;
    }

    /**
     * A training step on the current star of element: spends a star point, or without one asks
     * and, confirmed, spends a star stone; a full star lights.
     */
    static void train(State st, int element, boolean confirmed, DataOutputStream out) throws IOException {
        int constellation = st.reached[element] - 1;
        if (st.starPoints > 0) {
            st.starPoints--;
        } else if (!confirmed) {
            out.writeByte(0);
            LoginServer.writeString(out, "Không đủ điểm tinh tú, dùng 1 Tinh thạch để tu luyện?");
            return;
        } else if (st.starStones > 0) {
            st.starStones--;
        } else {
            out.writeByte(5);
            LoginServer.writeString(out, "Không đủ Tinh thạch");
            return;
        }
        st.percent[element] += 5;
        if (st.percent[element] < cap(constellation)) {
            out.writeByte(2);
            LoginServer.writeString(out, "Tu luyện thành công");
            out.writeByte(st.percent[element]);
            out.writeByte(1);
            LoginServer.writeString(out, starLine(st.row[element] - 1));
        } else if (st.row[element] < stars(constellation)) {
            st.row[element]++;
            st.percent[element] = 0;
            out.writeByte(3);
            LoginServer.writeString(out, "Đã thắp sáng sao " + (st.row[element] - 1));
            out.writeByte(st.reached[element]);
            out.writeByte(0);
            out.writeByte(1);
            LoginServer.writeString(out, starLine(st.row[element] - 1));
        } else {
            st.reached[element]++;
            st.row[element] = 1;
            st.percent[element] = 0;
            out.writeByte(4);
            LoginServer.writeString(out, "Tinh đồ đã hoàn thành");
        }
    }

    // ---- divination ----

    static void divine(GameServer.Session s, State st, DataInputStream in, DataOutputStream out) throws IOException {
        int mode = in.readByte();
        boolean confirmed = in.readByte() == 1;
        int bet = mode == 1 ? in.readByte() : -1;
        if (mode == 0) {
            sendImages(s, new short[] { (short) DIVINE_ICON });
            writeDivineCounts(st, out);
            out.writeByte(SLOTS.length);
            for (String name : SLOTS) {
                LoginServer.writeString(out, name);
            }
            out.writeShort(DIVINE_ICON);
            return;
        }
        if (st.tries > 0) {
            st.tries--;
        } else if (!confirmed) {
            out.writeByte(1);
            LoginServer.writeString(out, "Đã hết số lần đoán quyền miễn phí hôm nay, dùng " + DIVINE_PRICE
                    + " Thần quyền để đoán quyền?");
            return;
        } else if (st.fortune >= DIVINE_PRICE) {
            st.fortune -= DIVINE_PRICE;
        } else {
            out.writeByte(2);
            LoginServer.writeString(out, "Không đủ Thần quyền");
            return;
        }
        int count = mode == 3 ? 3 : 1;
        StringBuilder results = new StringBuilder();
        StringBuilder hands = new StringBuilder();
        for (int i = 0; i < count; i++) {
            int mine = bet >= 0 ? bet : (st.rounds * 2 + 1) % 3;
            int theirs = st.rounds % 3;
            // 0 won, 1 drawn, 2 lost (the result images' order).
            int result = mine == theirs ? 1 : (mine - theirs + 3) % 3 == 1 ? 0 : 2;
            st.rounds++;
            if (result == 0) {
                st.wins++;
                st.fortune += 10;
                st.picks++;
            }
            st.history.add("Lần " + st.rounds + ": " + HANDS[mine] + " - " + HANDS[theirs] + ", " + RESULTS[result]);
            results.append(i > 0 ? "|" : "").append(result);
            hands.append(i > 0 ? "|" : "").append(mine).append('|').append(theirs);
        }
        writeDivineCounts(st, out);
        LoginServer.writeString(out, results.toString());
        LoginServer.writeString(out, hands.toString());
    }

    static void writeDivineCounts(State st, DataOutputStream out) throws IOException {
        out.writeByte(0);
        out.writeShort(st.tries);
        out.writeShort(Math.max(0, 5 - st.wins));
        out.writeShort(st.fortune);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeShort(st.picks);
    }

    static void divineHistory(State st, int slot, DataOutputStream out) throws IOException {
        out.writeInt(1);
        StringBuilder text = new StringBuilder(SLOTS[slot < 0 || slot >= SLOTS.length ? 0 : slot]).append(". ");
        if (st.history.isEmpty()) {
            text.append("Chưa đoán quyền lần nào.");
        }
        for (String line : st.history) {
            text.append(line).append(". ");
        }
        LoginServer.writeString(out, text.toString());
    }

    /**
     * The hand-made guess: asks, then spends a won round (not a free try, which its reply doesn't
     * carry) to pick one of the five treasures; the reply carries the won rounds left.
     */
    static void pickTreasure(State st, boolean confirmed, DataOutputStream out) throws IOException {
        if (st.picks <= 0) {
            out.writeByte(2);
            LoginServer.writeString(out, "Chưa có lần thắng nào để đoán quyền thủ công");
            return;
        }
        if (!confirmed) {
            out.writeByte(1);
            LoginServer.writeString(out, "Dùng 1 lần thắng (còn " + st.picks + ") để đoán quyền thủ công?");
            return;
        }
        st.picks--;
        int slot = (st.rounds * 3 + 2) % SLOTS.length;
        st.rounds++;
        st.history.add("Lần " + st.rounds + ": nhận " + SLOTS[slot]);
        out.writeByte(0);
        out.writeByte(slot);
        out.writeShort(st.picks);
        LoginServer.writeString(out, "Nhận được " + SLOTS[slot]);
    }

    // ---- five elements ----

    static int needed(short level) {
        return 100 * level;
    }

    static int cost(short level) {
        return level * 2;
    }

    static void writeElement(State st, int i, DataOutputStream out) throws IOException {
        out.writeByte(2);
        out.writeShort(st.level[i]);
        out.writeInt(st.exp[i]);
        out.writeInt(needed(st.level[i]));
        for (int a = 0; a < 2; a++) {
            out.writeByte(i + a * 5);
            out.writeInt(st.level[i] * (10 + a * 5));
            out.writeInt(a == 0 ? st.level[i] : 0);
            out.writeInt(10 + a * 5);
        }
        out.writeByte(st.level[i] >= 2 ? 1 : 0);
        LoginServer.writeString(out, ELEMENTS[i] + " hộ thể");
        LoginServer.writeString(out, "Giảm " + st.level[i] + "% sát thương hệ " + ELEMENTS[i]);
        out.writeByte(1);
        LoginServer.writeString(out, ELEMENTS[i] + " hộ thể");
        LoginServer.writeString(out, "Giảm " + (st.level[i] + 1) + "% sát thương hệ " + ELEMENTS[i]);
    }

    static String synergy(State st) {
        int min = Short.MAX_VALUE;
        for (short l : st.level) {
            min = Math.min(min, l);
        }
        return "Ngũ hành cộng sinh cấp " + min;
    }

    static void trainElement(State st, int action, int index, DataOutputStream out) throws IOException {
        short level = st.level[index];
        if (action == 0) {
            out.writeByte(0);
            out.writeShort(cost(level));
            return;
        }
        out.writeByte(-1);
        if (st.stones < cost(level)) {
            LoginServer.writeString(out, "Không đủ Ngũ hành thạch");
            out.writeByte(0);
            return;
        }
        st.stones -= cost(level);
        st.exp[index] += 60;
        String text = "Tu luyện " + ELEMENTS[index] + " thành công";
        if (st.exp[index] >= needed(level)) {
            st.exp[index] -= needed(level);
            st.level[index]++;
            text = ELEMENTS[index] + " lên cấp " + st.level[index];
        }
        LoginServer.writeString(out, text);
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(index);
        writeElement(st, index, out);
        LoginServer.writeString(out, synergy(st));
    }

    // ---- VIP ----

    /** vipLevel, remaining time, points, total, gift flag, image, title and description. */
    static void writeVipProfile(State st, DataOutputStream out, boolean rebase) throws IOException {
        out.writeByte(st.vipLevel);
        if (rebase) {
            out.writeByte(1);
        }
        out.writeInt(st.vipLevel >= 0 ? 30 * 86400 : 0);
        out.writeInt(st.vipPoints);
        out.writeInt(st.vipTotal);
        out.writeByte(st.giftReady ? 1 : 0);
        out.writeInt(VIP_IMAGE);
        out.writeInt(0);
        LoginServer.writeString(out, st.vipLevel >= 0 ? "Quà VIP " + (st.vipLevel + 1) : "Quà VIP");
        LoginServer.writeString(out, st.giftReady ? "Quà tặng của VIP đang chờ nhận" : "Chưa có quà tặng");
    }

    static void vipAction(State st, int action, int tier, DataOutputStream out) throws IOException {
        out.writeByte(action);
        if (action == 0) {
            boolean can = tier > st.vipLevel && st.vipPoints >= VIP_PRICE[tier];
            out.writeByte(can ? 1 : 0);
            LoginServer.writeString(out, tier <= st.vipLevel ? "Đã có VIP " + (tier + 1)
                    : can ? "Mua VIP " + (tier + 1) + " cần " + VIP_PRICE[tier] + " điểm VIP, đồng ý không?"
                    : "Không đủ điểm VIP để mua VIP " + (tier + 1));
        } else if (action == 1) {
            if (tier > st.vipLevel && st.vipPoints >= VIP_PRICE[tier]) {
                st.vipPoints -= VIP_PRICE[tier];
                st.vipLevel = (byte) tier;
                st.giftReady = true;
                out.writeByte(1);
                writeVipProfile(st, out, true);
                LoginServer.writeString(out, "Đã kích hoạt VIP " + (tier + 1));
            } else {
                out.writeByte(0);
                LoginServer.writeString(out, "Không đủ điểm VIP để mua VIP " + (tier + 1));
            }
        } else if (st.giftReady) {
            st.giftReady = false;
            out.writeByte(1);
            out.writeByte(0);
            out.writeInt(VIP_IMAGE);
            out.writeInt(0);
            LoginServer.writeString(out, "Đã nhận quà VIP " + (st.vipLevel + 1));
            LoginServer.writeString(out, "Chưa có quà tặng");
        } else {
            out.writeByte(0);
        }
    }

    // ---- helpers ----

    static short[] concat(short[] a, short[] b) {
        short[] r = new short[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Pushes the icons ids as one 714 frame (count, then id, length and PNG bytes each). */
    static void sendImages(GameServer.Session s, short[] ids) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        d.writeShort(ids.length);
        for (short id : ids) {
            byte[] png = icon(id);
            d.writeShort(id);
            d.writeShort(png.length);
            d.write(png);
        }
        s.send(714, body.toByteArray());
    }

    static byte[] icon(int id) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color((int) (id * 2654435761L & 0x7F7F7F) | 0x404040));
        g.fillRect(0, 0, 16, 16);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
