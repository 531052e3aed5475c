import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Strikes, combos and damage; the grab, lock-up tug, tie-up choices and holds. */
public class FightTest {

    static final int FULL = 102400;
    /** damageTable[0][0] (= [0][4]) 5120, +10% per attack unit, -5% per defence unit (2 each). */
    static final int HIT = 5529;
    static Kart p, o;

    /** A new match, the AI parked; state2 36 also keeps it from countering the first strike. */
    static void match(int px, int ox) throws Exception {
        MovementTest.match(px, px, ox, ox);
        p = MovementTest.p;
        o = MovementTest.o;
        o.state2 = 36;
        Kart.lastActionTime = 0;
    }

    /** Walks player1 into the opponent until the grab (92) connects. */
    static void grab() {
        Host.press(Host.key(Canvas.RIGHT));
        Host.tickWhile(p, 0, 8);
        Host.release(Host.key(Canvas.RIGHT));
        assertEquals(92, p.action);
        Host.tickWhile(p, 92, 8);
    }

    /** Grab, win the lock-up by mashing FIRE, wait out the input lock: the tie-up (1). */
    static void tieUp() throws Exception {
        match(-14, 14);
        grab();
        for (int i = 0; i < 10 && p.action == 2; i++) {
            Host.tap(Host.key(Canvas.FIRE));
        }
        assertEquals(1, p.action);
        Host.tick(12);
    }

    // FIRE next to the AI strikes (41); the jab lowers its health through takeDamage.
    @Test
    public void fireStrikesTheNearbyOpponent() throws Exception {
        match(-12, 12);
        Host.tap(Host.key(Canvas.FIRE));
        assertEquals(41, p.action);
        assertEquals(42, p.frameSet);
        Host.tick(4);
        assertEquals(48, o.action);
        assertEquals(FULL - HIT, o.health);
    }

    // FIRE chains 42, 46, then 44 or 48, each one landing; far away it whiffs (81).
    @Test
    public void fireChainsAndWhiffsOutOfRange() throws Exception {
        match(-12, 12);
        int[] anims = new int[3];
        for (int i = 0; i < 3; i++) {
            Host.tap(Host.key(Canvas.FIRE));
            assertEquals(41, p.action);
            anims[i] = p.frameSet;
            Host.tickWhile(p, 41, 30);
            Host.tickWhile(o, 48, 30); // until its stun (120) begins: entering it drops the keys
            assertEquals(FULL - (i + 1) * HIT, o.health);
        }
        assertEquals(42, anims[0]);
        assertEquals(46, anims[1]);
        assertTrue(anims[2] == 44 || anims[2] == 48);
        assertEquals(0, p.attackStage);

        match(-40, 40);
        Host.tap(Host.key(Canvas.FIRE));
        assertEquals(81, p.action);
        Host.tick(20);
        assertEquals(FULL, o.health);
    }

    // On side 1 the toward diagonals 9/3 chain kicks (46) and punches (42 as the
    // second hit); the away diagonals 1/7 give one heavy punch (44) or kick (48).
    @Test
    public void diagonalKeysPickTheirStrikes() throws Exception {
        match(-12, 12);
        int[][] keyAnim = {{Canvas.KEY_NUM9, 46}, {Canvas.KEY_NUM3, 42}, {Canvas.KEY_NUM1, 44},
            {Canvas.KEY_NUM7, 48}};
        for (int[] ka : keyAnim) {
            p.setPosFixed(-12, -12, 0);
            o.setPosFixed(12, 12, 0);
            Host.tick(1);
            int hp = o.health;
            Host.tap(ka[0]);
            assertEquals(41, p.action);
            assertEquals(ka[1], p.frameSet);
            Host.tickWhile(p, 41, 30);
            Host.tickWhile(o, 48, 30); // until its stun (120) begins: entering it drops the keys
            assertTrue("hit by " + ka[1], o.health < hp);
        }
    }

    // A whiff's combo stage drops back to 0 once 900 ms pass without a hit.
    @Test
    public void comboStageExpiresAfter900ms() throws Exception {
        match(-40, 40);
        Host.tap(Host.key(Canvas.FIRE));
        Host.tickWhile(p, 81, 30);
        Host.tick(1);
        assertEquals(1, p.attackStage);
        p.comboTimeMillis -= 1000;
        Host.tick(1);
        assertEquals(0, p.attackStage);
    }

    // takeDamage scales by the attrs and clamps at 0; the health bands.
    @Test
    public void damageScalingAndHealthBands() throws Exception {
        match(-40, 40);
        o.takeDamage(10240);
        assertEquals(FULL - 11057, o.health); // +2040 (attack 2), then -1223 (defence 2)
        p.attrs[0] = 0;
        o.attrs[1] = 0;
        o.takeDamage(10240);
        assertEquals(FULL - 11057 - 10240, o.health);
        o.health = 3000;
        o.takeDamage(10240);
        assertEquals(0, o.health);
        int[][] bands = {{FULL, 0, 1}, {61441, 0, 1}, {61440, 1, 1}, {51200, 1, 2}, {25601, 1, 2},
            {25600, 1, 3}, {20480, 2, 3}, {0, 2, 3}};
        for (int[] b : bands) {
            o.health = b[0];
            assertEquals("band of " + b[0], b[1], Kart.healthBand(b[0]));
            assertEquals("level of " + b[0], b[2], o.getHealthLevel(0));
        }
    }

    // Walking into the AI grabs (92) into the lock-up (2); mashing FIRE fills the tug
    // through updateMeter until the player wins the tie-up (1).
    @Test
    public void walkingIntoTheOpponentGrabsAndMashingWinsTheTieUp() throws Exception {
        match(-14, 14);
        grab();
        assertEquals(2, p.action);
        assertEquals(56, o.action);
        Host.tap(Host.key(Canvas.FIRE));
        assertTrue(Kart.tugBalance > 0);
        for (int i = 0; i < 10 && p.action == 2; i++) {
            Host.tap(Host.key(Canvas.FIRE));
        }
        assertEquals(1, p.action);
        assertEquals(56, o.action);
    }

    // Without mashing the tug drains below -tugLimit and the AI wins it (79).
    @Test
    public void theTugDrainsWithoutMashing() throws Exception {
        match(-14, 14);
        grab();
        Host.tick(3);
        assertTrue(Kart.tugBalance < 0);
        Host.tickWhile(p, 2, 30);
        assertEquals(79, p.action);
        assertEquals(0, Kart.tugBalance);
    }

    // The tie-up choices: UP, toward and away pick moves 0/1/2 (84/85, the victim
    // hurt and down), 0 whips the opponent to the ropes (110/111).
    @Test
    public void tieUpChoicesLeadToMovesOrTheWhip() throws Exception {
        int[] keys = {Canvas.UP, Canvas.RIGHT, Canvas.LEFT};
        for (int move = 0; move < 3; move++) {
            tieUp();
            Host.tap(Host.key(keys[move]));
            assertEquals(84, p.action);
            assertEquals(85, o.action);
            assertEquals(move, Kart.specialIndex);
            assertEquals(move == 0 ? "SUPLEX" : null, Engine.moveName);
            Host.tickWhile(p, 84, 40);
            assertTrue(o.health < FULL);
            assertEquals(14, o.action);
        }
        tieUp();
        Host.tap(Canvas.KEY_NUM0);
        assertEquals(110, p.action);
        assertEquals(111, o.action);
    }

    // A tie-up left alone for 5 s breaks apart (98/99) and the pair drift apart.
    @Test
    public void theTieUpTimesOutAfterFiveSeconds() throws Exception {
        tieUp();
        Kart.grabStartTime -= 5001;
        Host.tick(1);
        assertEquals(98, p.action);
        assertEquals(99, o.action);
        int d = Engine.distance(p.position, o.position);
        Host.tick(3);
        assertTrue(Engine.distance(p.position, o.position) > d);
    }

    // In a grapple hold each FIRE plays the damaging step (138) that hurts the
    // victim once; the hold waits for the next FIRE, and after 4 steps the pair separate.
    @Test
    public void holdLoopHurtsOncePerFireAndSeparatesAfterFour() throws Exception {
        // Outside the safe zone the row is 0 (135 opening, 141 loop, 138 damaging step).
        MovementTest.match(-62, -12, -38, 12);
        p = MovementTest.p;
        o = MovementTest.o;
        Kart.lastActionTime = 0;
        o.cooldown = 999;
        o.setState2(120); // stunned: the grab goes straight to the tie-up with a row
        o.holdUntil = System.currentTimeMillis() + 60000;
        grab();
        assertEquals(1, p.action);
        assertEquals(0, Kart.grappleType);
        Host.tick(20);
        assertEquals(141, p.frameSet);
        for (int i = 1; i <= 3; i++) {
            Host.tap(Host.key(Canvas.FIRE));
            assertEquals(138, p.frameSet);
            Host.tick(40);
            assertEquals("health after step " + i, FULL - i * HIT, o.health);
            assertEquals("still holding after step " + i, 1, p.action);
        }
        Host.tap(Host.key(Canvas.FIRE));
        Host.tickWhile(p, 1, 30);
        assertEquals(98, p.action);
        assertEquals(99, o.action);
        assertEquals(FULL - 4 * HIT, o.health);
    }
}
