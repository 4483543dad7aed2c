import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: loads the settings at start, shows the browser's screen, saves them on exit. */
public final class Browser extends MIDlet
{
    /**
     * Null until the first startApp, so the setup below runs once; later calls after a pause only
     * show the screen again.
     */
    private BrowserCanvas canvas;

    protected void startApp()
    {
        if (canvas == null)
        {
            DocumentView.loadAccountSettings();
            DocumentView.loadSettings();
            DocumentView.validate();
            // the proxy to use, e.g. -Dserver=http://127.0.0.1:8080/
            String server = DocumentView.getSystemProperty("server");
            // This runs after the settings are loaded, so a "server" property wins over the saved
            // address.
            if (server != null) DocumentView.serverUrl = server;
            DocumentView.measureMemory();
            DocumentView.probeImageSupport();
            canvas = new BrowserCanvas(this, Display.getDisplay(this));
            DocumentView.releaseMemory();
        }
        canvas.display.setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        DocumentView.saveSettings();
    }

    public void exit()
    {
        // Settings are saved here because the platform calls no destroyApp after notifyDestroyed.
        destroyApp(true);
        notifyDestroyed();
    }
}
