import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM the way the host does (MicroEmulator headless, the advert
 * start screen, a key into the game), then runs the game tick by tick with its loop stopped.
 */
final class Host {

    static final int RIGHT_SOFT = -7;

    /** What the start showed before and after the key that leaves the start screen. */
    static Displayable firstScreen;
    static Displayable gameScreen;

    private static boolean booted;
    private static Graphics screen;

    static synchronized void boot() throws Exception {
        if (booted) {
            return;
        }
        booted = true;
        Headless.main(new String[] {"--appclassloader", "system", "ExtendTorpedoMidlet"});
        firstScreen = waitForScreen(null);
        // Any key but '*' answers the advert start screen.
        ((AdvertTorpedoLi) firstScreen).keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM5);
        gameScreen = waitForScreen(firstScreen);
        Engine.pause();
    }

    static Display display() {
        return Display.getDisplay(GloftLucha.instance);
    }

    static Displayable waitForScreen(Displayable not) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (GloftLucha.instance != null) {
                Displayable d = display().getCurrent();
                if (d != null && d != not) {
                    return d;
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no new screen");
    }

    /** A fresh game, stopped at the start of the how-to-play script. */
    static void newScript() throws Exception {
        boot();
        Engine.pause();
        Engine.init();
        Engine.pause();
        // The stopped loop's thread may still paint once on its way out (a paint advances the
        // Frames): let it end before the test runs the game itself.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("Engine") && e.getMethodName().equals("run")) {
                    t.join(1000);
                }
            }
        }
        GloftLucha.gameScreen.serviceRepaints();
    }

    /** A fresh match: the script skipped with the right soft key, as a player does. */
    static void newMatch() throws Exception {
        newScript();
        press(RIGHT_SOFT);
        tick(1);
        release(RIGHT_SOFT);
        tick(1);
    }

    static void press(int keyCode) {
        GloftLucha.gameScreen.keyPressed(keyCode);
    }

    static void release(int keyCode) {
        GloftLucha.gameScreen.keyReleased(keyCode);
    }

    /** The key code of a game action (UP, LEFT, RIGHT, DOWN, FIRE). */
    static int key(int gameAction) {
        return GloftLucha.gameScreen.getKeyCode(gameAction);
    }

    static void tap(int keyCode) {
        press(keyCode);
        release(keyCode);
        tick(1);
    }

    /** Loop passes as Engine.run makes them: the tick, then the paint that advances the frames. */
    static void tick(int n) {
        if (screen == null) {
            screen = Image.createImage(176, 208).getGraphics();
        }
        for (int i = 0; i < n; i++) {
            Engine.tick();
            GloftLucha.gameScreen.paint(screen);
        }
    }

    /** Ticks while k stays in the action, at most max ticks. */
    static void tickWhile(Kart k, int action, int max) {
        for (int i = 0; i < max && k.action == action; i++) {
            tick(1);
        }
    }
}
