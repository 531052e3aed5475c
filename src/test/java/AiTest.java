import static org.junit.Assert.*;

import org.junit.Test;

/** The AI opponent. */
public class AiTest {

    // think/updateState: the AI picks a plan (AI state 1), closes in on the weakened player
    // lying on the mat and attacks him: a hold (player 55) or a ground strike (player 91).
    @Test
    public void theAiClosesInOnALyingPlayerAndActsOnHim() throws Exception {
        Host.newMatch();
        Engine.aiPaused = false;
        Kart p = Engine.player1;
        Kart ai = Engine.player2;
        p.setPosFixed(-10, -10, 0);
        ai.setPosFixed(20, 20, 0); // within 58 units: no corner climb first
        ai.resetState2();
        p.setState2(14);
        p.playAnim(66, true);
        p.health = 10000;
        int start = Engine.distance(p.position, ai.position);
        boolean planned = false;
        int closest = start;
        for (int i = 0; i < 60 && p.action == 14; i++) {
            Host.tick(1);
            planned |= ai.state2 == 1;
            closest = Math.min(closest, Engine.distance(p.position, ai.position));
        }
        assertTrue(planned);
        assertTrue(closest < start);
        assertTrue("player action " + p.action, p.action == 55 || p.action == 91);
    }

    // chooseTactic: the grace period after the bell (-1 at level 1, 0 at level 2), then
    // opponent outside the ring -> 3, self outside (alone or with him) -> 4.
    @Test
    public void chooseTacticFollowsTheClockAndWhoIsOutsideTheRing() throws Exception {
        Host.newMatch();
        Kart ai = Engine.player2;
        Engine.difficultyLevel = 1;
        Engine.roundStartTime = System.currentTimeMillis();
        assertEquals(-1, ai.chooseTactic());
        Engine.difficultyLevel = 2;
        assertEquals(0, ai.chooseTactic());
        Engine.difficultyLevel = 1;
        Engine.roundStartTime -= 6000;
        Engine.player1.airborne = true;
        assertEquals(3, ai.chooseTactic());
        ai.airborne = true;
        assertEquals(4, ai.chooseTactic());
        Engine.player1.airborne = false;
        assertEquals(4, ai.chooseTactic());
    }

    // state 32 plans two waypoints and state 9 walks them, even after a route
    // that ended (waypoint index -1).
    @Test
    public void state32WalksItsWaypointsAfterAFinishedRoute() throws Exception {
        Host.newMatch();
        Engine.aiPaused = false;
        Kart ai = Engine.player2;
        Engine.player1.setPosFixed(-40, -40, 0);
        ai.setPosFixed(40, 40, 0);
        ai.state2 = 32;
        ai.cooldown = 999;
        ai.waypointIndex = -1;
        Host.tick(1);
        assertEquals(9, ai.state2);
        int d = Engine.distance(ai.waypoints[0], ai.position);
        Host.tick(3);
        assertTrue(Engine.distance(ai.waypoints[0], ai.position) < d);
    }

    // Engine.aiPaused parks an AI in a plan of its own (chasing, state 12) in state 10;
    // unpaused it keeps the plan.
    @Test
    public void aiPausedParksTheAiInState10() throws Exception {
        for (int paused = 0; paused < 2; paused++) {
            Host.newMatch();
            Engine.aiPaused = paused == 1;
            Kart ai = Engine.player2;
            ai.state2 = 12;
            ai.cooldown = 50;
            ai.moveTimer = 0;
            Host.tick(1);
            assertEquals(paused == 1 ? 10 : 12, ai.state2);
        }
    }
}
