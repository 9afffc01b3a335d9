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
    int[][] charMetrics;
    Image fontImage;
    int charSpacing;
    int leading;
    int glyphCount;
    String fontName;
    String fontSuffix = "";
    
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
    
    private final int[] computeOffset(final String s, final int n, final int n2, final int n3) {
        final int[] array = new int[2];
        final int lineHeight = getLineHeight();
        final int partialWidth = this.partialWidth(s, n2, n3);
        if ((n & 0x20) > 0) {
            final int[] array2 = array;
            final int n4 = 1;
            array2[n4] -= lineHeight;
        }
        if ((n & 0x2) > 0) {
            final int[] array3 = array;
            final int n5 = 1;
            array3[n5] -= lineHeight >> 1;
        }
        if ((n & 0x8) > 0) {
            final int[] array4 = array;
            final int n6 = 0;
            array4[n6] -= partialWidth;
        }
        if ((n & 0x1) > 0) {
            final int[] array5 = array;
            final int n7 = 0;
            array5[n7] -= partialWidth >> 1;
        }
        return array;
    }
    
    public int charWidth(final char c) {
        int n = this.charSpacing + this.charMetrics[2][this.toGlyphIndex(c)];
        if (c == '\n' || c == '\r') {
            n = 0;
        }
        return n;
    }
    
    public int charsWidth(final char[] array, final int n, final int n2) {
        int n3 = 0;
        for (int i = 0; i < n2; ++i) {
            n3 += this.charWidth(array[i + n]);
        }
        return n3;
    }
    
    private final void loadMetrics() {
        final byte[] readResource = ResourceStore.instance.readResource(new StringBuffer().append("cf").append(this.fontName).toString(), -1);
        this.glyphCount = readResource.length / 6;
        this.charMetrics = new int[6][this.glyphCount + 2];
        int n = 0;
        int i = 0;
        while (i < this.glyphCount) {
            int j = 0;
            while (j < 6) {
                this.charMetrics[j][i] = readResource[n];
                ++n;
                ++j;
            }
            ++i;
        }
    }
    
    private final void loadImage() {
        try {
            this.fontImage = ResourceStore.createCompatibleImage(new StringBuffer().append("/fnt").append(this.fontSuffix).append(".png").toString());
        }
        catch (Exception ex) {}
    }
    
    public final int drawChar(final Graphics graphics, final char c, final int n, final int n2) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        if (n < Config.canvasWidth) {
            final int glyphIndex = this.toGlyphIndex(c);
            final int n3 = this.charMetrics[3][glyphIndex];
            graphics.setClip(n + this.charMetrics[4][glyphIndex], n2 - this.charMetrics[5][glyphIndex] - n3, this.charMetrics[2][glyphIndex], this.charMetrics[3][glyphIndex]);
            graphics.drawImage(this.fontImage, n - this.charMetrics[0][glyphIndex] + this.charMetrics[4][glyphIndex], n2 - this.charMetrics[1][glyphIndex] - this.charMetrics[5][glyphIndex] - n3, 20);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return this.charWidth(c);
    }
    
    public final void drawChars(final Graphics graphics, final char[] array, final int n, final int n2, final int n3, final int n4, final int n5) {
        final int n6 = n4 + this.getLineHeight() - this.leading;
        final int[] computeOffset = this.computeOffset(new String(array, n, n2), n5, 0, n2);
        int n7 = n3 + computeOffset[0];
        final int n8 = n6 + computeOffset[1];
        for (int i = n; i < n + n2; ++i) {
            n7 += this.drawChar(graphics, array[i], n7, n8);
        }
    }
    
    public final void drawString(final Graphics graphics, final String s, final int n, final int n2, final int n3) {
        this.drawStringAligned(graphics, s, 0, s.length(), n, n2, n3);
    }
    
    public final void drawStringAligned(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, final int n5) {
        final int n6 = n4 + this.getLineHeight() - this.leading;
        final int[] computeOffset = this.computeOffset(s, n5, n, n2);
        int n7 = n3 + computeOffset[0];
        final int n8 = n6 + computeOffset[1];
        for (int i = n; i < n + n2; ++i) {
            n7 += this.drawChar(graphics, s.charAt(i), n7, n8);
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
        return this.leading + this.charMetrics[3][this.toGlyphIndex(1062)];
    }
    
    // Maps a character code (Latin, Cyrillic, full-width) to a row of the glyph table
    private int toGlyphIndex(final int n) {
        int n2 = n;
        if (n2 >= 65408) {
            n2 -= 65280;
        }
        if (n2 > 848) {
            n2 -= 848;
        }
        if (n2 == 168) {
            n2 = 197;
        }
        if (n2 == 184) {
            n2 = 229;
        }
        if (n2 >= 97 && n2 <= 122) {
            n2 -= 32;
        }
        else if (n2 >= 192 && n2 <= 223) {
            n2 -= 96;
        }
        else if (n2 >= 224 && n2 <= 255) {
            n2 -= 128;
        }
        else if (n2 >= 154 && n2 <= 191) {
            n2 -= 26;
        }
        n2 -= 32;
        if (n2 < 0 || n2 >= this.glyphCount) {
            n2 = 0;
        }
        return n2;
    }
    
    public void setFallbackFont(final BitmapFont bitmapFont) {
    }
    
    public int stringWidth(final String s) {
        int n = 0;
        final int length = s.length();
        for (int i = 0; i < length; ++i) {
            n += this.charWidth(s.charAt(i));
        }
        return n;
    }
    
    public int partialWidth(final String s, final int n, final int n2) {
        int n3 = 0;
        for (int i = 0; i < n2; ++i) {
            n3 += this.charWidth(s.charAt(i + n));
        }
        return n3;
    }
}
