import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Submission holds, knock-down and get-up, ropes and turnbuckle. Its step, newMatch
 * and tap also serve SpecialTest, AiTest and MatchEndTest.
 */
public class GroundTest {

        static void hold(int code) {
        Host.press(code);
        Host.tick(1);
        Host.release(code);
    }

    /** A match, the AI parked, the player at (x, y) units. */
    static Kart match(int x, int y) throws Exception {
        Host.newMatch();
        Engine.aiPaused = true;
        Kart.lastActionTime = 0; // the 100 ms pause after an earlier test's move is over
        Engine.player1.setPosFixed(x, y, 0);
        return Engine.player1;
    }

    static Kart knockedDown() throws Exception {
        Kart p = match(0, 0);
        p.setState2(14);
        p.playAnim(66, true);
        return p;
    }

    /** The player holds 0 beside the lying AI: the submission hold. */
    static void applyHold(int opponentHealth) throws Exception {
        match(0, 0);
        Engine.player2.setPosFixed(20, 20, 0);
        Engine.player2.setState2(14);
        Engine.player2.health = opponentHealth;
        hold(Canvas.KEY_NUM0);
    }

    // 0 by a lying opponent applies the hold; mashing 0 fills the meter: he submits.
    @Test
    public void key0AppliesTheHoldAndMashing0MakesAWeakOpponentSubmit() throws Exception {
        applyHold(5000);
        assertEquals(54, Engine.player1.action);
        assertEquals(55, Engine.player2.action);
        assertTrue(Engine.holdActive);
        for (int i = 0; i < 30 && Engine.player1.action == 54; i++) {
            Host.tap(Canvas.KEY_NUM0);
        }
        assertTrue(Engine.struggleEscaped());
        assertEquals(75, Engine.player1.action);
        assertEquals(76, Engine.player2.action);
        assertFalse(Engine.holdActive);
    }

    // A healthy opponent drains the meter; empty for 1 s, the hold ends in a slam (93/94).
    @Test
    public void aHealthyOpponentDrainsTheMeterAndTheHoldEndsInASlam() throws Exception {
        applyHold(102400);
        Host.tick(6);
        assertTrue(Engine.struggleMeter <= 0);
        assertEquals(54, Engine.player1.action); // not before 1 s
        Engine.struggleStart -= 1000;
        Host.tick(1);
        assertEquals(93, Engine.player1.action);
        assertEquals(94, Engine.player2.action);
        assertTrue(Engine.player2.health < 102400);
        assertFalse(Engine.holdActive);
    }

    /** The AI holds the lying player (54/55). */
    static void heldByTheAi() throws Exception {
        match(0, 0);
        Engine.aiPaused = false;
        Engine.player2.setPosFixed(20, 20, 0);
        Engine.player1.setState2(14);
        Engine.player2.setState2(54);
        Engine.player2.state2 = 6; // the AI's hold state
        assertEquals(55, Engine.player1.action);
    }

    // The held player mashes FIRE to break free (94/93); without it the meter empties and
    // he submits (76/75).
    @Test
    public void theHeldPlayerMashesFireToEscapeOrSubmits() throws Exception {
        heldByTheAi();
        for (int i = 0; i < 30 && Engine.player1.action == 55; i++) {
            Host.tap(Host.key(Canvas.FIRE));
        }
        assertEquals(94, Engine.player1.action);
        assertEquals(93, Engine.player2.action);
        assertFalse(Engine.holdActive);

        heldByTheAi();
        for (int i = 0; i < 120 && Engine.player1.action == 55; i++) {
            Host.tick(1);
        }
        assertTrue(Engine.struggleBroken());
        assertEquals(76, Engine.player1.action);
        assertEquals(75, Engine.player2.action);
    }

    // A knocked-down player stays down until FIRE is mashed past the get-up counter.
    @Test
    public void aKnockedDownPlayerMashesFireToGetUp() throws Exception {
        Kart p = knockedDown();
        Kart.getUpTimer = 30; // as a knockdown sets it
        Kart.landFaceDown = false;
        Host.tick(10);
        assertEquals(14, p.action);
        for (int i = 0; i < 4; i++) {
            Host.tap(Host.key(Canvas.FIRE));
        }
        assertEquals(2, Kart.getUpTimer);
        assertEquals(66, p.frameSet);
        Host.tap(Host.key(Canvas.FIRE));
        assertTrue(Kart.getUpTimer < 0);
        Host.tick(1);
        assertEquals(72, p.frameSet);
        Host.tickWhile(p, 14, 40);
        assertEquals(0, p.action);
    }

    // A fall that reaches the mat exactly lands the wrestler (14).
    @Test
    public void aFallThatReachesTheMatExactlyLands() throws Exception {
        Kart p = match(0, 0);
        p.position[2] = 3584; // one step of gravity above the mat
        p.fallSpeed = 0;
        Host.tick(1);
        assertEquals(14, p.action);
        assertEquals(0, p.position[2]);
    }

    // UP or DOWN held while lying rolls (105 / 106) one way or the other, then lies again.
    @Test
    public void upOrDownWhileLyingRolls() throws Exception {
        int[] keys = {Canvas.UP, Canvas.DOWN};
        for (int r = 0; r < 2; r++) {
            Kart p = knockedDown();
            hold(Host.key(keys[r]));
            assertEquals(105 + r, p.action);
            Host.tickWhile(p, 105 + r, 40);
            assertEquals(14, p.action);
            assertEquals(r == 0 ? -1 : 1, Integer.signum(p.position[1]));
        }
    }

    // '*' at the ropes climbs out (87, outside below the ring); '*' outside climbs back (88).
    @Test
    public void starLeavesTheRingAtTheRopesAndReentersFromOutside() throws Exception {
        Kart p = match(0, 86);
        Host.tick(1);
        assertEquals(3, p.zone);
        Host.tap(Canvas.KEY_STAR);
        assertEquals(87, p.action);
        Host.tickWhile(p, 87, 40);
        assertTrue(p.airborne);
        assertEquals(-20480, p.position[2]);
        assertTrue(Engine.timerEnabled); // the ring-out count runs
        assertEquals(10, Engine.remainingTime());
        Host.tick(1);
        assertEquals(6, p.zone);
        Host.tap(Canvas.KEY_STAR);
        assertEquals(88, p.action);
        Host.tickWhile(p, 88, 40);
        assertFalse(p.airborne);
        assertEquals(0, p.position[2]);
        assertFalse(Engine.timerEnabled); // and stops
    }

    // '#' in a corner climbs the turnbuckle (8 -> 9); FIRE dives (10) onto the opponent
    // standing 40 units away, who is knocked down and hurt.
    @Test
    public void poundInACornerClimbsAndFireDivesOntoTheOpponent() throws Exception {
        Kart p = match(80, 80);
        Engine.player2.setPosFixed(40, 40, 0);
        Host.tick(1);
        assertEquals(4, p.zone);
        Host.tap(Canvas.KEY_POUND);
        assertEquals(8, p.action);
        Host.tickWhile(p, 8, 40);
        assertEquals(9, p.action);
        assertEquals(92160, p.position[0]);
        Host.tap(Host.key(Canvas.FIRE));
        assertEquals(10, p.action);
        for (int i = 0; i < 40 && Engine.player2.health == 102400; i++) {
            Host.tick(1);
        }
        assertTrue("the dive never reached him", Engine.player2.health < 102400);
        assertTrue(Engine.player2.action == 46 || Engine.player2.action == 14);
    }

    // DOWN on the turnbuckle climbs down (72) into the ring; '#' away from a corner, or with
    // The opponent close, taunts (53) and adds 5 units to the gauge.
    @Test
    public void downClimbsDownAndPoundElsewhereTaunts() throws Exception {
        Kart p = match(-80, -80);
        Host.tick(1);
        Host.tap(Canvas.KEY_POUND);
        Host.tickWhile(p, 8, 40);
        assertEquals(9, p.action);
        Host.tap(Host.key(Canvas.DOWN));
        assertEquals(72, p.action);
        Host.tickWhile(p, 72, 40);
        assertEquals(0, p.action);
        assertTrue(p.position[0] > -92160 && p.position[0] < 0); // off the post, in the ring
        assertEquals(0, p.position[2]);

        for (int at = 0; at <= 80; at += 80) {
            p = match(at, at);
            Engine.player2.setPosFixed(40 + at / 4, 40 + at / 4, 0); // far from 0, near 80
            p.gauge = 0;
            Host.tick(1);
            Host.tap(Canvas.KEY_POUND);
            assertEquals(53, p.action);
            assertEquals(5120, p.gauge);
        }
    }
}
