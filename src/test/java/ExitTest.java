
/*
 * Boots the MIDlet and picks the quit item twice: the right soft key cancels the confirmation back
 * to the main menu, and the left one confirms, then the link panel's right soft key ends it.
 */
import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAsksThenEndsTheMidlet() {
        Driver.boot();
        Driver.choose(Driver.item("quitItem"));
        Driver.waitFor("the confirmation", () -> Driver.menuType() == 22);
        Driver.key(-7);
        Driver.waitFor("the main menu", () -> Driver.menuType() == 2);
        Driver.choose(Driver.item("quitItem"));
        Driver.waitFor("the confirmation", () -> Driver.menuType() == 22);
        Driver.key(-6);
        Driver.waitFor("the link panel", () -> Driver.menuType() == 50);
        Driver.key(-7);
        Driver.waitForEnd();
    }
}
