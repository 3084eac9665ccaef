/*
 * Checks that a campaign saved in one JVM continues in another. The test clears the home
 * directory, runs this class's main in a child JVM with file-backed records, waits for exit code
 * 0, then boots here with the same properties and continues from the main menu. main starts a new
 * game, writes a known state, saves slot 1 and exits; the test checks each of those values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Continue after a restart: a first run of the game, in its own JVM, starts a campaign and saves
 * it; a second run, here, continues it from the main menu.
 */
public class ContinueTest {
    /**
     * Both JVMs use this directory as user.home, so with rms set to file the saved records outlive
     * the first run.
     */
    private static final String HOME = "target/continue-home";

    /** The first run: New game, then the state after the prologue, saved by the game. */
    public static void main(String[] args) {
        Driver.boot();
        Driver.choose(Driver.item("startItem"));
        Driver.waitFor("the intro", () -> Driver.menuType() == 27);
        Driver.set("stageIndex", new Byte((byte) 1));
        Driver.set("dayCount", new Byte((byte) 1));
        GameCanvas.progress = 22;
        GameCanvas.columns[0].setState(2);
        Battle.heroes[0].mainWeapon = 3;
        Battle.heroes[4].health = 9;
        ((boolean[]) Driver.get("itemOwned"))[5] = true;
        GameCanvas.extraColumns[0].setState(0);
        GameCanvas.extraColumns[0].visible = false;
        Driver.call("saveGame", new Class[] {int.class}, new Object[] {new Integer(1)});
        System.exit(0);
    }

    @Test
    public void continueResumesTheSavedCampaign() throws Exception {
        // Clearing it first leaves only what the first run saves.
        deleteAll(new File(HOME));
        Process first = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/java",
            "-Duser.home=" + HOME, "-Drms=file", "-Djava.awt.headless=true", "-cp",
            System.getProperty("java.class.path"), "ContinueTest"}).redirectErrorStream(true)
                .redirectOutput(new File("target/continue-first-run.log")).start();
        // A zero exit means main reached System.exit(0) after saving.
        assertEquals(0, first.waitFor());

        // Set before boot, since Driver.boot reads rms when it starts the emulator.
        System.setProperty("user.home", HOME);
        System.setProperty("rms", "file");
        Driver.boot();
        MenuItem cont = Driver.item("continueItem");
        assertTrue(cont.isVisible());
        Driver.choose(cont);
        Driver.waitFor("the map", () -> Driver.menuType() == 15 && ((Number) Driver.get("state")).intValue() == 6);
        assertEquals(22, GameCanvas.progress);
        assertEquals(1, ((Number) Driver.get("currentStage")).intValue());
        assertEquals(2, GameCanvas.columns[0].state);
        assertEquals(3, Battle.heroes[0].mainWeapon);
        assertEquals(9, Battle.heroes[4].health);
        assertTrue(((boolean[]) Driver.get("itemOwned"))[5]);
        assertFalse("a hidden map marker in state 0 stays hidden", GameCanvas.extraColumns[0].visible);
        assertEquals(0, GameCanvas.extraColumns[0].state);
    }

    private static void deleteAll(File f) {
        // Children go first; listFiles returns null for a plain or missing file, which ends the
        // recursion.
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            deleteAll(in[i]);
        }
        f.delete();
    }
}
