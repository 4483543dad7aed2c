/*
 * Holds the fixtures the tests share: one emulator started per JVM along with its canvas, helpers
 * that run work on the emulator's event thread or poll for a condition, a builder of page streams
 * in the format Page reads, and a launcher for the ProxyServer process. start has to run before
 * the other helpers because they use the canvas it stores. Tests call it first, and every call
 * after the first returns the same canvas.
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Starts the program once in the emulator (no window), and makes page streams for the tests. */
final class TestSupport
{
    /**
     * Set by start and then shared by every test in the run.
     */
    static BrowserCanvas canvas;

    static synchronized BrowserCanvas start() throws Exception
    {
        if (canvas != null) return canvas;
        // The context gives the emulator a display component with no window and the J2SE input,
        // display and font classes. Resources come from the test class path, and every platform
        // request is refused.
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return TestSupport.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context);
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        // With memory record stores, RMS data lives only in this JVM. Browser is the MIDlet class
        // that gets started.
        emulator.initParams(new ArrayList(Arrays.asList("--usesystemclassloader", "--rms", "memory", "Browser")), device, J2SEDevice.class);
        emulator.initMIDlet(true);
        // Polls BrowserCanvas.instance up to 100 times at 50 ms, about 5 seconds; if it is still
        // null then, null is stored and returned.
        for (int i = 0; i < 100 && BrowserCanvas.instance == null; i++) Thread.sleep(50);
        return canvas = BrowserCanvas.instance;
    }

    // Shows a page built from the stream in the main view and paints it.
    static DocumentView show(Reply reply) throws Exception
    {
        start();
        // The page is parsed here on the test thread; only showing it needs the event thread.
        final Page page = reply.page();
        onEventThread(new Callable<Object>() {
            public Object call() { canvas.show(page); return null; }
        });
        // The image from this paint is dropped; the call makes the view draw the new page once
        // before the caller paints it again.
        paint();
        return canvas.mainView;
    }

    // Paints on the event thread once all that was handed to it before has run.
    static Image paint() throws Exception
    {
        // A mutable image the size of the canvas, so the canvas draws on it as it would on the
        // screen.
        final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        onEventThread(new Callable<Object>() {
            public Object call() { canvas.paint(image.getGraphics()); return null; }
        });
        return image;
    }

    // The host's side of the display: it queues keys and pointer events for the event thread.
    static DisplayAccess host()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // Runs the action on the emulator's event thread, where the host hands the canvas its keys,
    // pointer events and paints, and waits for it; what it throws is thrown here.
    static <T> T onEventThread(final Callable<T> action) throws Exception
    {
        // Slot 0 gets the action's result and slot 1 whatever it threw. The latch makes both
        // writes visible to this thread once it has counted down.
        final Object[] result = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        canvas.display.callSerially(new Runnable() {
            public void run() {
                try { result[0] = action.call(); }
                catch (Throwable e) { result[1] = e; }
                done.countDown();
            }
        });
        // a key or pointer event that throws ends the event thread
        if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("the event thread has stopped");
        // Errors, failed assertions among them, are rethrown unchanged. The returned value is cast
        // unchecked, so the caller's type must match what the action returns.
        if (result[1] instanceof Error) throw (Error) result[1];
        if (result[1] != null) throw (Exception) result[1];
        return (T) result[0];
    }

    static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // Polls up to 200 times at 25 ms, about 5 seconds, and returns quietly when time runs out,
        // so callers check the condition again themselves.
        for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(25);
    }

    /** A reply as the proxy sends it: tags written here, then compressed behind the header. */
    static final class Reply
    {
        /**
         * Tag bytes collect here, while rows, links and items count what was written so that bytes
         * can put the totals in the header.
         */
        final ByteArrayOutputStream tags = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(tags);
        final String url;
        int rows;
        int links;
        int items;

        Reply(String url)
        {
            this.url = url;
        }

        // Operands: String as UTF, Short as u16, Integer as i32, Boolean and Byte as a byte.
        Reply tag(char tag, Object... operands) throws IOException
        {
            out.writeByte(tag);
            for (Object o : operands)
            {
                if (o instanceof String) out.writeUTF((String) o);
                else if (o instanceof Short) out.writeShort((Short) o);
                else if (o instanceof Integer) out.writeInt((Integer) o);
                else if (o instanceof Boolean) out.writeByte((Boolean) o ? 1 : 0);
                else out.writeByte((Byte) o);
            }
            if (tag == 'S') rows++;
            // Tags in this string add one to the link total and tags in the next add one to the
            // item total. x, p, c, r, s, u and U count as both, and h counts only as an item.
            if ("LPWZ^mxpcrsuU".indexOf(tag) >= 0) links++;
            if ("xpcrsuUh".indexOf(tag) >= 0) items++;
            return this;
        }

        Reply row() throws IOException
        {
            // Each row starts with tag S and the operands byte 2, int 0 and byte 0, the same bytes
            // ProxyServer writes at the start of each row.
            return tag('S', (byte) 2, 0, (byte) 0);
        }

        Reply text(String text) throws IOException
        {
            return tag('T', text);
        }

        Reply link(String url, String text) throws IOException
        {
            // A link switches to font 2, writes L with the address, then the text, ends the link
            // with E and goes back to font 0.
            return tag('Y', (byte) 2).tag('L', url).text(text).tag('E').tag('Y', (byte) 0);
        }

        byte[] bytes() throws IOException
        {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream header = new DataOutputStream(body);
            // The header opens with the byte count of the tags, which does not include the closing
            // Q.
            header.writeInt(tags.size());
            // 176 and 220 sit where ProxyServer writes the client's width and height, with the
            // same 0 between them.
            header.writeShort(176); header.writeShort(0); header.writeShort(220);
            header.writeShort(rows); header.writeShort(0); header.writeInt(0);
            // The middle 0 is where ProxyServer puts its image count. The item total is written
            // twice, as ProxyServer also does.
            header.writeShort(links); header.writeShort(0); header.writeShort(items);
            header.writeShort(0); header.writeShort(items); header.writeShort(0); header.writeByte(0);
            header.writeShort(0); header.writeShort(0);
            header.writeUTF(url);
            tags.writeTo(body);
            body.write('Q');
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // The six bytes before the packed body are 0, the tag '2' and the page id 7 as a
            // big-endian int; only what follows them is compressed.
            reply.write(new byte[] { 0, '2', 0, 0, 0, 7 });
            reply.write(deflate(body.toByteArray(), Deflater.DEFAULT_COMPRESSION));
            return reply.toByteArray();
        }

        Page page() throws IOException
        {
            return new Page(new ByteArrayInputStream(bytes()));
        }
    }

    static byte[] deflate(byte[] data, int level)
    {
        // nowrap set to true gives raw DEFLATE with no zlib header or checksum, the form
        // InflateStream and readRecord are tested on.
        Deflater deflater = new Deflater(level, true);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer));
        return out.toByteArray();
    }

    /** The stand-in proxy, started from stubs/ on a free port; its log lines are collected. */
    static final class Proxy
    {
        final Process process;
        final int port;
        final java.util.List<String> log = new java.util.Vector<String>();

        Proxy() throws Exception
        {
            // Looks for a port whose next port is also free, because the proxy serves HTTP on the
            // port and the plain socket on port + 1. Both sockets are closed again before the
            // proxy starts.
            int free = 0;
            while (free == 0)
            {
                ServerSocket http = new ServerSocket(0);
                try { new ServerSocket(http.getLocalPort() + 1).close(); free = http.getLocalPort(); }
                catch (IOException busy) { }
                http.close();
            }
            port = free;
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // Runs the proxy's source with this JVM's java and merges stderr into the output that
            // holds its log lines.
            process = new ProcessBuilder(java, "stubs/ProxyServer.java", "" + port, "stubs/pages").redirectErrorStream(true).start();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // The proxy prints its first line only after both listeners are bound, so this read
            // blocks until the proxy can take requests.
            log.add(reader.readLine());
            // The rest of the output is read on a thread of its own into the Vector, which is
            // synchronized, so tests can read log while lines arrive.
            new Thread() {
                public void run() {
                    try { for (String line; (line = reader.readLine()) != null; ) log.add(line); }
                    catch (IOException e) { }
                }
            }.start();
        }

        void stop()
        {
            // Kills the proxy; the reader thread ends once readLine sees the output close.
            process.destroy();
        }
    }
}
