import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator without a window, at 320x240, and
 * drives it the way a player does, with keys. The headless display still paints every repaint,
 * off screen.
 */
final class Driver {
    static GameCanvas canvas;

    /** Boots to the sound prompt, answers it (sound off) and waits for the main menu. */
    static GameCanvas boot() {
        if (canvas != null) {
            return canvas;
        }
        // The app properties of the jar's manifest (WAP-LINK) come from a JAD here. Records are
        // kept in memory, or in files under user.home when the property rms is "file".
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/test/resources/game.jad",
            "--rms", System.getProperty("rms", "memory"), "--resizableDevice", "320", "240", "Main"});
        waitFor("the canvas", () -> Main.current != null
                && Display.getDisplay(Main.current).getCurrent() instanceof GameCanvas);
        canvas = (GameCanvas) Display.getDisplay(Main.current).getCurrent();
        waitFor("the sound prompt", () -> ((Number) get("state")).intValue() == 0);
        // The prompt polls the key only once its fade-in is over, so the key is given again until
        // it is taken.
        while (((Number) get("state")).intValue() == 0) {
            key(-7);
        }
        waitFor("the main menu", () -> canvas.currentMenu != null && canvas.currentMenu.menuType == 2
                && ((Number) get("state")).intValue() == 6);
        return canvas;
    }

    /** Presses and releases a key once the game takes keys (not loading or fading). */
    static void key(int code) {
        waitFor("keys to be taken", () -> !flag("loading") && !flag("fadeIn") && !flag("fadeOut")
                && (!flag("fadeBusy") || menuType() == 33) && !flag("panelAnimating"));
        canvas.keyPressed(code);
        pause(150);
        canvas.keyReleased(code);
        pause(150);
    }

    /** Moves the selection down to the item, then presses the left soft key. */
    static void choose(MenuItem item) {
        waitFor("no sliding panel", () -> !flag("panelAnimating"));
        for (int i = 0; i < 20 && canvas.currentMenu.items.elementAt(canvas.currentMenu.selected) != item; i++) {
            key(56);
        }
        key(-6);
        waitFor("no sliding panel", () -> !flag("panelAnimating"));
    }

    /** Types the text as the QWERTY keys send it, one character code a key. */
    static void type(String text) {
        for (int i = 0; i < text.length(); i++) {
            key(text.charAt(i));
        }
    }

    static MenuItem item(String name) {
        return (MenuItem) get(name);
    }

    static Object value(MenuItem item) {
        try {
            Field f = MenuItem.class.getDeclaredField("value");
            f.setAccessible(true);
            return f.get(item);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a private method of the canvas, such as loadGame. */
    static Object call(String name, Class[] types, Object[] args) {
        try {
            java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(canvas, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the MIDlet has ended: the game loop stopped and the emulator took it back. */
    static void waitForEnd() {
        waitFor("the MIDlet to end", () -> flag("stopped")
                && org.microemu.MIDletBridge.getCurrentMIDlet() != Main.current);
    }

    static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    static Object get(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Battle battle() {
        return (Battle) get("battle");
    }

    /** A field of the running battle, or a static one of Battle. */
    static Object battleField(String name) {
        try {
            Field f = Battle.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : battle());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static boolean flag(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    static void set(String name, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(canvas, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int menuType() {
        Menu m = canvas.currentMenu;
        return m == null ? -1 : m.menuType;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition c) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                if (c.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + get("state")
                        + ", menu " + menuType() + ", loading " + get("loading") + ", fade " + get("fadeIn")
                        + get("fadeOut") + get("fadeBusy") + ", panel " + get("panelAnimating") + ")");
            }
            pause(50);
        }
    }

    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Whether the game is on a steady screen: no loading, fade or sliding panel. */
    static boolean steady() {
        int s = ((Number) get("state")).intValue();
        return (s == 6 || s == 7) && !flag("loading") && !flag("fadeIn") && !flag("fadeOut")
                && !flag("panelAnimating");
    }

    /** Waits for a steady screen of the menu type. */
    static void steady(int type) {
        waitFor("screen " + type, () -> steady() && menuType() == type);
    }

    /** Presses the key until the condition holds, each press taking effect first. */
    static void pressUntil(int code, Condition c) {
        for (int i = 0; i < 30; i++) {
            waitFor("a steady screen", () -> steady());
            if (c.holds()) {
                return;
            }
            key(code);
        }
        throw new AssertionError("the key did not get there");
    }
}
