/*
 * Routes everything the browser screen receives to the document views. The constructor fills
 * shared DocumentView statics (commands, fonts, palette, retry limit) and creates the main view.
 * paint sets that view's geometry from the canvas size before letting it draw. Key and pointer
 * events go to activeView, and commands from the address box, input boxes and upload popups become
 * edits of FormItems or new loads. Loads are handed to DocumentView.startThread as a Transport; an
 * arriving page comes back through show, which makes mainView active again. Timer tasks re-enter
 * through runTask with a numeric code.
 */
import java.util.Timer;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * The browser's screen: paints the main view and hands it keys, pointer events, commands and
 * timer tasks.
 */
public final class BrowserCanvas extends Canvas implements CommandListener
{
    /**
     * Holds the most recently constructed canvas; the constructor assigns it before anything else.
     */
    public static BrowserCanvas instance;
    // 0 Go to, 1 Back, 2 Exit, 10 OK, 11 Cancel, 13 back to the page
    public static Command[] commands = new Command[14];
    public static int layoutMode;
    // the size limit of an InputBox, 0 for the default
    public static int maxInputSize;
    public Display display;
    public DocumentView mainView;
    public DocumentView activeView;
    public Timer timer = new Timer();
    public CanvasTask pendingTask;
    public boolean tipShown;
    public boolean tipHidden;
    public boolean shortcutMode;
    public boolean overlayShown;
    public boolean keyHandled;
    public byte lastKey;
    public boolean selectPending;
    public FormItem editedItem;
    public String entryName;
    public String entryValue;
    public String entryData;
    public String pendingUrl;
    public ItemPopup popup;
    public boolean fullScreen;
    // views sliding in: the view's left edge follows scrollBase
    public boolean overlay;
    public boolean rtl;
    public int scrollBase;
    public int topMargin;
    private final Browser browser;
    private TextBox urlBox;
    private int repeats;

    public BrowserCanvas(Browser browser, Display display)
    {
        instance = this;
        this.browser = browser;
        this.display = display;
        // Only slots 0, 1, 2, 10, 11 and 13 are filled; the other slots stay null.
        commands[0] = new Command("Go to", Command.SCREEN, 1);
        commands[1] = new Command("Back", Command.BACK, 1);
        commands[2] = new Command("Exit", Command.EXIT, 2);
        commands[10] = new Command("OK", Command.OK, 1);
        commands[11] = new Command("Cancel", Command.CANCEL, 2);
        commands[13] = new Command("Page", Command.BACK, 3);
        DocumentView.plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        DocumentView.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        DocumentView.smallFont = DocumentView.plainFont;
        DocumentView.palette = new int[] {
            0, 0, 0, 0, 0, 0, 0, 0xDDE4FF, 0x99AADD, 0, 0x3355AA, 0x885500, 0xFFFFFF,
            0x223377, 0x5577CC, 0x99AADD, 0x666666, 0xFFFFFF, 0x888888, 0xBBBBBB, 0x999999,
            0xCCCCCC, 0xDDDDDD, 0xE8E8E8, 0xF2F2F2, 0x999999,
            0, 0, 0, 0, 0, 0, 0xAA3300, 0xDD7744, 0xFFBB99, 0xFFFFE0, 0x000000 };
        DocumentView.retryLimit = 8;
        // Both references start on the same view. Input always goes to activeView, and show points
        // it back at mainView.
        mainView = activeView = new DocumentView();
        mainView.canvas = this;
        // Code 22 attaches Go to, Back and Exit to this canvas, so the screen has its commands
        // from the start.
        runTask(22);
        setCommandListener(this);
    }

    protected void paint(Graphics g)
    {
        DocumentView view = mainView;
        // The view's geometry is refilled on every paint, so a changed canvas size takes effect on
        // the next repaint. cursorX gets the height left below topMargin, and frameRate gets that
        // less 20 but at least 20: a 320-high canvas with topMargin 0 gives 300 and 280.
        view.cursorLeft = 0;
        view.originY = topMargin;
        view.viewWidth = getWidth();
        view.cursorX = getHeight() - topMargin;
        view.firstRow = 20;
        view.frameRate = Math.max(20, view.cursorX - 20);
        view.dirty2 = true;
        view.paint(g);
        // The help strip is drawn after the view so it lies on top, flush with the bottom edge and
        // one font height plus 4 pixels tall.
        if (overlayShown)
        {
            String help = "#: 1 Go to, 3 sections, ## full screen";
            Font f = DocumentView.plainFont;
            int h = f.getHeight() + 4;
            DocumentView.drawPanel(g, 0, getHeight() - h - 1, getWidth(), h);
            g.setColor(0);
            g.setFont(f);
            g.drawString(help, 3, getHeight() - h + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void key(int code)
    {
        tipHidden = false;
        int key = code;
        // Digits, * and # keep their raw key codes, and every other key is turned into a game
        // action. A code the device rejects with IllegalArgumentException is dropped, with no
        // repaint.
        if ((code < KEY_NUM0 || code > KEY_NUM9) && code != KEY_STAR && code != KEY_POUND)
        {
            try { key = getGameAction(code); }
            catch (IllegalArgumentException e) { return; }
        }
        // The first # with keypad shortcuts enabled only enters shortcut mode and shows the help
        // strip. A further # arrives while shortcutMode is set, so it passes on to the view.
        if (key == KEY_POUND && !shortcutMode && DocumentView.keypadShortcuts)
        {
            shortcutMode = overlayShown = true;
            repaint();
            return;
        }
        // repeats is 0 for a fresh press because keyPressed clears it, then 1, 2, … for each
        // keyRepeated of the held key.
        activeView.handleKey(key, repeats++);
        repaint();
    }

    protected void keyPressed(int code)
    {
        repeats = 0;
        key(code);
    }

    protected void keyRepeated(int code)
    {
        key(code);
    }

    protected void pointerPressed(int x, int y)
    {
        activeView.handlePointerPressed(x, y);
        repaint();
    }

    protected void pointerDragged(int x, int y)
    {
        // Unlike press and release, a drag asks for no repaint here.
        activeView.onDrag(x, y);
    }

    protected void pointerReleased(int x, int y)
    {
        activeView.handlePointerReleased(x, y);
        repaint();
    }

    public void commandAction(Command c, Displayable d)
    {
        // OK on a text or password box copies the typed text into its FormItem, then lets the main
        // view act on that item within the current page.
        if (c == commands[10] && d instanceof InputBox)
        {
            FormItem item = ((InputBox) d).item;
            item.value = ((InputBox) d).getString();
            mainView.openItem(item, mainView.currentPage);
        }
        else if (c == commands[10] && d == popup)
        {
            // The first encodeUtf8 call, with a null target, yields the byte count used to size
            // the array exactly; the second call fills it.
            char[] cs = popup.getString().toCharArray();
            popup.item.data = new byte[DocumentView.encodeUtf8(cs, 0, cs.length, null, 0, true)];
            DocumentView.encodeUtf8(cs, 0, cs.length, popup.item.data, 0, false);
        }
        else if (c == commands[10] && d == urlBox)
        {
            // When the address box was opened for a field, that field receives the typed text as
            // well as being loaded.
            if (editedItem != null) editedItem.value = urlBox.getString();
            mainView.leavePage(false);
            load(urlBox.getString(), null, null, null);
        }
        else if (c == commands[0])
        {
            // Go to prefills the address box with the current page's URL, or leaves it empty when
            // no page is shown.
            editAddress(mainView.currentPage == null ? null : mainView.currentPage.url);
            // Returning here keeps the address box on screen; falling through would switch
            // straight back to the canvas.
            return;
        }
        else if (c == commands[1])
        {
            mainView.goBack();
        }
        else if (c == commands[2])
        {
            browser.exit();
            // The MIDlet is ending, so the tail that redisplays the canvas is skipped.
            return;
        }
        // Every other path ends here, including Cancel and Page, which match no branch: editedItem
        // is cleared and the canvas is shown again.
        editedItem = null;
        display.setCurrent(this);
        repaint();
    }

    public void editAddress(String text)
    {
        // A new box is made on every call. setString throws IllegalArgumentException for text the
        // box cannot hold or its constraints refuse, and the box then simply stays empty.
        urlBox = DocumentView.createUrlBox();
        if (text != null)
        {
            try { urlBox.setString(text); }
            catch (IllegalArgumentException e) { }
        }
        urlBox.addCommand(commands[10]);
        urlBox.addCommand(commands[11]);
        urlBox.setCommandListener(this);
        display.setCurrent(urlBox);
    }

    public void hideOverlay()
    {
        overlayShown = false;
        repaint();
    }

    // The internal list page of a select, the popup of an upload item, or an address to load.
    public void navigate(String target)
    {
        if (target == null) return;
        // A target starting with string 118 opens the option list of mainView.currentItem, and a
        // target equal to string 117 shows the upload popup. Anything else is loaded as an
        // address.
        if (target.startsWith(DocumentView.getString(118)))
        {
            // The view's scroll offset is added into the form page's viewOffset before the list
            // replaces it.
            mainView.document.viewOffset += mainView.scrollOffset;
            mainView.showPage(buildList(target, mainView.document, mainView.currentItem));
        }
        else if (target.equals(DocumentView.getString(117)))
        {
            display.setCurrent(popup);
        }
        else
        {
            mainView.leavePage(false);
            load(target, null, null, null);
        }
    }

    // One row a option: a fcb://item/option link, or a checkbox for a multiple select; then OK.
    private static Page buildList(String target, Page form, FormItem select)
    {
        // Finds the select's position among the form's items. The select must be in form.items,
        // and that index becomes part of the list's address and of its option links.
        int index = 0;
        while (form.items[index] != select) index++;
        int n = select.options.length;
        // The list gets one row and one link per option plus the OK row. It gets item slots only
        // for a multiple select: 4 options of a single select give 5 rows, 5 links and 0 items.
        Page list = new Page(target + index, n + 1, n + 1, select.checked ? n : 0);
        try
        {
            for (int k = 0; k < n; k++)
            {
                list.newRow(2);
                list.setFont(2);
                if (select.checked)
                {
                    // Each checkbox starts in its option's current selected state and records the
                    // option index it stands for.
                    FormItem box = new FormItem('c', select.name, select.optionValues[k], select.options[k]);
                    box.optionIndex = k;
                    list.addItem(box);
                    list.text(" " + select.optionTexts[k]);
                    // A multiple-select row is only a checkbox and its text, with no link.
                    continue;
                }
                list.openLink('L', "fcb://" + index + "/" + k);
                list.text(select.optionTexts[k]);
                list.closeLink();
            }
            list.newRow(2);
            list.setFont(2);
            list.openLink('L', "0/back");
            list.text("OK");
            list.finish();
        }
        catch (java.io.IOException e) { }
        list.loadMode = 2;
        return list;
    }

    public void recover()
    {
        display.setCurrent(this);
        repaint();
    }

    public void reportError(int code)
    {
        // Code 2 reports memory exhaustion; any other code reports a settings save failure.
        showError(code == 2 ? "Out of memory" : "The settings could not be saved");
    }

    public void resetState()
    {
        shortcutMode = overlayShown = false;
        mainView.dragging = false;
    }

    public void showError(String text)
    {
        // The two-argument setCurrent shows the alert and returns to this canvas when it is
        // dismissed.
        display.setCurrent(new Alert(null, text, null, AlertType.ERROR), this);
    }

    public void showAlert(String text)
    {
        display.setCurrent(new Alert(null, text, null, AlertType.INFO), this);
    }

    public void load(String url, String referrer, String formData)
    {
        load(url, referrer, formData, null);
    }

    public void load(String url, String referrer, String formData, byte[] upload)
    {
        // Only this form passes upload bytes; the three-argument load passes null.
        DocumentView.startThread(new Transport(this, url, referrer, formData, upload));
    }

    // Shows a page that has come in.
    public synchronized void show(Page page)
    {
        // Synchronized, so competing show calls replace the page one after another. The view's
        // document is cleared before the new page goes in.
        mainView.document = null;
        mainView.showPage(page);
        activeView = mainView;
        repaint();
    }

    // 7 opens pendingUrl, 9 reloads the page, 13 hides the tooltip, 22 shows the commands.
    public void runTask(int code)
    {
        // Codes not listed match no case and do nothing.
        switch (code)
        {
            case 7:
                load(pendingUrl, null, null, null);
                break;
            case 9:
                // Reload requires mainView to have a current page.
                load(mainView.currentPage.url, null, null, null);
                break;
            case 13:
                tipHidden = true;
                repaint();
                break;
            case 22:
                addCommand(commands[0]);
                addCommand(commands[1]);
                addCommand(commands[2]);
                break;
        }
    }
}
