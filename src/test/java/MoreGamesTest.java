/*
 * Drives the item named webItem from the main menu: the right soft key on the link panel returns
 * to the main menu, and the left soft key ends the MIDlet. The platform request it makes is caught
 * as a MicroEmulator message, recorded by a listener registered before boot, and its text must
 * name the local address.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest {

    @Test
    public void leftOpensTheLinkAndEndsRightGoesBack() {
        final Vector shown = new Vector();
        // Registered before boot so no message is missed.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                shown.addElement(title + " " + text);
            }
        });
        Driver.boot();
        Driver.choose(Driver.item("webItem"));
        Driver.waitFor("the link panel", () -> Driver.menuType() == 126);
        Driver.key(-7);
        Driver.waitFor("the main menu", () -> Driver.menuType() == 2);
        Driver.choose(Driver.item("webItem"));
        Driver.waitFor("the link panel", () -> Driver.menuType() == 126);
        // The left soft key both requests the link and ends the MIDlet.
        Driver.key(-6);
        Driver.waitForEnd();
        // MicroEmulator without a window reports a platformRequest as a message.
        Driver.waitFor("the request", () -> shown.size() > 0);
        assertEquals(true, shown.elementAt(0).toString().indexOf("http://localhost/") >= 0);
    }
}
