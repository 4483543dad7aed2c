import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** The popup of an upload item: the text typed here is the data to upload. */
public final class ItemPopup extends TextBox
{
    public final FormItem item;

    public ItemPopup(BrowserCanvas canvas, FormItem item)
    {
        // Up to 1000 characters of any kind. On OK the canvas stores the text as the item's UTF-8
        // data.
        super(item.getLabel(), "", 1000, TextField.ANY);
        this.item = item;
        addCommand(BrowserCanvas.commands[10]);
        addCommand(BrowserCanvas.commands[11]);
        setCommandListener(canvas);
    }
}
