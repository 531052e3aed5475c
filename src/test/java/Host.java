import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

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

    private static Displayable waitForScreen(Displayable not) throws InterruptedException {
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
        GameObject.releaseLayers();
        Engine.scriptDone = false;
        Kart.comboStep = 0;
        Kart.bestLap = 0;
        Kart.frameTimer = 0;
        Kart.advanceReady = false;
        Engine.init();
        Engine.pause();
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

    static void tap(int keyCode) {
        press(keyCode);
        release(keyCode);
        tick(1);
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            Engine.tick();
        }
    }
}
