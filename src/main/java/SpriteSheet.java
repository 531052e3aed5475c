import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * SpriteSheet - Bitmap font / sprite sheet renderer.
 * Loads glyph metadata and pixel/image data from a binary blob, supports
 * word-wrapped multi-line text drawing, indexed color decompression
 * (RLE, nibble, crumb, bit), per-pixel alpha decoding (ARGB8888, ARGB4444,
 * ARGB1555), horizontal/vertical flipping, and cached RGB pixel arrays.
 */
final class SpriteSheet {

    /* === Index mapping === */

    /** Per-mapping table that maps sprite indices to glyphs. */
    private int[][] indexMap;

    /** Index of the active mapping inside {@link #indexMap}. */
    private int mapRow = -1;

    /** Whether each object drawing this sheet picks its own mapping row and palette. */
    boolean hasMap;

    /* === Text layout === */

    /** Measured width (in pixels) of the most recently measured text. */
    static int textWidth;

    /** Measured height (in pixels) of the most recently measured text. */
    static int textHeight;

    /** Vertical line gap (in pixels) used by multi-line text drawing. */
    public int lineGap = 1;
    /** Extra width (in pixels) added to the space character. */
    public int letterGap = 0;

    /** Substring start offset for the string currently being measured or drawn. */
    static int sliceStart = -1;
    /** Substring end offset for the string currently being measured or drawn. */
    static int sliceEnd = -1;

    /**
     * Pixel-decode mode: 0 = images, 1 = cached RGB arrays, 2 = cached RGB arrays
     * whose alpha is taken from the red channel of the last palette.
     */
    public int pixelMode = 0;

    /* === Pixel cache === */

    /** Decoded ARGB pixel arrays - [frame][glyph]. Only used in pixel modes 1/2. */
    private int[][][] pixelData;

    /** Alpha value last applied to each cached entry [frame][glyph]. */
    public int[][] cacheStamps;

    /** Flip flags currently applied to each entry of {@link #pixelData} [frame][glyph]. */
    public byte[][] cacheFlags = null;

    /** Alpha value (0..255) applied to the cached pixel arrays. */
    public int cacheAlpha;

    /** Shared scratch pixel buffer used during RGB/flip decoding. */
    public static int[] scratch = new int[20480];

    /* === Sheet header === */

    /** Packed feature/flag bits read from the sheet header. */
    private int flags;

    /** Color-depth / palette-format signature read from the header. */
    private short colorFormat;

    /** Number of glyphs in this sheet. */
    public int glyphCount;
    /** Per-glyph source X inside the shared image; only present when flags bit 1 is set. */
    byte[] offsetX;
    /** Per-glyph source Y inside the shared image; only present when flags bit 1 is set. */
    byte[] offsetY;
    /** Per-glyph width in pixels. */
    byte[] glyphWidth;
    /** Per-glyph height in pixels. */
    byte[] glyphHeight;
    /** Frame count per sprite set (8-bit variant). */
    byte[] setLengths8;
    /** Frame count per sprite set (16-bit variant). */
    short[] setLengths16;
    /** Frame start indices for each sprite set. */
    short[] frameStarts;
    /** Per-set extra A payload (4 bytes per set). */
    byte[] extraA;
    /** Per-set extra B payload (4 bytes per set). */
    byte[] extraB;
    /** Number of sprite records in the glyph table. */
    int tableSize;
    /** Sprite glyph table (4 or 6 bytes per entry depending on flag 0x400). */
    byte[] glyphTable;

    /** Frame count per animation (8-bit variant). */
    public byte[] animLengths8;
    /** Frame count per animation (16-bit variant). */
    public short[] animLengths16;
    /** Index of each animation's first frame record. */
    public short[] animStarts;
    /** Number of 5-byte animation frame records when flag 0x10000 is set. */
    public int recordCount;
    /** Raw record buffer (5 bytes per entry). */
    public byte[] records;

    /** Number of palette frames stored in {@link #palettes} / {@link #images}. */
    public int paletteCount;
    /** Per-frame ARGB palettes. */
    public int[][] palettes;

    /** Currently-active palette frame index. */
    public int currentPalette;

    /** Whether any palette entry contains a non-opaque alpha value. */
    private boolean hasAlpha;
    /** Pixel compression variant read from the sheet (0x5602 / 0x27F1 / 0x1600 / 0x0400 / 0x0200 / 0x64F0). */
    private short compression;
    /** Indexed-pixel bit mask (variant 0x64F0). */
    private int codeMask;
    /** Indexed-pixel bit shift (variant 0x64F0). */
    private int codeShift;

    /** Encoded glyph pixel data, concatenated. */
    private byte[] pixelBytes;
    /** Start offset within {@link #pixelBytes} for each glyph. */
    private int[] pixelOffsets;

    /** Pre-built glyph image cache - [frame][glyph]. Used when flag 0x1000000 or 0x20000000 is set. */
    public Image[][] images;

    /**
     * When set, glyphs narrower than 4 pixels are taken from another sheet in
     * Engine.sheets, chosen by that width value.
     */
    boolean useFallback;

    /* === Init === */

    /**
     * Constructs a sheet from raw bytes starting at the given offset.
     */
    public SpriteSheet(byte[] data, int offset) {
        this.loadData(data, offset);
    }

    /**
     * Parses the sheet blob: header, optional offsets / cell sizes, optional
     * sprite table, optional sprite index / mapping records, then the palette
     * blocks and indexed pixel data. Silently returns on a bad magic or a
     * malformed blob.
     */
    public final void loadData(byte[] data, int pos) {
        try {
            short magic;
            // All multi-byte header fields are little-endian.
            if ((magic = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8))) != 991) {
                return;
            }

            // Flag bits decide which sections follow, and they must be read in this fixed order: 1
            // sizes (2 adds offsets), 0x100 table (0x400 6-byte entries, 0x800 8-bit spans, 0x1000
            // no extraA, 0x2000 extraB), 0x10000 records (0x80000 8-bit lengths), 0x1000000 palettes
            // and pixels.
            this.flags = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);

            int count;
            if ((this.flags & 1) != 0) {
                this.glyphCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                if (this.glyphCount > 0) {
                    if ((this.flags & 2) != 0) {
                        this.offsetX = new byte[this.glyphCount];
                        this.offsetY = new byte[this.glyphCount];
                    }

                    this.glyphWidth = new byte[this.glyphCount];
                    this.glyphHeight = new byte[this.glyphCount];
                    count = 0;

                    while (count < this.glyphCount) {
                        // A 0xFF marker row skips 7 bytes and leaves that glyph's sizes at 0, so
                        // drawFrame draws nothing for it.
                        if ((data[pos] & 255) == 255) {
                            pos += 7;
                        } else {
                            if ((this.flags & 2) != 0) {
                                this.offsetX[count] = data[pos++];
                                this.offsetY[count] = data[pos++];
                            }

                            this.glyphWidth[count] = data[pos++];
                            this.glyphHeight[count] = data[pos++];
                        }

                        ++count;
                    }
                }
            }

            if ((this.flags & 256) != 0) {
                this.tableSize = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                if (this.tableSize > 0) {
                    if ((this.flags & 1024) != 0) {
                        this.glyphTable = new byte[this.tableSize * 6];
                    } else {
                        this.glyphTable = new byte[this.tableSize << 2];
                    }

                    System.arraycopy(data, pos, this.glyphTable, 0, this.glyphTable.length);
                    pos += this.glyphTable.length;
                }

                if ((count = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
                    if ((this.flags & 2048) != 0) {
                        this.setLengths8 = new byte[count];
                        this.frameStarts = new short[count];

                        // Each 8-bit span record is 3 bytes (count, start LE); the 16-bit form
                        // below is 4 bytes.
                        for (int n = 0; n < count; ++n) {
                            this.setLengths8[n] = data[pos++];
                            this.frameStarts[n] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        }
                    } else {
                        this.setLengths16 = new short[count];
                        this.frameStarts = new short[count];

                        for (int n = 0; n < count; ++n) {
                            this.setLengths16[n] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                            this.frameStarts[n] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        }
                    }

                    if ((this.flags & 4096) == 0) {
                        this.extraA = new byte[count << 2];
                        System.arraycopy(data, pos, this.extraA, 0, this.extraA.length);
                        pos += this.extraA.length;
                    }

                    if ((this.flags & 8192) != 0) {
                        this.extraB = new byte[count << 2];
                        System.arraycopy(data, pos, this.extraB, 0, this.extraB.length);
                        pos += this.extraB.length;
                    }
                }
            }

            if ((this.flags & 65536) != 0) {
                this.recordCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                if (this.recordCount > 0) {
                    this.records = new byte[this.recordCount * 5];
                    System.arraycopy(data, pos, this.records, 0, this.records.length);
                    pos += this.records.length;
                }

                if ((count = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
                    this.animStarts = new short[count];
                    int n;
                    if ((this.flags & 524288) != 0) {
                        this.animLengths8 = new byte[count];

                        for (n = 0; n < count; ++n) {
                            this.animLengths8[n] = data[pos++];
                            this.animStarts[n] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        }
                    } else {
                        this.animLengths16 = new short[count];

                        for (n = 0; n < count; ++n) {
                            this.animLengths16[n] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                            this.animStarts[n] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        }
                    }
                }
            }

            // Without glyphs or flag 0x1000000, no palette or pixel data is read.
            if (this.glyphCount <= 0) {
                return;
            }

            if ((this.flags & 16777216) == 0) {
                return;
            }

            this.colorFormat = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            this.paletteCount = data[pos++] & 255;

            // A stored palette size of 0 stands for 256 entries.
            if ((count = data[pos++] & 255) == 0) {
                count = 256;
            }

            this.palettes = new int[this.paletteCount][];

            int frame;
            int entry;
            int low;
            int value;
            for (frame = 0; frame < this.paletteCount; ++frame) {
                this.palettes[frame] = new int[count];
                if (this.colorFormat == -30584) {
                    entry = 0;

                    while (entry < count) {
                        // The bytes are stored blue, green, red, alpha, giving 0xAARRGGBB.
                        int byte0 = data[pos++] & 255;
                        int byte1 = (data[pos++] & 255) << 8;
                        int byte2 = (data[pos++] & 255) << 16;
                        int color;
                        if (((color = byte0 + byte1 + byte2 + ((data[pos++] & 255) << 24)) & -16777216) != -16777216) {
                            this.hasAlpha = true;
                        }

                        this.palettes[frame][entry] = color;
                        ++entry;
                    }
                } else if (this.colorFormat == 17476) {
                    entry = 0;

                    while (entry < count) {
                        low = data[pos++] & 255;
                        if ((value = ((data[pos++] & 255) << 8) + low) >> 12 != 15) {
                            this.hasAlpha = true;
                        }

                        // Each 4-bit channel is widened by repeating the nibble. For example,
                        // 0xF1A3 becomes 0xFF11AA33.
                        this.palettes[frame][entry] = (value & '\uf000') << 16 | (value & '\uf000') << 12 | (value & 3840) << 12 | (value & 3840) << 8 | (value & 240) << 8 | (value & 240) << 4 | (value & 15) << 4 | value & 15;
                        ++entry;
                    }
                } else if (this.colorFormat == 21781) {
                    entry = 0;

                    while (entry < count) {
                        low = data[pos++] & 255;
                        value = ((data[pos++] & 255) << 8) + low;
                        int alpha = 0;
                        if (value >> 15 == 1) {
                            alpha = -16777216;
                        } else {
                            this.hasAlpha = true;
                        }

                        // The top bit is the opaque flag, and each 5-bit channel is shifted to the
                        // top of its byte. For example, 0xFC00 becomes 0xFFF80000, and 0x7FFF
                        // becomes 0x00F8F8F8, which is fully transparent.
                        this.palettes[frame][entry] = alpha | (value & 31744) << 9 | (value & 992) << 6 | (value & 31) << 3;
                        ++entry;
                    }
                }
            }

            // The constructor runs loadData while pixelMode is still 0, so this mapping takes
            // effect only when loadData is re-run after pixelMode is set.
            if (this.pixelMode == 2) {
                // The red channel of the last palette becomes the alpha of every other palette
                for (frame = 0; frame < this.paletteCount - 1; ++frame) {
                    for (entry = 0; entry < this.palettes[frame].length; ++entry) {
                        this.palettes[frame][entry] = (this.palettes[this.paletteCount - 1][entry] & 16711680) << 8 | this.palettes[frame][entry] & 16777215;
                    }
                }
            }

            this.compression = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if (this.compression == 25840) {
                int bits = count - 1;
                this.codeMask = 1;

                for (this.codeShift = 0; bits != 0; ++this.codeShift) {
                    bits >>= 1;
                    this.codeMask <<= 1;
                }

                --this.codeMask;
            }

            if (this.glyphCount > 0) {
                this.pixelOffsets = new int[this.glyphCount];
                int total = 0;
                int scan = pos;

                // The first pass only sums the size prefixes so that all glyph data shares one
                // array. The second pass copies from the same start.
                for (int glyph = 0; glyph < this.glyphCount; ++glyph) {
                    int size = (data[scan++] & 255) + ((data[scan++] & 255) << 8);
                    this.pixelOffsets[glyph] = total;
                    total += size;
                    scan += size;
                }

                this.pixelBytes = new byte[total];

                for (int glyph = 0; glyph < this.glyphCount; ++glyph) {
                    int size = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                    System.arraycopy(data, pos, this.pixelBytes, this.pixelOffsets[glyph], size);
                    pos += size;
                }

                return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Selects the active mapping row; -1 means none.
     */
    public final void setMapRow(int r) {
        this.mapRow = r;
    }

    /**
     * Shares every table loadData parses with the given sheet; the palette index,
     * mapping row and image cache stay this sheet's own.
     */
    public final void shareFrom(SpriteSheet src) {
        this.flags = src.flags;
        this.glyphCount = src.glyphCount;
        this.offsetX = src.offsetX;
        this.offsetY = src.offsetY;
        this.glyphWidth = src.glyphWidth;
        this.glyphHeight = src.glyphHeight;
        this.tableSize = src.tableSize;
        this.glyphTable = src.glyphTable;
        this.setLengths8 = src.setLengths8;
        this.setLengths16 = src.setLengths16;
        this.frameStarts = src.frameStarts;
        this.extraA = src.extraA;
        this.extraB = src.extraB;
        this.recordCount = src.recordCount;
        this.records = src.records;
        this.animLengths8 = src.animLengths8;
        this.animLengths16 = src.animLengths16;
        this.animStarts = src.animStarts;
        this.colorFormat = src.colorFormat;
        this.paletteCount = src.paletteCount;
        this.palettes = src.palettes;
        this.hasAlpha = src.hasAlpha;
        this.compression = src.compression;
        this.codeMask = src.codeMask;
        this.codeShift = src.codeShift;
        this.pixelBytes = src.pixelBytes;
        this.pixelOffsets = src.pixelOffsets;
    }

    /* === Text === */

    /**
     * Measures a multi-line string, writing its total width (max line width)
     * and total height into {@link #textWidth} / {@link #textHeight}.
     * Pipe characters break lines.
     */
    final void measure(String text, int spacing) {
        textWidth = 0;
        // Height starts from glyph 1, and each pipe adds glyph 0's height plus lineGap.
        textHeight = this.glyphHeight[1] & 255;
        int lineWidth = 0;
        int pos = sliceStart >= 0 ? sliceStart : 0;

        int glyph;
        int code;
        for (int end = sliceEnd >= 0 ? sliceEnd : text.length(); pos < end; ++pos) {
            if ((code = text.charAt(pos)) == 32) {
                // Glyph 0's width also serves as the space width and as the width of unknown
                // characters.
                lineWidth += this.letterGap + this.glyphWidth[0];
            } else if (code == 124) {
                if (lineWidth > textWidth) {
                    textWidth = lineWidth;
                }

                lineWidth = 0;
                textHeight += this.lineGap + this.glyphHeight[0];
            } else if ((glyph = charToIndex((char)code)) != -1) {
                // Text reads each entry as a 4-byte record at glyph*4, which matches the entry
                // drawGlyph uses for set 0 only when that set starts at entry 0 and flag 0x400 is
                // clear.
                code = this.glyphTable[glyph << 2] & 255;
                lineWidth += (this.glyphWidth[code] & 255) + spacing;
            } else {
                lineWidth += this.glyphWidth[0] & 255;
            }
        }

        if (lineWidth > textWidth) {
            textWidth = lineWidth;
        }
    }

    /**
     * Draws a string anchored at (x, y); pipe characters break lines.
     * Optional substring bounds are provided via {@link #sliceStart}/{@link #sliceEnd}.
     * When {@code slanted} is set, glyphs are raised by 1/8 of their horizontal distance.
     */
    final int drawString(Graphics g, String text, int x, int y, int anchor, boolean slanted, int spacing) {
        this.measure(text, spacing);

        // 43 combines HCENTER, VCENTER, RIGHT and BOTTOM; LEFT and TOP need no shift.
        if ((anchor & 43) != 0) {
            if ((anchor & 8) != 0) {
                x -= textWidth;
            } else if ((anchor & 1) != 0) {
                x -= textWidth >> 1;
            }

            if ((anchor & 32) != 0) {
                y -= textHeight;
            } else if ((anchor & 2) != 0) {
                y -= textHeight >> 1;
            }
        }

        int shadowX = x;
        int shadowY = y;
        int savedPalette = this.currentPalette;
        int pos = sliceStart >= 0 ? sliceStart : 0;

        int glyph;
        int code;
        for (int end = sliceEnd >= 0 ? sliceEnd : text.length(); pos < end; ++pos) {
            if ((code = text.charAt(pos)) == 32) {
                shadowX += this.letterGap + this.glyphWidth[0];
            } else if (code == 124) {
                shadowX = x;
                shadowY += this.lineGap + this.glyphHeight[0];
            } else if ((glyph = charToIndex((char)code)) == -1) {
                shadowX += this.glyphWidth[0] & 255;
            } else {
                if (slanted) {
                    // Glyphs rise by one pixel per 8 pixels of horizontal distance; 40 pixels in,
                    // a glyph is drawn 5 pixels higher.
                    this.drawGlyph(g, 0, glyph, shadowX, shadowY - (shadowX - x) / 8, 0, 0, 0);
                } else {
                    this.drawGlyph(g, 0, glyph, shadowX, shadowY, 0, 0, 0);
                }

                code = this.glyphTable[glyph << 2] & 255;
                shadowX += (this.glyphWidth[code] & 255) + spacing;
            }
        }

        // The frame is restored so callers keep the frame they set.
        this.currentPalette = savedPalette;
        return textWidth;
    }

    /**
     * Measures the width of a single character. Unknown characters take the
     * width of glyph 0.
     */
    final int charWidth(char ch) {
        if (ch == 32) {
            return this.letterGap + this.glyphWidth[0];
        } else {
            int glyph;
            if ((glyph = charToIndex(ch)) == -1) {
                return this.glyphWidth[0] & 255;
            } else {
                int frame = this.glyphTable[glyph << 2] & 255;
                return this.glyphWidth[frame] & 255;
            }
        }
    }

    /**
     * Word-wraps a string to {@code maxWidth} pixels per line and renders all
     * of its lines; returns the total height of the drawn lines.
     */
    final int drawLines(Graphics g, String text, int x, int y, int anchor, int spacing, int maxWidth) {
        // 9999 lets every line be drawn.
        return this.drawWrappedLines(g, text, x, y, anchor, 0, 9999, spacing, maxWidth);
    }

    final int drawWrappedLines(Graphics g, String text, int x, int y, int anchor,
                               int firstLine, int maxLines, int spacing, int maxWidth) {
        int lineCount = 0;
        int length = text.length();
        // At most 120 line ends fit, including the final one; more throw
        // ArrayIndexOutOfBoundsException.
        int[] breaks = new int[120];
        int lineWidth = 0;
        int breakPos = 0;
        int widthAtBreak = 0;
        int totalHeight = 0;

        int ch;
        for (int pos = 0; pos < length; ++pos) {
            if ((ch = text.charAt(pos)) == 124) {
                breaks[lineCount++] = pos;
                breakPos = pos;
                lineWidth = 0;
                widthAtBreak = 0;
            } else {
                if (ch == 32) {
                    // The last space is the break candidate; the line after it starts at breakPos
                    // + 1, skipping the space or pipe.
                    breakPos = pos;
                    widthAtBreak = lineWidth;
                }

                if ((lineWidth += charWidth((char) ch) + spacing) > maxWidth) {
                    breaks[lineCount++] = breakPos;
                    // The width already placed before the break moves to the previous line, and
                    // only the part after the space carries over.
                    lineWidth -= widthAtBreak;
                }
            }
        }

        breaks[lineCount++] = length;
        int lineHeight = this.lineGap + (this.glyphHeight[0] & 255);
        if ((anchor & 32) != 0) {
            // Each line is drawn with the same anchor, so only the offset of the extra lines is
            // subtracted here.
            y -= lineHeight * (Engine.min(lineCount, maxLines) - 1);
        } else if ((anchor & 2) != 0) {
            y -= lineHeight * (Engine.min(lineCount, maxLines) - 1) >> 1;
        }

        int lineY = y;

        for (int line = firstLine; line < firstLine + maxLines && line < lineCount; ++line) {
            sliceStart = line > 0 ? breaks[line - 1] + 1 : 0;
            sliceEnd = breaks[line];
            // Lines outside the 320-pixel-high area are skipped, but they still count toward the
            // returned height.
            if (lineY > -lineHeight && lineY < 320) {
                this.drawString(g, text, x, lineY, anchor, false, spacing);
            }

            lineY += lineHeight;
            totalHeight += lineHeight;
        }

        // The slice is reset so later measure/drawString calls use whole strings.
        sliceStart = -1;
        sliceEnd = -1;
        return totalHeight;
    }

    /* === Frame offsets === */

    /**
     * Returns the X drawing offset for a particular sprite set + sub-frame.
     */
    public final int getGlyphX(int set, int frame) {
        int offset;
        if ((this.flags & 1024) != 0) {
            offset = (this.frameStarts[set] + frame) * 6;
            return (short)((this.glyphTable[offset + 1] & 255) + ((this.glyphTable[offset + 2] & 255) << 8));
        } else {
            offset = this.frameStarts[set] + frame << 2;
            return this.glyphTable[offset + 1];
        }
    }

    /**
     * Returns the Y drawing offset for a particular sprite set + sub-frame.
     */
    public final int getGlyphY(int set, int frame) {
        int offset;
        if ((this.flags & 1024) != 0) {
            offset = (this.frameStarts[set] + frame) * 6;
            return (short)((this.glyphTable[offset + 3] & 255) + ((this.glyphTable[offset + 4] & 255) << 8));
        } else {
            offset = this.frameStarts[set] + frame << 2;
            return this.glyphTable[offset + 2];
        }
    }

    /**
     * Converts a character into a glyph index.
     * <p>
     * Mapping:
     * <ul>
     *   <li>'A'-'Z' -> 31..56</li>
     *   <li>'a'-'z' -> 31..56 (case-insensitive)</li>
     *   <li>'0'-'9' -> 14..23</li>
     *   <li>otherwise looked up in the symbol table, then as its upper-case form</li>
     * </ul>
     * Returns -1 when no such glyph exists.
     */
    private static int charToIndex(char ch) {
        int index;
        if (ch >= 'A' && ch <= 'Z') {
            // The letter and digit ranges equal their positions in the symbol string (digits at
            // 14, 'A' at 31), so the fast paths and the lookup agree.
            index = ch - 65 + 31;
        } else if (ch >= 'a' && ch <= 'z') {
            index = ch - 97 + 31;
        } else if (ch >= '0' && ch <= '9') {
            index = ch - 48 + 14;
        } else {
            index = " !\"#$%&'*+,_./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ()-\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00c2\u00cc\u00a9".indexOf((char) ch);
        }

        if (index == -1) {
            // Retrying with ch - 32 maps a Latin-1 lower-case letter to its upper-case form, for
            // example 0xE4 to 0xC4.
            index = " !\"#$%&'*+,_./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ()-\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00c2\u00cc\u00a9".indexOf(ch - 32);
        }

        return index;
    }

    /**
     * Re-applies the requested flip flags to a cached glyph's pixels and, when
     * {@link #cacheAlpha} changed, re-stamps their alpha with it. Pixels keyed as
     * 0xFF00FF become fully transparent.
     */
    public final void decodeGlyph(byte flip, int glyph, int width, int height) {
        // The cached array already holds the previous flip, so only the XOR difference is applied.
        // Applying the full flip again would undo it.
        byte change = (byte) (flip ^ this.cacheFlags[this.currentPalette][glyph]);
        int count = 0;
        int out = 0;
        int[] pixels = this.pixelData[this.currentPalette][glyph];
        int size = width * height;
        int row;
        int src;
        switch (change & 3) {
            case 1:
                row = 0;

                while (row < height) {
                    src = (row + 1) * width;

                    int dst;
                    for (int col = 0; col < width; ++col) {
                        --src;
                        dst = out++;
                        scratch[dst] = pixels[src];
                    }

                    ++row;
                }
                break;
            case 2:
                row = 0;

                while (row < height) {
                    System.arraycopy(pixels, (height - row - 1) * width, scratch, out, width);
                    out += width;
                    ++row;
                }
                break;
            case 3:
                // Mirroring both ways equals reversing the whole pixel run.
                src = size;

                while (count < size) {
                    --src;
                    int dst = out++;
                    scratch[dst] = pixels[src];
                    ++count;
                }
        }

        int n;
        int alpha;
        // Alpha is rewritten from cacheAlpha only when the stamp differs. A 0xFF00FF key pixel is
        // stored with alpha 0, so it stays transparent and still matches the key on later passes.
        if (this.cacheStamps[this.currentPalette][glyph] != this.cacheAlpha) {
            this.cacheStamps[this.currentPalette][glyph] = this.cacheAlpha;
            n = 0;
            int[] source = (change & 3) == 0 ? pixels : scratch;
            alpha = this.cacheAlpha << 24;

            while (n < size) {
                int pixel = source[n];
                if ((pixel & 16777215) == 16711935) {
                    pixels[n] = 16711935;
                } else {
                    pixels[n] = (pixel & 16777215) | alpha;
                }

                ++n;
            }
        } else {
            n = 0;

            while (n < size) {
                pixels[n] = scratch[n];
                ++n;
            }
        }

        this.cacheFlags[this.currentPalette][glyph] = flip;
    }

    /* === Image cache === */

    /**
     * Sets a single pre-built image for the entire sheet.
     */
    public final void setSingleImage(Image image) {
        // This replaces any earlier images and sets flag 0x20000000, so drawFrame reads image 0
        // with per-glyph source offsets.
        this.paletteCount = 1;
        this.images = new Image[this.paletteCount][1];
        this.images[this.currentPalette][0] = image;
        this.flags |= 536870912;
    }

    /**
     * Builds an Image (or, in pixel modes 1/2, a cached RGB array) for each glyph
     * in the [first..last] range of the given frame; a last of -1 means the final glyph.
     * If sourceFrame is non-negative, copies the images of that frame instead.
     */
    public final void loadImages(int frame, int first, int last, int sourceFrame) {
        if (this.glyphCount == 0) {
            return;
        }

        if (last == -1) {
            last = this.glyphCount - 1;
        }

        if (this.images == null) {
            this.images = new Image[this.paletteCount][];
        }

        // Only missing rows are allocated, so earlier frames keep their images.
        if (this.images[frame] == null) {
            this.images[frame] = new Image[this.glyphCount];
        }

        if (scratch == null) {
            scratch = new int[20480];
        }

        int[] pixels = null;

        // Copying from another frame shares the Image objects; nothing is decoded.
        if (sourceFrame >= 0) {
            while (first <= last) {
                this.images[frame][first] = this.images[sourceFrame][first];
                ++first;
            }
        } else {
            int savedPalette = this.currentPalette;
            this.currentPalette = frame;

            while (first <= last) {
                int width = this.glyphWidth[first] & 255;
                int height = this.glyphHeight[first] & 255;
                if (width > 0 && height > 0 && (pixels = this.unpackPixels(first, 0)) != null) {
                    if (this.pixelMode == 0) {
                        this.images[frame][first] = Image.createRGBImage(pixels, width, height, this.hasAlpha);
                    } else {
                        if (this.pixelData == null) {
                            this.pixelData = new int[this.paletteCount][][];
                            this.cacheStamps = new int[this.paletteCount][];
                            this.cacheFlags = new byte[this.paletteCount][];
                        }

                        if (this.pixelData[this.currentPalette] == null) {
                            this.pixelData[this.currentPalette] = new int[this.glyphCount][];
                            this.cacheStamps[this.currentPalette] = new int[this.glyphCount];
                            this.cacheFlags[this.currentPalette] = new byte[this.glyphCount];
                        }

                        this.pixelData[this.currentPalette][first] = pixels;
                        // A fresh array is marked as stamped with 255, so decodeGlyph rewrites its
                        // alpha only once cacheAlpha is set to something else.
                        this.cacheStamps[this.currentPalette][first] = 255;
                        this.cacheFlags[this.currentPalette][first] = 0;
                    }
                }

                ++first;
            }

            this.currentPalette = savedPalette;
        }
    }

    /**
     * Releases the indexed pixel data; glyphs can no longer be decoded afterwards.
     */
    public final void clearCache() {
        this.pixelBytes = null;
        this.pixelOffsets = null;
    }

    /* === Decoding === */

    /**
     * Decompresses the indexed pixels for one glyph into the shared scratch buffer
     * (a fresh array in pixel modes 1/2), applying the requested flip flags.
     * Returns null if pixel storage or the current palette isn't ready.
     */
    private int[] unpackPixels(int glyph, int flip) {
        if (this.pixelBytes != null && this.pixelOffsets != null) {
            int width = this.glyphWidth[glyph] & 255;
            int height = this.glyphHeight[glyph] & 255;
            // In mode 0 the result is the shared scratch buffer, so it must be consumed before the
            // next decode. The glyph area must fit 20480 pixels, for example 160x128. A fresh array
            // is rounded up to 8 pixels, since the packed encodings fill whole bytes.
            int[] out = scratch;
            if (this.pixelMode == 1 || this.pixelMode == 2) {
                out = new int[width * height + 7 & -8];
            }

            int[] palette;
            if ((palette = this.palettes[this.currentPalette]) == null) {
                return null;
            } else {
                byte[] src = this.pixelBytes;
                int pos = this.pixelOffsets[glyph];
                int n = 0;
                int size = width * height;
                int run;
                int code;
                if (this.compression == 22018) {
                    while (n < size) {
                        out[n++] = palette[src[pos++] & 255];
                    }
                } else if (this.compression == 10225) {
                    while (n < size) {
                        if ((code = src[pos++] & 255) > 127) {
                            int color = palette[src[pos++] & 255];

                            // Codes 128..255 are runs: the next byte is the palette index,
                            // repeated code-128 times. Code 0x80 consumes its index byte but draws
                            // nothing. Codes 0..127 are a single palette index.
                            for (run = code - 128; run > 0; --run) {
                                out[n++] = color;
                            }
                        } else {
                            out[n++] = palette[code];
                        }
                    }
                } else if (this.compression == 5632) {
                    while (n < size) {
                        // The high nibble is the left pixel. The & 15 removes sign extension from
                        // the byte shift.
                        out[n++] = palette[src[pos] >> 4 & 15];
                        out[n++] = palette[src[pos] & 15];
                        ++pos;
                    }
                } else if (this.compression == 1024) {
                    while (n < size) {
                        out[n++] = palette[src[pos] >> 6 & 3];
                        out[n++] = palette[src[pos] >> 4 & 3];
                        out[n++] = palette[src[pos] >> 2 & 3];
                        out[n++] = palette[src[pos] & 3];
                        ++pos;
                    }
                } else if (this.compression == 512) {
                    while (n < size) {
                        out[n++] = palette[src[pos] >> 7 & 1];
                        out[n++] = palette[src[pos] >> 6 & 1];
                        out[n++] = palette[src[pos] >> 5 & 1];
                        out[n++] = palette[src[pos] >> 4 & 1];
                        out[n++] = palette[src[pos] >> 3 & 1];
                        out[n++] = palette[src[pos] >> 2 & 1];
                        out[n++] = palette[src[pos] >> 1 & 1];
                        out[n++] = palette[src[pos] & 1];
                        ++pos;
                    }
                } else if (this.compression == 25840) {
                    // Low bits select the color, high bits hold the extra repeat count
                    while (n < size) {
                        code = src[pos++] & 255;
                        int color = palette[code & this.codeMask];

                        for (run = code >> this.codeShift; run >= 0; --run) {
                            out[n++] = color;
                        }
                    }
                }

                if ((flip & 1) != 0) {
                    int right = width - 1;

                    for (int left = 0; left < right; --right) {
                        for (int row = 0; row < width * height; row += width) {
                            int temp = out[left + row];
                            out[left + row] = out[right + row];
                            out[right + row] = temp;
                        }

                        ++left;
                    }
                }

                if ((flip & 2) != 0) {
                    int bottom = (height - 1) * width;

                    for (int top = 0; top < bottom; bottom -= width) {
                        for (int col = 0; col < width; ++col) {
                            int temp = out[top + col];
                            out[top + col] = out[bottom + col];
                            out[bottom + col] = temp;
                        }

                        top += width;
                    }
                }

                return out;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the number of frames in the given animation.
     */
    public final int getAnimLength(int anim) {
        return (this.flags & 524288) != 0 ? this.animLengths8[anim] & 255 : this.animLengths16[anim] & '\uffff';
    }

    /**
     * Returns the number of frames in the given sprite set.
     */
    public final int getCount(int set) {
        return (this.flags & 2048) != 0 ? this.setLengths8[set] & 255 : this.setLengths16[set] & '\uffff';
    }

    /* === Drawing === */

    /**
     * Draws every frame of a sprite set.
     */
    public final void drawSequence(Graphics g, int set, int x, int y, int flip, int reserved1, int reserved2) {
        int count = this.getCount(set);

        for (int frame = 0; frame < count; ++frame) {
            // Every frame is drawn at the same x,y, so later frames layer over earlier ones.
            this.drawGlyph(g, set, frame, x, y, flip, reserved1, reserved2);
        }
    }

    public final void drawGlyph(Graphics g, int set, int frame, int x, int y, int flip, int reserved1, int reserved2) {
        int offset;
        int attr;
        // A 6-byte entry is glyph, x (signed 16-bit LE), y (signed 16-bit LE), attr. A 4-byte
        // entry is glyph, x (signed byte), y (signed byte), attr.
        if ((this.flags & 1024) != 0) {
            offset = (this.frameStarts[set] + frame) * 6;
            attr = this.glyphTable[offset + 5] & 255;
        } else {
            // Addition binds before the shift, so this is (frameStarts[set] + frame) * 4.
            offset = this.frameStarts[set] + frame << 2;
            attr = this.glyphTable[offset + 3] & 255;
        }

        int drawX;
        if ((this.flags & 1024) != 0) {
            if ((flip & 1) != 0) {
                drawX = x - (short)((this.glyphTable[offset + 1] & 255) + ((this.glyphTable[offset + 2] & 255) << 8));
            } else {
                drawX = x + (short)((this.glyphTable[offset + 1] & 255) + ((this.glyphTable[offset + 2] & 255) << 8));
            }

            if ((flip & 2) != 0) {
                y -= (short)((this.glyphTable[offset + 3] & 255) + ((this.glyphTable[offset + 4] & 255) << 8));
            } else {
                y += (short)((this.glyphTable[offset + 3] & 255) + ((this.glyphTable[offset + 4] & 255) << 8));
            }
        } else {
            if ((flip & 1) != 0) {
                drawX = x - this.glyphTable[offset + 1];
            } else {
                drawX = x + this.glyphTable[offset + 1];
            }

            if ((flip & 2) != 0) {
                y -= this.glyphTable[offset + 2];
            } else {
                y += this.glyphTable[offset + 2];
            }
        }

        // The glyph number takes the entry's low byte plus bits 6-7 of attr as bits 8-9, so up to
        // 1024 glyphs are reachable. For example, byte 0x05 with attr 0x40 gives 0x105 = 261.
        int glyph = this.glyphTable[offset] & 255 | (attr & 192) << 2;
        // Mirroring negates the offset and subtracts the width, so the sprite lands in the
        // mirror-image box about x. For example, x=100, offset 5 and width 12 draw at 105..117
        // normally and at 83..95 when mirrored.
        if ((flip & 1) != 0) {
            if (this.glyphWidth[glyph] > 0 && this.glyphWidth[glyph] < 4 && this.useFallback) {
                if (this.glyphWidth[glyph] - 1 == 2) {
                    drawX -= Engine.sheets[4].glyphWidth[glyph] & 255;
                } else {
                    drawX -= Engine.sheets[this.glyphWidth[glyph] - 1].glyphWidth[glyph] & 255;
                }
            } else {
                drawX -= this.glyphWidth[glyph] & 255;
            }
        }

        if ((flip & 2) != 0) {
            if (this.glyphWidth[glyph] > 0 && this.glyphWidth[glyph] < 4 && this.useFallback) {
                if (this.glyphWidth[glyph] - 1 == 2) {
                    y -= Engine.sheets[4].glyphHeight[glyph] & 255;
                } else {
                    y -= Engine.sheets[this.glyphWidth[glyph] - 1].glyphHeight[glyph] & 255;
                }
            } else {
                y -= this.glyphHeight[glyph] & 255;
            }
        }

        // Operator precedence makes this flip ^ (attr & 15), so the entry's own flip bits toggle
        // the caller's rather than replace them.
        this.drawFrame(g, glyph, drawX, y, flip ^ attr & 15);
    }

    public final void drawFrame(Graphics g, int glyph, int x, int y, int flip) {
        // The active mapping row redirects the glyph before any size lookup.
        if (this.mapRow >= 0) {
            glyph = this.indexMap[this.mapRow][glyph];
        }

        int width = this.glyphWidth[glyph] & 255;
        int height = this.glyphHeight[glyph] & 255;
        if (width > 0 && height > 0) {
            if (this.pixelMode != 1 && this.pixelMode != 2) {
                Image image = null;
                // Flag 0x1000000 takes precedence over 0x20000000 when both are set.
                if ((this.flags & 16777216) != 0) {
                    if (this.images != null && this.images[this.currentPalette] != null) {
                        image = this.images[this.currentPalette][glyph];
                    }
                } else if ((this.flags & 536870912) != 0) {
                    image = this.images[this.currentPalette][0];
                }

                // With no prebuilt image, pixels are decoded on every draw; after clearCache this
                // returns without drawing.
                if (image == null) {
                    int[] pixels;
                    if (width < 4 && this.useFallback) {
                        // The width selects the sheet to borrow from, the height its frame
                        int sheet = width - 1;
                        // Width 1 borrows from sheet 0, width 2 from sheet 1, and width 3 from
                        // sheet 4 instead of 2. The borrowed sheet's own size then replaces the
                        // placeholder size.
                        if (sheet == 2) {
                            sheet = 4;
                        }

                        // The borrowed sheet's frame is restored so its own drawing is unaffected.
                        int savedPalette = Engine.sheets[sheet].currentPalette;
                        Engine.sheets[sheet].currentPalette = height;
                        pixels = Engine.sheets[sheet].unpackPixels(glyph, flip);
                        Engine.sheets[sheet].currentPalette = savedPalette;
                        width = Engine.sheets[sheet].glyphWidth[glyph] & 255;
                        height = Engine.sheets[sheet].glyphHeight[glyph] & 255;
                    } else {
                        pixels = this.unpackPixels(glyph, flip);
                    }

                    if (pixels == null) {
                        return;
                    }

                    int clipW = width;
                    int clipH = height;
                    int clipX = x;
                    int clipY = y;
                    // Only the left and top edges are clipped here. With x=-3 and width 10,
                    // drawing starts 3 columns into each row and 7 columns are drawn.
                    if (x < 0) {
                        clipW = width + x;
                        clipX = 0;
                    }

                    if (y < 0) {
                        clipH = height + (y - 0);
                        clipY = 0;
                    }

                    if (clipW > 0 && clipH > 0) {
                        g.drawRGB(pixels, clipX - x + (clipY - y) * width, width, clipX, clipY, clipW, clipH, true);
                    }

                    return;
                }

                int srcX = 0;
                int srcY = 0;
                // A single shared image needs the per-glyph source offsets, which exist only when
                // header flag 2 is set.
                if ((this.flags & 536870912) != 0) {
                    srcX = this.offsetX[glyph] & 255;
                    srcY = this.offsetY[glyph] & 255;
                }

                // Bit 1 mirrors, bit 2 flips and bit 4 adds a quarter turn; the numbers are the
                // Sprite transform constants (0 NONE, 1 MIRROR_ROT180, 2 MIRROR, 3 ROT180, 4
                // MIRROR_ROT270, 5 ROT90, 6 ROT270, 7 MIRROR_ROT90).
                if ((flip & 1) != 0) {
                    if ((flip & 2) != 0) {
                        if ((flip & 4) != 0) {
                            g.drawRegion(image, srcX, srcY, width, height, 6, x, y, 0);
                        } else {
                            g.drawRegion(image, srcX, srcY, width, height, 3, x, y, 0);
                        }
                    } else if ((flip & 4) != 0) {
                        g.drawRegion(image, srcX, srcY, width, height, 7, x, y, 0);
                    } else {
                        g.drawRegion(image, srcX, srcY, width, height, 2, x, y, 0);
                    }
                } else if ((flip & 2) != 0) {
                    if ((flip & 4) != 0) {
                        g.drawRegion(image, srcX, srcY, width, height, 4, x, y, 0);
                    } else {
                        g.drawRegion(image, srcX, srcY, width, height, 1, x, y, 0);
                    }
                } else if ((flip & 4) != 0) {
                    g.drawRegion(image, srcX, srcY, width, height, 5, x, y, 0);
                } else {
                    g.drawRegion(image, srcX, srcY, width, height, 0, x, y, 0);
                }
                return;
            } else {
                byte cachedFlip;
                // Only the two mirror bits reach the cached path; bit 4 has no effect in pixel
                // modes 1/2. The array is rebuilt only when its stored flip or alpha stamp differs
                // from what is wanted.
                if ((cachedFlip = (byte)(flip & 3)) != this.cacheFlags[this.currentPalette][glyph] || this.cacheStamps[this.currentPalette][glyph] != this.cacheAlpha) {
                    this.decodeGlyph(cachedFlip, glyph, width, height);
                }

                g.drawRGB(this.pixelData[this.currentPalette][glyph], 0, width, x, y, width, height, true);
            }
        }
    }
}
