/*
 * Loads bytes from the application's resources and turns them into images, decoded text, tables
 * and wrapped lines. It also keeps a small save record in the device record store. Resource reads
 * go through the shared instance set by createInstance, which must exist before
 * createCompatibleImage or any font load runs. Saved settings live in static fields of this class
 * and of GameScreen. loadSave reads the record, creating a default one when none exists, and
 * applySaveData copies its bytes into those fields. storeSave packs the fields back with
 * packSaveData and writes them.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceStore
{
    /**
     * Ten bytes are used: 0 highest level, 1 sound, 2 vibrate, 3 combo, 4 current level, 5 color
     * scheme, 6-7 total score, 8 saved game, 9 saved level.
     */
    static byte[] saveData;
    static int savedGame;
    static int saveSize = GameScreen.saveSize;
    static int currentLevel;
    static int highestLevel;
    static int savedLevel;
    static boolean musicFlag;
    /**
     * Starts true, so the first loadSave reads the record store. loadSave then clears it, and
     * later calls only reapply the bytes already in memory.
     */
    static boolean saveDirty;
    /**
     * storeSave writes to the record store only while this is true, and resets it to false each
     * time.
     */
    static boolean saveLoaded;
    private static String saveStoreName = GameScreen.saveStoreName;
    static boolean soundFlag;
    public static ResourceStore instance;
    static boolean vibrateFlag;
    
    static {
        ResourceStore.highestLevel = 1;
        ResourceStore.soundFlag = true;
        ResourceStore.vibrateFlag = true;
        ResourceStore.musicFlag = true;
        ResourceStore.currentLevel = 1;
        ResourceStore.savedLevel = 0;
        ResourceStore.savedGame = 0;
        ResourceStore.saveData = new byte[ResourceStore.saveSize];
        ResourceStore.saveLoaded = false;
        ResourceStore.saveDirty = true;
    }
    
    /**
     * Defaults used when no record exists; loadSaveData packs them straight into the new record.
     * The color scheme defaults to its maximum.
     */
    private static final void resetState()
    {
        ResourceStore.highestLevel = 1;
        ResourceStore.soundFlag = true;
        ResourceStore.vibrateFlag = true;
        GameScreen.combo = 0;
        ResourceStore.currentLevel = 1;
        GameScreen.colorScheme = GameScreen.maxColorScheme;
        GameScreen.totalScore = 0;
        ResourceStore.savedGame = 0;
        ResourceStore.savedLevel = 0;
    }
    
    /**
     * Tries three decodings of the same bytes in turn. xorCycle changes the array in place, so the
     * second xorCycle with the same start key undoes the first and restores the raw bytes.
     * xorIncrementing, keyed by the raw byte at index 2 minus 3, then unmasks the whole array, and
     * the image is read from index 3 onward.
     */
    static final Image createCompatibleImage(final String path) {
        final byte[] readResource = ResourceStore.instance.readResource(path, -1);
        try {
            return Image.createImage(readResource, 0, readResource.length);
        }
        catch (Exception ex) {
            // fall back to XOR-masked image data
            try {
                return Image.createImage(xorCycle(readResource, 100), 0, readResource.length);
            }
            catch (Exception ex2) {
                xorCycle(readResource, 100);
                return Image.createImage(xorIncrementing(readResource, readResource[2] - 3), 3, readResource.length - 3);
            }
        }
    }
    
    /**
     * Reads record 1 into the caller's array only when the store holds exactly one record. Any
     * other count, or any failure while opening or reading, counts as having no save: defaults are
     * restored, packed into the same array and written as the new record.
     */
    static final byte[] loadSaveData(final String storeName, byte[] array) {
        int found = 0;
        try {
            final RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore.getNumRecords() == 1) {
                recordStore.getRecord(1, array, 0);
                found = 1;
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
        if (found == 0)
        {
            resetState();
            array = packSaveData(array);
            writeRecord(storeName, array);
        }
        return array;
    }
    
    /**
     * Keeps the store at a single record, so that the count check in loadSaveData and record id 1
     * stay valid. An existing record is removed by deleting and reopening the whole store before
     * addRecord. If opening fails, recordStore stays null and the final close throws inside its
     * own catch.
     */
    private static final void writeRecord(final String storeName, final byte[] array) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore.getNumRecords() == 1) {
                recordStore.closeRecordStore();
                if (RecordStore.listRecordStores() != null) {
                    RecordStore.deleteRecordStore(storeName);
                }
                recordStore = RecordStore.openRecordStore(storeName, true);
            }
            recordStore.addRecord(array, 0, array.length);
        }
        catch (Exception ex) {}
        try {
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * XORs byte i with key+i. The byte counter wraps from 127 to -128, which is the same as
     * counting modulo 256. Example: key 5 masks the bytes with 5, 6, 7 and so on.
     */
    private static final byte[] xorIncrementing(final byte[] array, final int key) {
        final int length = array.length;
        byte b = (byte)key;
        for (int i = 0; i < length; ++i) {
            array[i] ^= b;
            ++b;
        }
        return array;
    }
    
    /**
     * XORs byte i with key+i, wrapping the key from 255 to 0; with key 100 the 157th byte uses 0.
     * Applying it twice with the same key restores the input.
     */
    public static final byte[] xorCycle(final byte[] array, int key) {
        final int length = array.length;
        for (int i = 0; i < length; ++i) {
            array[i] ^= key;
            if (++key > 255) {
                key = 0;
            }
        }
        return array;
    }
    
    // Ensures a leading '/' and a file extension (".png" by default)
    private final String normalizePath(String string) {
        // Only a '.' fourth from the end counts as an extension. So "fnt" becomes "/fnt.png",
        // "a.mid" becomes "/a.mid", and a name such as "a.jpeg" still gets ".png" appended. Names
        // of three characters or fewer after the slash always get ".png".
        try {
            if (string.length() > 0) {
                if (string.charAt(0) != '/') {
                    string = new StringBuffer().append("/").append(string).toString();
                }
            }
            else {
                string = new StringBuffer().append("/").append(string).toString();
            }
            if (string.length() > 3) {
                if (string.charAt(string.length() - 4) != '.') {
                    string = new StringBuffer().append(string).append(".png").toString();
                }
            }
            else {
                string = new StringBuffer().append(string).append(".png").toString();
            }
        }
        catch (Exception ex) {}
        return string;
    }
    
    static final void loadSave() {
        if (ResourceStore.saveDirty) {
            ResourceStore.saveData = loadSaveData(ResourceStore.saveStoreName, ResourceStore.saveData);
        }
        ResourceStore.saveDirty = false;
        // Applied on every call, even when the store was not read again, so the fields are reset
        // to the in-memory bytes.
        ResourceStore.saveData = applySaveData(ResourceStore.saveData);
    }
    
    static final void storeSave() {
        // Packing happens on every call, so saveData tracks the fields even when nothing is
        // written.
        ResourceStore.saveData = packSaveData(ResourceStore.saveData);
        if (ResourceStore.saveLoaded) {
            writeRecord(ResourceStore.saveStoreName, ResourceStore.saveData);
        }
        ResourceStore.saveLoaded = false;
    }
    
    /**
     * Counts the bytes by reading one at a time to the end. length starts at -1 because the final
     * read, which returns -1, is counted too: a 3-byte resource takes four reads and gives 3.
     * Returns -1 when the resource is missing or reading fails.
     */
    protected final int getResourceLength(final String name) {
        final String normalizePath = this.normalizePath(name);
        int read = 0;
        int length = -1;
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(normalizePath);
            if (resourceAsStream == null) {
                return -1;
            }
            while (read != -1) {
                read = resourceAsStream.read();
                ++length;
            }
            resourceAsStream.close();
            return length;
        }
        catch (Exception ex) {
            length = -1;
        }
        return length;
    }
    
    // Splits decoded text into rows (by line breaks) and columns (by '=')
    public final String[][] parseTable(final String name) {
        // Each '=' or line break closes a field, and each line break also closes a row. A CR LF or
        // LF CR pair counts as one break, while two identical breaks give an empty row. Text after
        // the last break becomes the final field. Example: a=1, a line break, then b=2 gives
        // {{"a","1"},{"b","2"}}.
        final String decodeText = this.decodeText(name);
        final int length = decodeText.length();
        final String[][] array = new String[length][];
        int row = 0;
        array[row] = new String[length];
        int start = 0;
        int column = 0;
        int i;
        for (i = 0; i < length; ++i) {
            final char c = decodeText.charAt(i);
            if (c == '=' || c == '\r' || c == '\n') {
                array[row][column] = decodeText.substring(start, i);
                start = i + 1;
                ++column;
            }
            if (c == '\r' || c == '\n') {
                // At the end of the text the look-ahead falls back to c, so the pair test fails
                // there.
                final char next = i + 1 < length ? decodeText.charAt(i + 1) : c;
                if ((next == '\n' || next == '\r') && next != c) {
                    ++i;
                    start = i + 1;
                }
                column = 0;
                ++row;
                array[row] = new String[length];
            }
        }
        if (i > start && start < length) {
            array[row][column] = decodeText.substring(start, length);
            ++column;
            ++row;
        }
        // Only closed rows are kept, so the row opened after a final line break is dropped. Each
        // row is trimmed to its leading non-null fields.
        final String[][] array2 = new String[row][];
        for (int k = 0; k < row; ++k) {
            int l;
            for (l = 0; l < length && array[k][l] != null; ++l) {}
            array2[k] = new String[l];
            System.arraycopy(array[k], 0, array2[k], 0, l);
        }
        return array2;
    }
    
    protected final byte[] readResource(final String name, int length) {
        // A negative length means the resource is measured first, which costs one extra full read.
        // The method returns null when the resource is missing, unreadable or empty; otherwise it
        // returns an array of exactly length bytes.
        if (length < 0) {
            length = this.getResourceLength(name);
        }
        final String normalizePath = this.normalizePath(name);
        if (length <= 0) {
            return null;
        }
        try {
            // Nokia devices read the resource in a loop
            Class.forName("com.nokia.mid.ui.FullCanvas");
            return this.readResourceBytes(normalizePath, length);
        }
        catch (Exception ex) {
            // Reached when Class.forName throws because the class is absent; a single read call
            // then fills the array.
            final byte[] array = new byte[length];
            try {
                final InputStream resourceAsStream = this.getClass().getResourceAsStream(normalizePath);
                resourceAsStream.read(array);
                resourceAsStream.close();
            }
            catch (Exception ex2) {}
            return array;
        }
    }
    
    protected final byte[] readResourceXor(final String name, final int length, final int key) {
        // Unmasks the bytes the same way as xorIncrementing, but only over the length argument.
        // With a negative length, readResource still measures the resource, yet no byte is
        // changed.
        final byte[] resource = this.readResource(name, length);
        byte b = (byte)key;
        for (int i = 0; i < length; ++i) {
            resource[i] ^= b;
            ++b;
        }
        return resource;
    }
    
    /**
     * Repeats read until the array is full or the stream ends, because one read may return fewer
     * bytes than asked. A missing resource or a failure returns the array as far as it was filled,
     * with zeros elsewhere.
     */
    private final byte[] readResourceBytes(final String path, final int length) {
        final byte[] array = new byte[length];
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
            if (resourceAsStream == null) {
                return array;
            }
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            int offset = 0;
            int read;
            do {
                read = dataInputStream.read(array, offset, array.length - offset);
                offset += read;
            } while (read != -1 && offset < array.length);
            dataInputStream.close();
            return array;
        }
        catch (Exception ex) {}
        return array;
    }
    
    public final String decodeText(final String s, final char c) {
        // Builds one char per byte up to the first zero byte or the end, then rewrites chars in a
        // second pass. The separator byte c and bytes below 10 become spaces, bytes 192..255
        // become codes 1040..1103, and A-Z become a-z. Example: byte 192 gives code 1040, which
        // BitmapFont.toGlyphIndex turns back into 192 before it picks a glyph; byte 'Q' becomes
        // 'q', which BitmapFont folds onto the A-Z columns.
        int resourceLength = this.getResourceLength(s);
        String s2 = "";
        final byte[] resource = this.readResource(s, resourceLength);
        int i = 0;
        // data starting with '_' skips its first two bytes
        if (resource[0] == 95) {
            i = 2;
        }
        int n = i;
        int lng = resource.length - i;
        final int end = lng + i;
        // Both lng and resourceLength are cut at the first zero byte, so both passes stop there.
        for (int j = i; j < end; ++j) {
            if (resource[j] == 0) {
                lng = j - i;
                resourceLength = j;
                break;
            }
        }
        final char[] chars = new char[lng];
        for (int j = 0; j < lng; ++j) {
            int n5 = resource[j + i];
            if (n5 < 0) {
                n5 += 256;
            }
            chars[j] = (char)n5;
        }
        while (n < resourceLength) {
            int b2 = resource[n];
            if (b2 < 0) {
                b2 = 256 + b2;
            }
            if (b2 == 0) {
                break;
            }
            if (b2 == c) {
                chars[n - i] = ' ';
            }
            if (b2 < 10) {
                chars[n - i] = ' ';
            }
            // bytes 192..255 map to Cyrillic letters
            if (b2 >= 192 && b2 <= 255) {
                b2 += 848;
                chars[n - i] = (char)b2;
            }
            if (b2 >= 65 && b2 <= 90) {
                chars[n - i] = (char)(b2 + 32);
            }
            ++n;
        }
        try {
            s2 = new String(chars);
        }
        catch (Exception ex) {}
        return s2;
    }
    
    public final String decodeText(final String s) {
        return this.decodeText(s, ' ');
    }
    
    private static final byte[] applySaveData(final byte[] array) {
        // Bytes come back as signed values, so each single-byte field round-trips only within
        // -128..127. The score is rebuilt from bytes 6 and 7 by GameScreen.bytesToShort.
        ResourceStore.highestLevel = array[0];
        ResourceStore.soundFlag = array[1] > 0;
        ResourceStore.vibrateFlag = array[2] > 0;
        GameScreen.combo = array[3];
        ResourceStore.currentLevel = array[4];
        GameScreen.colorScheme = array[5];
        if (GameScreen.colorScheme > GameScreen.maxColorScheme) {
            GameScreen.colorScheme = GameScreen.maxColorScheme;
        }
        GameScreen.totalScore = GameScreen.bytesToShort(array[6], array[7]);
        ResourceStore.savedGame = array[8];
        ResourceStore.savedLevel = array[9];
        return array;
    }
    
    // Splits text into lines at line breaks and, when wrapping is enabled, at the given width
    final String[] wrapText(final String text, final BitmapFont bitmapFont, final int width, final boolean wrap) {
        final int length = text.length();
        // The loop emits at most one line per step, and it takes length + 1 steps.
        final String[] array = new String[length + 1];
        // lineWidth is the width since the line began and wordWidth the width since the last
        // space. charsSinceBreak counts characters since the line began, breakPos is where the
        // line will end, and nextStart is where the next line begins after a hard break.
        int lineWidth = 0;
        int wordWidth = 0;
        int charsSinceBreak = 0;
        int lineCount = 0;
        int lineStart = 0;
        int breakPos = 1;
        int nextStart = 0;
        for (int i = 0; i < length + 1; ++i) {
            char ch;
            // One step past the end acts as a line break, so the last line is always emitted; an
            // empty text gives one empty line.
            if (i >= length) {
                ch = '\n';
            }
            else {
                ch = text.charAt(i);
            }
            final int charWidth = bitmapFont.charWidth(ch);
            if (ch != '\n' && ch != '\r') {
                lineWidth += charWidth;
                wordWidth += charWidth;
            }
            switch (ch) {
                case '\n':
                case '\r': {
                    // Forcing lineWidth past width ends the line here. A CR LF or LF CR pair is
                    // consumed as one break, nextStart points after it, and i steps back so the
                    // loop's increment lands on nextStart.
                    breakPos = i;
                    lineWidth = width + 1;
                    wordWidth = 0;
                    if (i < length) {
                        if (++i < length) {
                            final char next = text.charAt(i);
                            if ((next == '\n' || next == '\r') && next != ch) {
                                ++i;
                            }
                        }
                        nextStart = i;
                        --i;
                    }
                    else {
                        nextStart = length;
                    }
                    ch = '\n';
                    break;
                }
                case ' ': {
                    // A line wrapped here ends after the space, so the space stays on the earlier
                    // line.
                    breakPos = i + 1;
                    wordWidth = 0;
                    break;
                }
                default: {
                    break;
                }
            }
            if (lineWidth > width && wrap || ch == '\n') {
                // With no space since the line began, the line is cut just before the current
                // character instead.
                if (breakPos == lineStart && charsSinceBreak > 0) {
                    breakPos = lineStart + charsSinceBreak;
                }
                if (breakPos > lineStart) {
                    array[lineCount] = text.substring(lineStart, breakPos);
                }
                else {
                    array[lineCount] = "";
                }
                lineStart = breakPos;
                if (lineStart < nextStart) {
                    lineStart = nextStart;
                }
                breakPos = lineStart;
                // The partial word carried onto the new line keeps its width. Example at width 14
                // with characters 4 wide: "ab cd" overflows at 'c' (16), so "ab " is emitted and
                // the new line starts at width 4 holding 'c', giving {"ab ", "cd"}.
                lineWidth = wordWidth;
                wordWidth = 0;
                charsSinceBreak = 0;
                ++lineCount;
            }
            else {
                ++charsSinceBreak;
            }
        }
        final String[] array2 = new String[lineCount];
        System.arraycopy(array, 0, array2, 0, lineCount);
        return array2;
    }
    
    public static final void clearInstance() {
        ResourceStore.instance = null;
    }
    
    public static final void createInstance() {
        ResourceStore.instance = new ResourceStore();
    }
    
    private static final byte[] packSaveData(final byte[] array) {
        // Values are narrowed to bytes, so anything above 127 wraps. The score is split by
        // GameScreen.intToShortBytes.
        array[0] = (byte)ResourceStore.highestLevel;
        array[1] = 0;
        if (ResourceStore.soundFlag) {
            array[1] = 1;
        }
        array[2] = 0;
        if (ResourceStore.vibrateFlag) {
            array[2] = 1;
        }
        array[3] = GameScreen.combo;
        // Byte 4 is written only when currentLevel is positive; otherwise the previous byte is
        // kept.
        if (ResourceStore.currentLevel > 0) {
            array[4] = (byte)ResourceStore.currentLevel;
        }
        array[5] = GameScreen.colorScheme;
        final byte[] shortBytes = GameScreen.intToShortBytes(GameScreen.totalScore);
        array[6] = shortBytes[0];
        array[7] = shortBytes[1];
        array[8] = (byte)ResourceStore.savedGame;
        array[9] = (byte)ResourceStore.savedLevel;
        return array;
    }
}
