/*
 * Boots the host and checks the start screen and the shared game screen, then destroys and
 * relaunches the MIDlet headlessly, pauses and resumes it on the start screen, and presses a key
 * to confirm the game screen appears and keeps ticking.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class StartTest {

    @Test
    public void theHostShowsTheStartScreenThenAKeyLeadsIntoTheGame() throws Exception {
        Host.boot();
        assertTrue(Host.firstScreen instanceof AdvertTorpedoLi);
        assertSame(GloftLucha.gameScreen, Host.gameScreen);
        assertEquals(3, Engine.player1.state);

        // A host pause and resume on the start screen: a key still leads into the running game.
        MIDletBridge.getMIDletAccess(GloftLucha.instance).destroyApp(true);
        // A fresh launch after destroyApp brings the start screen back for the pause-resume check.
        Headless.main(new String[] {"--appclassloader", "system", "ExtendTorpedoMidlet"});
        Displayable start = Host.waitForScreen(null);
        GloftLucha.instance.pauseApp();
        GloftLucha.instance.startApp();
        ((AdvertTorpedoLi) start).keyPressed(Canvas.KEY_NUM5);
        Displayable game = Host.waitForScreen(start);
        assertSame(GloftLucha.gameScreen, game);
        // A frame counter that changes across the 300 ms sleep shows the game loop is running
        // after the resume.
        int ticks = Engine.frameCounter;
        Thread.sleep(300);
        assertNotEquals(ticks, Engine.frameCounter);
    }
}
