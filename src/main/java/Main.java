import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the one GameCanvas on the first start and runs its thread; the canvas
 * publishes this instance as Main.current.
 */
public final class Main extends MIDlet {
    public static Main current;
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        SoundPlayer.stop();
    }

    /**
     * Vibrates for ms milliseconds; 0 stops a vibration. Errors are ignored.
     */
    public static void vibrate(int ms) {
        try {
            Display.getDisplay(current).vibrate(ms);
        } catch (Exception e) {
        }
    }
}
