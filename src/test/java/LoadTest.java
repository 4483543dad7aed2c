/*
 * Drives whole page loads against the ProxyServer process that TestSupport.Proxy starts, over HTTP
 * on its port and over a plain socket on the next port. load points DocumentView.serverUrl at a
 * server, asks the shared canvas to load an address, and polls until the main view holds a
 * different Page object. The proxy's log lines then show what each request carried.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import javax.microedition.lcdui.Alert;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoadTest
{
    static TestSupport.Proxy proxy;
    static BrowserCanvas canvas;

    @BeforeClass
    public static void startProxy() throws Exception
    {
        canvas = TestSupport.start();
        proxy = new TestSupport.Proxy();
    }

    @AfterClass
    public static void stopProxy()
    {
        proxy.stop();
    }

    static Page load(String server, final String url, String referrer, String form) throws Exception
    {
        final Page before = canvas.mainView.currentPage;
        DocumentView.serverUrl = server;
        canvas.load(url, referrer, form);
        // Pages are compared by reference. waitFor gives up quietly after about 5 seconds, so a
        // load that never finishes returns the old page and the asserts that follow fail.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return canvas.mainView.currentPage != before; }
        });
        return canvas.mainView.currentPage;
    }

    @Test
    public void loadingAnAddressShowsItsPageOverHttpAndSocket() throws Exception
    {
        Page page = load("http://127.0.0.1:" + proxy.port + "/", "start", null, null);
        assertEquals("start", page.url);
        assertTrue(page.lineCount > 10);
        assertTrue(page.linkCount > 3);
        page = load("socket://127.0.0.1:" + (proxy.port + 1), "form", null, null);
        // The proxy's log is the failure message, so a failed load shows what the proxy received.
        assertEquals(proxy.log.toString(), "form", page.url);
        assertTrue(page.items.length >= 8);
    }

    @Test
    public void theRequestCarriesAddressReferrerAndFormData() throws Exception
    {
        load("http://127.0.0.1:" + proxy.port + "/", "submit", "form", "name=Ann&size=s");
        // The expected text is the line the proxy prints for each request it reads.
        assertTrue(proxy.log.toString(), proxy.log.contains("request submit referrer=form form=name=Ann&size=s upload=0"));
    }

    @Test
    public void anUnreachableServerGivesAnErrorAndNoPage() throws Exception
    {
        Page before = load("http://127.0.0.1:" + proxy.port + "/", "start", null, null);
        DocumentView.serverUrl = "http://127.0.0.1:1/";
        canvas.load("form", null, null);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return canvas.display.getCurrent() instanceof Alert; }
        });
        assertTrue(canvas.display.getCurrent() instanceof Alert);
        assertSame(before, canvas.mainView.currentPage);
        // The alert replaced the canvas on the display, and the canvas is shared by the later
        // tests, so it is shown again here.
        canvas.display.setCurrent(canvas);
    }
}
