/*
 * Builds a page stream by hand with TestSupport.Reply, parses it into a Page, and checks its
 * layout tables (heights, positions, link ranges and items), the painted pixels, and the rotation
 * done by DocumentView.cropImage. The sample has one row for each feature: a bold title, a link,
 * an anchor, a form field, a checkbox, a select, a fold header, a red rule and text inside the
 * fold, then text after it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import org.junit.Test;

public class PageTest
{
    static TestSupport.Reply sample() throws Exception
    {
        TestSupport.Reply r = new TestSupport.Reply("http://test/page");
        r.row().tag('Y', (byte) 1).text("Title");
        r.row().link("http://test/a", "Alpha");
        r.row().tag('N', "here").text("Anchor row");
        r.row().tag('F', "http://test/send", (byte) 1, "").tag('x', (byte) 0, "name", "Ann");
        r.row().tag('c', "news", "yes", true);
        r.row().tag('s', "colour", (byte) 0, (short) 2).tag('o', "r", "Red", false).tag('o', "g", "Green", true);
        // The short operand 2 is the number of rows the fold covers: the rule in row 7 and the
        // text in row 8, as the position checks below confirm.
        r.row().tag('X', (byte) 0, (byte) 0, (short) 2).link("0/togglefold:0", "Fold");
        r.row().tag('R', 0xFF0000);
        r.row().text("Inside");
        r.row().text("After");
        // This last row() opens an empty row 10 and returns the reply itself.
        return r.row();
    }

    /**
     * Scans rows top to bottom - 1, clipped to the image, and masks off the alpha byte so only
     * red, green and blue are compared.
     */
    static boolean has(Image image, int color, int top, int bottom)
    {
        int[] line = new int[image.getWidth()];
        for (int y = Math.max(0, top); y < Math.min(bottom, image.getHeight()); y++)
        {
            image.getRGB(line, 0, line.length, 0, y, line.length, 1);
            for (int x = 0; x < line.length; x++) if ((line[x] & 0xffffff) == color) return true;
        }
        return false;
    }

    @Test
    public void replyIsBuiltIntoRowsLinksAndItems() throws Exception
    {
        TestSupport.start();
        Page page = sample().page();
        assertEquals("http://test/page", page.url);
        assertEquals(10, page.lineCount);
        assertEquals(DocumentView.lineHeight(DocumentView.boldFont, false), page.heights[0]);
        assertEquals(page.items[0].getHeight(), page.heights[3]);
        assertTrue(page.heights[3] > page.heights[2]);
        // rangeStart[0] is where the first link begins; that link sits in row 1.
        int link = page.rangeStart[0];
        assertEquals('L', page.getKind(link));
        assertEquals("http://test/a", page.getText(link));
        assertEquals(0, page.findItemIndex(link));
        assertEquals(1, page.findLineIndex(link));
        assertEquals(2, page.findLineIndex(page.findAnchor("here")));
        assertEquals('x', page.items[0].kind);
        assertEquals("http://test/send", page.items[0].action);
        // Option g was written as selected, so the select's query names it.
        assertEquals("colour=g", page.items[2].getQuery());
        // the fold is closed at load: its rows take no room
        assertFalse(page.isExpanded(7));
        // positions[i] is the bottom of row i, so equal bottoms for rows 6 and 8 mean rows 7 and 8
        // have no height while the fold is closed.
        assertEquals(page.positions[6], page.positions[8]);
        assertEquals(page.positions[9], page.contentHeight - page.heights[10]);
    }

    @Test
    public void pagePaintsTextFocusAndOpenedFolds() throws Exception
    {
        DocumentView view = TestSupport.show(sample());
        Page page = view.currentPage;
        Image image = TestSupport.paint();
        assertTrue("text of row 0", has(image, 0x000000, 0, page.positions[0]));
        assertEquals(page.rangeStart[0], view.currentChar);
        // Focus starts on the first link, so its fill colour must appear in row 1, between the
        // bottoms of rows 0 and 1.
        assertTrue("focus fill of the link", has(image, DocumentView.palette[10], page.positions[0], page.positions[1]));
        assertFalse("the closed fold's rule", has(image, 0xFF0000, 0, image.getHeight()));
        int height = page.contentHeight;
        final Page folds = page;
        // The toggle runs on the event thread, where painting also runs, so the next paint sees
        // the opened fold.
        TestSupport.onEventThread(new java.util.concurrent.Callable<Object>() {
            public Object call() { folds.toggle(6, true); return null; }
        });
        assertEquals(height + page.heights[7] + page.heights[8], page.contentHeight);
        assertTrue("the opened fold's rule", has(TestSupport.paint(), 0xFF0000, page.positions[6], page.positions[7]));
    }

    @Test
    public void aCropTurnedBy270DegreesPutsTheRightColumnOnTop() throws Exception
    {
        TestSupport.start();
        // This 3-by-2 image has rows 1 2 3 and 4 5 6. Turned by 270 degrees it becomes 2 wide and
        // 3 high, with rows 3 6, then 2 5, then 1 4; it is read back with a scan length of 2.
        Image image = Image.createRGBImage(new int[] { 0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFF000005, 0xFF000006 }, 3, 2, true);
        Image turned = DocumentView.cropImage(image, 0, 0, 3, 2, Sprite.TRANS_ROT270);
        int[] rgb = new int[6];
        turned.getRGB(rgb, 0, 2, 0, 0, 2, 3);
        assertArrayEquals(new int[] { 0xFF000003, 0xFF000006, 0xFF000002, 0xFF000005, 0xFF000001, 0xFF000004 }, rgb);
    }
}
