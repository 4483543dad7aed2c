import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One form field of a page: 'x' text, 'p' password, 'c' checkbox, 'r' radio button, 's' select,
 * 'u' submit, 'h' hidden, 'U' upload.
 */
public final class FormItem
{
    public int kind;
    public String name;
    public String value;
    public boolean checked;
    // per option of a select: selected, value, text
    public boolean[] options;
    /**
     * Page gives a select the same array for selection and options, so a change to one shows in
     * the other.
     */
    public boolean[] selection;
    public String[] optionValues;
    public String[] optionTexts;
    // the form the item belongs to, and its action
    public int valueTag;
    public String action;
    public boolean autoSubmit;
    public boolean readOnly;
    public int constraints;
    // the upload data of a 'U' item
    public byte[] data;
    /**
     * Stays -1 for hidden items, which addItem gives no link.
     */
    public int linkIndex = -1;
    public int valueHeight;
    public int rows;
    // a checkbox of an internal list page: the option it stands for
    public int optionIndex;
    public String cachedText;

    public FormItem(int kind, String name, String value, boolean checked)
    {
        this.kind = kind;
        this.name = name;
        this.value = value;
        this.checked = checked;
    }

    private static Font font()
    {
        return DocumentView.plainFont != null ? DocumentView.plainFont : Font.getDefaultFont();
    }

    public void paint(Graphics g, int x, int y, int rowHeight)
    {
        int w = getWidth(true);
        int h = getHeight();
        String text = null;
        switch (kind)
        {
            case 'c':
            case 'r':
                DocumentView.drawPanel(g, x, y, w, h - 1);
                // The mark is inset 3 px on each side: a 12×13 box gets a 6×7 fill.
                if (checked) DocumentView.fillRect(g, x + 3, y + 3, w - 6, h - 6, 0x000000);
                return;
            case 'x':
            case 'p':
            case 's':
                DocumentView.drawPanel(g, x, y, w, h - 1);
                // One star per character, at most 8: "secret" shows six stars, and longer values
                // still show 8.
                text = kind == 'p' ? "********".substring(0, Math.min(8, value == null ? 0 : value.length())) : value;
                if (kind == 's')
                {
                    // The chosen texts are rebuilt when nothing is cached, and on every paint
                    // while checked is set, e.g. "Red, Blue".
                    if (cachedText == null || checked)
                    {
                        StringBuffer sb = new StringBuffer();
                        for (int k = 0; k < options.length; k++)
                        {
                            if (options[k]) sb.append(sb.length() > 0 ? ", " : "").append(optionTexts[k]);
                        }
                        cachedText = sb.toString();
                    }
                    text = cachedText;
                }
                break;
            case 'u':
            case 'U':
                DocumentView.drawIconBox(g, 0xDDDDDD, x, y, w, h - 1, null);
                // A submit shows its value. An upload shows its name until it has data, then the
                // data's size.
                text = kind == 'u' ? value : data == null ? name : DocumentView.formatSize(data.length);
                break;
            default:
                return;
        }
        g.setColor(0x000000);
        // Cut to the box width less 3 px of padding on each side.
        DocumentView.drawText(g, font(), DocumentView.truncateText(font(), text == null ? "" : text, w - 6, false, null),
                x + 3, y + 3, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, false, false);
    }

    // The box's width; with the gap after it unless inner.
    public int getWidth(boolean inner)
    {
        int width;
        switch (kind)
        {
            // Hidden fields take no room, with or without the gap.
            case 'h': return 0;
            case 'c': case 'r': width = 12; break;
            case 'u': width = DocumentView.textWidth(font(), value == null ? "" : value, false) + 8; break;
            default: width = 100;
        }
        // The gap is 2 px: a checkbox is 12 inner and 14 outer.
        return inner ? width : width + 2;
    }

    public int getHeight()
    {
        // Checkboxes and radios are 13 px; other boxes are font height + 7, so a 16 px font gives
        // 23.
        return kind == 'c' || kind == 'r' ? 13 : font().getHeight() + 7;
    }

    // name=value, escaped; a select gives one pair per chosen option.
    public String getQuery()
    {
        // A null value still gives "name=".
        if (kind != 's') return pair(value);
        StringBuffer sb = new StringBuffer();
        for (int k = 0; k < options.length; k++)
        {
            // A select with no chosen option gives an empty string; with two chosen it gives
            // "a=1&a=3".
            if (options[k]) sb.append(sb.length() > 0 ? "&" : "").append(pair(optionValues[k]));
        }
        return sb.toString();
    }

    private String pair(String v)
    {
        return DocumentView.convertUrl(name, true, true) + "=" + DocumentView.convertUrl(v == null ? "" : v, true, true);
    }

    public String getLabel()
    {
        return name == null ? "" : name;
    }

    // Clears the choice of a select.
    public void reset()
    {
        // Only for a select: options must not be null.
        for (int k = 0; k < options.length; k++) options[k] = false;
        cachedText = null;
    }
}
