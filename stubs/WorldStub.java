import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game server's world commands, which can't be had: the scene a role enters
 * (130: the bundled scene 1, the hero, an NPC and a monster; for a new player, while the tutorial
 * is on, also the two NPCs the guide's hints name), the unit moves the client reports
 * (143, no reply), and attacks (133: a combat result from the monster's own hit points, which
 * fall with each hit until it dies at 0). Each role has its own world, kept while the stand-in
 * runs.
 */
final class WorldStub {
    static final short SCENE = 1;
    // Body models (obj keys) of the hero, the NPC and the monster.
    static final short HERO_BODY = 1201;
    static final short NPC_BODY = 1202;
    static final short MONSTER_BODY = 1203;
    static final short EFFECT = 1300;
    static final int NPC_ID = 900001;
    static final int MONSTER_ID = 900002;
    static final int GUIDE_ID = 900003;
    static final String GUIDE = "Tha\u0301i v\u00e2n ti\u00ean t\u01b0\u0309";

    /** One actor of a world, as the 130 reply lists it. */
    static final class Unit {
        int id;
        byte kind;
        byte side;
        String name;
        short body;
        short x;
        short y;
        byte facing;
        int hp;
        int maxHp;

        Unit(int id, int kind, int side, String name, int body, int x, int y, int hp) {
            this.id = id;
            this.body = (short) body;
            this.kind = (byte) kind;
            this.side = (byte) side;
            this.name = name;
            this.x = (short) x;
            this.y = (short) y;
            this.hp = this.maxHp = hp;
        }
    }

    /** The worlds by role id: its units, the hero first. */
    static final Map<Integer, List<Unit>> worlds = new HashMap<>();

    private WorldStub() {
    }

    static List<Unit> world(GameServer.Session s, int roleId) {
        return worlds.computeIfAbsent(roleId, id -> {
            List<Unit> units = new ArrayList<>();
            units.add(new Unit(id, 3, 0, s.role != null ? s.role.name : "Role " + id, HERO_BODY, 56, 168, 500));
            units.add(new Unit(NPC_ID, 2, 0, "Tr\u01b0\u01a1\u0309ng la\u0300ng", NPC_BODY, 88, 56, 1000));
            units.add(new Unit(MONSTER_ID, 2, 1, "So\u0301i hoang", MONSTER_BODY, 152, 168, 100));
            if (TalkStub.tutorialOn) {
                // A new player's scene also holds the NPCs the guide's hints name.
                units.add(new Unit(GUIDE_ID, 2, 0, GUIDE, NPC_BODY, 136, 120, 1000));
                units.add(new Unit(GUIDE_ID + 1, 2, 0, "Ho\u0309a h\u00f4\u0300 y\u00eau", NPC_BODY, 216, 72, 1000));
            }
            return units;
        });
    }

    /** The unit id of any world, with its world's hero as units[1]; null when there is none. */
    static Unit[] find(int id) {
        for (List<Unit> units : worlds.values()) {
            for (Unit u : units) {
                if (u.id == id) {
                    return new Unit[] { u, units.get(0) };
                }
            }
        }
        return null;
    }

    static boolean answer(GameServer.Session s, int command, DataInputStream in, DataOutputStream out)
            throws IOException {
        switch (command) {
        case 130: {
            int roleId = in.readInt();
            List<Unit> units = world(s, roleId);
            out.writeShort(SCENE);
            out.writeInt(roleId);
            out.writeByte(units.size());
            for (Unit u : units) {
                out.writeInt(u.id);
                out.writeByte(u.kind);
                out.writeByte(u.side);
                LoginServer.writeString(out, u.name);
                out.writeShort(u.body);
                out.writeShort(u.x);
                out.writeShort(u.y);
                out.writeByte(u.facing);
                out.writeInt(u.hp);
                out.writeInt(u.maxHp);
            }
            return true;
        }
        case 143: {
            Unit[] found = find(in.readInt());
            Unit u = found == null ? null : found[0];
            short x = in.readShort();
            short y = in.readShort();
            byte facing = in.readByte();
            if (u != null) {
                u.x = x;
                u.y = y;
                u.facing = facing;
            }
            return false;
        }
        case 133: {
            int targetId = in.readInt();
            byte type = in.readByte();
            byte slot = in.readByte();
            Unit[] found = find(targetId);
            Unit target = found == null ? null : found[0];
            // A plain attack (slot -1) hits for 30, a skill slot for 10 more per slot number.
            int damage = target == null || target.hp <= 0 ? 0 : Math.min(target.hp, 30 + 10 * (slot + 1));
            if (target != null) {
                target.hp -= damage;
            }
            out.writeInt(found == null ? -1 : found[1].id);
            out.writeInt(targetId);
            out.writeByte(type);
            out.writeInt(damage);
            out.writeInt(target == null ? 0 : target.hp);
            out.writeShort(damage > 0 ? EFFECT : -1);
            out.writeByte(0);
            return true;
        }
        default:
            return false;
        }
    }
}
