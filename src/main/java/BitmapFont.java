/*
 * Draws text from one glyph-sheet image, using a per-glyph metrics table, and measures text for
 * layout. The constructor and the factory methods load the metrics resource into charMetrics and
 * the sheet into fontImage. Every measuring and drawing call then maps each character through
 * toGlyphIndex to a column of that table. drawString and drawStringAligned turn the anchor into an
 * offset with computeOffset, then advance along the line by the width that drawChar returns for
 * each character.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
    public static final int ALIGN_BOTTOM = 32;
    public static final int ALIGN_BASELINE = 64;
    public static final int ALIGN_DEFAULT = 0;
    public static final int ALIGN_MIDDLE = 16;
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 8;
    public static final int ALIGN_HCENTER = 1;
    public static final int ALIGN_VCENTER = 2;
    public static final int ALIGN_TOP = 0;
    public static final int ALIGN_ORIGIN = 0;
    /**
     * Indexed first by field, then by glyph. Fields 0 and 1 give the glyph's position inside
     * fontImage, 2 its width, 3 its height, and 4 and 5 its x and y offsets from the pen. Every
     * value is read from a signed byte, so each lies in -128..127.
     */
    int[][] charMetrics;
    Image fontImage;
    /**
     * Added to every glyph width by charWidth, except for line breaks.
     */
    int charSpacing;
    /**
     * Extra line height: getLineHeight adds it, and the draw methods subtract it again when they
     * find the baseline.
     */
    int leading;
    int glyphCount;
    String fontName;
    String fontSuffix = "";
    
    /**
     * Loads metrics and image under the default names; createFont and createFontByName then
     * overwrite the names and reload what they need.
     */
    public BitmapFont()
    {
        fontName = "";
        glyphCount = 127;
        charSpacing = 1;
        leading = 1;
        if (charMetrics == null) {
            loadMetrics();
        }
        if (fontImage == null) {
            loadImage();
        }
    }
    
    /**
     * Returns the {dx, dy} shift for an anchor, measuring only the chosen substring. Only bits 32,
     * 2, 8 and 1 are tested, so other flags leave the text at the given point. Example: substring
     * width 40, line height 12 and anchor ALIGN_HCENTER|ALIGN_BOTTOM (33) give {-20, -12}.
     */
    private final int[] computeOffset(final String text, final int anchor, final int offset, final int length) {
        final int[] array = new int[2];
        final int lineHeight = getLineHeight();
        final int partialWidth = this.partialWidth(text, offset, length);
        if ((anchor & BitmapFont.ALIGN_BOTTOM) > 0) {
            array[1] -= lineHeight;
        }
        if ((anchor & BitmapFont.ALIGN_VCENTER) > 0) {
            array[1] -= lineHeight >> 1;
        }
        if ((anchor & BitmapFont.ALIGN_RIGHT) > 0) {
            array[0] -= partialWidth;
        }
        if ((anchor & BitmapFont.ALIGN_HCENTER) > 0) {
            array[0] -= partialWidth >> 1;
        }
        return array;
    }
    
    /**
     * The lookup runs before the line-break test, which does no harm because toGlyphIndex returns
     * a valid column for any code.
     */
    public int charWidth(final char c) {
        int width = this.charSpacing + this.charMetrics[2][this.toGlyphIndex(c)];
        // Line breaks measure 0, so they add nothing to the width of multi-line or wrapped text.
        if (c == '\n' || c == '\r') {
            width = 0;
        }
        return width;
    }
    
    public int charsWidth(final char[] chars, final int offset, final int length) {
        int width = 0;
        for (int i = 0; i < length; ++i) {
            width += this.charWidth(chars[i + offset]);
        }
        return width;
    }
    
    /**
     * The resource holds six bytes per glyph, stored glyph by glyph, and they are transposed into
     * charMetrics[field][glyph]. The integer division drops a trailing partial group.
     */
    private final void loadMetrics() {
        final byte[] readResource = ResourceStore.instance.readResource(new StringBuffer().append("cf").append(this.fontName).toString(), -1);
        this.glyphCount = readResource.length / 6;
        this.charMetrics = new int[6][this.glyphCount + 2];
        int pos = 0;
        int i = 0;
        while (i < this.glyphCount) {
            int j = 0;
            while (j < 6) {
                this.charMetrics[j][i] = readResource[pos];
                ++pos;
                ++j;
            }
            ++i;
        }
    }
    
    private final void loadImage() {
        try {
            // If the sheet is missing or cannot be decoded, fontImage stays null.
            this.fontImage = ResourceStore.createCompatibleImage(new StringBuffer().append("/fnt").append(this.fontSuffix).append(".png").toString());
        }
        catch (Exception ex) {}
    }
    
    public final int drawChar(final Graphics graphics, final char c, final int x, final int y) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // A character starting at or beyond the canvas edge is not drawn, but it still returns its
        // advance, so callers keep counting positions.
        if (x < Config.canvasWidth) {
            final int glyphIndex = this.toGlyphIndex(c);
            final int glyphHeight = this.charMetrics[3][glyphIndex];
            // The clip is narrowed to the glyph's box, so drawing the whole sheet shifted by the
            // glyph's sheet position shows only that glyph. The caller's clip is restored
            // afterwards.
            graphics.setClip(x + this.charMetrics[4][glyphIndex], y - this.charMetrics[5][glyphIndex] - glyphHeight, this.charMetrics[2][glyphIndex], this.charMetrics[3][glyphIndex]);
            graphics.drawImage(this.fontImage, x - this.charMetrics[0][glyphIndex] + this.charMetrics[4][glyphIndex], y - this.charMetrics[1][glyphIndex] - this.charMetrics[5][glyphIndex] - glyphHeight, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return this.charWidth(c);
    }
    
    public final void drawChars(final Graphics graphics, final char[] chars, final int offset, final int length, final int x, final int y, final int anchor) {
        // y is the top of the line. Adding the reference glyph height (line height minus leading)
        // moves the pen down to the baseline that fields 4 and 5 are measured from.
        final int baseY = y + this.getLineHeight() - this.leading;
        // The text is copied into a new String, so the offset passed to computeOffset is 0.
        final int[] computeOffset = this.computeOffset(new String(chars, offset, length), anchor, 0, length);
        int drawX = x + computeOffset[0];
        final int drawY = baseY + computeOffset[1];
        for (int i = offset; i < offset + length; ++i) {
            drawX += this.drawChar(graphics, chars[i], drawX, drawY);
        }
    }
    
    public final void drawString(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        this.drawStringAligned(graphics, text, 0, text.length(), x, y, anchor);
    }
    
    public final void drawStringAligned(final Graphics graphics, final String text, final int offset, final int length, final int x, final int y, final int anchor) {
        final int baseY = y + this.getLineHeight() - this.leading;
        final int[] computeOffset = this.computeOffset(text, anchor, offset, length);
        int drawX = x + computeOffset[0];
        final int drawY = baseY + computeOffset[1];
        for (int i = offset; i < offset + length; ++i) {
            drawX += this.drawChar(graphics, text.charAt(i), drawX, drawY);
        }
    }
    
    public int getAscent() {
        return 0;
    }
    
    public static BitmapFont createEmptyFont() {
        return new BitmapFont();
    }
    
    public static BitmapFont createFont(final int n, final int n2, final int n3, final String fontSuffix, final String fontName) {
        final BitmapFont bitmapFont = new BitmapFont();
        bitmapFont.fontSuffix = fontSuffix;
        bitmapFont.fontName = fontName;
        bitmapFont.charMetrics = null;
        bitmapFont.loadMetrics();
        bitmapFont.fontImage = null;
        bitmapFont.loadImage();
        return bitmapFont;
    }
    
    public static BitmapFont createFontByName(final int n, final int n2, final int n3, final String fontSuffix) {
        final BitmapFont bitmapFont = new BitmapFont();
        bitmapFont.fontSuffix = fontSuffix;
        bitmapFont.fontImage = null;
        bitmapFont.loadImage();
        return bitmapFont;
    }
    
    public static BitmapFont createBlankFont(final int n, final int n2, final int n3) {
        return new BitmapFont();
    }
    
    public int getLineHeight() {
        // The height of the glyph for code 1062 serves as the line's reference height. Through
        // toGlyphIndex this is column 86 (1062-848=214, 214-96=118, 118-32=86), or column 0 when
        // the table is shorter than that.
        return this.leading + this.charMetrics[3][this.toGlyphIndex(1062)];
    }
    
    // Maps a character code (Latin, Cyrillic, full-width) to a row of the glyph table
    private int toGlyphIndex(final int code) {
        // Codes of 65408 and above drop by 65280, and codes above 848 drop by 848. Then 168 and
        // 184 are redirected, a-z fold onto A-Z, the bands 192-223 and 224-255 both land on
        // 96-127, and 154-191 is packed down, before the final -32. Examples: 'a' (97) becomes 65
        // and then column 33; 1040 becomes 192, then 96, then column 64. Any result outside
        // 0..glyphCount-1 becomes column 0.
        int index = code;
        if (index >= 65408) {
            index -= 65280;
        }
        if (index > 848) {
            index -= 848;
        }
        if (index == 168) {
            index = 197;
        }
        if (index == 184) {
            index = 229;
        }
        if (index >= 97 && index <= 122) {
            index -= 32;
        }
        else if (index >= 192 && index <= 223) {
            index -= 96;
        }
        else if (index >= 224 && index <= 255) {
            index -= 128;
        }
        else if (index >= 154 && index <= 191) {
            index -= 26;
        }
        index -= 32;
        if (index < 0 || index >= this.glyphCount) {
            index = 0;
        }
        return index;
    }
    
    public void setFallbackFont(final BitmapFont bitmapFont) {
    }
    
    /**
     * Sums charWidth over the whole string, so spacing is counted after the last character too.
     */
    public int stringWidth(final String text) {
        int width = 0;
        final int length = text.length();
        for (int i = 0; i < length; ++i) {
            width += this.charWidth(text.charAt(i));
        }
        return width;
    }
    
    /**
     * The same sum over length characters starting at offset. computeOffset uses it so that
     * alignment measures only the part that is drawn.
     */
    public int partialWidth(final String text, final int offset, final int length) {
        int width = 0;
        for (int i = 0; i < length; ++i) {
            width += this.charWidth(text.charAt(i + offset));
        }
        return width;
    }
}
