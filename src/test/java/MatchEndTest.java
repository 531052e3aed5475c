import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Match end, the next opponent, the final scene. */
public class MatchEndTest {

    /** Engine's result delay (3.5 s of real time) and a little more. */
    private static final long RESULT_WAIT_MS = 3600;

    /** Paints a frame and counts the pixels of the ring's floor colour. */
    static int ringPixels() {
        Image img = Image.createImage(176, 208);
        GloftLucha.gameScreen.paint(img.getGraphics());
        int[] rgb = new int[176 * 208];
        img.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        int n = 0;
        for (int c : rgb) {
            n += (c & 0xFFFFFF) == 0x4A6FA5 ? 1 : 0;
        }
        return n;
    }

    /** The AI, opponent number profile, lies on the mat with no health left: the player wins. */
    static void knockOutTheAi(int profile) throws Exception {
        Engine.aiPaused = true;
        Engine.player2.profileIndex = profile;
        Engine.player2.health = 0;
        Engine.player2.setState2(14);
        Host.tick(1);
        assertEquals(82, Engine.player2.action);
        assertTrue(Engine.isMatchOver());
        Host.tick(1);
        assertEquals(75, Engine.player1.action);
        assertFalse(Engine.isMatchOver()); // handed out once
    }

    // The AI lying with no health cannot continue (82): the player wins (75).
    @Test
    public void theAiLyingWithNoHealthLosesAndThePlayerWins() throws Exception {
        Host.newMatch();
        knockOutTheAi(1);
        assertTrue(Engine.player2.action == 76 || Engine.player2.action == 82);
        assertEquals(0, Engine.endReason);
        assertSame(Engine.player1, Engine.focus);
    }

    // The player lying with no health loses (76, endReason 1); the AI celebrates (75).
    @Test
    public void thePlayerLyingWithNoHealthLoses() throws Exception {
        Host.newMatch();
        Engine.aiPaused = true;
        Engine.player1.health = 0;
        Engine.player1.setState2(14);
        Host.tick(1);
        assertEquals(76, Engine.player1.action);
        assertEquals(75, Engine.player2.action);
        assertEquals(1, Engine.endReason);
        assertFalse(Engine.isMatchOver());
    }

    // After the result the next opponent (nextOpponentIndex) steps in with full health;
    // After the last one no match follows but the final scene (the ring is no longer drawn).
    @Test
    public void afterEachResultTheNextOpponentComesThenTheFinalScene() throws Exception {
        Host.newMatch();
        int last = Engine.aiProfiles.length - 1;
        knockOutTheAi(last - 1);
        assertEquals(last, Engine.nextOpponentIndex());
        Thread.sleep(RESULT_WAIT_MS);
        Host.tick(1);
        assertEquals(last, Engine.player2.profileIndex);
        assertEquals(102400, Engine.player2.health);
        assertEquals(0, Engine.player2.action);
        assertEquals(0, Engine.player1.action);

        // The last one submits to a hold (no action 82 on the way).
        Engine.player1.setPosFixed(0, 0, 0);
        Engine.player2.setPosFixed(20, 20, 0);
        Engine.player2.setState2(14);
        Engine.player2.health = 5000;
        Kart.lastActionTime = 0;
        GroundTest.hold(Canvas.KEY_NUM0);
        for (int i = 0; i < 30 && Engine.player1.action == 54; i++) {
            Host.tap(Canvas.KEY_NUM0);
        }
        assertEquals(75, Engine.player1.action);
        assertEquals(-1, Engine.nextOpponentIndex());
        assertTrue(ringPixels() > 0);
        Thread.sleep(RESULT_WAIT_MS);
        Host.tick(3);
        assertEquals(0, ringPixels());
        assertEquals(last, Engine.player2.profileIndex);
        assertEquals(5000, Engine.player2.health);
    }
}
