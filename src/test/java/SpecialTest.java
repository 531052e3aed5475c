import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Special moves through the button prompt. */
public class SpecialTest {

    /** The prompt's answers 0..4. */
    private static final int[] ANSWER = {Canvas.UP, Canvas.LEFT, Canvas.FIRE, Canvas.RIGHT, Canvas.DOWN};

    static int key(int answer) {
        return GloftLucha.gameScreen.getKeyCode(ANSWER[answer % 5]);
    }

    static void answerAll() {
        for (int i = 0; i < 8 && Engine.promptActive; i++) {
            Host.tap(key(Engine.promptSequence[Engine.promptStep]));
        }
    }

    /** The player, gauge at the given value, walks into the parked AI: a grab. */
    static void grab(int gauge) throws Exception {
        Host.newMatch();
        Engine.aiPaused = true;
        Engine.player1.setPosFixed(0, 0, 0);
        Engine.player2.setPosFixed(14, 14, 0);
        Engine.player1.gauge = gauge;
        Engine.player1.attrs[0] = 0; // unscaled damage
        Engine.player2.attrs[1] = 0;
        Kart.lastActionTime = 0; // the 100 ms pause after an earlier test's move is over
        int right = GloftLucha.gameScreen.getKeyCode(Canvas.RIGHT);
        Host.press(right);
        for (int i = 0; i < 10 && Engine.player1.action != 18 && Engine.player1.action != 2; i++) {
            Host.tick(1);
        }
        Host.release(right);
    }

    static void stepUntilHurt(Kart k) {
        for (int i = 0; i < 20 && k.health == 102400; i++) {
            Host.tick(1);
        }
    }

    // A full gauge turns a grab into the prompt; the right keys land the special (25600).
    @Test
    public void aGrabWithAFullGaugeOpensThePromptAndTheRightKeysLandTheSpecial() throws Exception {
        grab(51200);
        assertEquals(18, Engine.player1.action);
        assertEquals(56, Engine.player2.action);
        assertTrue(Engine.promptActive);
        assertEquals(0, Engine.player1.gauge);
        // A key held down answers once: lastKey lasts one tick.
        int first = key(Engine.promptSequence[0]);
        Host.press(first);
        Host.tick(3);
        Host.release(first);
        assertEquals(1, Engine.promptStep);
        assertTrue(Engine.promptActive);
        answerAll();
        assertEquals(84, Engine.player1.action);
        assertEquals(14 + Kart.DIRECTION_ORDER[Engine.player1.profileIndex], Kart.specialIndex);
        assertEquals(85, Engine.player2.action);
        stepUntilHurt(Engine.player2);
        assertEquals(102400 - 25600, Engine.player2.health);
    }

    // A wrong key fails the prompt: the pair separate (98/99), nobody is hurt.
    @Test
    public void aWrongKeyFailsThePrompt() throws Exception {
        grab(51200);
        Host.tap(key(Engine.promptSequence[0] + 1));
        assertTrue(Engine.promptFailed);
        assertEquals(98, Engine.player1.action);
        assertEquals(99, Engine.player2.action);
        assertEquals(0, Engine.player1.gauge);
        Host.tick(20);
        assertEquals(102400, Engine.player2.health);
    }

    // A gauge short of full makes the same grab an ordinary lock-up (2), no prompt.
    @Test
    public void aGaugeShortOfFullGivesAnOrdinaryGrab() throws Exception {
        grab(51199);
        assertEquals(2, Engine.player1.action);
        assertFalse(Engine.promptActive);
        assertEquals(51199, Engine.player1.gauge);
    }

    /** The AI, gauge full, decides on its special (AI state 25): the player defends. */
    static void aiSpecial() throws Exception {
        Host.newMatch();
        Engine.aiPaused = false;
        Engine.player1.setPosFixed(0, 0, 0);
        Engine.player2.setPosFixed(14, 14, 0);
        Engine.player2.attrs[0] = 0;
        Engine.player1.attrs[1] = 0;
        Engine.player2.gauge = Engine.gaugeLimit;
        Engine.player2.state2 = 25;
        Host.tick(1);
        assertEquals(18, Engine.player2.action);
        assertEquals(56, Engine.player1.action);
        assertTrue(Engine.player1.pendingLink);
        assertTrue(Engine.promptActive);
    }

    // Against the AI's special, completing the prompt escapes (99/98); failing it lets the
    // Special land on the player.
    @Test
    public void thePlayerDefendsTheAiSpecialThroughThePrompt() throws Exception {
        aiSpecial();
        answerAll();
        assertEquals(99, Engine.player1.action);
        assertEquals(98, Engine.player2.action);
        Host.tick(20);
        assertEquals(102400, Engine.player1.health);

        aiSpecial();
        Host.tap(key(Engine.promptSequence[0] + 1));
        assertEquals(84, Engine.player2.action);
        assertEquals(85, Engine.player1.action);
        stepUntilHurt(Engine.player1);
        assertEquals(102400 - 25600, Engine.player1.health);
    }
}
