import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Besides painting page rows, an instance can act as a SHA-256 digest. In that role lineIndex
 * holds the 16 message words, and hashA–hashC, cursorX, viewWidth, boxCount, fontCount and
 * colorIndex hold the eight state words. Painting reads lineIndex, viewWidth, fontCount and
 * colorIndex too, so one instance cannot do both at once.
 */
public final class Engine
{
    public Page document;
    public static byte[] resourceData;
    public static boolean initialized;
    public static byte[] cacheData;
    public static long clockOffset;
    public String label;
    public static Engine instance;
    public static int mode;
    public static int lineSpacing;
    public static int flags;
    public static int status;
    public static int[] sizes;
    public byte[] blockBuffer;
    public int[] lineIndex;
    public static long startTime;
    public static int[] palette;
    public Element connection;
    public static byte[] scratch;
    public static boolean paused;
    public boolean closing;
    public static int retryLimit;
    public static boolean fullScreen;
    public static boolean imagesEnabled;
    public static boolean soundEnabled;
    public boolean highlight;
    public static boolean vibrationEnabled;
    public static boolean offline;
    public static boolean running;
    public static boolean secure;
    public static boolean plainText;
    public static int selectedIndex;
    public static String[] messages;
    public static boolean dirty;
    public static String startPage;
    public static int retryCount;
    public static DataOutputStream outStream;
    public static int ascent;
    public DataInputStream inStream;
    private static int[] table;
    public InputStream inputStream;
    public boolean clipDirty;
    public int bufferOffset;
    public int wordIndex;
    public int scrollOffset;
    public int cursorLeft;
    public int linkDepth;
    public int byteCount;
    public int colorIndex;
    public int fontCount;
    public int boxCount;
    public int viewWidth;
    public int cursorX;
    public int lastIndex;
    public int hashA;
    public int currentChar;
    public byte[] block;
    public static char[] charBuffer;
    public char[] charData;
    public boolean optional;
    public byte[] buffer2;
    public FrameSet frameSet;
    public BrowserCanvas canvas;
    public Page pageData;
    public Element selectedElement;
    public int originY;
    public int fillColor;
    public int selectedLink;
    public int hashC;
    public int hashB;
    public Engine innerDigest;
    public static Image cachedImage;
    public static Font smallFont;
    public static Font boldFont;

    // Paints one line of the page, or only its focus marks when isCursorPass is set.
    private void paintElements(Graphics g, int row, int startX, int baseY, boolean isCursorPass, boolean mouseDown)
    {
        Page page = pageData;
        if (page == null || page.data == null || page.offsets == null)
            return;

        // A pending tooltip timer belongs to the focus position it was made for. Moving focus
        // cancels it and hides the tip.
        if (canvas.pendingTask != null && canvas.pendingTask.pos != currentChar)
        {
            canvas.pendingTask.cancel();
            canvas.pendingTask = null;
            canvas.tipShown = false;
        }

        int leftX = startX;
        int fontIndex = -1;
        // The bytes of a row run from offsets[row] to offsets[row + 1]. Each opcode char is
        // followed by its operands, and every case must step position past them even when nothing
        // is drawn, or the next opcode is misread.
        int position = page.offsets[row];

        // The normal pass clears the row to white first. In table mode the row backgrounds are
        // painted by the table opcodes instead.
        if (!isCursorPass && !page.tableMode){
            paintBackground(0x00FFFFFF, g, startX, baseY, row);
        }

        int currentX = leftX + fontCount + page.leftPads[row];

        while(true)
        {
            char data = (char) page.data[position++];

            // position already points past the opcode. Outside table rows, focus is tested by byte
            // range; in table rows it is tested by the link's row span. optional then marks
            // "inside the focused link" for this opcode.
            if (selectedLink >= 0 && (!page.tableRow && selectedLink < pageData.rangeStart.length && position >= pageData.rangeStart[selectedLink] &&
                    position <= pageData.rangeEnd[selectedLink] || page.tableRow && row >= page.startRows[selectedLink]
                    && row <= page.endRows[selectedLink])) {
                clipDirty = true;
                optional = true;
            } else {
                optional = false;
            }
            switch(data)
            {
                case '%':
                case 'U':
                case 'c':
                case 'i':
                case 'p':
                case 'r':
                case 's':
                case 'u':
                case 'x':
                    if (page.tableRow && optional)
                    {
                        paintBackground(page.bgColor, g, currentX - fontCount, baseY, row);
                    }

                    int reference = readShort(page.data, position);
                    position += 2;
                    Element element = page.items[reference];

                    if (data == '%')
                    {
                       currentX++;
                    }

                    if (isCursorPass){
                        if (optional && mouseDown){

                            if (data == 'i')
                            {
                                highlight = true;
                            } else{
                                   drawCornerPixels(g,
                                       currentX + 2,
                                       baseY + 2 + element.valueHeight,
                                       element.getWidth(true) - 4,
                                       element.getHeight() - 4,
                                       0);
                            }
                        }
                    } else{
                        element.paint(g, currentX, baseY, page.heights[row]);
                    }

                    // Pushes the link start onto the lineIndex stack. Items other than 'i' pop it
                    // right away. An 'i' item stays open through connection until the next image
                    // or 'J' box closes it.
                    lineIndex[++linkDepth] = page.rangeStart[element.linkIndex];

                    if (data == 'i')
                    {
                        connection = element;
                    }
                    else
                    {
                        drawBox(currentX, baseY, element.getWidth(false), page.heights[row], isCursorPass);
                        linkDepth--;
                        currentX += element.getWidth(false);

                        optional = false;
                    }
                    break;
                case 'D':
                    if (!isCursorPass && !page.tableMode)
                    {
                       paintBackground(readInt(page.data, position), g, cursorLeft, baseY, row);
                    }
                    position += 4;
                    break;

                case 'E':
                    optional = false;
                    // 'E' closes a link. Depth never goes below -1, which is the empty stack.
                    if (--linkDepth < -1)
                    {
                        linkDepth = -1;
                    }
                    break;
                case 'F':

                    // Skips a payload with a 2-byte length prefix, then the prefix itself, then
                    // one more byte.
                    position += readShort(page.data, position);
                    position += 2;
                    position += 1;
                    break;
                case 'I':
                case 'K':
                    position += 2;
                    position += 2;

                    // The two skipped shorts come before the image id and the alignment byte. 'I'
                    // also carries a short-prefixed field and an int-prefixed block, which are
                    // only skipped here.
                    int id = readShort(page.data, position);
                    position += 2;
                    byte alignment = page.data[position];
                    position++;

                    if (data == 'I')
                    {
                        int encLen = readShort(page.data, position);
                        position += 2;
                        position += encLen;
                        int dataLength = readInt(page.data, position);
                        position += 4;
                        position += dataLength;
                    }

                    Image image = page.getImage(id);
                    if (image != null){

                        // Bit 1 centres the image in colorIndex, bit 2 pulls it back by fontCount,
                        // bit 16 right-aligns it in viewWidth, and bit 32 puts it at the left
                        // margin.
                        if ((alignment & 1) != 0){
                            // The shift applies to the difference: colorIndex 176 with a 40-pixel
                            // image gives leftX + 68.
                            currentX = leftX + (colorIndex - image.getWidth() >> 1);
                        } else if ((alignment & 2) != 0){
                            currentX -= fontCount;
                        }

                        // images shown only when focused (4) or only when not focused (8)
                        if ((alignment & 4) != 0){
                            // The break leaves only the switch. The operands are already consumed,
                            // so the row loop goes on correctly.
                            if (optional) break;
                        } else if ((alignment & 8) != 0){
                            if (!optional) break;
                        }

                        if ((alignment & 16) != 0) {
                            currentX = leftX + viewWidth - image.getWidth();
                        } else if ((alignment & 32) != 0) {
                            currentX = leftX + fontCount;
                        }

                        int top = baseY;
                        // Adding (row height − image height) >> 1 centres the image vertically: a
                        // 20-pixel row and a 12-pixel image add 4. baseY is restored after
                        // drawing.
                        baseY += page.heights[row] - image.getHeight() >> 1;

                        if (isCursorPass && !page.tableRow){
                            if (optional && mouseDown || mouseDown && highlight){

                                drawCornerPixels(g, currentX - 1, baseY - 1, image.getWidth() + 2, image.getHeight() + 2, leadingOffset());
                                highlight = false;

                                // For kind 90, holding focus for 2500 ms lets a task with code 13
                                // fire. Its pos ties it to this focus position.
                                if (canvas.pendingTask == null && page.getKind(currentChar) == 90){
                                    canvas.pendingTask = new CanvasTask(canvas, 13);
                                    canvas.pendingTask.pos = currentChar;
                                    canvas.tipShown = true;
                                    canvas.timer.schedule(canvas.pendingTask, 2500);
                                }

                                if (canvas.tipShown && !canvas.tipHidden && page.getKind(currentChar) == 90){
                                    try{
                                        String tip = getMessage(120);

                                        String tipValue = page.getText(currentChar);
                                        // The text is cut at its first zero char. Without one,
                                        // substring throws and the catch skips the tip.
                                        String nullTerminated = tipValue.substring(0, tipValue.indexOf((char) 0));

                                        int tipWidth = textWidth(smallFont, tip, true);
                                        int fileWidth = textWidth(smallFont, nullTerminated, true);

                                        if (fileWidth > tipWidth){
                                            tipWidth = fileWidth;
                                        }

                                        int tipX = currentX + image.getWidth() - tipWidth;
                                        int tipY = baseY + image.getHeight() - (fontHeight(smallFont, true) << 1);

                                        // This is the midpoint between tipX and the image's right
                                        // edge: tipX 50, currentX 80 and width 30 give 80.
                                        int tipCenter = tipX + currentX + image.getWidth() >> 1;

                                        int savedColor = g.getColor();

                                        int tipText = palette[35];
                                        int shadow = palette[36];

                                        // Equal colours would hide the text, so a white box with
                                        // black text is used instead.
                                        if (tipText == shadow){
                                            tipText = 0xFFFFFF;
                                            shadow = 0;
                                        }

                                        fillRect(g, tipX, tipY, tipWidth + 1, (fontHeight(smallFont, true) << 1) + 1, tipText);
                                        g.setColor(shadow);

                                        drawText(g, smallFont, tip, tipCenter, tipY, 17, 11277844, true, true);
                                        drawText(g, smallFont, nullTerminated, tipCenter, tipY + fontHeight(smallFont, true), 17, 11277844, true, false);

                                        g.setColor(savedColor);
                                    } catch (Throwable ignored){
                                    }
                                }
                            }
                        } else if (image != null){
                            g.drawImage(image, currentX, baseY, 20);
                        }

                        // An open 'i' item is closed here. Its box is recorded at this image's
                        // position and its stack entry is popped.
                        if (connection != null)
                        {
                            optional = false;
                            drawBox(currentX, baseY, connection.getWidth(false), connection.getHeight(), isCursorPass);
                            linkDepth--;
                            connection = null;
                        }
                        else if (!page.tableRow)
                        {
                            drawBox(currentX, baseY, image.getWidth(), image.getHeight(), isCursorPass);
                        }

                        currentX += image.getWidth();
                        baseY = top;
                    }
                    break;
                case 'J':
                    int width = readShort(page.data, position);
                    position += 2;
                    int height = readShort(page.data, position);
                    position += 2;

                    // A box wider or taller than 38 is centred within colorIndex.
                    if (width > 38 || height > 38)
                    {
                        currentX = leftX + (colorIndex - width >> 1);
                    }

                    g.setColor(palette[25]);
                    g.drawRect(currentX, baseY, width - 1, height - 1);

                    if (isCursorPass && !page.tableRow && (optional && mouseDown || mouseDown && highlight))
                    {
                        drawCornerPixels(g, currentX - 1, baseY - 1, width + 2, height + 2, leadingOffset());
                        highlight = false;
                    }

                    if (connection != null)
                    {
                        optional = false;
                        drawBox(currentX, baseY, connection.getWidth(false), connection.getHeight(), isCursorPass);
                        linkDepth--;
                        connection = null;
                    }
                    else if (!page.tableRow)
                    {
                        drawBox(currentX, baseY, width, height, isCursorPass);
                    }

                    currentX += width;
                    break;
                case 'L':
                case 'P':
                case 'W':
                case 'Z':
                case '^':
                case 'm':
                    lineIndex[++linkDepth] = position - 1;

                    if (page.tableRow){
                        // A table cell is highlighted across all its rows. The height is the sum
                        // from startRows to endRows of that item.
                        int rowNumber = page.findItemIndex(position - 1);
                        int rowHeight = 0;
                        if (rowNumber >= 0){
                            for (int rowCount = page.startRows[rowNumber]; rowCount <= page.endRows[rowNumber]; rowCount++){
                                rowHeight += page.heights[rowCount];
                            }
                        }
                        int selectionWidth = viewWidth;

                        drawBox(currentX - fontCount, baseY, selectionWidth, rowHeight, isCursorPass);

                        if (optional){
                            if (page.tableMode){
                            int selectX = currentX - fontCount;

                                if (closing)
                                    selectionWidth -= retryLimit;

                                drawSelection(g, selectX, baseY, selectionWidth, rowHeight, palette[7], palette[8]);
                            } else paintBackground(page.bgColor, g, currentX - fontCount, baseY, row);
                        }
                    }

                    // Skips the payload plus its 2-byte length.
                    position += readShort(page.data, position) + 2;
                    break;
                case 'R':
                    int colouredLine = readInt(page.data, position);
                    position += 4;

                    g.setColor(colouredLine);
                    // By precedence, the end x is viewWidth − retryLimit − 2 while closing, and
                    // viewWidth − 2 otherwise.
                    g.drawLine(currentX, baseY + 1, closing ?
                            viewWidth - retryLimit  - 2 : viewWidth - 2, baseY + 1);
                    break;
                case 'T':
                    // The first short is the run's pixel advance, which is added to currentX. The
                    // second is the byte length of the encoded text.
                    int numChars = readShort(page.data, position);
                    position += 2;

                    int textWidth = readShort(page.data, position);
                    position += 2;

                    int length = decodeChars(page.data, position, textWidth, charBuffer);
                    position += textWidth;

                    // Before any 'Y' or 'y', or with a missing font, the run is not drawn, but its
                    // bytes are already consumed.
                    if (fontIndex != -1 && page.fonts != null && page.fonts[fontIndex] != null)
                    {
                        g.setFont(page.fonts[fontIndex]);
                        g.setColor(page.fontColors[fontIndex]);

                        int lineHeight = fontHeight(page.fonts[fontIndex], page.noWrap);

                        // An advance of 255 or more is replaced by a width measured from the font.
                        if (numChars >= 255)
                        {
                            numChars = measureChars(page.fonts[fontIndex], charBuffer, 0, length, page.noWrap);
                        }

                        final int savedBaseY = baseY;
                        baseY += page.heights[row] - lineHeight >> 1;

                        // This reads as (isCursorPass == optional && !mouseDown) || tableRow.
                        // Focused runs draw in the cursor pass over their highlight, others in the
                        // normal pass, and table rows in both.
                        if (isCursorPass == optional && !mouseDown || page.tableRow)
                        {
                            int previousFillColor = fillColor;
                            if (optional)
                            {
                                if (!page.tableRow)
                                {
                                    if (page.getKind(currentChar) == 80) {
                                        fillColor = palette[11];
                                        // The highlight is 1 pixel wider on each side of the text.
                                        // Kind 80 uses palette 11, other kinds palette 10.
                                        fillRect(g, currentX - 1, baseY, numChars + 2, lineHeight, palette[11]);
                                        g.setColor(palette[12]);
                                    } else {
                                        fillColor = palette[10];
                                        fillRect(g, currentX - 1, baseY, numChars + 2, lineHeight, palette[10]);
                                        g.setColor(palette[12]);
                                    }
                                }
                                else
                                {
                                    if (!page.tableMode)
                                   {
                                       paintBackground(page.bgColor, g, currentX - fontCount, baseY, row);
                                   }
                                    g.setColor(page.backColor);
                                }
                            }
                            if (dirty && !page.noWrap) {
                                Engine renderer = fontHeightBlock(page.fonts[fontIndex]);
                                // The per-char renderer needs the background colour, which is why
                                // fillColor is kept current by the fills above.
                                renderer.setColors(g.getColor(), fillColor);

                                char[] cs = charBuffer;
                                int p = currentX;
                                for (int j = 0; j < length; j++)
                                {
                                   p += renderer.drawChar(g, cs[j], p, baseY);
                                }
                            }
                            else if (plainText) {
                                g.drawString(new String(charBuffer, 0, length), currentX,
                                        baseY + (page.fonts[fontIndex] == boldFont ? ascent : lineSpacing),
                                        20);
                            }
                            else {
                                g.drawChars(charBuffer, 0, length, currentX,
                                        baseY + (page.fonts[fontIndex] == boldFont ? ascent : lineSpacing),
                                        20);
                            }

                            if (optional)
                            {
                                // Later runs must see the row background again, not the focus
                                // fill.
                                fillColor = previousFillColor;
                            }
                        }

                        if (!page.tableRow)
                        {
                            drawBox(currentX, baseY, numChars, lineHeight, isCursorPass);
                        }

                        currentX += numChars;
                        baseY = savedBaseY;
                    }
                    break;
                case 'Y':
                    fontIndex = page.data[position] & 0xFF;
                    position++;
                    break;
                case 'h':
                    position += 2;
                    break;
                case 'y':
                    fontIndex = readShort(page.data, position);
                    position += 2;
                    break;
                case 'z':
                    currentX += readShort(page.data, position);
                    position += 2;
                    break;
            }

            // The row ends where the next one starts, so offsets needs an entry for row + 1. The
            // first opcode is read before this test, so every row holds at least one.
            if (page == null || page.offsets == null || position >= page.offsets[row + 1])
            {
                break;
            }
        }
    }

    // Reduces the big-endian word array value modulo divisor, in place, by subtracting
    // the divisor shifted left one bit position at a time.
    public static void mod(int[] value, int[] divisor)
    {
        // The start indices are taken from significantLength. If the divisor has more significant
        // words, wordShift is negative, the loop never runs and value is left unchanged. A 3-word
        // value and a 1-word divisor give shifts 64 down to 0, which is 65 passes.
        int valueStart = value.length - significantLength(0, value);
        int divisorStart = divisor.length - significantLength(0, divisor);
        int wordShift = value.length - valueStart - (divisor.length - divisorStart);
        // shifted holds the divisor moved left by bitShift and aligned to the right end. Its size
        // fits the largest shift.
        int[] shifted = new int[divisor.length - divisorStart + wordShift];
        for (int bitShift = wordShift << 5; bitShift >= 0; bitShift--)
        {
            int words = bitShift >>> 5;
            int bits = bitShift & 0x1f;
            int length = divisor.length - divisorStart;
            if (bits == 0)
            {
                System.arraycopy(divisor, divisorStart, shifted, shifted.length - length - words, length);
            }
            else
            {
                // A word's top bits spill into the next higher word. A nonzero spill from the top
                // word needs one extra word, so words grows by one.
                int carryShift = 32 - bits;
                int high;
                if ((high = divisor[divisorStart] >>> carryShift) != 0)
                {
                    words++;
                }
                int index = shifted.length - length - words;
                if (high != 0)
                {
                    shifted[index++] = high;
                }
                int previous = divisor[divisorStart];
                for (int j = divisorStart + 1; j < length; j++)
                {
                    int next = divisor[j];
                    shifted[index++] = previous << bits | next >>> carryShift;
                    previous = next;
                }
                shifted[index] = divisor[length + divisorStart - 1] << bits;
            }
            int shiftedStart = shifted.length - length - words;
            // For this shift, shifted is subtracted as long as value is at least shifted. A
            // shorter value, or a smaller first differing word, ends the loop.
            while (true)
            {
                int valueIndex = value.length - significantLength(valueStart, value);
                int shiftedIndex = shifted.length - significantLength(shiftedStart, shifted);
                if (value.length - valueIndex != shifted.length - shiftedIndex)
                {
                    if (value.length - valueIndex - (shifted.length - shiftedIndex) < 0)
                    {
                        break;
                    }
                }
                else
                {
                    // The scan stops at value's last word, so equal numbers still compare that
                    // word and then subtract to zero.
                    for (; valueIndex < value.length - 1 && value[valueIndex] == shifted[shiftedIndex]; valueIndex++, shiftedIndex++) {}
                    // This is an unsigned compare. The 64-bit difference of the zero-extended
                    // words is negative only when value's word is smaller, and >> 63 then yields
                    // -1.
                    if ((int) ((value[valueIndex] & 0xffffffffL) - (shifted[shiftedIndex] & 0xffffffffL) >> 63) < 0)
                    {
                        break;
                    }
                }
                int target = value.length - 1;
                int source = shifted.length - 1;
                int borrow = 0;
                long difference;
                do
                {
                    difference = (value[target] & 0xffffffffL) - (shifted[source--] & 0xffffffffL) + borrow;
                    value[target--] = (int) difference;
                    // borrow is 0 or -1, the sign of the difference, and it is added into the next
                    // higher word.
                    borrow = (int) (difference >> 63);
                } while (source >= shiftedStart);
                // Once shifted runs out, a pending borrow ripples up through zero words of value
                // until one absorbs it or valueStart is passed.
                while (target >= valueStart && difference < 0L)
                {
                    difference = (value[target] & 0xffffffffL) + borrow;
                    value[target--] = (int) difference;
                }
            }
        }
    }

    private void paintBackground(int color, Graphics g, int x, int y, int row)
    {
        int w = viewWidth;

        if (closing)
        {
            w -= retryLimit;
        }

        // The fill is cut at the bottom of the clip area. The width loses retryLimit while
        // closing, the same as the rule line and updateCursor.
        int h = Math.min(pageData.heights[row], g.getClipY() + g.getClipHeight() - y);

        // Recorded so that later text drawn over this fill uses it as background.
        fillColor = color;
        fillRect(g, x, y, w, h, color);
    }

    private void addWord(byte[] bytes, int offset)
    {
        // Packs four bytes big-endian. Sixteen words make one 64-byte block.
        lineIndex[wordIndex++] = (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16 | (bytes[offset + 2] & 0xFF) << 8 | bytes[offset + 3] & 0xFF;
        if (wordIndex == 16)
        {
            processBlock();
        }
    }

    private synchronized void updateCursor(boolean indeterminate)
    {
        if (pageData == null || pageData.heights == null || pageData.positions == null)
        {
            return;
        }

        // Pointer devices, and the indeterminate case, reset the view instead of bringing the
        // focus range into view.
        if (indeterminate || ((Canvas)canvas).hasPointerEvents())
        {
            canvas.resetView();
            return;
        }

        final int firstRow = pageData.findItemIndex(currentChar);
        final int lastRow = pageData.findItemIndex(lastIndex);

        // The range spans both currentChar and lastIndex. A negative row on either end resets the
        // view.
        final int topRow = Math.min(pageData.getRowHeight(firstRow), pageData.getRowHeight(lastRow));
        final int bottomRow = Math.max(pageData.rowEnd(firstRow), pageData.rowEnd(lastRow));

        if (topRow < 0 || bottomRow < 0)
        {
            canvas.resetView();
            return;
        }

        final int paddingY = pageData.tableRow ? 0 : 3;
        // Subtracting the height from positions gives the row top, so positions holds row bottoms.
        // Outside table rows, 3 pixels of padding are added at both ends.
        final int topY = pageData.positions[topRow] - pageData.heights[topRow] - paddingY;
        final int bottomY = pageData.positions[bottomRow] + paddingY;
        final int cursorX1 = viewWidth - (closing ? retryLimit : 0);

        canvas.drawRange(cursorLeft, originY + topY + scrollOffset, cursorX1, bottomY - topY);
    }

    private void finishDigest(byte[] output, int offset)
    {
        // Taken before padding so that padding bytes are not counted. As an int, it is right only
        // for messages below 2^28 bytes.
        int bitLength = byteCount << 3;
        // A 0x80 byte, then zeros up to a word boundary. If word 15 is already used, the block is
        // flushed so the length fits. Only the low 32 bits go in word 15; word 14 stays zero.
        updateByte(-128);
        while (bufferOffset != 0)
        {
            updateByte(0);
        }
        if (wordIndex > 14)
        {
            processBlock();
        }

        lineIndex[15] = bitLength;
        processBlock();

        // The eight state words give 32 bytes from offset. The reset afterwards makes the instance
        // reusable.
        writeInt(hashA, output, offset);
        writeInt(hashB, output, offset + 4);
        writeInt(hashC, output, offset + 8);
        writeInt(cursorX, output, offset + 12);
        writeInt(viewWidth, output, offset + 16);
        writeInt(boxCount, output, offset + 20);
        writeInt(fontCount, output, offset + 24);
        writeInt(colorIndex, output, offset + 28);

        resetState();
    }

    private void initInner(byte[] data, int offset)
    {
        // setKey and computeMac both use innerDigest, so this must run first.
        innerDigest = new Engine(data, offset);
    }

    private void setKey(byte[] key, int len)
    {
        // The key is zero-padded to 64 bytes, and longer keys are cut to 64. block becomes the
        // digest of that key block.
        for (int j = len; j < 64; j++)
        {
            buffer2[j] = 0;
        }
        System.arraycopy(key, 0, buffer2, 0, Math.min(64, len));
        innerDigest.update(buffer2, 0, 64);
        innerDigest.digest(block, 0);
    }

    private void computeMac(byte[] msg, int len)
    {
        // The digest of block followed by the key block goes to msg at offset len, so 32 bytes
        // must fit there. block is then replaced by its own digest, so the next call yields a new
        // value.
        innerDigest.update(block, 0, 32);
        innerDigest.update(buffer2, 0, 64);
        innerDigest.digest(msg, len);
        innerDigest.update(block, 0, 32);
        innerDigest.digest(block, 0);
    }

    private void resetState()
    {
        // Clearing the buffers keeps bytes of an earlier message out of the next one.
        byteCount = 0;
        bufferOffset = 0;
        for (int i = 0; i < buffer2.length; i++)
        {
            buffer2[i] = 0;
        }
        wordIndex = 0;
        for (int i = 0; i < lineIndex.length; i++)
        {
            lineIndex[i] = 0;
        }

        // SHA-256 initial hash values
        hashA = 1779033703;
        hashB = -1150833019;
        hashC = 1013904242;
        cursorX = -1521486534;
        viewWidth = 1359893119;
        boxCount = -1694144372;
        fontCount = 528734635;
        colorIndex = 1541459225;
    }


}
