import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScreenTest {

    private static final int RED = 0xD83030; // palette 0 of the wrestler sheet: player1
    private static final int BLUE = 0x3060E0; // palette 1: player2
    private static final int GREY = 0x404040; // an empty bar

    private int w;
    private int ox;
    private int oy;
    private int[] px;

    /** Paints the game canvas into an image, as the loop's repaint does. */
    private void shot() {
        Engine e = GloftLucha.gameScreen;
        w = e.getWidth();
        int h = e.getHeight();
        ox = Math.max(0, (w - 176) / 2); // the 176x208 view is centred on the canvas
        oy = Math.max(0, (h - 208) / 2);
        Image img = Image.createImage(w, h);
        e.paint(img.getGraphics());
        px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
    }

    /** The colour at a point of the 176x208 view. */
    private int at(int x, int y) {
        return px[(oy + y) * w + ox + x] & 0xFFFFFF;
    }

    /** The view position of a wrestler's feet. */
    private static int[] feet(Kart k) {
        int[] s = Engine.toScreen(k.position);
        return new int[] {s[0] - Engine.cameraX, s[1] - Engine.cameraY};
    }

    // Each wrestler's box is drawn in its own palette where toScreen puts it.
    @Test
    public void theWrestlersAreDrawnWhereTheyStand() throws Exception {
        Host.newMatch();
        Engine.aiPaused = true;
        Engine.player1.setPosFixed(-60, -10, 0);
        Host.tick(1);
        shot();
        int[] p = feet(Engine.player1);
        int[] q = feet(Engine.player2);
        // The box is 16x40 above the feet, centred on them.
        assertEquals(RED, at(p[0], p[1] - 20));
        assertEquals(RED, at(p[0] - 6, p[1] - 38));
        assertEquals(RED, at(p[0] + 6, p[1] - 2));
        assertNotEquals(RED, at(p[0] - 10, p[1] - 20));
        assertNotEquals(RED, at(p[0], p[1] - 43));
        assertEquals(BLUE, at(q[0], q[1] - 20));
    }

    // The HUD's health bar shrinks with player1's health.
    @Test
    public void theHealthBarShrinksWithHealth() throws Exception {
        Host.newMatch();
        shot();
        assertNotEquals(GREY, at(70, 5));
        Engine.player1.health = 51200;
        shot();
        assertNotEquals(GREY, at(10, 5));
        assertEquals(GREY, at(70, 5));
    }

    // Text in the sheet font: a move's name shows centred on the HUD.
    @Test
    public void aMoveNameIsWrittenInTheFont() throws Exception {
        Host.newMatch();
        shot();
        assertEquals(0, whiteIn(0, 176));
        Engine.moveName = "SUPLEX"; // 6 glyphs of 6 pixels
        shot();
        assertTrue(whiteIn(70, 106) > 20);
        assertEquals(whiteIn(0, 176), whiteIn(70, 106));
    }

    /** White pixels of the text row (17 to 27) in columns x0..x1-1. */
    private int whiteIn(int x0, int x1) {
        int n = 0;
        for (int y = 17; y < 28; y++) {
            for (int x = x0; x < x1; x++) {
                if (at(x, y) == 0xFFFFFF) {
                    n++;
                }
            }
        }
        return n;
    }
}
