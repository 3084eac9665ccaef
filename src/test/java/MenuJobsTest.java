/*
 * Boots the MIDlet once and runs eight tests in name order, so state such as the chosen profile
 * slot, unlocked items and the shown menu carries from one test to the next. The first six start
 * and end on the main menu; g ends on the stage map and h drives no menus at all. Screens are
 * recognised by the number Driver.menuType returns and by private fields read through Driver.get.
 * Input is sent as key codes, with 53, 54 and 56 the digits 5, 6 and 8, and -6, -7 the left and
 * right soft keys. Some checks go below the menus to the record store, the sound player and static
 * canvas flags.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's jobs, each driven from the main menu of the real MIDlet and back to it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    /**
     * Runs once for the class, so every test shares one running MIDlet.
     */
    @BeforeClass
    public static void start() {
        Driver.boot();
    }

    /**
     * Waits for menu type 2, so the next test can start from the main menu.
     */
    private static void backToMainMenu() {
        Driver.waitFor("the main menu", () -> Driver.menuType() == 2);
    }

    @Test
    public void a_settingsAreSavedAndRestored() throws Exception {
        Driver.choose(Driver.item("settingsItem"));
        assertEquals(6, Driver.menuType());
        // This exact sequence of 6 and 8 presses on the settings screen must leave volume 50,
        // sound mode 0 and vibration off.
        Driver.keys(54, 54);
        Driver.key(56);
        Driver.key(54);
        Driver.key(56);
        Driver.key(54);
        assertEquals(50, SoundPlayer.getVolume());
        assertEquals(0, SoundPlayer.mode);
        assertFalse(GameCanvas.vibrationOn);
        Driver.key(-7);
        backToMainMenu();
        RecordStore rs = RecordStore.openRecordStore("COMMON", false);
        byte[] common = rs.getRecord(1);
        rs.closeRecordStore();
        // Bytes 1 to 3 of record 1 in COMMON hold volume, sound mode and vibration, here 50, 0 and
        // 0.
        assertEquals(50, common[1]);
        assertEquals(0, common[2]);
        assertEquals(0, common[3]);
        // What a restart reads back.
        SoundPlayer.mode = 2;
        GameCanvas.vibrationOn = true;
        // Setting mode 2 and vibration on first means the checks below pass only if loadGame(0),
        // reached through Driver.call, puts back the stored values.
        Driver.call("loadGame", new Class[] {int.class}, new Object[] {new Integer(0)});
        assertEquals(0, SoundPlayer.mode);
        assertFalse(GameCanvas.vibrationOn);
        assertEquals(50, SoundPlayer.getVolume());
    }

    @Test
    public void b_aNewProfileTakesATypedName() {
        Driver.choose(Driver.item("settingsItem"));
        // toggleItem inside settings opens type 13; key 8 followed by the left soft key must open
        // the name screen.
        Driver.choose(Driver.item("toggleItem"));
        assertEquals(13, Driver.menuType());
        Driver.key(56);
        Driver.key(-6);
        Driver.waitFor("the name screen", () -> Driver.menuType() == 14);
        Driver.key(-6);
        assertEquals("an empty name is refused", 14, Driver.menuType());
        // Four letters are typed, then -8 deletes the last, so newName must read Ann before it is
        // confirmed.
        Driver.type("Annx");
        Driver.key(-8);
        assertEquals("Ann", Driver.get("newName"));
        Driver.key(-6);
        Driver.waitFor("the settings", () -> Driver.menuType() == 6);
        // The name goes into slot 1, which must be marked saved and become current; later tests
        // run with this profile.
        assertEquals("Ann", ((String[]) Driver.get("slotNames"))[1]);
        assertTrue(((boolean[]) Driver.get("slotSaved"))[1]);
        assertEquals(1, ((Number) Driver.get("currentSlot")).intValue());
        Driver.key(-7);
        backToMainMenu();
    }

    @Test
    public void c_highScoresListFiveEntries() {
        // The item named backItem opens the high scores, whose menu must hold six items.
        Driver.choose(Driver.item("backItem"));
        Driver.waitFor("the high scores", () -> Driver.menuType() == 7);
        assertEquals(6, Driver.canvas.currentMenu.items.size());
        Driver.key(-7);
        backToMainMenu();
    }

    @Test
    public void d_helpScrollsAndAboutShowsTheVersionAfterTheCode() {
        Driver.choose(Driver.item("helpItem"));
        Driver.waitFor("the help page", () -> Driver.menuType() == 3);
        int top = Driver.canvas.currentMenu.scrollY;
        Driver.keys(56, 56, 56);
        assertTrue(Driver.canvas.currentMenu.scrollY < top);
        // Codes are typed where the digits do nothing but scroll.
        Driver.type("#28453*");
        Driver.key(-7);
        backToMainMenu();
        // The item named hiscoreItem opens the about page, whose joined item text must now contain
        // the version string.
        Driver.choose(Driver.item("hiscoreItem"));
        Driver.waitFor("the about page", () -> Driver.menuType() == 4);
        assertTrue(pageText().indexOf("EXAMPLE STUDIO TEST") >= 0);
        Driver.key(-7);
        backToMainMenu();
    }

    @Test
    public void e_collectionBrowsesOwnedItems() {
        Driver.choose(Driver.item("columnsItem"));
        Driver.waitFor("the categories", () -> Driver.menuType() == 18);
        // Row 0 must be selectable and row 5 not, before test g unlocks everything.
        MenuItem[] rows = (MenuItem[]) Driver.get("columnItems");
        assertTrue(rows[0].isSelectable());
        assertFalse("nothing of category 5 is owned", rows[5].isSelectable());
        Driver.choose(rows[1]);
        Driver.waitFor("the item browser", () -> Driver.menuType() == 19);
        int first = ((Number) Driver.get("iconIndex")).intValue();
        // The wait ends once iconIndex differs from the value read before key -4.
        Driver.key(-4);
        Driver.waitFor("the next item", () -> ((Number) Driver.get("iconIndex")).intValue() != first);
        Driver.key(-7);
        Driver.waitFor("the categories", () -> Driver.menuType() == 18);
        Driver.key(-7);
        backToMainMenu();
    }

    @Test
    public void f_noticesReplaceAndReturnToTheScreen() {
        // Kept so the test can check that the very same Menu object comes back after each notice.
        Menu before = Driver.canvas.currentMenu;
        Driver.canvas.hideNotify();
        assertEquals(31, Driver.menuType());
        Driver.key(53);
        Driver.waitFor("the screen it replaced", () -> Driver.canvas.currentMenu == before);
        // A 240 by 320 size shows type 127; the size is set back to 320 by 240 before key 5
        // dismisses it.
        Driver.canvas.sizeChanged(240, 320);
        assertEquals(127, Driver.menuType());
        Driver.canvas.sizeChanged(320, 240);
        Driver.key(53);
        Driver.waitFor("the screen it replaced", () -> Driver.canvas.currentMenu == before);
    }

    @Test
    public void g_helpPageCodesOpenStagesAndItems() {
        Driver.choose(Driver.item("helpItem"));
        Driver.waitFor("the help page", () -> Driver.menuType() == 3);
        // Typed on the help page as in test d; this first code must set debugFlag at once, and the
        // next three must unlock and own all 57 items.
        Driver.type("#4636633*");
        assertTrue(GameCanvas.debugFlag);
        Driver.type("#48367*");
        Driver.type("#723342*");
        Driver.type("#865625*");
        boolean[] unlocked = (boolean[]) Driver.get("itemUnlocked");
        boolean[] owned = (boolean[]) Driver.get("itemOwned");
        for (int i = 0; i < 57; i++) {
            assertTrue(unlocked[i] && owned[i]);
        }
        Driver.key(-7);
        backToMainMenu();
        Driver.choose(Driver.item("startItem"));
        Driver.waitFor("the intro", () -> Driver.menuType() == 27);
        Driver.key(-6);
        // The left soft key leaves the intro; the wait needs game state 6 as well as menu type 15
        // before the 26 stages are checked.
        Driver.waitFor("the map", () -> ((Number) Driver.get("state")).intValue() == 6 && Driver.menuType() == 15);
        for (int i = 0; i < 26; i++) {
            assertTrue("stage " + i + " open", GameCanvas.columns[i].visible);
        }
    }

    @Test
    public void h_listsAndTheirItems() {
        // The down arrow follows the item just below the window, not the one below its top.
        int line = TextRenderer.fontHeight(0);
        Menu list = new Menu(0, 2 * line, 1);
        for (int i = 0; i < 4; i++) {
            list.addItem(new MenuItem((byte) 5, "row " + i));
        }
        ((MenuItem) list.items.elementAt(1)).setVisible(false);
        // With row 1 hidden, three rows remain against a window of 2 * fontHeight, so layout must
        // report overflow.
        list.layout();
        assertTrue(list.hasOverflow());
        // A text item of several lines draws each of them.
        new MenuItem((byte) 0, new String[] {"one", "two"}).draw(GameCanvas.graphics, 160, 120, 17);
        // Sound id -1 stops the track that plays.
        SoundPlayer.mode = 0;
        SoundPlayer.play(2, -1);
        assertEquals(2, SoundPlayer.currentId);
        SoundPlayer.play(-1, 1);
        assertEquals(-1, SoundPlayer.currentId);
        // A group of a sound type the device cannot play still takes the volume and the play.
        PlayerGroup group = new PlayerGroup(new DataInputStream(new ByteArrayInputStream(new byte[] {3, 0, 1, 0, 2})), 50, null);
        // setVolume and playNext only have to return without throwing.
        group.setVolume(60);
        group.playNext();
    }

    /**
     * Joins the values of the current menu's items, String values whole and String[] values
     * element by element, with no separator; other values are skipped.
     */
    private static String pageText() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < Driver.canvas.currentMenu.items.size(); i++) {
            Object v = Driver.value((MenuItem) Driver.canvas.currentMenu.items.elementAt(i));
            if (v instanceof String) {
                b.append(v);
            } else if (v instanceof String[]) {
                for (int j = 0; j < ((String[]) v).length; j++) {
                    b.append(((String[]) v)[j]);
                }
            }
        }
        return b.toString();
    }
}
