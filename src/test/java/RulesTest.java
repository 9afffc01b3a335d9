/*
 * Checks the string table parser on the game's own table and on a small one.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules under the menus and captions: the string table, wrapping and the font's widths
public class RulesTest extends Phone {

    @BeforeClass
    public static void startMidlet() {
        start();
    }

    @Test
    public void parseTableSplitsRowsAtLineBreaksAndColumnsAtEquals() {
        String[][] table = ResourceStore.instance.parseTable("st");
        assertEquals(12, table.length);
        // Row 2 has nine columns, the last being "sound off".
        assertEquals(9, table[2].length);
        assertEquals("sound off", table[2][8]);
        assertArrayEquals(new String[]{"select", "back"}, table[11]);
        assertEquals(1, table[10].length);
        // Empty cells are kept: "a", "" and "b" in row 0, a single empty string for an empty line
        // in row 1, and a leading empty cell in row 2.
        assertArrayEquals(new String[][]{{"a", "", "b"}, {""}, {"", "c"}}, ResourceStore.instance.parseTable("table.txt"));
    }

    @Test
    public void wrapTextBreaksAtSpacesAndLineBreaks() {
        BitmapFont font = Config.font;
        ResourceStore store = ResourceStore.instance;
        // With 'a' as wide as 'A' at 6 pixels and a space at 4, "aaa " is 22 pixels; adding "bbb"
        // would make 40, which is over 30, so each word starts a new line and keeps its trailing
        // space.
        assertArrayEquals(new String[]{"aaa ", "bbb ", "ccc"}, store.wrapText("aaa bbb ccc", font, 30, true));
        // With false, the same text stays on one line even at a width of 30.
        assertArrayEquals(new String[]{"aaa bbb ccc"}, store.wrapText("aaa bbb ccc", font, 30, false));
        // A CRLF pair ends a line and appears in neither part.
        assertArrayEquals(new String[]{"ab", "cd"}, store.wrapText("ab\r\ncd", font, 100, true));
    }

    @Test
    public void fontWidthsComeFromTheGlyphTable() {
        BitmapFont font = Config.font;
        assertEquals(8, font.getLineHeight());
        // 'I' is 4 pixels, '.' is 2 and 'a' is 6, so the width is their sum, 12.
        assertEquals(4 + 2 + 6, font.stringWidth("I.a"));
        assertEquals(font.charWidth('A'), font.charWidth('a'));
        assertEquals(4, font.charWidth(' '));
        assertEquals(0, font.charWidth('\n'));
        // Cyrillic letters have widths too, with lower case as wide as upper case.
        assertEquals(6, font.charWidth('\u0416'));
        assertEquals(font.charWidth('\u0416'), font.charWidth('\u0436'));
    }
}
