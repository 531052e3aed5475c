import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Quitting. Boots its own emulators (not Host's), so the MIDlet can be left on its start screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuitTest {

    private static boolean waitFor(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 120 && !c.call(); i++) {
            Thread.sleep(25);
        }
        return c.call();
    }

    private static Displayable current() {
        GloftLucha m = GloftLucha.instance;
        return m == null ? null : Display.getDisplay(m).getCurrent();
    }

    /** Starts ExtendTorpedoMidlet in a new emulator, as the host does; returns its first screen. */
    private static Displayable boot() throws Exception {
        GloftLucha.instance = null;
        Headless.main(new String[] {"--appclassloader", "system", "ExtendTorpedoMidlet"});
        assertTrue(waitFor(() -> current() != null));
        return current();
    }

    /** Answers the start screen with 5 and waits until the game runs. */
    private static void enterTheGame(Displayable start) throws Exception {
        ((AdvertTorpedoLi) start).keyPressed(Canvas.KEY_NUM5);
        assertTrue("the game shows", waitFor(() -> GloftLucha.gameScreen != null
                && current() == GloftLucha.gameScreen));
        int ticks = Engine.frameCounter;
        assertTrue("the game runs", waitFor(() -> Engine.frameCounter != ticks));
    }

    // '*' on the advert start screen quits through destroyOriginApp without starting the game.
    @Test
    public void quitFromTheStartScreen() throws Exception {
        Displayable start = boot();
        GloftLucha midlet = GloftLucha.instance;
        assertTrue(start instanceof AdvertTorpedoLi);
        ((AdvertTorpedoLi) start).keyPressed(Canvas.KEY_STAR);
        assertTrue(waitFor(() -> GloftLucha.instance == null));
        assertNull(GloftLucha.gameScreen);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet()); // the host took back the screen
    }

    // The host destroys the running game (destroyApp); started again, the game is fresh.
    @Test
    public void theHostDestroysTheGameAndCanStartItAgain() throws Exception {
        enterTheGame(boot());
        GloftLucha.gameScreen.keyPressed(-7); // the right soft key skips the script
        assertTrue(waitFor(() -> Engine.player1.state == 1));
        MIDletBridge.getMIDletAccess(GloftLucha.instance).destroyApp(true);
        assertNull(GloftLucha.gameScreen);
        assertNull(GloftLucha.instance);
        enterTheGame(boot());
        Engine.pause();
        assertFalse(Engine.scriptDone);
        assertEquals(0, Kart.scriptStage);
        assertEquals(0, Kart.scriptStep);
        assertEquals(Engine.captions[0][0], Engine.currentCaption);
        Set<GameObject> inLayers = new HashSet<GameObject>();
        for (GameObject layer : GameObject.layers) {
            for (GameObject o = layer; o != null; o = o.next) {
                inLayers.add(o);
            }
        }
        assertEquals(new HashSet<GameObject>(Arrays.asList(Engine.player1, Engine.player2, Engine.referee)),
                inLayers);
    }
}
