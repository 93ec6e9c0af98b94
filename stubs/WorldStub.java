import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game server's world commands, which can't be had: the scene a role enters
 * (130: the role's scene, its hero, and in the village its NPC and monster, for a new player
 * while the tutorial is on also the two NPCs the guide's hints name, with the other
 * players' heroes in that scene), an area the hero walks into (136: the role moves to the scene
 * the area leads to, answered as 130 is; the players of the scene it left and of the one it
 * enters are sent their scene again, so they see who is there; a dead monster is left out), the
 * unit moves the client reports (143, no reply; the others see them with the next scene sent),
 * attacks (133: a combat result from the monster's own hit points, which fall with each hit
 * until it dies at 0), and the resources the client doesn't bundle (139: the bytes of
 * stubs/<kind>/<key>.<kind>). Each role has its own world and scene, kept while the stand-in
 * runs; each command acts on the sender's.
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
    /** The scenes by id (an area's id is the scene it leads to): name, and where a hero arrives. */
    static final String[] SCENES = { "", "L\u00e0ng T\u00e2n Th\u1ee7", "Kinh th\u00e0nh" };
    static final short[][] ARRIVALS = { {}, { 56, 168 }, { 264, 120 } };
    static final String[] KINDS = { "img", "obj", "scn", "pgg", "wmp" };
    /** How often each resource (kind/key) was asked for. */
    static final Map<String, Integer> fetches = new HashMap<>();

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
        short scene = SCENE;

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

    /** The unit id in the sender's world, in its hero's scene; null when there is none. */
    static Unit find(GameServer.Session s, int id) {
        List<Unit> units = s.role == null ? null : worlds.get(s.role.id);
        if (units != null) {
            for (Unit u : units) {
                if (u.id == id && u.scene == units.get(0).scene) {
                    return u;
                }
            }
        }
        return null;
    }

    /** The other players online whose heroes stand in scene: not the sender's role, on any connection. */
    static List<GameServer.Session> sharing(GameServer.Session s, short scene) {
        List<GameServer.Session> others = new ArrayList<>();
        for (GameServer.Session other : ChatStub.online.values()) {
            List<Unit> units = other.role == null ? null : worlds.get(other.role.id);
            if (other.role != s.role && units != null && units.get(0).scene == scene) {
                others.add(other);
            }
        }
        return others;
    }

    static void writeUnit(DataOutputStream out, Unit u) throws IOException {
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

    /** The 130 reply: the role's scene, its hero, its world's units there and the other players there. */
    static void writeScene(GameServer.Session s, int roleId, DataOutputStream out) throws IOException {
        List<Unit> units = world(s, roleId);
        short scene = units.get(0).scene;
        List<Unit> shown = new ArrayList<>();
        for (Unit u : units) {
            if (u.scene == scene && u.hp > 0) {
                shown.add(u);
            }
        }
        for (GameServer.Session other : sharing(s, scene)) {
            shown.add(worlds.get(other.role.id).get(0));
        }
        out.writeShort(scene);
        out.writeInt(roleId);
        out.writeByte(shown.size());
        for (Unit u : shown) {
            writeUnit(out, u);
        }
    }

    /** Sends the other players in scene that scene again, as it is now (the sender in it or gone). */
    static void show(GameServer.Session s, short scene) {
        for (GameServer.Session other : sharing(s, scene)) {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try {
                writeScene(other, other.role.id, new DataOutputStream(bytes));
                other.send(130, bytes.toByteArray());
            } catch (IOException closed) {
                // That player has left: no longer online.
                ChatStub.online.values().remove(other);
            }
        }
    }

    /** Moves the sender's role into scene and sends it the scene (as 136's reply), unasked. */
    static void travel(GameServer.Session s, int scene) throws IOException {
        short from = s.role == null ? 0 : world(s, s.role.id).get(0).scene;
        if (moveTo(s, scene)) {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            writeScene(s, s.role.id, new DataOutputStream(bytes));
            s.send(136, bytes.toByteArray());
            show(s, from);
            show(s, (short) scene);
        }
    }

    /** Moves the sender's role into scene, where that scene's arrivals stand; false for no scene. */
    static boolean moveTo(GameServer.Session s, int scene) {
        if (s.role == null || scene < 1 || scene >= SCENES.length) {
            return false;
        }
        Unit hero = world(s, s.role.id).get(0);
        hero.scene = (short) scene;
        hero.x = ARRIVALS[scene][0];
        hero.y = ARRIVALS[scene][1];
        s.role.map = SCENES[scene];
        return true;
    }

    static boolean answer(GameServer.Session s, int command, DataInputStream in, DataOutputStream out)
            throws IOException {
        switch (command) {
        case 130: {
            int roleId = in.readInt();
            writeScene(s, roleId, out);
            if (s.role != null && s.role.id == roleId) {
                ChatStub.online.put(s.role.name, s);
                show(s, world(s, roleId).get(0).scene);
            }
            return true;
        }
        case 136: {
            short from = s.role == null ? 0 : world(s, s.role.id).get(0).scene;
            if (!moveTo(s, in.readShort())) {
                return false;
            }
            writeScene(s, s.role.id, out);
            show(s, from);
            show(s, world(s, s.role.id).get(0).scene);
            return true;
        }
        case 139: {
            byte kind = in.readByte();
            short key = in.readShort();
            java.io.File file = new java.io.File("stubs/" + KINDS[kind] + "/" + key + "." + KINDS[kind]);
            byte[] data = file.exists() ? java.nio.file.Files.readAllBytes(file.toPath()) : new byte[0];
            fetches.merge(KINDS[kind] + "/" + key, 1, Integer::sum);
            out.writeByte(kind);
            out.writeShort(key);
            out.writeInt(data.length);
            out.write(data);
            return true;
        }
        case 143: {
            Unit u = find(s, in.readInt());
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
            Unit target = find(s, targetId);
            // A plain attack (slot -1) hits for 30, a skill slot for 10 more per slot number.
            int damage = target == null || target.hp <= 0 ? 0 : Math.min(target.hp, 30 + 10 * (slot + 1));
            if (target != null) {
                target.hp -= damage;
            }
            out.writeInt(s.role == null ? -1 : s.role.id);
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
