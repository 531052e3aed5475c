import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;


import org.junit.After;
import org.junit.Test;

public class LifecycleTest {

    @After
    public void stopTheLoop() {
        Engine.pause();
    }

    /** Live threads running the game loop (Engine.run). */
    private static int loops() {
        int n = 0;
        for (StackTraceElement[] st : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : st) {
                if (e.getClassName().equals("Engine") && e.getMethodName().equals("run")) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    private static boolean ticksIn(int ms) throws InterruptedException {
        int before = Engine.frameCounter;
        Thread.sleep(ms);
        return Engine.frameCounter != before;
    }

    // pauseApp stops the game loop, startApp resumes it, and a second startApp adds no loop.
    @Test
    public void pauseStopsTheLoopAndStartResumesIt() throws Exception {
        Host.newMatch();
        Engine.aiPaused = true;
        GloftLucha midlet = GloftLucha.instance;
        midlet.startApp();
        midlet.startApp();
        assertTrue(ticksIn(300));
        assertEquals("game loops", 1, loops());
        midlet.pauseApp();
        Thread.sleep(150);
        assertFalse(ticksIn(300));
        assertEquals("game loops", 0, loops());
        midlet.startApp();
        assertTrue(ticksIn(300));
    }

    // Engine's clocks stand still over a pause (ring-out count, struggle clock, round start).
    @Test
    public void engineClocksStandStillOverAPause() throws Exception {
        Host.newMatch();
        Engine.aiPaused = true;
        GloftLucha.instance.startApp(); // the clocks start while the game runs
        Engine.startEffect(10, true); // a wrestler arrives outside: the ring-out count starts
        long round = Engine.roundStartTime;
        long struggle = Engine.struggleStart = System.currentTimeMillis();
        GloftLucha.instance.pauseApp();
        Thread.sleep(1050);
        GloftLucha.instance.startApp();
        Engine.pause();
        assertEquals(10, Engine.remainingTime());
        assertTrue(Engine.roundStartTime - round >= 1050);
        assertTrue(Engine.struggleStart - struggle >= 1050);
    }

    // The player's tie-up clock (5 s, Kart.grabStartTime) also stands still over a pause.
    @Test
    public void aPauseDoesNotBreakATieUp() throws Exception {
        Host.newMatch();
        Engine.aiPaused = true;
        Engine.player1.setState2(1); // the tie-up, entered as a connecting grab does
        Engine.player2.setState2(56);
        Engine.player2.state2 = 20;
        Host.tick(1);
        assertEquals(1, Engine.player1.action);
        Kart.grabStartTime -= 4600; // 4.6 s into the tie-up
        GloftLucha.instance.startApp(); // the game runs, then the phone pauses it for 0.6 s
        GloftLucha.instance.pauseApp();
        Thread.sleep(600);
        GloftLucha.instance.startApp();
        Engine.pause();
        Host.tick(1);
        assertEquals(1, Engine.player1.action);
    }

    // The script steps through its captions and animations; bit 13 skips it into the match.
    @Test
    public void theScriptRunsAndTheRightSoftKeySkipsIt() throws Exception {
        Host.newScript();
        Host.tick(22); // 21 ticks a step: the second step, walking forward
        assertEquals(0, Kart.scriptStage);
        assertEquals(1, Kart.scriptStep);
        assertEquals(5, Engine.player1.frameSet);
        assertEquals(Engine.captions[0][1], Engine.currentCaption);
        Host.tick(84); // the fifth step wraps: stage 1
        assertEquals(1, Kart.scriptStage);
        Host.tick(21);
        assertEquals(42, Engine.player1.frameSet); // the jab
        Engine.player1.health = 1000;
        Host.press(Host.RIGHT_SOFT);
        Host.tick(1);
        Host.release(Host.RIGHT_SOFT);
        assertTrue(Engine.scriptDone);
        assertMatchStarted();
    }

    // Left alone, the script plays its grapple, hold, throw and submission, then the match starts.
    @Test
    public void theScriptEndsByItselfIntoTheMatch() throws Exception {
        Host.newScript();
        Set<Integer> sets = new HashSet<Integer>();
        for (int i = 0; i < 3000 && Engine.player1.state == 3; i++) {
            Host.tick(1);
            sets.add(Engine.player1.frameSet);
        }
        for (int s : new int[] {5, 7, 54, 53, 42, 46, 44, 144, 147, 168, 100, 106}) {
            assertTrue("set " + s, sets.contains(s));
        }
        assertMatchStarted();
    }

    private static void assertMatchStarted() {
        assertEquals(1, Engine.player1.state);
        assertEquals(2, Engine.player2.state);
        assertEquals(102400, Engine.player1.health);
        assertEquals(1, Engine.player2.layerIndex);
        assertArrayEquals(new int[] {-40 << 10, -40 << 10, 0}, Engine.player1.position);
        assertArrayEquals(new int[] {40 << 10, 40 << 10, 0}, Engine.player2.position);
    }
}
