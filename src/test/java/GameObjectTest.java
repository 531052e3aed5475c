import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class GameObjectTest {

    private static final int L = 4; // a layer the game leaves empty

    @Rule
    public Timeout timeout = Timeout.seconds(10); // a broken layer list can loop forever

    /** An unlinked object at ground depth x - y (the screen row order). */
    private static GameObject at(int x, int y) {
        GameObject o = new GameObject(-1);
        o.setPosFixed(x, y, 0);
        return o;
    }

    /** The layer from head to tail; checks every back link on the way. */
    private static void assertOrder(int layer, GameObject... expected) {
        GameObject prev = null;
        int i = 0;
        for (GameObject o = GameObject.layers[layer]; o != null; o = o.next, i++) {
            assertTrue("too long", i < expected.length);
            assertSame("at " + i, expected[i], o);
            assertSame("prev at " + i, prev, o.prev);
            prev = o;
        }
        assertEquals(expected.length, i);
    }

    // Layer lists insert by depth (pinned last on a tie), refuse a second insert, unlink cleanly.
    @Test
    public void layersKeepDepthOrder() throws Exception {
        Host.boot();
        GameObject.layers[L] = null;
        GameObject a = at(10, 0);
        GameObject b = at(-5, 0);
        GameObject c = at(20, 0);
        GameObject d = at(10, 0);
        d.pinned = true;
        for (GameObject o : new GameObject[] {a, b, c, d}) {
            GameObject.insertIntoLayer(L, o);
        }
        assertOrder(L, b, a, d, c);
        GameObject.insertIntoLayer(L, a); // already in the layer: refused
        assertEquals(L, a.layerIndex);
        assertOrder(L, b, a, d, c);

        GameObject.removeFromLayer(L, a); // middle
        GameObject.removeFromLayer(L, a); // again: nothing happens
        GameObject.removeFromLayer(1, b); // not in layer 1: nothing happens
        assertOrder(L, b, d, c);
        GameObject.removeFromLayer(L, b); // head
        assertOrder(L, d, c);
        GameObject.removeFromLayer(L, c); // tail
        GameObject.removeFromLayer(L, d); // last
        assertOrder(L);
        assertEquals(-1, d.layerIndex);
    }

    // sortLayer moves the depth-sorted objects that changed place back into depth order.
    @Test
    public void sortLayerReordersMovedObjects() throws Exception {
        Host.boot();
        GameObject.layers[L] = null;
        GameObject a = at(0, 0);
        GameObject b = at(10, 0);
        GameObject c = at(20, 0);
        for (GameObject o : new GameObject[] {a, b, c}) {
            o.depthSort = true;
            GameObject.insertIntoLayer(L, o);
        }
        a.setPosFixed(30, 0, 0); // the head walks to the front
        c.setPosFixed(-10, 0, 0); // the tail walks to the back
        GameObject.sortLayer(L);
        assertOrder(L, c, b, a);
        GameObject.layers[L] = null;
    }

    // A one-shot animation ends exactly on its last frame's last tick and holds; a loop never ends.
    @Test
    public void animationTiming() throws Exception {
        Host.newMatch();
        Engine.pause();
        GameObject o = new GameObject(-1);
        o.actorData = Engine.sheets[1]; // wrestler sheet: 16 frames of 1 tick per set
        int frames = o.actorData.getAnimLength(0);
        assertEquals(16, frames);
        o.playAnim(0, false);
        for (int i = 1; i < frames; i++) {
            o.advanceFrame();
            assertFalse("tick " + i, o.isLastFrame());
        }
        o.advanceFrame();
        assertTrue(o.isLastFrame());
        o.advanceFrame();
        assertTrue(o.isLastFrame());
        assertEquals(frames - 1, o.frame);

        o.playAnim(0, true);
        for (int i = 0; i < 3 * frames; i++) {
            assertFalse(o.isLastFrame());
            o.advanceFrame();
        }
        assertEquals(0, o.frame); // wrapped three times
    }

    // Frames advance only on ticks that frameSkip divides; an actor asked again for its loop keeps its place.
    @Test
    public void frameSkipAndReplayedLoops() throws Exception {
        Host.newMatch();
        Kart k = Engine.player1;
        k.playAnim(5, true);
        Engine.frameSkip = 2;
        Engine.frameCounter = 1;
        k.advanceFrame();
        assertEquals(0, k.frame);
        Engine.frameCounter = 2;
        k.advanceFrame();
        assertEquals(1, k.frame);
        Engine.frameSkip = 1;
        k.advanceFrame();
        k.playAnim(5, true); // as the game does every tick while walking
        assertEquals(2, k.frame);
    }
}
