import java.util.TimerTask;

/** A timer task of the browser screen: runs BrowserCanvas.runTask with its code. */
public final class CanvasTask extends TimerTask
{
    // the focus position a tooltip task belongs to
    public int pos;
    private final BrowserCanvas canvas;
    private final int code;

    public CanvasTask(BrowserCanvas canvas, int code)
    {
        this.canvas = canvas;
        this.code = code;
    }

    /**
     * TimerTask runs this on the Timer's own thread, not on the event thread.
     */
    public void run()
    {
        canvas.runTask(code);
    }
}
