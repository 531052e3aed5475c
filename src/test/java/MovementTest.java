import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Movement, ring zones and clamps; the charge, run, bump and rope rebound. */
public class MovementTest {

    static final int U = 1024;
    static Kart p, o;

    /** A new match with the AI parked (no tactic before roundStartTime) and both placed. */
    static void match(int px, int py, int ox, int oy) throws Exception {
        Host.newMatch();
        Engine.aiPaused = true;
        Engine.roundStartTime = System.currentTimeMillis() + 3600000L;
        p = Engine.player1;
        o = Engine.player2;
        o.lastCornerMoveTime = System.currentTimeMillis();
        p.setPosFixed(px, py, 0);
        o.setPosFixed(ox, oy, 0);
        Host.tick(1);
    }

    /** Puts player1 outside the ring, on the floor 20 units down, as action 87 leaves it. */
    static void putOutside(int x, int y) {
        GameObject.removeFromLayer(1, p);
        p.airborne = true;
        p.bottomSide = x < y;
        GameObject.insertIntoLayer(x < y ? 0 : 2, p);
        p.setPosFixed(x, y, -20);
    }

    // The walk keys move player1 in their direction with the walk and side-step anims.
    @Test
    public void walkKeysMovePlayer1WithWalkAnims() throws Exception {
        match(0, 0, 40, 40);
        int x = p.position[0], y = p.position[1];
        Host.press(Host.key(Canvas.RIGHT));
        Host.tick(4);
        assertTrue(p.position[0] > x && p.position[1] > y);
        assertEquals(5, p.frameSet);
        Host.release(Host.key(Canvas.RIGHT));
        x = p.position[0];
        y = p.position[1];
        Host.press(Host.key(Canvas.LEFT));
        Host.tick(4);
        assertTrue(p.position[0] < x && p.position[1] < y);
        assertEquals(7, p.frameSet);
        Host.release(Host.key(Canvas.LEFT));
        x = p.position[0];
        y = p.position[1];
        Host.press(Host.key(Canvas.UP));
        Host.tick(4);
        Host.release(Host.key(Canvas.UP));
        assertTrue(p.position[0] < x && p.position[1] > y);
        assertTrue(p.frameSet >= 52 && p.frameSet <= 55);
        assertEquals(0, p.action);
    }

    // A double tap of LEFT dashes (run action 13 along direction 8).
    @Test
    public void doubleTapDashes() throws Exception {
        match(0, 0, 40, 40);
        Host.tap(Host.key(Canvas.LEFT));
        Host.press(Host.key(Canvas.LEFT));
        Host.tick(1);
        Host.release(Host.key(Canvas.LEFT));
        assertEquals(13, p.action);
        assertTrue(p.attacking);
        assertEquals(8, p.direction);
        int x = p.position[0];
        Host.tick(2);
        assertTrue(x - p.position[0] > 2 * 6000); // faster than any walk
    }

    // updateZone's codes in the ring; the ropes and corners clamp a walk into them.
    @Test
    public void ringZonesAndTheRopeAndCornerClamps() throws Exception {
        int[][] spots = {{0, 0, 1}, {90, 0, 3}, {0, -90, 3}, {75, 75, 4}, {-75, 75, 4}};
        match(0, 0, -40, -40);
        for (int[] s : spots) {
            p.setPosFixed(s[0], s[1], 0);
            Host.tick(1);
            assertEquals("zone at " + s[0] + "," + s[1], s[2], p.zone);
        }
        // Along the right rope: x never passes the rope limit 94720 + 8192.
        p.setPosFixed(60, -60, 0);
        Host.press(Host.key(Canvas.RIGHT));
        boolean onRopes = false;
        for (int i = 0; i < 25; i++) {
            Host.tick(1);
            onRopes |= p.zone == 3;
            assertTrue("x " + p.position[0], p.position[0] <= 94720 + 8192);
        }
        assertTrue(onRopes);
        // Let go: the elastic ropes (keepInBounds) push player1 back into the ring.
        Host.release(Host.key(Canvas.RIGHT));
        Host.tick(6);
        assertEquals(1, p.zone);
        // Into a corner: both coordinates stop at 81408.
        p.setPosFixed(60, 60, 0);
        o.setPosFixed(-40, -40, 0);
        Host.press(Host.key(Canvas.RIGHT));
        Host.tick(25);
        Host.release(Host.key(Canvas.RIGHT));
        assertEquals(4, p.zone);
        assertEquals(81408, p.position[0]);
        assertEquals(81408, p.position[1]);
    }

    // Outside the ring (zones 5/6/9) the wrestler is kept off the ring block
    // (keepInsideBounds) and inside the walls (keepInsideWalls).
    @Test
    public void outsideZonesKeepOffTheRingAndInsideTheWalls() throws Exception {
        match(0, 0, -40, -40);
        putOutside(150, 0);
        int[][] spots = {{150 * U, 0, 5}, {121344, 0, 6}, {121344, -98 * U, 9}};
        for (int[] s : spots) {
            p.position[0] = s[0];
            p.position[1] = s[1];
            Host.tick(1);
            assertEquals("zone at " + s[0] + "," + s[1], s[2], p.zone);
        }
        // Walking at the ring from outside: it slides along the block's edge, never into it.
        p.setPosFixed(136, 0, -20);
        Host.press(Host.key(Canvas.LEFT));
        Host.tick(15);
        Host.release(Host.key(Canvas.LEFT));
        assertEquals(121344, p.position[0]);
        assertTrue(p.position[1] < -30 * U);
        // Walking at the wall: x stops at 168960.
        p.setPosFixed(160, 0, -20);
        Host.press(Host.key(Canvas.RIGHT));
        Host.tick(10);
        Host.release(Host.key(Canvas.RIGHT));
        assertEquals(5, p.zone);
        assertEquals(168960, p.position[0]);
        assertTrue(p.airborne);
    }

    // Key 0 charges (action 13); the run knocks the opponent back: 19 / 20, then 120.
    @Test
    public void chargeBumpsTheOpponent() throws Exception {
        match(-40, -40, 40, 40);
        Host.tap(Canvas.KEY_NUM0);
        assertEquals(13, p.action);
        assertTrue(p.attacking);
        int[] before = Engine.copyOf(o.position);
        for (int i = 0; i < 60 && p.action != 19; i++) {
            Host.tick(1);
        }
        assertEquals(19, p.action);
        Host.tick(2);
        assertEquals(20, o.action);
        for (int i = 0; i < 30 && o.action == 20; i++) {
            Host.tick(1);
        }
        assertEquals(120, o.action);
        assertTrue(Engine.distance(before, o.position) > 10 * U);
    }

    // UP turns a dash by 90 degrees; the run bounces off the ropes (36) and
    // comes back charging at the opponent.
    @Test
    public void runTurnsAndReboundsOffTheRopes() throws Exception {
        match(-40, -40, 40, 40);
        Host.tap(Host.key(Canvas.LEFT));
        Host.press(Host.key(Canvas.LEFT));
        Host.tick(1);
        Host.release(Host.key(Canvas.LEFT));
        Host.press(Host.key(Canvas.UP));
        Host.tick(1);
        Host.release(Host.key(Canvas.UP));
        assertEquals(13, p.action);
        assertEquals(7, p.direction);
        assertEquals(0, p.velocity[1]);
        assertTrue(p.velocity[0] < 0);
        for (int i = 0; i < 20 && p.action == 13; i++) {
            Host.tick(1);
        }
        assertEquals(36, p.action);
        for (int i = 0; i < 30 && p.action == 36; i++) {
            Host.tick(1);
        }
        assertEquals(13, p.action);
        assertTrue(p.attacking);
        int d = Engine.distance(p.position, o.position);
        Host.tick(2);
        assertTrue(Engine.distance(p.position, o.position) < d);
    }
}
