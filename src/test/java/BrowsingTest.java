/*
 * Drives the browser end to end through a host canvas and a local proxy. Key, pointer and command
 * input is posted to the event thread, and then a paint is awaited. One canvas and one proxy are
 * shared by every test, so each test first shows its own page with TestSupport.show, or waits for
 * the one it loaded. Helpers poll the view, the proxy log or the current screen until the expected
 * state appears, then assert on scroll offsets, focus positions, form items and history records.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BrowsingTest
{
    /**
     * Records each request it receives in log, which waitForLog searches.
     */
    static TestSupport.Proxy proxy;
    static BrowserCanvas canvas;

    @BeforeClass
    public static void start() throws Exception
    {
        canvas = TestSupport.start();
        proxy = new TestSupport.Proxy();
        // An http URL makes Transport open an HttpConnection and POST its request to this proxy.
        DocumentView.serverUrl = "http://127.0.0.1:" + proxy.port + "/";
    }

    @AfterClass
    public static void stop()
    {
        proxy.stop();
    }

    static void key(int gameAction) throws Exception
    {
        // getKeyCode turns a game action such as Canvas.DOWN into this device's key code. keys, in
        // contrast, takes raw codes such as Canvas.KEY_NUM5.
        keys(canvas.getKeyCode(gameAction));
    }

    // The keys go through the host's queue to the event thread; paint waits for them.
    static void keys(int... codes) throws Exception
    {
        for (int code : codes) TestSupport.host().keyPressed(code);
        TestSupport.paint();
    }

    // The pointer goes down at the first point, is dragged over the others and let go at the last.
    static void drag(int... points) throws Exception
    {
        // points are flat x,y pairs and need at least one pair. For example, drag(10, 50, 10, 20)
        // presses at (10,50), drags to (10,20) and releases there. With one pair the pointer is
        // only pressed and released.
        TestSupport.host().pointerPressed(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) TestSupport.host().pointerDragged(points[i], points[i + 1]);
        TestSupport.host().pointerReleased(points[points.length - 2], points[points.length - 1]);
        TestSupport.paint();
    }

    // A command as the user chooses it, on the event thread.
    static void command(final int index, final Displayable screen) throws Exception
    {
        TestSupport.onEventThread(new Callable<Object>() {
            // index selects from BrowserCanvas.commands, and screen is passed as the displayable
            // that issued it, as the host would pass it.
            public Object call() { canvas.commandAction(BrowserCanvas.commands[index], screen); return null; }
        });
    }

    static DocumentView view()
    {
        return canvas.mainView;
    }

    static void focus(final int link) throws Exception
    {
        TestSupport.onEventThread(new Callable<Object>() {
            // focus counts links, through rangeStart, not form items. That is why link 6 in
            // formPage is item 7: the hidden field has no link.
            public Object call() { view().setCurrentChar(view().currentPage.rangeStart[link]); return null; }
        });
    }

    // Waits for the page that replaces the one shown before.
    static void waitForPage(final Page before, String url) throws Exception
    {
        TestSupport.waitFor(new Callable<Boolean>() {
            // Both checks are needed. The page reference must change, and the canvas must be shown
            // again after an input box or popup.
            public Boolean call() { return view().currentPage != before && canvas.isShown(); }
        });
        assertEquals(url, view().currentPage.url);
        TestSupport.paint();
    }

    static void waitForLog(final String text) throws Exception
    {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return proxy.log.toString().contains(text); }
        });
        // Checks again after the wait, with the log as the message, so a wait that ended without
        // the text fails and shows everything the proxy saw.
        assertTrue(proxy.log.toString(), proxy.log.toString().contains(text));
    }

    static void waitForScreen(final Class<?> type) throws Exception
    {
        TestSupport.waitFor(new Callable<Boolean>() {
            // Compares against the class, not an instance, because InputBox and ItemPopup screens
            // are created fresh each time.
            public Boolean call() { return type.isInstance(canvas.display.getCurrent()); }
        });
    }

    // three links at the top, many rows of text, a link at the end
    static TestSupport.Reply longPage(String url) throws Exception
    {
        TestSupport.Reply r = new TestSupport.Reply(url);
        // Links 0 to 2 are the three top rows, link 3 is the fold and link 4 is the final anchor
        // link. Tests rely on these numbers.
        for (int i = 1; i <= 3; i++) r.row().link("http://t/" + i, "Link " + i);
        r.row().tag('X', (byte) 0, (byte) 0, (short) 1).link("0/togglefold:0", "Fold");
        // Row 4 is the folded content. aFoldOpensAndClosesAgain adds or removes heights[4].
        r.row().text("In the fold");
        // Row 30 carries no text but holds the 'N' anchor named "here", which "#here" jumps to.
        // Every other row gets a 'z' tag with 0.
        for (int i = 0; i < 40; i++) r.row().text(i == 30 ? "" : "Row " + i).tag(i == 30 ? 'N' : 'z', i == 30 ? (Object) "here" : (Object) (short) 0);
        return r.row().link("#here", "To the anchor").row();
    }

    @Test
    public void upAndDownMoveTheFocusOverLinksInViewThenScrollAndStopAtTheEnds() throws Exception
    {
        DocumentView view = TestSupport.show(longPage("long"));
        Page page = view.currentPage;
        // UP on the first link has nowhere to go, so focus stays there and nothing scrolls.
        key(Canvas.UP);
        assertEquals(page.rangeStart[0], view.currentChar);
        assertEquals(0, view.scrollOffset);
        key(Canvas.DOWN);
        assertEquals(page.rangeStart[1], view.currentChar);
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        assertEquals(page.rangeStart[3], view.currentChar);
        assertEquals(0, view.scrollOffset);
        // Link 4 lies below the screen, so DOWN scrolls instead. Scroll offsets are negative going
        // down, hence -firstRow.
        key(Canvas.DOWN);
        assertEquals(-view.firstRow, view.scrollOffset);
        for (int i = 0; i < 100; i++) key(Canvas.DOWN);
        assertEquals(page.rangeStart[4], view.currentChar);
        // The lowest offset is cursorX minus contentHeight. A hundred DOWN presses reach it and
        // stop there, with focus on the last link.
        assertEquals(view.cursorX - page.contentHeight, view.scrollOffset);
    }

    @Test
    public void keysBeforeAnyPageIsShownAreIgnored() throws Exception
    {
        // The canvas may still hold an input box or popup from an earlier test, so this waits for
        // it first.
        waitForScreen(BrowserCanvas.class);
        final DocumentView view = view();
        final Page shown = view.currentPage;
        // as at the start, no page yet
        TestSupport.onEventThread(new Callable<Object>() {
            // The page is cleared on the event thread, so no paint or key handler sees a
            // half-changed view.
            public Object call() { view.currentPage = null; return null; }
        });
        try
        {
            int down = canvas.getKeyCode(Canvas.DOWN);
            TestSupport.host().keyPressed(down);
            TestSupport.host().keyRepeated(down);
            keys(Canvas.KEY_NUM5);
            // The canvas must stay the current screen, with no box or popup opened.
            assertSame(canvas, canvas.display.getCurrent());
        }
        finally
        {
            // Restored in finally because the view is shared: later tests would otherwise start
            // with no page.
            TestSupport.onEventThread(new Callable<Object>() {
                public Object call() { view.currentPage = shown; return null; }
            });
        }
    }

    @Test
    public void leftAndRightPageUpAndDown() throws Exception
    {
        DocumentView view = TestSupport.show(longPage("long"));
        key(Canvas.RIGHT);
        // RIGHT moves down by one frameRate step, and LEFT moves back up and stops at 0.
        assertEquals(-view.frameRate, view.scrollOffset);
        key(Canvas.LEFT);
        assertEquals(0, view.scrollOffset);
    }

    @Test
    public void hashThreeJumpsBetweenSectionsTheEndAndTheTop() throws Exception
    {
        TestSupport.Reply r = new TestSupport.Reply("sections");
        r.row().link("http://t/1", "Link").row().tag('X', (byte) 0, (byte) 0, (short) 1).link("0/togglefold:0", "Section");
        for (int i = 0; i < 40; i++) r.row().text("Row " + i);
        DocumentView view = TestSupport.show(r.row());
        // Each #3 moves on one stop. The first goes to row 1, the section, at -positions[0]. The
        // second goes to the bottom limit, and the third wraps back to 0.
        keys(Canvas.KEY_POUND, Canvas.KEY_NUM3);
        assertEquals(-view.currentPage.positions[0], view.scrollOffset);
        keys(Canvas.KEY_POUND, Canvas.KEY_NUM3);
        assertEquals(view.cursorX - view.currentPage.contentHeight, view.scrollOffset);
        keys(Canvas.KEY_POUND, Canvas.KEY_NUM3);
        assertEquals(0, view.scrollOffset);
    }

    @Test
    public void draggingThePageAndTheScrollbarScrolls() throws Exception
    {
        DocumentView view = TestSupport.show(longPage("long"));
        int y = view.currentPage.positions[10];
        // The drag starts over the text in the middle column. Moving the finger 30 pixels up moves
        // the content with it, to offset -30.
        drag(view.viewWidth / 2, y, view.viewWidth / 2, y - 30);
        assertEquals(-30, view.scrollOffset);
        // originY + endOffset + 2 lands inside the scrollbar thumb near the right edge. Dragging
        // the thumb down 20 pixels scrolls further than the earlier -30.
        int thumb = view.originY + view.endOffset + 2;
        drag(view.viewWidth - 3, thumb, view.viewWidth - 3, thumb + 20);
        assertTrue(view.scrollOffset < -30);
    }

    @Test
    public void tappingALinkFocusesAndFollowsIt() throws Exception
    {
        TestSupport.Reply r = new TestSupport.Reply("taps");
        r.row().link("start", "Start").row().link("form", "Form").row();
        final DocumentView view = TestSupport.show(r);
        Page before = view.currentPage;
        // the regions are read where paint rebuilds them
        int[] region = TestSupport.onEventThread(new Callable<int[]>() {
            public int[] call() {
                for (int i = 0; i < view.clickRegions.size(); i++)
                {
                    int[] region = (int[]) view.clickRegions.elementAt(i);
                    if (region[4] == view.currentPage.rangeStart[1]) return region;
                }
                return null;
            }
        });
        // Pressing 2 pixels inside the region only focuses the link. The release then follows it.
        TestSupport.host().pointerPressed(region[0] + 2, region[1] + 2);
        TestSupport.paint();
        assertEquals(region[4], view.currentChar);
        TestSupport.host().pointerReleased(region[0] + 2, region[1] + 2);
        waitForPage(before, "form");
    }

    @Test
    public void fireFollowsALinkAndBackReturnsWhereThePageWasLeft() throws Exception
    {
        final DocumentView view = view();
        canvas.load("start", null, null);
        waitForPage(view.currentPage, "start");
        Page start = view.currentPage;
        int link = 0;
        while (!"nowhere.html".equals(view.currentPage.getText(view.currentPage.rangeStart[link]))) link++;
        final int pos = view.currentPage.rangeStart[link];
        TestSupport.onEventThread(new Callable<Object>() {
            public Object call() { view.scrollToItem(pos); return null; }
        });
        int left = view.scrollOffset;
        // The link lies below the first screen, so scrolling to it gives a negative offset that
        // Back must restore.
        assertTrue(left < 0);
        key(Canvas.FIRE);
        waitForPage(start, "nowhere.html");
        assertEquals("nowhere.html", view.readRecordText(view.currentIndex));
        Page nowhere = view.currentPage;
        // Command 1 should bring back "start" at the same scroll offset it had when left.
        command(1, canvas);
        waitForPage(nowhere, "start");
        assertEquals("start", view.readRecordText(view.currentIndex));
        assertEquals(left, view.scrollOffset);
    }

    @Test
    public void anAnchorLinkScrollsToTheAnchor() throws Exception
    {
        final DocumentView view = TestSupport.show(longPage("long"));
        Page page = view.currentPage;
        TestSupport.onEventThread(new Callable<Object>() {
            // scrollToEnd also moves focus to the last link, "#here".
            public Object call() { view.scrollToEnd(); return null; }
        });
        assertEquals(page.rangeStart[4], view.currentChar);
        int row = page.findLineIndex(page.findAnchor("here"));
        key(Canvas.FIRE);
        // heights[row] - positions[row] puts the anchor row's top at the top, limited by the
        // lowest offset. For example, with the row top at 600 and a bottom limit of -500, the
        // result is max(-500, -600) = -500.
        assertEquals(Math.max(view.cursorX - page.contentHeight, page.heights[row] - page.positions[row]), view.scrollOffset);
        assertEquals("#here", view.readRecordText(view.currentIndex));
    }

    @Test
    public void aFoldOpensAndClosesAgain() throws Exception
    {
        DocumentView view = TestSupport.show(longPage("long"));
        Page page = view.currentPage;
        int height = page.contentHeight;
        focus(3);
        // The fold link toggles row 4. contentHeight grows by exactly that row's height, and then
        // returns to the old value.
        key(Canvas.FIRE);
        assertTrue(page.isExpanded(4));
        assertEquals(height + page.heights[4], page.contentHeight);
        key(Canvas.FIRE);
        assertFalse(page.isExpanded(4));
        assertEquals(height, page.contentHeight);
    }

    static TestSupport.Reply formPage() throws Exception
    {
        TestSupport.Reply r = new TestSupport.Reply("formpage");
        // The items are 0 text "name", 1 checkbox, 2 to 4 radios (s and o checked), 5 select, 6
        // hidden, 7 upload and 8 submit. The 'F' tag adds no item.
        r.row().tag('F', "submit", (byte) 1, "").tag('x', (byte) 0, "name", "Ann");
        r.row().tag('c', "news", "yes", false);
        r.row().tag('r', "size", "s", true).tag('r', "size", "m", false).tag('r', "other", "o", true);
        r.row().tag('s', "colour", (byte) 0, (short) 3).tag('o', "r", "Red", true).tag('o', "g", "Green", false).tag('o', "b", "Blue", false);
        r.row().tag('h', "token", "42").tag('U', "upload");
        return r.row().tag('u', "go", "Send").row();
    }

    static FormItem item(int index)
    {
        return view().currentPage.items[index];
    }

    @Test
    public void textFieldsAreEditedInAnInputBox() throws Exception
    {
        TestSupport.show(formPage());
        focus(0);
        key(Canvas.FIRE);
        waitForScreen(InputBox.class);
        InputBox box = (InputBox) canvas.display.getCurrent();
        box.setString("Bob");
        // Command 10 stores the box text in the item. With command 11 the text "Zed" is dropped,
        // and the canvas returns with "Bob" kept.
        command(10, box);
        assertEquals("Bob", item(0).value);
        key(Canvas.FIRE);
        waitForScreen(InputBox.class);
        box = (InputBox) canvas.display.getCurrent();
        box.setString("Zed");
        command(11, box);
        waitForScreen(BrowserCanvas.class);
        assertEquals("Bob", item(0).value);
        assertSame(canvas, canvas.display.getCurrent());
    }

    @Test
    public void checkboxesToggleAndARadioButtonClearsItsGroup() throws Exception
    {
        TestSupport.show(formPage());
        focus(1);
        key(Canvas.FIRE);
        assertTrue(item(1).checked);
        key(Canvas.FIRE);
        assertFalse(item(1).checked);
        focus(3);
        // Firing link 3, radio "m", twice leaves it checked: a radio does not toggle off. It
        // clears "s" in its own group but not "o" in the "other" group.
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        assertFalse(item(2).checked);
        assertTrue(item(3).checked);
        assertTrue(item(4).checked);
    }

    @Test
    public void aSelectOpensItsListPageAndTheChoiceReturnsToTheForm() throws Exception
    {
        DocumentView view = TestSupport.show(formPage());
        Page form = view.currentPage;
        focus(5);
        key(Canvas.FIRE);
        // The select opens a generated list page. Its link 2 points back to item 5, option 2, and
        // choosing it returns the original form object.
        assertTrue(view.currentPage.getTarget().startsWith(DocumentView.getString(118)));
        assertEquals("fcb://5/2", view.currentPage.getText(view.currentPage.rangeStart[2]));
        focus(2);
        key(Canvas.FIRE);
        assertSame(form, view.currentPage);
        assertEquals("colour=b", item(5).getQuery());
        // a multiple select: a checkbox a option, its name beside it, then OK
        TestSupport.Reply r = new TestSupport.Reply("multiple");
        r.row().tag('F', "submit", (byte) 1, "").tag('s', "extra", (byte) 1, (short) 3);
        String[] names = { "Water", "Food", "Fuel" };
        // The options follow the select on the same row.
        for (String name : names) r.tag('o', name.substring(0, 1), name, false);
        form = TestSupport.show(r.row()).currentPage;
        focus(0);
        key(Canvas.FIRE);
        Page list = view.currentPage;
        Image image = TestSupport.paint();
        for (int k = 0; k < names.length; k++)
        {
            // Row k of the list page is the bytes from offsets[k] to offsets[k+1]. Its text must
            // hold the option name, drawn in fontColors[2] between the row's top and bottom.
            assertTrue(names[k], new String(list.data, list.offsets[k], list.offsets[k + 1] - list.offsets[k], "ISO-8859-1").contains(names[k]));
            assertTrue(names[k], PageTest.has(image, list.fontColors[2], list.positions[k] - list.heights[k], list.positions[k]));
        }
        // Links 0 and 2 tick Water and Fuel, and link 3 is OK. That gives two values in option
        // order.
        for (int link : new int[] { 0, 2, 3 })
        {
            focus(link);
            key(Canvas.FIRE);
        }
        assertSame(form, view.currentPage);
        assertEquals("extra=W&extra=F", item(0).getQuery());
    }

    @Test
    public void anUploadItemTakesItsDataFromThePopup() throws Exception
    {
        TestSupport.show(formPage());
        focus(6);
        key(Canvas.FIRE);
        waitForScreen(ItemPopup.class);
        assertSame(canvas.popup, canvas.display.getCurrent());
        canvas.popup.setString("data!");
        command(10, canvas.popup);
        assertArrayEquals("data!".getBytes(), item(7).data);
    }

    @Test
    public void submitSendsTheFormDataAndTheUpload() throws Exception
    {
        Page form = TestSupport.show(formPage()).currentPage;
        item(7).data = "12345".getBytes();
        focus(7);
        key(Canvas.FIRE);
        // The query follows item order. It leaves out the unchecked "news" box, and includes the
        // hidden token and the pressed button. contains is used, so the bytes after upload= are
        // not pinned.
        waitForLog("request submit referrer=formpage form=name=Ann&size=s&other=o&colour=r&token=42&upload=&go=Send upload=");
        waitForPage(form, "submit");
        // A fresh form has no upload data, so buildUpload gives null.
        assertTrue(DocumentView.buildUpload(formPage().page().items) == null);
    }

    @Test
    public void hashShortcutsLoadTheirTargets() throws Exception
    {
        Page before = TestSupport.show(longPage("long")).currentPage;
        keys(Canvas.KEY_POUND, Canvas.KEY_NUM0);
        // The trailing space makes the match cover the whole target, not a longer URL that starts
        // with it.
        waitForLog("request " + DocumentView.getString(84) + " ");
        waitForPage(before, DocumentView.getString(84));
    }

    @Test
    public void anImageLinkShowsItsTooltipWhileFocused() throws Exception
    {
        TestSupport.Reply r = new TestSupport.Reply("images");
        r.row().tag('Z', "picture.png\0http://t/x").tag('K', (short) 16, (short) 16, (short) 0).tag('E').row();
        DocumentView view = TestSupport.show(r);
        // The image link is focused as soon as the page is shown. Its tooltip colour must appear
        // above cursorX, and a pending task is set for that position.
        assertEquals('Z', view.currentPage.getKind(view.currentChar));
        assertTrue(PageTest.has(TestSupport.paint(), DocumentView.palette[35], 0, view.cursorX));
        assertEquals(view.currentChar, canvas.pendingTask.pos);
    }

    static void showPage(final Page page) throws Exception
    {
        TestSupport.onEventThread(new Callable<Object>() {
            public Object call() { view().showPage(page); return null; }
        });
    }

    @Test
    public void historyKeepsThirtyEntriesAndDropsTheForwardOnes() throws Exception
    {
        DocumentView view = view();
        // After 35 pages only the last 30 remain, so p5 to p34 sit at indices 0 to 29.
        for (int i = 0; i < 35; i++) showPage(new TestSupport.Reply("p" + i).row().page());
        assertEquals(30, view.history.size());
        assertEquals("p34", view.readRecordText(29));
        // Index 27 holds p32. Showing p32 again keeps it there, "new" then goes to 28, and p33 and
        // p34 are dropped, which leaves 29 entries.
        view.currentTag = 27;
        showPage(new TestSupport.Reply("p32").row().page());
        showPage(new TestSupport.Reply("new").row().page());
        assertEquals(29, view.history.size());
        assertEquals("new", view.readRecordText(28));
    }
}
