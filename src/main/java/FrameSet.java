import javax.microedition.lcdui.Image;

/** A colour slot of a bitmap font: foreground key and background count, the 8 blended colours, the glyph row images drawn in them. */
public final class FrameSet
{
    public int key;
    public int count;
    public int[] colors;
    public Image[] images;

    public FrameSet(Image[] images)
    {
        // key, count and colors are filled in after construction.
        this.images = images;
    }
}
