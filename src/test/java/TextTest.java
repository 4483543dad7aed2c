/*
 * Checks DocumentView's text helpers: UTF-8 encoding and decoding, URL escaping and unescaping,
 * the string table, and text measured with the bitmap font. The last two tests start the emulator
 * first.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import org.junit.Test;

public class TextTest
{
    @Test
    public void utf8EncodesAndDecodesTwoAndThreeByteCharacters()
    {
        char[] text = "a\u00e9\u20ac".toCharArray();
        // With no target array the call only counts bytes: 1 for a, 2 for é and 3 for the euro
        // sign make 6.
        assertEquals(6, DocumentView.encodeUtf8(text, 0, 3, null, 0, true));
        byte[] bytes = new byte[6];
        DocumentView.encodeUtf8(text, 0, 3, bytes, 0, false);
        assertArrayEquals(new byte[] { 'a', (byte) 0xc3, (byte) 0xa9, (byte) 0xe2, (byte) 0x82, (byte) 0xac }, bytes);
        char[] back = new char[3];
        assertEquals(3, DocumentView.decodeUtf8(bytes, 0, 6, back));
        assertEquals("a\u00e9\u20ac", new String(back));
        // a truncated sequence stops the decoding
        assertEquals(2, DocumentView.decodeUtf8(bytes, 0, 5, new char[3]));
    }

    @Test
    public void convertUrlEscapesAndUnescapesBothWays()
    {
        // With the third flag true the text is escaped, and the second flag decides whether & is
        // escaped too. With the third flag false the escapes are turned back into characters.
        String escaped = DocumentView.convertUrl("a b&\u00e9\u20ac", true, true);
        assertEquals("a%20b%26%c3%a9%e2%82%ac", escaped);
        assertEquals("a%20b&%c3%a9%e2%82%ac", DocumentView.convertUrl("a b&\u00e9\u20ac", false, true));
        assertEquals("a b&\u00e9\u20ac", DocumentView.convertUrl(escaped, false, false));
    }

    @Test
    public void stringsComeFromTheShippedTable() throws Exception
    {
        TestSupport.start();
        assertEquals("0/list/", DocumentView.getString(118));
        assertEquals("Could not load x", DocumentView.formatMessage(64, "x"));
        // An index past the table gives "?".
        assertEquals("?", DocumentView.getString(5000));
    }

    @Test
    public void bitmapFontMeasuresTextAsItsWidthTableSays() throws Exception
    {
        TestSupport.start();
        byte[] table = DocumentView.readRecordBytes(0);
        int[] widths = new int[225];
        // The bytes of record 0 become running totals, with index 0 standing for character code
        // 32.
        for (int i = 0, sum = 0; i < 225; i++) widths[i] = sum += table[i];
        DocumentView.plainBitmapFont = new DocumentView(false);
        DocumentView.bitmapFonts = true;
        try
        {
            // each glyph adds its width and the font's spacing of 1
            assertEquals(widths['i' - 32] + 1 + widths['m' - 32] + 1, DocumentView.textWidth(DocumentView.plainFont, "im", false));
            assertEquals(11, DocumentView.lineHeight(DocumentView.plainFont, false));
        }
        finally
        {
            DocumentView.bitmapFonts = false;
        }
    }
}
