import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class DocumentView {
    public Entry entry;
    public static Vector entries;
    public static int startupState;
    public static byte[] pendingData;
    public static Session session;
    public byte[] data;
    public static byte[] requestData;
    public static boolean initialized;
    public static byte[] sessionKey;
    public static long keyTimestamp;
    public static long lastRequestTime;
    public static byte[] clientToken;
    public static boolean busy;
    public String title;
    public static int selectedIndex;
    public static DocumentView plainFontData;
    public static int savedWidth;
    public static long trafficIn;
    public static int menuIndex;
    public static int pageCount;
    public static String statusText;
    public static int lastPageId;
    public static int[] layoutMetrics;
    public byte[] payload;
    public static Vector pendingRequests;
    public int[] schedule;
    public static Graphics screenGraphics;
    public static int animationFrame;
    public static long lastPaintTime;
    public static DocumentView boldFontData;
    public static int keyRepeatDelay;
    public static int keyHoldDelay;
    public static int[] palette;
    public static int[] styleColors;
    public static String[] serverUrls;
    public static String[] customServerUrls;
    public static int savedHeight;
    public static String userAgent;
    public static String skinName;
    public FormItem formItem;
    public long deadline;
    public static int fontSize;
    public static int historySize;
    public static byte[] keyMaterial;
    public static int scrollStep;
    public static boolean paused;
    public static boolean offline;
    public static boolean savePassword;
    public long startTime;
    public static boolean hasFocus;
    public boolean visible;
    public boolean selected;
    public static int maxRetries;
    public static boolean debugMode;
    public static boolean networkActive;
    public static boolean repaintNeeded;
    public static boolean showStatusBar;
    public static boolean showExtraCommand;
    public static boolean lowMemory;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean touchScreen;
    public boolean expanded;
    public static boolean loggedIn;
    public static boolean dataChanged;
    public boolean enabled;
    public static boolean hasCamera;
    public static boolean smsSupported;
    public static boolean keypadShortcuts;
    public static boolean reconnecting;
    public static boolean suspended;
    public static boolean exiting;
    public static boolean restarting;
    public static boolean loading;
    public static boolean cancelled;
    public static boolean layoutNeeded;
    public static boolean refreshNeeded;
    public static boolean scrolling;
    public static boolean keyDown;
    public static boolean keyUp;
    public static boolean pointerDown;
    public static boolean pointerDragged;
    public static boolean menuOpen;
    public static boolean dialogOpen;
    public static boolean inputActive;
    public static boolean fullRedraw;
    public static int activeTab;
    public static boolean historyChanged;
    public static boolean bookmarksChanged;
    public static boolean searchEnabled;
    public static boolean showImages;
    public static boolean saveNeeded;
    public static boolean useMobileView;
    public static boolean clockVisible;
    public static boolean wrapText;
    public static boolean highContrast;
    public static boolean singleColumn;
    public static int imageMode;
    public static int startPageId;
    public static String loginName;
    public static boolean termsAccepted;
    public static int textEncoding;
    public static int homePageId;
    public static boolean useHttp;
    public static final String[] recentUrls;
    public static long trafficOut;
    public static int cacheSizeKb;
    public static String[] strings;
    public static boolean autoLogin;
    public static boolean confirmExit;
    public static boolean noticeShown;
    public static boolean useFullscreen;
    public static int[] keyCodes = new int[30];
    public static String searchProvider;
    public static String serverUrl;
    public static String accountToken;
    public static int viewportX;
    public static int viewportY;
    public static boolean rotateScreen;
    public static int[] keyMap = new int[29];
    public static DataOutputStream logStream;
    public static boolean logging;
    public static int selectedServer;
    public static boolean upgradeAvailable;
    public static String upgradeUrl;
    public static int visitCount;
    public static int screenWidth;
    public static int screenHeight;
    public static int contentWidth;
    public static int contentHeight;
    public DataInputStream dataIn;
    public static int fontHeight;
    public static DocumentView hasher;
    private static int clientId;
    public static int sessionCount;
    public static boolean firstRun;
    public static final int[] serverKey;
    private static int[] serverKeyData;
    private static int[] clientKeyData;
    public static byte[] currentKey;
    private static DocumentView auxHasher;
    public static byte[] masterKey;
    private static int keyCounter;
    public static DocumentView currentPage;
    public static DocumentView previousPage;
    public static DocumentView nextPage;
    public static DocumentView loadingPage;
    public static int zoomLevel;
    public InputStream inStream;
    public boolean closed;
    public static int requestCount;
    public int position;
    public int length;
    public int limit;
    public static int transportMode;
    public int offset;
    public int count;
    public int width;
    public int height;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int lineHeight;
    public int lineCount;
    public int columnCount;
    public int rowCount;
    public int cursor;
    public int anchor;
    public boolean dirty;
    public String name;
    public int imageWidth;
    public int imageHeight;
    public String value;
    public byte[] digest;
    public static char[] charBuffer;
    public char[] chars;
    public boolean finished;
    public static int imageQuality;
    public boolean modified;
    public static String accountName;
    public static byte[] uploadBuffer;
    public static byte[] downloadBuffer;
    public static Worker worker;
    public byte[] block;
    public static String accountPassword;
    public static String accountEmail;
    public static String accountServer;
    public static String lastSearch;
    public static String lastUrl;
    public static String accountDomain;
    public DocumentView parent;
    public static char[] textBuffer;
    public FrameSet[] frameSets;
    public FrameSet frameSet;
    public BrowserCanvas canvas;
    public Entry firstEntry;
    public FormItem focusedItem;
    public Vector links;
    public Vector images;
    public Vector forms;
    public Entry lastEntry;
    public boolean loaded;
    public boolean scrollable;
    public int scrollX;
    public int scrollY;
    public int maxScrollX;
    public int maxScrollY;
    public Object[] slots;
    public int slotCount;
    public DocumentView next;
    public static int[] hashConstants;
    public static Object paintLock;
    public static Image[] icons;
    public static Hashtable imageCache;
    public static Image offscreenImage;
    public static Font defaultFont;
    public static Graphics offscreenGraphics;
    public static boolean repaintPending;
    public static boolean layoutPending;
    public static int pressedKey;
    public static long lastKeyTime;
    public static Worker backgroundWorker;
    public static boolean keyRepeating;
    public static int[] keySequence;
    public static int keySequenceIndex;
    public static boolean[] featureFlags;
    public static int[] pageIds;
    public static int protocolFlags;
    public static Object[] resources;
    public static Image[] cursorImages;
    public static Font boldFont;
    public static boolean showSplash;
    public static boolean splashShown;
    public static int serverVersion;
    public static int clientVersion;
    public static String errorMessage;
    public static Object networkLock;
    public static RuntimeException abortSignal;
    public static boolean smallFont;
    public static Object storageLock = new Object();
    public static boolean storageBusy;
    public static Font titleFont;

    static {
        abortSignal = new RuntimeException();
        networkLock = new Object();
        showSplash = true;
        cursorImages = new Image[3];
        textBuffer = new char[512];
        statusText = "";
        resources = new Object[14];
        pageIds = new int[0];
        featureFlags = new boolean[0];
        keySequence = new int[]{52, 52, 52, 54, 54, 54, 56, 50};
        pressedKey = -1;
        paintLock = new Object();
        // Round constants used by the hash
        hashConstants = bytesToInts(hexToBytes("428a2f9871374491b5c0fbcfe9b5dba53956c25b59f111f1923f82a4ab1c5ed5d807aa9812835b01243185be550c7dc372be5d7480deb1fe9bdc06a7c19bf174e49b69c1efbe47860fc19dc6240ca1cc2de92c6f4a7484aa5cb0a9dc76f988da983e5152a831c66db00327c8bf597fc7c6e00bf3d5a7914706ca63511429296727b70a852e1b21384d2c6dfc53380d13650a7354766a0abb81c2c92e92722c85a2bfe8a1a81a664bc24b8b70c76c51a3d192e819d6990624f40e3585106aa07019a4c1161e376c082748774c34b0bcb5391c0cb34ed8aa4a5b9cca4f682e6ff3748f82ee78a5636f84c878148cc7020890befffaa4506cebbef9a3f7c67178f2"),
                256);
        transportMode = 1;
        imageQuality = 1;
        fontSize = 2;
        zoomLevel = 3;
        maxRetries = 6;
        serverUrls = new String[]{"socket://proxy.example:1080", "socket://203.0.113.68:1080",
                "http://proxy.example:80/", "http://203.0.113.68:80/"};
        String[] transportNames = {"Socket", "HTTP"};
        keyRepeatDelay = 400;
        keyHoldDelay = 1000;
        savedWidth = -1;
        savedHeight = -1;
        selectedIndex = -1;
        historySize = 8;
        startupState = -2;
        startPageId = -1;
        lastPageId = -1;
        homePageId = -1;
        skinName = "classic3";
        recentUrls = new String[3];
        loginName = "";
        cacheSizeKb = 256;
        keypadShortcuts = true;
        confirmExit = true;
        searchProvider = "yahoo-m";
        searchEnabled = true;
        // The default server is the third entry, so reordering serverUrls changes the default.
        serverUrl = serverUrls[2];
        selectedServer = -1;
        // The two-argument constructor allocates the 64-int schedule and calls initHash, while the
        // one-argument one only allocates the 64-byte block and 32-byte digest.
        hasher = new DocumentView(0, 0);
        firstRun = true;
        clientToken = new byte[0];
        serverKeyData = new int[0];
        clientKeyData = new int[0];
        // currentKey is 16 bytes and masterKey is 32. resetKeys relies on these sizes when it
        // copies 16 bytes.
        currentKey = new byte[16];
        masterKey = new byte[32];
        auxHasher = new DocumentView(0);
        // The "key" system property overrides the built-in key
        serverKey = bytesToInts(hexToBytes(getSystemProperty("key") != null ? getSystemProperty("key")
                : "c1dd7ab77e2c967746fe10681026c920f864811321bcb8be6bbfa5a03fda4e16c9c8db3af280f7703366e778e93c55e7159a8852d2b1381e521a337f22b1406cddf41a3114aecb4f4bfe79e0c5aa2ba8824fc989cb8bdcbf8ec5cef5176bfd4059f229b91bfa025126b295f9c409e75f6f6415ee094fd7f5dfd395a1f431668c5a08e88de891dc4dd38d4e9aa9b9c00dc604a0428e3aa5a28ccfa75af099147b"),
                160);
    }

    public static void checkRequiredEntry() {
        // Shows an alert with string 147 when no "b1" entry is present.
        if (!Entry.contains("b1", entries)) {
            BrowserCanvas.instance.showAlert(getString(147));
        }
    }

    public DocumentView(int type) {
        block = new byte[64];
        digest = new byte[32];
    }

    public static String stripUrlPrefix(String url) {
        if (url.startsWith("http://")) {
            url = url.substring(7);
        } else if (url.startsWith("https://")) {
            url = url.substring(8);
        }
        if (url.startsWith("www.")) {
            url = url.substring(4);
        }
        return url;
    }

    public DocumentView(int type, int subtype) {
        block = new byte[4];
        schedule = new int[64];
        initHash();
    }

    /**
     * Pads to two hex digits for values 0..255. For example, 10 appends "%0a", with a lowercase
     * digit from Integer.toHexString.
     */
    public static void appendPercentEncoded(StringBuffer buffer, int value) {
        buffer.append('%');
        if (value < 16) {
            buffer.append('0');
        }
        buffer.append(Integer.toHexString(value));
    }

    public static void loadAccountSettings() {
        DataInputStream stream = null;
        try {
            // The reads must follow the order in which these fields were written.
            stream = openRecordInput(64);
            accountName = stream.readUTF();
            accountPassword = stream.readUTF();
            accountEmail = stream.readUTF();
            accountServer = stream.readUTF();
            accountToken = stream.readUTF();
            accountDomain = stream.readUTF();
            autoLogin = stream.readBoolean();
            savePassword = stream.readBoolean();
            // This flag is read only to keep the following fields aligned, and its value is
            // discarded.
            stream.readBoolean();
            showImages = stream.readBoolean();
            useFullscreen = stream.readBoolean();
            rotateScreen = stream.readBoolean();
            useMobileView = stream.readBoolean();
        } catch (Throwable t) {
            // keep the values read so far
        }
        // If openRecordInput threw, stream is still null, and closeQuietly accepts null without
        // effect.
        closeQuietly(stream);
    }

    /**
     * Null and unknown types are ignored. Each matching interface is closed in turn, and every
     * error is swallowed.
     */
    public static void closeQuietly(Object resource) {
        try {
            if (resource instanceof RecordStore) {
                ((RecordStore) resource).closeRecordStore();
            }
            if (resource instanceof OutputStream) {
                ((OutputStream) resource).close();
            }
            if (resource instanceof InputStream) {
                ((InputStream) resource).close();
            }
            if (resource instanceof Connection) {
                ((Connection) resource).close();
            }
        } catch (Throwable t) {
        }
    }

    public static final Object[] entryAt(int index) {
        // Returns null while entries is unset. An out-of-range index still throws from
        // Vector.elementAt.
        if (entries != null) {
            return (Object[]) entries.elementAt(index);
        }
        return null;
    }

    // Replaces the store's contents with the given record or records.
    public static final synchronized boolean writeRecordStore(String storeName, byte[] record, Vector records) {
        RecordStore store = null;
        boolean ok = true;
        try {
            // The store is deleted first, so after this call it holds only the new records. If
            // anything fails later, the old contents are already gone.
            deleteRecordStore(storeName);
            store = RecordStore.openRecordStore(storeName, true);
            // A single record takes precedence, and records is ignored whenever record is
            // non-null.
            if (record != null) {
                addRecord(store, record);
            } else if (records != null) {
                for (int index = 0; index < records.size(); index++) {
                    addRecord(store, (byte[]) records.elementAt(index));
                }
            }
        } catch (Throwable t) {
            ok = false;
        }
        try {
            // If openRecordStore threw, store is null here. The resulting exception is caught and
            // the method reports failure.
            store.closeRecordStore();
        } catch (Throwable t) {
            ok = false;
        }
        return ok;
    }

    // Adds a record when recordId is -1, else overwrites it; returns the record id or -1 on failure.
    public static final synchronized int saveRecord(int recordId, byte[] record, String storeName, boolean replace) {
        // Replacing deletes the whole store before the record is written.
        if (replace) {
            deleteRecordStore(storeName);
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (recordId == -1) {
                // The new record id is returned, and the store is closed on every path.
                int newId = addRecord(store, record);
                closeQuietly(store);
                return newId;
            }
            byte[] encoded = encodeRecord(record);
            store.setRecord(recordId, encoded, 0, encoded.length);
        } catch (Throwable t) {
            closeQuietly(store);
            return -1;
        }
        closeQuietly(store);
        return recordId;
    }

    /**
     * The string table is loaded lazily on first use.
     */
    public static final String getString(int index) {
        if (strings == null) {
            loadStrings();
        }
        if (strings != null && index < strings.length && strings[index] != null) {
            return strings[index];
        }
        // "?" is returned when the table could not be loaded, the index is past its end, or the
        // entry is null.
        return "?";
    }

    public static void addOptionalCommand(Screen screen) {
        if (screen != null && showExtraCommand) {
            screen.addCommand(BrowserCanvas.commands[13]);
        }
    }

    private static int addRecord(RecordStore store, byte[] record) throws RecordStoreException {
        byte[] encoded = encodeRecord(record);
        return store.addRecord(encoded, 0, encoded.length);
    }

    public static final String getSystemProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (Throwable t) {
            return null;
        }
    }

    // Writes the settings record; on failure retries once after clearing related stores.
    public static void saveSettings() {
        boolean retry = false;
        // The condition is checked again on every pass, so a second pass runs only when the first
        // write failed. There are never more than two passes, and a failure on the second pass
        // reports the error but does not retry again.
        for (int attempt = 0; retry ? attempt < 2 : attempt < 1; attempt++) {
            // The sink collects bytes in memory, so the whole record is built before the store is
            // touched.
            ByteSink sink = new ByteSink();
            DataOutputStream stream = new DataOutputStream(sink);
            try {
                // The field order below is the record layout, and the code that reads the settings
                // back depends on this exact order.
                stream.writeByte(9);
                stream.writeUTF(settingString(1));
                stream.writeUTF(serverUrl);
                stream.writeBoolean(useHttp);
                stream.write(new byte[15]);
                stream.writeByte(31);
                stream.writeBoolean(autoLogin);
                stream.writeBoolean(savePassword);
                stream.writeBoolean(showImages);
                stream.writeBoolean(confirmExit);
                stream.writeBoolean(showStatusBar);
                stream.writeBoolean(searchEnabled);
                stream.writeBoolean(rotateScreen);
                stream.writeInt(viewportX);
                stream.writeInt(viewportY);
                stream.writeInt(savedWidth);
                stream.writeInt(savedHeight);
                stream.writeLong(trafficIn);
                stream.writeLong(trafficOut);
                stream.writeUTF(loginName);
                stream.writeUTF(settingString(0));
                String provider = searchProvider == null ? "" : searchProvider;
                stream.writeUTF(provider);
                stream.writeInt(selectedServer);
                stream.writeInt(historySize);
                stream.writeBoolean(useFullscreen);
                stream.writeByte(imageMode);
                stream.writeInt(startPageId);
                stream.writeInt(lastPageId);
                stream.writeByte(textEncoding);
                stream.writeInt(homePageId);
                String skin = skinName == null ? "" : skinName;
                stream.writeUTF(skin);
                stream.writeInt(visitCount);
                stream.writeByte(BrowserCanvas.layoutMode);
                stream.writeBoolean(keypadShortcuts);
                stream.writeBoolean(false);
                stream.writeShort(serverVersion);
                stream.writeInt(protocolFlags);
                stream.writeBoolean(smallFont);
                stream.writeBoolean(debugMode);
                // The 32 bytes taken from hasher are written to the record and are also fed back
                // into hasher.
                byte[] hash = new byte[32];
                hasher.digestInto(hash, 0);
                hasher.update(hash, 0, 32);
                stream.write(hash);
                stream.writeInt(clientId);
                stream.writeBoolean(firstRun);
                stream.writeLong(keyTimestamp);
                stream.write(currentKey);
                // The token length is stored in a single byte, so the token must be at most 255
                // bytes to be read back intact.
                stream.writeByte(clientToken.length);
                stream.write(clientToken);
                // This prefix counts ints in the array, not bytes written.
                stream.writeShort(clientKeyData.length);
                stream.write(intsToBytes(clientKeyData));
                stream.writeShort(serverKeyData.length);
                stream.write(intsToBytes(serverKeyData));
                stream.writeBoolean(termsAccepted);
            } catch (IOException ex) {
            }
            // This write replaces the whole "s" store. On failure, the stores "eurls" and "h1" are
            // deleted before the next pass.
            if (!writeRecordStore("s", sink.toByteArray(), null)) {
                retry = true;
                BrowserCanvas.instance.reportError(1);
                deleteRecordStore("eurls");
                deleteRecordStore("h1");
            }
        }
    }

    public static void drawIconBox(Graphics graphics, int color, int x, int y, int width, int height, Image image) {
        fillArea(graphics, x, y, width, height, color);
        graphics.setColor(6052956);
        if (image != null) {
            // Anchor 6 is Graphics.LEFT | Graphics.VCENTER, so the image is vertically centered on
            // y + height / 2 + 1, 3 pixels in from the left edge.
            graphics.drawImage(image, x + 3, y + (height >> 1) + 1, 6);
        }
        graphics.drawRect(x, y, width, height);
        graphics.setColor(13684944);
        graphics.drawLine(x + 1, y + 1, x + width - 1, y + 1);
        graphics.drawLine(x + 1, y + 2, x + 1, y + height - 1);
    }

    public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        // The fill is inset by 2 pixels so that the border and the highlight and shadow lines
        // drawn next are not covered.
        fillArea(graphics, x + 2, y + 2, width - 3, height - 3, 16777215);
        graphics.setColor(6052956);
        graphics.drawRect(x, y, width - 1, height);
        graphics.setColor(16777215);
        graphics.drawLine(x + 1, y + 1, x + width - 2, y + 1);
        graphics.drawLine(x + 1, y + 2, x + 1, y + height - 1);
        graphics.setColor(13553358);
        graphics.drawLine(x + 2, y + height - 1, x + width - 2, y + height - 1);
        graphics.drawLine(x + width - 2, y + 2, x + width - 2, y + height - 1);
    }

    // Draws a frame around the area using three palette colors starting at 13 + paletteOffset.
    private static void drawFrame(Graphics graphics, int x, int y, int width, int height, int paletteOffset) {
        // palette must hold at least 16 + paletteOffset entries. The frame is drawn up to 2 pixels
        // outside the given area, with single-pixel dots at the four outer corners.
        graphics.setColor(palette[13 + paletteOffset]);
        graphics.drawLine(x - 2, y - 2, x - 2, y - 2);
        graphics.drawLine(x - 2, y + height + 1, x - 2, y + height + 1);
        graphics.drawLine(x + width + 1, y - 2, x + width + 1, y - 2);
        graphics.drawLine(x + width + 1, y + height + 1, x + width + 1, y + height + 1);
        graphics.drawLine(x - 1, y + height, x + width, y + height);
        graphics.drawLine(x + width, y + height, x + width, y - 1);
        graphics.setColor(palette[14 + paletteOffset]);
        graphics.drawLine(x - 2, y + height, x - 2, y - 1);
        graphics.drawLine(x - 1, y - 2, x + width, y - 2);
        graphics.setColor(palette[15 + paletteOffset]);
        graphics.drawLine(x - 1, y + height + 1, x + width, y + height + 1);
        graphics.drawLine(x + width + 1, y + height, x + width + 1, y - 1);
        graphics.drawLine(x - 1, y + height - 1, x - 1, y - 1);
        graphics.drawLine(x, y - 1, x + width - 1, y - 1);
    }

    /**
     * font must be non-null. Bold fonts use boldFontData and every other font uses plainFontData.
     */
    public static DocumentView fontDataFor(Font font) {
        if (font.isBold()) {
            return boldFontData;
        }
        return plainFontData;
    }

    // Fills the area with a vertical gradient; color channels are kept in 8.8 fixed point.
    public static void fillGradient(Graphics graphics, int x, int y, int width, int height, int startColor, int endColor) {
        // Each channel is moved into bits 8..15, giving 8 fractional bits so that small per-row
        // steps still add up. For example, going from 0x000000 to 0xFF0000 over 255 rows, red runs
        // from 0 to 0xFF00 with a step of 256, so the channel rises by exactly 1 per row.
        int red = startColor >> 8 & 0xff00;
        int green = startColor & 0xff00;
        int blue = startColor << 8 & 0xff00;
        // Height must be nonzero, because zero throws ArithmeticException here. Integer division
        // truncates toward zero, so darkening gradients round the same way as brightening ones.
        int redStep = ((endColor >> 8 & 0xff00) - red) / height;
        int greenStep = ((endColor & 0xff00) - green) / height;
        int blueStep = ((endColor << 8 & 0xff00) - blue) / height;
        int rightEdge = x + width - 1;
        int bottomEdge = y + height - 1;
        // Rows are drawn from y up to, but not including, bottomEdge, so height - 1 lines are
        // painted.
        for (; y < bottomEdge; y++) {
            // Only the integer part of each channel is kept: red moves back to bits 16..23, green
            // stays in 8..15, and blue drops to 0..7.
            graphics.setColor((red & 0xff00) << 8 | green & 0xff00 | blue >> 8);
            graphics.drawLine(x, y, rightEdge, y);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
    }

    /**
     * This is synchronized on the class, so a reset does not interleave with other synchronized
     * static key code.
     */
    private static synchronized void resetKeys() {
        clientKeyData = new int[0];
        serverKeyData = new int[0];
        sessionKey = null;
        // Only the first 16 of masterKey's 32 bytes are copied, which fills currentKey exactly.
        System.arraycopy(masterKey, 0, currentKey, 0, 16);
    }
}
