/*
 * Sends one page request to the proxy at DocumentView.serverUrl and shows the Page built from the
 * reply. run is the whole path: it opens the connection, writes the request fields, reads the
 * reply into a Page and hands it to the canvas. Any failure on that path leads to an error screen,
 * and the streams are closed afterwards whatever happens. The static pending and send members are
 * not used by run.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * One page load: sends the request to the proxy named by serverUrl (socket:// or http://),
 * builds the page from its reply and shows it in the main view.
 */
public final class Transport implements Runnable
{
    // request bytes waiting to be sent
    public static ByteSink pending = new ByteSink();

    /**
     * The canvas supplies the screen size sent with the request, and it shows either the result or
     * the error.
     */
    private final BrowserCanvas canvas;
    private final String url;
    private final String referrer;
    private final String formData;
    private final byte[] upload;

    public Transport(BrowserCanvas canvas, String url, String referrer, String formData, byte[] upload)
    {
        this.canvas = canvas;
        this.url = url;
        this.referrer = referrer;
        this.formData = formData;
        this.upload = upload;
    }

    public static void send(byte[] bytes, int offset, int length) throws IOException
    {
        // Writes to the shared DocumentView.outStream, not to any connection that run opens.
        DocumentView.outStream.write(bytes, offset, length);
    }

    public void run()
    {
        Connection connection = null;
        InputStream in = null;
        try
        {
            connection = Connector.open(DocumentView.serverUrl);
            if (connection instanceof HttpConnection)
            {
                ((HttpConnection) connection).setRequestMethod(HttpConnection.POST);
            }
            DataOutputStream out = ((OutputConnection) connection).openDataOutputStream();
            // openOutput may return null, as it does after a refused session key. The fields then
            // go straight onto the connection's own stream.
            DataOutputStream body = DocumentView.openOutput(out);
            if (body == null) body = out;
            body.writeUTF(url);
            body.writeUTF(referrer == null ? "" : referrer);
            body.writeUTF(formData == null ? "" : formData);
            // writeShort keeps only the low 16 bits of each size. For example, a width of 240 goes
            // out as 0x00F0.
            body.writeShort(canvas.getWidth());
            body.writeShort(canvas.getHeight());
            body.writeInt(upload == null ? 0 : upload.length);
            if (upload != null) body.write(upload);
            // Flushed before the reply is opened, so the whole request has been pushed out before
            // reading starts.
            DocumentView.flushOutput(true);
            in = ((InputConnection) connection).openInputStream();
            canvas.show(new Page(in));
        }
        catch (Throwable e)
        {
            // The catch also covers errors thrown while the Page is parsed, so a truncated reply
            // ends here as well.
            canvas.mainView.currentTag = canvas.mainView.currentIndex;
            canvas.showError(DocumentView.formatMessage(64, url));
        }
        finally
        {
            DocumentView.closeQuietly(in);
            DocumentView.closeQuietly(connection);
        }
    }
}
