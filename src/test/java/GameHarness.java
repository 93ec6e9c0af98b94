import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.fail;

/**
 * Test helper: starts the stand-in servers and the MIDlet under MicroEmulator without a display,
 * once per test run, on the game's 320x240 screen; drives it with the device's keys and forms.
 */
final class GameHarness {
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static LoginServer login;
    static GameServer game;

    /**
     * Starts the stand-ins and the game; another phone's account (name, password), where given,
     * registers first.
     */
    static synchronized void start(String... otherPhone) throws Exception {
        if (login != null) {
            return;
        }
        // A fresh record store folder: nothing saved from an earlier run.
        deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
        int gamePort = Integer.getInteger("game.port", 1888);
        login = new LoginServer(Integer.getInteger("login.port", 8080), "127.0.0.1:" + gamePort);
        game = new GameServer(gamePort, login);
        if (otherPhone.length == 2) {
            seedAccount(otherPhone[0], otherPhone[1]);
        }
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--device",
                "org/microemu/device/default/device320.xml", "GameMIDlet"});
        // Nothing saved: the first start asks for the network; fire takes the first choice.
        waitFor("the network choice", () -> menuState() == -2);
        press(FIRE);
        waitFor("the main menu", () -> current() instanceof MainCanvas && menuState() == -8 && loginView() != null
                && (Byte) get(loginView(), "screen") == 0);
        // The menu's music starts on the canvas's thread: wait until its frames run again.
        Object frame = get(app().menuScreen, "frame");
        waitFor("the menu's frames", () -> !get(app().menuScreen, "frame").equals(frame));
    }

    static Displayable current() {
        GameMIDlet midlet = GameMIDlet.getInstance();
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameMIDlet.getInstance()).getDisplayAccess();
    }

    /** Presses and holds a device key for more than one frame, then releases it. */
    static void press(int key) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(250);
        display().keyReleased(key);
        Thread.sleep(150);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException notYet) {
                // The screens are still being built.
            }
            Thread.sleep(100);
        }
        fail("waited 10 s for " + what);
    }

    static ScreenManager app() {
        return (ScreenManager) get(GameMIDlet.getInstance(), "gameData");
    }

    static LoginScreen login() {
        return (LoginScreen) get(get(app().menuScreen, "engine"), "handler");
    }

    static LoginScreen2 loginView() {
        return (LoginScreen2) get(login(), "loginView");
    }

    static byte menuState() {
        return (Byte) get(app().menuScreen, "state");
    }

    /** Fills the text fields of the account form on show, in order, and confirms it. */
    static void submitForm(String... values) throws InterruptedException {
        waitFor("the account form", () -> current() instanceof AccountForm);
        Form form = (Form) current();
        int next = 0;
        for (int i = 0; i < form.size() && next < values.length; i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(values[next++]);
            }
        }
        display().commandAction((Command) get(form, "confirmCommand"), form);
    }

    /** From the main menu: registers the account (menu entry 1) and waits for the welcome. */
    static void register(String account, String password) throws InterruptedException {
        press(DOWN);
        press(FIRE);
        submitForm(account, password, password);
        waitFor("the registration answer", () -> (Byte) get(login(), "stage") == 0);
    }

    /** From the main menu: logs in (menu entry 0) and waits for the server's answer. */
    static void logIn(String account, String password) throws InterruptedException {
        press(FIRE);
        submitForm(account, password);
        waitFor("the login answer", () -> menuState() == -5 || (Byte) get(login(), "stage") == 1);
    }

    /**
     * Another player registers an account with the login stand-in, with the request the
     * client's own register form sends.
     */
    static void seedAccount(String account, String password) throws Exception {
        PacketBuffer body = new PacketBuffer();
        body.writeShort((short) 0);
        body.writeByte((byte) 43);
        for (int b : new int[] {1, 1, 13, 1, 2}) {
            body.writeByte((byte) b);
        }
        body.writeString("1");
        body.writeInt(0);
        for (String s : new String[] {"1", account, password, "", ""}) {
            body.writeString(s);
        }
        body.writeByte((byte) 0);
        body.writeString("");
        java.net.HttpURLConnection http = (java.net.HttpURLConnection)
                new java.net.URL("http://127.0.0.1:" + login.port() + "/login").openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(body.toByteArray());
        http.getInputStream().readAllBytes();
    }

    /**
     * From wherever the start is (main menu, server list or game), reaches the game screen:
     * registers the account when the menu shows, then picks the first server.
     */
    static Screen2 enterServer(String account, String password) throws InterruptedException {
        if (current() instanceof Screen2) {
            return (Screen2) current();
        }
        if (menuState() != -5) {
            register(account, password);
            press(FIRE);
        }
        waitFor("the server list", () -> menuState() == -5);
        press(FIRE);
        waitFor("the game screen", () -> current() instanceof Screen2);
        return (Screen2) current();
    }

    /**
     * Reaches the world: from the start, registers and picks the server, then creates the role
     * on the character screen and enters with it. A test run has one player: when the world is
     * already shown, its game screen is returned as it is.
     */
    static Screen2 enterGame(String account, String password, String role) throws Exception {
        start();
        Screen2 game = enterServer(account, password);
        if (game.context.characterScreen == null && game.context.tileMap != null) {
            return game;
        }
        waitFor("the create page", () -> game.context.characterScreen != null
                && (Byte) get(game.context.characterScreen, "mode") == 1);
        press(LEFT_SOFT);
        waitFor("the name form", () -> current() instanceof Form);
        Form form = (Form) current();
        ((TextField) form.get(0)).setString(role);
        display().commandAction((Command) get(form, "confirmCommand"), form);
        waitFor("the world", () -> game.context.characterScreen == null && game.context.tileMap != null
                && current() == game);
        return game;
    }

    static Object get(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
