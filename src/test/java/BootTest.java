/*
 * Checks that a first boot lands on the main menu with its eight usual items listed and visible,
 * while Continue is absent or hidden.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {

    @Test
    public void startsAtTheMainMenuWithContinueHiddenOnAFirstRun() {
        GameCanvas c = Driver.boot();
        String[] shown = {"startItem", "settingsItem", "helpItem", "hiscoreItem", "backItem", "columnsItem",
            "webItem", "quitItem"};
        for (int i = 0; i < shown.length; i++) {
            MenuItem item = (MenuItem) Driver.get(shown[i]);
            // The item's name is the assertion message, so a failure names the missing item.
            assertTrue(shown[i], c.currentMenu.items.contains(item) && item.isVisible());
        }
        MenuItem cont = (MenuItem) Driver.get("continueItem");
        assertFalse(c.currentMenu.items.contains(cont) && cont.isVisible());
    }
}
