import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One received page: the painter's data (opcode chars and their operands, row after row), the
 * rows, the links, the form items and the folds. It is built from the proxy's page stream, or
 * by the client itself for its internal list pages.
 */
public final class Page
{
    public byte[] data;
    // offsets[row] is where the row's painter data starts; offsets[lineCount + 1] is its end
    public int[] offsets;
    public int[] heights;
    // the bottom of each row, rows in closed folds taking no room
    public int[] positions;
    public int[] leftPads;
    public int contentHeight;
    // the last row's index
    public int lineCount;
    public int linkCount;
    // per link: painter data position of its opcode and of its end, first and last row
    public int[] rangeStart;
    public int[] rangeEnd;
    public int[] startRows;
    public int[] endRows;
    public FormItem[] items;
    public Font[] fonts;
    public int[] fontColors;
    // per fold: the header row, the last row it covers, whether it is open, whether a closed
    // fold hides it
    public int[] foldRows = new int[0];
    public int[] foldEnds = new int[0];
    public boolean[] foldOpen;
    public boolean[] foldHidden;
    public int numFolds;
    // no link to focus: the focus pass of paint is skipped
    public boolean noFolds;
    public int[] sectionOffsets;
    public int sectionCount;
    public String url;
    public String target;
    public int pageKey;
    public boolean tableMode;
    public boolean tableRow;
    public boolean fixedLayout;
    public boolean sealed;
    public boolean frozen;
    public boolean compact;
    public boolean noWrap;
    public boolean cacheable;
    public boolean fullyLoaded;
    public int bgColor;
    public int backColor;
    public int layoutKind;
    public int wrapWidth;
    // 2: the page goes into no history
    public int loadMode;
    public int currentRow;
    // the view's offset to return to from an internal list page
    public int viewOffset;
    public Object[] historyEntry;

    private Hashtable anchors = new Hashtable();
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;
    private int rows;
    private int rowHeight;
    private int font;
    private int itemCount;
    private int[] openLinks = new int[64];
    private int openCount;

    // Builds the page from the proxy's reply: tag '2' with the page id, the header, the tags up
    // to 'Q'.
    public Page(InputStream in) throws IOException
    {
        // The stream is read through a DocumentView. The first tag gives the page key, and the
        // header gives the counts the arrays are sized by.
        DocumentView reader = new DocumentView(in);
        reader.readTag();
        pageKey = reader.pageKey;
        reader.readHeader();
        // The header's counts bound how many rows, links and items the tags may add.
        begin(reader.label, reader.lineCount, reader.linkCount, reader.formCount, reader.dataSize);
        String action = url;
        int form = -1;
        FormItem select = null;
        int option = 0;
        while (reader.dirty2)
        {
            reader.readTag();
            String text = new String(reader.charBuffer, 0, reader.textLength);
            FormItem item = null;
            switch (reader.tagCode)
            {
                case 'S': newRow(reader.bottomMargin); break;
                case 'Y': setFont(reader.extraValue); break;
                case 'T': text(text); break;
                // A 'z' opcode carries one u16 operand.
                case 'z': out.writeByte('z'); out.writeShort(reader.primaryValue); break;
                case 'L': case 'P': case 'W': case 'Z': case '^': case 'm': openLink(reader.tagCode, text); break;
                case 'E': closeLink(); break;
                // The anchor is the painter data position reached so far.
                case 'N': anchors.put(reader.name, new Integer(out.size())); break;
                case 'R': case 'D':
                    out.writeByte(reader.tagCode);
                    out.writeInt(reader.primaryValue);
                    // An 'R' makes its row at least 3 px tall; a 'D' adds no height.
                    rowHeight = Math.max(rowHeight, reader.tagCode == 'R' ? 3 : 0);
                    break;
                case 'J': box('J', reader.primaryValue, reader.secondaryValue); break;
                case 'K':
                    box('K', reader.primaryValue, reader.secondaryValue);
                    out.writeShort(reader.extraValue);
                    out.writeByte(0);
                    break;
                // Each 'F' starts a new form. Items up to the next 'F' get its index and action;
                // items before any 'F' get -1 and the page address.
                case 'F': action = reader.name; form++; break;
                case 'x': case 'p': case 'c': case 'r': case 'u': case 'h': case 'U':
                    item = new FormItem(reader.tagCode, reader.name, reader.text, reader.checked);
                    item.constraints = reader.tagCode == 'x' ? reader.primaryValue : 0x10000;
                    break;
                case 's':
                    item = select = new FormItem('s', reader.name, null, reader.checked);
                    // Both fields share one array.
                    select.options = select.selection = new boolean[reader.primaryValue];
                    select.optionValues = new String[reader.primaryValue];
                    select.optionTexts = new String[reader.primaryValue];
                    option = 0;
                    break;
                // 'o' tags fill the latest 's' in order and must number at most its option count.
                case 'o':
                    select.optionValues[option] = reader.name;
                    select.optionTexts[option] = reader.text;
                    select.options[option++] = reader.checked;
                    break;
                case 'X':
                    // Both arrays grow by one per fold.
                    foldRows = DocumentView.growInts(foldRows, numFolds + 1);
                    foldEnds = DocumentView.growInts(foldEnds, numFolds + 1);
                    // The header is the current row and the fold covers the next extraValue rows:
                    // header 4 with 3 hides rows 5–7 while closed.
                    foldRows[numFolds] = rows - 1;
                    foldEnds[numFolds++] = rows - 1 + reader.extraValue;
                    break;
            }
            if (item != null)
            {
                item.valueTag = form;
                item.action = action;
                addItem(item);
            }
        }
        finish();
    }

    // An empty page for the client's own content, filled with the builder methods below.
    public Page(String target, int rowCount, int links, int itemTotal)
    {
        begin(target, rowCount, links, itemTotal, 256);
    }

    private void begin(String address, int rowCount, int links, int itemTotal, int size)
    {
        url = target = address;
        // One more than the row count, for the end of the data.
        offsets = new int[rowCount + 1];
        heights = new int[rowCount];
        positions = new int[rowCount];
        leftPads = new int[rowCount];
        rangeStart = new int[links];
        rangeEnd = new int[links];
        startRows = new int[links];
        endRows = new int[links];
        items = new FormItem[itemTotal];
        Font plain = DocumentView.plainFont != null ? DocumentView.plainFont : Font.getDefaultFont();
        Font bold = DocumentView.boldFont != null ? DocumentView.boldFont : plain;
        // Font slots: 0 plain, 1 bold, 2 plain; fontColors gives black, black and blue for them.
        fonts = new Font[] { plain, bold, plain };
        fontColors = new int[] { 0x000000, 0x000000, 0x0000CC };
        if (DocumentView.imageCache == null) DocumentView.imageCache = new Hashtable();
        bytes = new ByteArrayOutputStream(size);
        out = new DataOutputStream(bytes);
    }

    // Ends the row being built and starts the next; pad is its left padding.
    public void newRow(int pad) throws IOException
    {
        // Content must follow a first newRow; before it, endRow records nothing.
        endRow();
        offsets[rows] = out.size();
        leftPads[rows++] = pad;
        rowHeight = 0;
    }

    private void endRow() throws IOException
    {
        if (rows == 0) return;
        // every row holds at least one opcode
        if (out.size() == offsets[rows - 1])
        {
            out.writeByte('z');
            out.writeShort(0);
        }
        // A row is at least one line of the base font tall.
        heights[rows - 1] = Math.max(rowHeight, DocumentView.lineHeight(fonts[0], noWrap));
    }

    public void setFont(int index) throws IOException
    {
        font = index;
        out.writeByte('Y');
        out.writeByte(index);
    }

    public void text(String text) throws IOException
    {
        char[] cs = text.toCharArray();
        out.writeByte('T');
        // 'T', the text's width in the current font, then the u16 length and the UTF-8 bytes.
        out.writeShort(DocumentView.charsWidth(fonts[font], cs, 0, cs.length, noWrap));
        writeUtf8(cs);
        rowHeight = Math.max(rowHeight, DocumentView.lineHeight(fonts[font], noWrap));
    }

    // u16 byte length, then the UTF-8 bytes
    private void writeUtf8(char[] cs) throws IOException
    {
        // Measured first with a null target, then filled.
        byte[] utf = new byte[DocumentView.encodeUtf8(cs, 0, cs.length, null, 0, true)];
        DocumentView.encodeUtf8(cs, 0, cs.length, utf, 0, false);
        out.writeShort(utf.length);
        out.write(utf);
    }

    public void openLink(int kind, String text) throws IOException
    {
        // Links nest up to 64 deep; closeLink ends the most recently opened one.
        openLinks[openCount++] = linkCount;
        rangeStart[linkCount] = out.size();
        startRows[linkCount++] = rows - 1;
        out.writeByte(kind);
        writeUtf8(text.toCharArray());
    }

    public void closeLink() throws IOException
    {
        // A close with no open link is ignored.
        if (openCount == 0) return;
        int link = openLinks[--openCount];
        // A link's range ends at its 'E' opcode.
        rangeEnd[link] = out.size();
        endRows[link] = rows - 1;
        out.writeByte('E');
    }

    private void box(int opcode, int width, int height) throws IOException
    {
        out.writeByte(opcode);
        out.writeShort(width);
        out.writeShort(height);
        rowHeight = Math.max(rowHeight, height);
    }

    // Adds a form item; all but hidden ones are painted and get a one-item link.
    public void addItem(FormItem item) throws IOException
    {
        items[itemCount] = item;
        if (item.kind != 'h')
        {
            item.linkIndex = linkCount;
            rangeStart[linkCount] = out.size();
            out.writeByte(item.kind);
            out.writeShort(itemCount);
            // The opcode is 3 bytes, the kind and a u16 item index. Starting at 40, the range is
            // 40–42.
            rangeEnd[linkCount] = out.size() - 1;
            // An item's link lies in a single row.
            startRows[linkCount] = endRows[linkCount++] = rows - 1;
            rowHeight = Math.max(rowHeight, item.getHeight());
        }
        itemCount++;
    }

    public void finish() throws IOException
    {
        while (openCount > 0) closeLink();
        endRow();
        offsets[rows] = out.size();
        lineCount = rows - 1;
        // A snapshot: anything written after finish is not in data.
        data = bytes.toByteArray();
        foldOpen = new boolean[numFolds];
        foldHidden = new boolean[numFolds];
        noFolds = linkCount == 0;
        sectionOffsets = new int[numFolds];
        sectionCount = numFolds;
        // Every fold starts closed, so the rows inside start hidden.
        recompute();
        fullyLoaded = true;
    }

    private void recompute()
    {
        // Bottom of each row; a hidden row repeats the previous value. Heights 10, 12, 8 with row
        // 1 hidden give 10, 10, 18 and a content height of 18.
        int y = 0;
        for (int row = 0; row < positions.length; row++)
        {
            if (isExpanded(row)) y += heights[row];
            positions[row] = y;
        }
        contentHeight = y;
        for (int f = 0; f < numFolds; f++)
        {
            // A fold is hidden when its header row lies inside another closed fold.
            foldHidden[f] = !isExpanded(foldRows[f]);
            // The top of the fold's header row.
            sectionOffsets[f] = positions[foldRows[f]] - heights[foldRows[f]];
        }
    }

    // False for a row inside a closed fold.
    public boolean isExpanded(int row)
    {
        for (int f = 0; f < numFolds; f++)
        {
            // The header row itself always stays visible.
            if (!foldOpen[f] && row > foldRows[f] && row <= foldEnds[f]) return false;
        }
        return true;
    }

    // Opens (or closes) every fold the row lies in.
    public void setExpanded(int row, boolean open)
    {
        for (int f = 0; f < numFolds; f++)
        {
            // Opens every enclosing fold, so a row deep inside can be revealed in one call.
            if (row > foldRows[f] && row <= foldEnds[f]) foldOpen[f] = open;
        }
        recompute();
    }

    // Opens or closes the fold whose header is the row.
    public void toggle(int row, boolean open)
    {
        for (int f = 0; f < numFolds; f++)
        {
            if (foldRows[f] == row) foldOpen[f] = open;
        }
        recompute();
    }

    // Whether the fold with this header is unfolded: handleKey toggles a fold to the opposite.
    public boolean isFolded(int row)
    {
        for (int f = 0; f < numFolds; f++)
        {
            if (foldRows[f] == row) return foldOpen[f];
        }
        // A row that heads no fold counts as closed.
        return false;
    }

    // The opcode at a painter data position, 0 outside the data.
    public int getKind(int pos)
    {
        return pos >= 0 && pos < data.length ? data[pos] & 0xff : 0;
    }

    // The address (or text) a link opcode at pos carries.
    public String getText(int pos)
    {
        // Only link opcodes carry a u16 length and UTF-8 text; any other opcode gives null.
        if ("LPWZ^m".indexOf(getKind(pos)) < 0) return null;
        int length = DocumentView.readShort(data, pos + 1);
        char[] cs = new char[length];
        // UTF-8 never has fewer bytes than chars, so the byte length is enough room.
        return new String(cs, 0, DocumentView.decodeUtf8(data, pos + 3, length, cs));
    }

    // The link whose range holds the position, or -1.
    public int findItemIndex(int pos)
    {
        int found = -1;
        for (int link = 0; link < linkCount; link++)
        {
            // The last match wins, so in nested links the inner one, opened later, is found.
            if (rangeStart[link] <= pos && pos <= rangeEnd[link]) found = link;
        }
        return found;
    }

    // The row whose painter data holds the position, or -1.
    public int findLineIndex(int pos)
    {
        for (int row = 0; row <= lineCount; row++)
        {
            if (offsets[row] <= pos && pos < offsets[row + 1]) return row;
        }
        return -1;
    }

    // The row shown at document y = -offset, or -1 past the end.
    public int findRowIndex(int offset)
    {
        for (int row = 0; row <= lineCount; row++)
        {
            // offset is the view's negative scroll: -30 gives the first visible row ending below
            // 30.
            if (positions[row] > -offset && isExpanded(row)) return row;
        }
        return -1;
    }

    // The first and the last row of a link.
    public int getRowHeight(int link)
    {
        return link < 0 ? -1 : startRows[link];
    }

    public int rowEnd(int link)
    {
        return link < 0 ? -1 : endRows[link];
    }

    // The first link at or after the position (within limit bytes when limit is positive).
    public int wordAt(int pos, int limit)
    {
        for (int link = 0; link < linkCount; link++)
        {
            // Link starts grow with the link index because they are recorded as written, so the
            // first match is the nearest one.
            if (rangeStart[link] >= pos && (limit <= 0 || rangeStart[link] < pos + limit)) return rangeStart[link];
        }
        return -1;
    }

    public int findAnchor(String name)
    {
        Integer pos = (Integer) anchors.get(name);
        return pos == null ? -1 : pos.intValue();
    }

    // No image bytes are sent: the cache gives the placeholder.
    public Image getImage(int id)
    {
        try { return DocumentView.getImage(String.valueOf(id), null); }
        catch (Exception e) { return null; }
    }

    public String getTarget()
    {
        return target;
    }

    // The address, without its #fragment unless full.
    public String getUrl(boolean full)
    {
        int hash = url.indexOf('#');
        // "a/b#top" gives "a/b".
        return full || hash < 0 ? url : url.substring(0, hash);
    }

    public boolean isEmpty()
    {
        // A page with no links and at most one row.
        return linkCount == 0 && lineCount <= 0;
    }

    public boolean isLoaded()
    {
        return fullyLoaded;
    }

    public void scrollBy(int dy)
    {
        // The offset moves against dy.
        viewOffset -= dy;
    }

    public static String normalizeUrl(String url)
    {
        // The whole address is lowercased, path included. url must not be null.
        return url.trim().toLowerCase();
    }
}
