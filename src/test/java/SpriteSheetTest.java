import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteSheetTest {

    private static final int T = 0; // a transparent pixel (alpha 0)
    private static ByteArrayOutputStream out;

    @BeforeClass
    public static void boot() throws Exception {
        Host.boot(); // images need the emulator's device
    }

    private static void u8(int... v) {
        for (int b : v) {
            out.write(b);
        }
    }

    private static void u16(int... v) {
        for (int x : v) {
            u8(x & 255, x >> 8 & 255);
        }
    }

    /** ARGB8888 entries are stored B, G, R, A. */
    private static void argb(int... v) {
        for (int c : v) {
            u8(c & 255, c >> 8 & 255, c >> 16 & 255, c >>> 24);
        }
    }

    /** Starts a sheet of n 8x1 modules (flags: modules and pixels) up to its palette section. */
    private static void begin(int modules, int format, int palettes, int entries) {
        begin(8, modules, format, palettes, entries);
    }

    private static void begin(int width, int modules, int format, int palettes, int entries) {
        out = new ByteArrayOutputStream();
        u16(991);
        u8(0x01, 0x00, 0x00, 0x01);
        u16(modules);
        for (int i = 0; i < modules; i++) {
            u8(width, 1);
        }
        u16(format);
        u8(palettes, entries);
    }

    /** Ends the sheet with its encoding and each module's data, then decodes every palette. */
    private static SpriteSheet end(int encoding, int[]... modules) {
        u16(encoding);
        for (int[] m : modules) {
            u16(m.length);
            u8(m);
        }
        SpriteSheet s = new SpriteSheet(out.toByteArray(), 0);
        for (int p = 0; p < s.paletteCount; p++) {
            s.loadImages(p, 0, -1, -1);
        }
        return s;
    }

    /** Module m of palette p as ARGB; any transparent pixel reads 0. */
    private static int[] pixels(SpriteSheet s, int p, int m) {
        int[] px = new int[8];
        s.images[p][m].getRGB(px, 0, 8, 0, 0, 8, 1);
        for (int i = 0; i < 8; i++) {
            if (px[i] >>> 24 == 0) {
                px[i] = T;
            }
        }
        return px;
    }

    // 8-bit indices into an ARGB8888 palette whose stored size 0 means 256 entries.
    @Test
    public void eightBitIndicesAndA256EntryPalette() {
        begin(1, 0x8888, 1, 0);
        for (int i = 0; i < 256; i++) {
            argb(0xFF000000 | i << 16 | 0x40 << 8 | (255 - i));
        }
        SpriteSheet s = end(0x5602, new int[] {0, 1, 200, 255, 255, 200, 1, 0});
        int a = 0xFF0040FF, b = 0xFF0140FE, c = 0xFFC84037, d = 0xFFFF4000;
        assertArrayEquals(new int[] {a, b, c, d, d, c, b, a}, pixels(s, 0, 0));
    }

    // RLE runs (a code of 128 + n repeats the next index n times) over two modules; ARGB4444.
    @Test
    public void runLengthModulesAndArgb4444() {
        begin(2, 0x4444, 1, 4);
        u16(0xF1A3, 0xFF00, 0xF0F0, 0x0000);
        SpriteSheet s = end(0x27F1, new int[] {0x83, 1, 0, 0x82, 2, 3, 3}, new int[] {0x88, 2});
        int a = 0xFF11AA33, r = 0xFFFF0000, g = 0xFF00FF00;
        assertArrayEquals(new int[] {r, r, r, a, g, g, T, T}, pixels(s, 0, 0));
        assertArrayEquals(new int[] {g, g, g, g, g, g, g, g}, pixels(s, 0, 1));
    }

    // 4-bit indices (high nibble first) into an ARGB1555 palette (bit 15 opaque).
    @Test
    public void fourBitIndicesAndArgb1555() {
        begin(1, 0x5515, 1, 4);
        u16(0xFC00, 0x83E0, 0x801F, 0x7FFF);
        SpriteSheet s = end(0x1600, new int[] {0x12, 0x30, 0x21, 0x03});
        int r = 0xFFF80000, g = 0xFF00F800, b = 0xFF0000F8;
        assertArrayEquals(new int[] {g, b, T, r, b, g, r, T}, pixels(s, 0, 0));

        // Pixel mode 1 keeps each module's pixels: a module of 3 pixels ends inside a byte.
        begin(3, 1, 0x5515, 1, 4);
        u16(0xFC00, 0x83E0, 0x801F, 0x7FFF);
        s = end(0x1600, new int[] {0x12, 0x10});
        s.pixelMode = 1;
        s.cacheAlpha = 255; // the alpha stamp of a fresh array: drawn as decoded
        s.loadImages(0, 0, -1, -1);
        Image img = black(3, 1);
        s.drawFrame(img.getGraphics(), 0, 0, 0, 0);
        int[] px = new int[3];
        img.getRGB(px, 0, 3, 0, 0, 3, 1);
        assertArrayEquals(new int[] {g, b, g}, px);
    }

    // 2-bit and 1-bit indices (MSB first), a second palette, and 0x64F0 index+repeat bytes.
    @Test
    public void packedIndicesSecondPaletteAndRepeatBytes() {
        int k = 0xFF000000, w = 0xFFFFFFFF, r = 0xFFFF0000, g = 0xFF00FF00, b = 0xFF0000FF;
        begin(1, 0x8888, 1, 4);
        argb(k, r, g, b);
        SpriteSheet s = end(0x0400, new int[] {0x1B, 0xE4});
        assertArrayEquals(new int[] {k, r, g, b, b, g, r, k}, pixels(s, 0, 0));

        begin(1, 0x8888, 2, 2);
        argb(k, w, r, g);
        s = end(0x0200, new int[] {0xB1});
        assertArrayEquals(new int[] {w, k, w, w, k, k, k, w}, pixels(s, 0, 0));
        assertArrayEquals(new int[] {g, r, g, g, r, r, r, g}, pixels(s, 1, 0));

        // 4 entries: the low 2 bits pick the colour, the rest count extra repeats.
        begin(1, 0x8888, 1, 4);
        argb(k, r, g, b);
        s = end(0x64F0, new int[] {0x0D, 0x02, 0x07, 0x00});
        assertArrayEquals(new int[] {r, r, r, r, g, b, b, k}, pixels(s, 0, 0));
    }

    // The shipped font measures glyph widths (A-Z 6, I 4), spacing, '|' lines, unknowns.
    @Test
    public void theFontMeasuresText() {
        SpriteSheet f = Engine.sheets[0];
        f.measure("AB", 0);
        assertEquals(12, SpriteSheet.textWidth);
        assertEquals(11, SpriteSheet.textHeight);
        f.measure("ab", 2);
        assertEquals(16, SpriteSheet.textWidth);
        f.measure("A I~", 0); // space and unknown '~' advance by glyph 0's width (4)
        assertEquals(18, SpriteSheet.textWidth);
        f.measure("A|BCD", 0);
        assertEquals(18, SpriteSheet.textWidth);
        assertEquals(23, SpriteSheet.textHeight);
    }

    // drawLines wraps at the last space that fits and at '|'; an unknown character draws nothing.
    @Test
    public void theFontWrapsAndDrawsLines() {
        SpriteSheet f = Engine.sheets[0];
        int anchor = Graphics.TOP | Graphics.LEFT;
        Image img = black(40, 24);
        Graphics g = img.getGraphics();
        assertEquals(24, f.drawLines(g, "AB CD EF", 0, 0, anchor, 0, 30));
        assertTrue(white(img, 0, 6, 12, 23) > 0); // "EF" starts the second line
        assertEquals(0, white(img, 12, 40, 12, 24));
        assertTrue(white(img, 18, 28, 0, 11) > 0); // "CD" stays on the first
        assertEquals(24, f.drawLines(g, "AB|CD", 0, 0, anchor, 0, 999));
        assertEquals(12, f.drawLines(g, "AB CD EF", 0, 0, anchor, 0, 999));

        img = black(40, 12);
        f.drawString(img.getGraphics(), "A~B", 0, 0, anchor, false, 0);
        assertEquals(0, white(img, 6, 10, 0, 12));
        assertTrue(white(img, 10, 16, 0, 12) > 0);
    }

    /** A new image is white; fill it with the starting colour, black. */
    private static Image black(int w, int h) {
        Image img = Image.createImage(w, h);
        img.getGraphics().fillRect(0, 0, w, h);
        return img;
    }

    /** White pixels of img in columns x0..x1-1, rows y0..y1-1. */
    private static int white(Image img, int x0, int x1, int y0, int y1) {
        int[] px = new int[(x1 - x0) * (y1 - y0)];
        img.getRGB(px, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
        int n = 0;
        for (int c : px) {
            if ((c & 0xFFFFFF) == 0xFFFFFF) {
                n++;
            }
        }
        return n;
    }
}
