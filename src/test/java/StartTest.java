import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void theHostShowsTheStartScreenThenAKeyLeadsIntoTheGame() throws Exception {
        Host.boot();
        assertTrue(Host.firstScreen instanceof AdvertTorpedoLi);
        assertSame(GloftLucha.gameScreen, Host.gameScreen);
        assertEquals(3, Engine.player1.state);
    }
}
