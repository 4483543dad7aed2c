import javax.microedition.lcdui.TextBox;

/** Edits the value of one text or password field. */
public final class InputBox extends TextBox
{
    /**
     * The field whose value OK writes back.
     */
    public final FormItem item;

    public InputBox(String title, String text, int maxSize, int constraints, FormItem item)
    {
        super(title, text, maxSize, constraints);
        this.item = item;
    }
}
