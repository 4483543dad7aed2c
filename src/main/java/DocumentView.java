/*
 * Implements a page viewer and its support code in one class whose instances take different roles
 * depending on the constructor: a page view that handles keys, pointer drags and painting of a
 * page's encoded lines; a SHA-256 digest, a keyed digest built from two of them, and a
 * byte-permutation stream cipher; a bitmap font; and a tag reader over an input stream. Static
 * helpers save settings and history in record stores, read numbered entries from a packed resource
 * table, convert UTF-8 and percent escapes, and do big-number arithmetic. loadSettings supplies
 * key material, validate checks it and turns it into lookupBytes, nextNonce then derives four
 * per-request ciphers, and openOutput writes the session header. Most state, including fonts,
 * palette and key material, sits in static fields shared by every instance.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class DocumentView {

    public Entry entry;
    /**
     * Each element is an Object[] row. entryAt returns null while this vector is unset instead of
     * throwing.
     */
    public static Vector entries;
    public static int startupState;
    public static byte[] pendingData;
    public byte[] data;
    public static byte[] requestData;
    public static boolean initialized;
    /**
     * Set by validate to the cube of a random padded block modulo cachedWordsB. Null means there
     * is no session value, so nextNonce returns -1 and openOutput writes the unencrypted header.
     */
    public static byte[] lookupBytes;
    /**
     * A time in milliseconds. validate accepts the cached key material only while the clock is
     * below it and no more than the allowed window before it; loadState and loadSettings set it.
     */
    public static long checksum;
    public static long lastRequestTime;
    /**
     * Key bytes copied into the request header by openOutput and used as the key in reseedWith.
     * saveSettings stores them behind a one-byte length, which loadSettings reads back as
     * unsigned.
     */
    public static byte[] keyBytes;
    public static boolean busy;
    public String title;
    public static int selectedIndex;
    /**
     * Created by releaseMemory when bitmapFonts is set; fontDataFor returns this one for every
     * non-bold font.
     */
    public static DocumentView plainBitmapFont;
    public static int savedWidth;
    /**
     * Memory estimate in bytes from measureMemory, also saved and restored with the settings.
     */
    public static long memoryBudget;
    public static int menuIndex;
    public static int pageCount;
    public static String statusText;
    public static int lastPageId;
    public static int[] layoutMetrics;
    public byte[] payload;
    public static Vector pendingRequests;
    /**
     * Used two ways. In a digest it is the 64-word message schedule, the first 16 words filled by
     * addWord. In a page view it is a stack of open link positions during paint, with linkDepth as
     * its top index.
     */
    public int[] lineIndex;
    public static Graphics screenGraphics;
    public static int animationFrame;
    public static long lastPaintTime;
    public static DocumentView boldBitmapFont;
    public static int keyRepeatDelay;
    public static int keyHoldDelay;
    /**
     * Indexed color table: 7, 8 and 10 to 12 for the focus, 13 to 15 and 32 to 34 for focus
     * frames, 16 to 24 for the scroll bar, 25 for empty boxes, 35 and 36 for tips.
     */
    public static int[] palette;
    public static int[] styleColors;
    /**
     * Four server addresses, two socket and two HTTP ones; serverUrl starts as slot 2.
     */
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
    public static boolean fieldsLocked;
    public static boolean saveNeeded;
    public static boolean useMobileView;
    public static boolean clockVisible;
    public static boolean wrapText;
    public static boolean highContrast;
    public static boolean singleColumn;
    public static int imageMode;
    public static int startPageId;
    public static String displayName;
    public static boolean termsAccepted;
    public static int textEncoding;
    public static int homePageId;
    public static boolean useHttp;
    /**
     * Three label slots. getLabel maps a null slot to an empty string; slots 0 and 1 are saved and
     * loaded with the settings.
     */
    public static final String[] labels;
    public static long trafficOut;
    public static int cacheSizeKb;
    /**
     * String table filled lazily by getString through loadStrings; index 0 holds the second string
     * of the stored table.
     */
    public static String[] strings;
    public static boolean autoLogin;
    public static boolean confirmExit;
    public static boolean noticeShown;
    public static boolean bitmapFonts;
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
    /**
     * Stream read by readTag, readUtf and readHeader; readTag replaces it with an inflating stream
     * on tag 50.
     */
    public DataInputStream input;
    public static int fontHeight;
    /**
     * Digest used as a pool for generated values: reseed and reseedWith feed it, and each output
     * is fed straight back in, so the pool depends on everything added so far.
     */
    public static DocumentView defaultInstance;
    /**
     * Written after the 32 hash bytes in the settings record. loadSettings reads those 36 bytes as
     * one block and feeds them into defaultInstance, so this value is not restored.
     */
    private static int clientId;
    public static int sessionCount;
    public static boolean firstRun;
    /**
     * Word array used as the modulus when validate cubes cachedWordsA.
     */
    public static final int[] serverKey;
    /**
     * Words whose cube modulo serverKey must form the padded digest validate checks; validate
     * empties it after one successful check.
     */
    private static int[] cachedWordsA;
    /**
     * Word array used as the modulus for lookupBytes; an empty array makes validate reset the
     * keys.
     */
    private static int[] cachedWordsB;
    /**
     * 16 bytes written by openOutput in the unencrypted header and fed to both keyed digests in
     * the encrypted one.
     */
    public static byte[] iv;
    /**
     * Holder of the keyed digest, in innerDigest, that reseedWith and nextNonce re-key and draw
     * 32-byte outputs from through computeMac.
     */
    private static DocumentView cachedProxy;
    /**
     * 32 bytes refreshed by reseedWith; resetKeys and openOutput copy the first 16 into iv, and
     * openOutput copies them into the encrypted header.
     */
    public static byte[] hashSeed;
    private static int keyCounter;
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
    public String name;
    public int imageWidth;
    public int imageHeight;
    public String value;
    /**
     * In the cachedProxy role the 32-byte chaining value of setKey and computeMac; in a bitmap
     * font the row number of each glyph in its image.
     */
    public byte[] block;
    public char[] chars;
    public static int imageQuality;
    public boolean modified;
    public static String accountName;
    public static byte[] uploadBuffer;
    public static byte[] downloadBuffer;
    /**
     * Meaning depends on the role: the 4-byte partial word of a digest, the 64-byte outer pad of a
     * keyed digest, the 64-byte key block of cachedProxy, the 256-byte permutation of the stream
     * cipher, each glyph's x in a bitmap font, and the 1536-byte string buffer of a tag reader.
     */
    public byte[] blockBuffer;
    public static String accountPassword;
    public static String accountEmail;
    public static String accountServer;
    public static String lastSearch;
    public static String lastUrl;
    public static String accountDomain;
    public DocumentView parent;
    public static char[] textBuffer;
    /**
     * Color slots of a bitmap font; selectSlot reuses or rebuilds them in turn.
     */
    public FrameSet[] frameSets;
    public FrameSet currentFrameSet;
    public BrowserCanvas canvas;
    public Entry firstEntry;
    public FormItem focusedItem;
    public Vector links;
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
    public static boolean keyRepeating;
    public static int[] keySequence;
    public static int keySequenceIndex;
    public static boolean[] featureFlags;
    public static int[] pageIds;
    public static int foldCount;
    public static Object[] resources;
    public static Image[] cursorImages;
    public static Font boldFont;
    public static boolean showSplash;
    public static boolean splashShown;
    public static int foldTotal;
    public static int clientVersion;
    public static String errorMessage;
    public static Object networkLock;
    public static RuntimeException abortSignal;
    public static boolean animated;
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
        hashConstants = toInts(hexToBytes("428a2f9871374491b5c0fbcfe9b5dba53956c25b59f111f1923f82a4ab1c5ed5d807aa9812835b01243185be550c7dc372be5d7480deb1fe9bdc06a7c19bf174e49b69c1efbe47860fc19dc6240ca1cc2de92c6f4a7484aa5cb0a9dc76f988da983e5152a831c66db00327c8bf597fc7c6e00bf3d5a7914706ca63511429296727b70a852e1b21384d2c6dfc53380d13650a7354766a0abb81c2c92e92722c85a2bfe8a1a81a664bc24b8b70c76c51a3d192e819d6990624f40e3585106aa07019a4c1161e376c082748774c34b0bcb5391c0cb34ed8aa4a5b9cca4f682e6ff3748f82ee78a5636f84c878148cc7020890befffaa4506cebbef9a3f7c67178f2"),
                256);
        transportMode = 1;
        imageQuality = 1;
        fontSize = 2;
        zoomLevel = 3;
        maxRetries = 6;
        // The order matters: index 2 is the default serverUrl below.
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
        labels = new String[3];
        displayName = "";
        cacheSizeKb = 256;
        keypadShortcuts = true;
        confirmExit = true;
        searchProvider = "yahoo-m";
        searchEnabled = true;
        // Default only; loadSettings overwrites it from the saved record.
        serverUrl = serverUrls[2];
        selectedServer = -1;
        // The two-argument constructor allocates the 64-int lineIndex and calls resetState, while the
        // one-argument one only allocates the 64-byte blockBuffer and 32-byte block.
        defaultInstance = new DocumentView(0, 0);
        firstRun = true;
        keyBytes = new byte[0];
        cachedWordsA = new int[0];
        cachedWordsB = new int[0];
        // iv is 16 bytes and hashSeed is 32. resetKeys relies on these sizes when it
        // copies 16 bytes.
        iv = new byte[16];
        hashSeed = new byte[32];
        // innerDigest stays unset here, so reseedWith calls initInner before it calls setKey or
        // computeMac, which both use innerDigest.
        cachedProxy = new DocumentView(0);
        // The "key" system property overrides the built-in key
        serverKey = toInts(hexToBytes(getSystemProperty("key") != null ? getSystemProperty("key")
                : "c1dd7ab77e2c967746fe10681026c920f864811321bcb8be6bbfa5a03fda4e16c9c8db3af280f7703366e778e93c55e7159a8852d2b1381e521a337f22b1406cddf41a3114aecb4f4bfe79e0c5aa2ba8824fc989cb8bdcbf8ec5cef5176bfd4059f229b91bfa025126b295f9c409e75f6f6415ee094fd7f5dfd395a1f431668c5a08e88de891dc4dd38d4e9aa9b9c00dc604a0428e3aa5a28ccfa75af099147b"),
                160);
    }

    /**
     * Shows alert string 147 unless Entry.contains finds "b1" among entries.
     */
    public static void checkRequiredEntry() {
        if (!Entry.contains("b1", entries)) {
            BrowserCanvas.instance.showAlert(getString(147));
        }
    }

    /**
     * Builds the bare instance cachedProxy uses; the argument is ignored and no digest state is
     * set.
     */
    public DocumentView(int type) {
        blockBuffer = new byte[64];
        block = new byte[32];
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

    /**
     * Creates a SHA-256 digest; both arguments are ignored. blockBuffer is only 4 bytes because it
     * gathers one big-endian word at a time, and addWord collects 16 such words in lineIndex
     * before processBlock runs. resetState loads the initial state words.
     */
    public DocumentView(int type, int subtype) {
        blockBuffer = new byte[4];
        lineIndex = new int[64];
        resetState();
    }

    /**
     * Integer.toHexString gives lowercase digits, so 10 becomes "%0a" and 200 becomes "%c8"; value
     * is expected in 0 to 255.
     */
    public static void appendPercentEncoded(StringBuffer buffer, int value) {
        buffer.append('%');
        if (value < 16) {
            buffer.append('0');
        }
        buffer.append(Integer.toHexString(value));
    }

    /**
     * openRecord(64) has bit 0x40 set, so the account fields come from entry 0 of the "/v"
     * resource, read in the order they are stored.
     */
    public static void loadAccountSettings() {
        DataInputStream stream = null;
        try {
            stream = openRecord(64);
            accountName = stream.readUTF();
            accountPassword = stream.readUTF();
            accountEmail = stream.readUTF();
            accountServer = stream.readUTF();
            accountToken = stream.readUTF();
            accountDomain = stream.readUTF();
            autoLogin = stream.readBoolean();
            savePassword = stream.readBoolean();
            // This flag is read only to reach the fields after it.
            stream.readBoolean();
            fieldsLocked = stream.readBoolean();
            bitmapFonts = stream.readBoolean();
            rotateScreen = stream.readBoolean();
            useMobileView = stream.readBoolean();
        } catch (Throwable t) {
            // keep the values read so far
        }
        // If openRecord threw, stream is still null, and closeQuietly accepts null without
        // effect.
        closeQuietly(stream);
    }

    /**
     * Each type is tested separately rather than with else-if, so an object that is both a stream
     * and a connection gets both closes. null fails every instanceof and nothing happens; any
     * exception from a close is swallowed.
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

    /**
     * An index out of range throws from Vector.elementAt.
     */
    public static final Object[] entryAt(int index) {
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
            // Deleting first makes the new store start empty, so record ids begin again at 1 and
            // openRecords reads them back in order. A single record wins over the vector; both
            // null leave an empty store.
            deleteRecordStore(storeName);
            store = RecordStore.openRecordStore(storeName, true);
            if (record != null) {
                // Every record is padded by encodeRecord before it is added.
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
            // When openRecordStore failed, store is null and this call throws; the catch keeps the
            // result false.
            store.closeRecordStore();
        } catch (Throwable t) {
            ok = false;
        }
        return ok;
    }

    // Adds a record when recordId is -1, else overwrites it; returns the record id or -1 on failure.
    public static final synchronized int saveRecord(int recordId, byte[] record, String storeName, boolean replace) {
        // With replace the whole store is dropped first, so a recordId other than -1 then names a
        // record that no longer exists, setRecord throws and -1 is returned.
        if (replace) {
            deleteRecordStore(storeName);
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (recordId == -1) {
                int newId = addRecord(store, record);
                closeQuietly(store);
                return newId;
            }
            // Updated records are padded the same way as new ones.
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
     * The table is loaded on first use; when loading fails, strings stays null and each later call
     * tries again. A missing table, an index past the end or a null slot gives "?".
     */
    public static final String getString(int index) {
        if (strings == null) {
            loadStrings();
        }
        if (strings != null && index < strings.length && strings[index] != null) {
            return strings[index];
        }
        return "?";
    }

    public static void addOptionalCommand(Screen screen) {
        if (screen != null && showExtraCommand) {
            screen.addCommand(BrowserCanvas.commands[13]);
        }
    }

    /**
     * Returns the record id assigned by the store.
     */
    private static int addRecord(RecordStore store, byte[] record) throws RecordStoreException {
        byte[] encoded = encodeRecord(record);
        return store.addRecord(encoded, 0, encoded.length);
    }

    /**
     * Returns null when the property is absent or the platform throws, such as with a
     * SecurityException.
     */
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
        // The bound is checked on each pass: one attempt at first, two once a write fails, so
        // there is at most one retry. If the first write fails, attempt 1 < 2 runs once more; if
        // that fails too, attempt 2 ends the loop.
        for (int attempt = 0; retry ? attempt < 2 : attempt < 1; attempt++) {
            // The record is rebuilt on every attempt; the field order below must match the read
            // order in loadSettings exactly.
            ByteSink sink = new ByteSink();
            DataOutputStream stream = new DataOutputStream(sink);
            try {
                // Version byte 9; loadSettings reads older values as the earlier layout and
                // ignores any other.
                stream.writeByte(9);
                stream.writeUTF(getLabel(1));
                stream.writeUTF(serverUrl);
                stream.writeBoolean(useHttp);
                // Fifteen zero bytes, then the marker 31 that loadSettings requires before it
                // reads the flags.
                stream.write(new byte[15]);
                stream.writeByte(31);
                stream.writeBoolean(autoLogin);
                stream.writeBoolean(savePassword);
                stream.writeBoolean(fieldsLocked);
                stream.writeBoolean(confirmExit);
                stream.writeBoolean(showStatusBar);
                stream.writeBoolean(searchEnabled);
                stream.writeBoolean(rotateScreen);
                stream.writeInt(viewportX);
                stream.writeInt(viewportY);
                stream.writeInt(savedWidth);
                stream.writeInt(savedHeight);
                stream.writeLong(memoryBudget);
                stream.writeLong(trafficOut);
                stream.writeUTF(displayName);
                stream.writeUTF(getLabel(0));
                // writeUTF throws on null, so a null provider, like a null skin below, is written
                // as an empty string.
                String provider = searchProvider == null ? "" : searchProvider;
                stream.writeUTF(provider);
                stream.writeInt(selectedServer);
                stream.writeInt(historySize);
                stream.writeBoolean(bitmapFonts);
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
                // A boolean that loadSettings reads and drops.
                stream.writeBoolean(false);
                stream.writeShort(foldTotal);
                stream.writeInt(foldCount);
                stream.writeBoolean(animated);
                stream.writeBoolean(debugMode);
                // The 32 bytes taken from defaultInstance are written to the record and are also fed back
                // into defaultInstance.
                byte[] hash = new byte[32];
                defaultInstance.finishDigest(hash, 0);
                defaultInstance.updateHash(hash, 0, 32);
                stream.write(hash);
                // clientId follows the 32 hash bytes; loadSettings reads both as one 36-byte block
                // for defaultInstance.
                stream.writeInt(clientId);
                stream.writeBoolean(firstRun);
                stream.writeLong(checksum);
                stream.write(iv);
                // keyBytes get a one-byte length and each word array a two-byte word count, which
                // loadSettings multiplies by 4 to get the byte count.
                stream.writeByte(keyBytes.length);
                stream.write(keyBytes);
                stream.writeShort(cachedWordsB.length);
                stream.write(toBytes(cachedWordsB));
                stream.writeShort(cachedWordsA.length);
                stream.write(toBytes(cachedWordsA));
                stream.writeBoolean(termsAccepted);
            } catch (IOException ex) {
            }
            // A failed write reports error 1 and deletes the "eurls" and "h1" stores before the
            // second attempt; two failures report twice.
            if (!writeRecordStore("s", sink.toByteArray(), null)) {
                retry = true;
                BrowserCanvas.instance.reportError(1);
                deleteRecordStore("eurls");
                deleteRecordStore("h1");
            }
        }
    }

    /**
     * Fills the box, draws the image and an outline, then two lines along the inside top and left
     * edges. drawRect covers one pixel more than fillRect on the right and bottom, so the outline
     * encloses the fill.
     */
    public static void drawIconBox(Graphics graphics, int color, int x, int y, int width, int height, Image image) {
        fillRect(graphics, x, y, width, height, color);
        graphics.setColor(6052956);
        if (image != null) {
            // The image is vertically centered on y + height / 2 + 1, 3 pixels in from the left edge.
            graphics.drawImage(image, x + 3, y + (height >> 1) + 1, Graphics.LEFT | Graphics.VCENTER);
        }
        graphics.drawRect(x, y, width, height);
        graphics.setColor(13684944);
        graphics.drawLine(x + 1, y + 1, x + width - 1, y + 1);
        graphics.drawLine(x + 1, y + 2, x + 1, y + height - 1);
    }

    /**
     * The fill is inset by 2 pixels at the top and left and 1 at the right and bottom, leaving
     * room for the outline, a light top-left bevel and a darker bottom-right bevel. drawRect gets
     * width - 1 but the full height, so the outline spans width pixels across and height + 1 down.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        fillRect(graphics, x + 2, y + 2, width - 3, height - 3, 16777215);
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
        // The frame lies outside the given area, up to two pixels out on every side, so callers
        // pass the inner rectangle. paintElements passes offset 0 for form items and
        // leadingOffset() for images and boxes.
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
     * font must be non-null. Bold fonts use boldBitmapFont and every other font uses plainBitmapFont.
     */
    public static DocumentView fontDataFor(Font font) {
        if (font.isBold()) {
            return boldBitmapFont;
        }
        return plainBitmapFont;
    }

    // Fills the area with a vertical gradient; color channels are kept in 8.8 fixed point.
    public static void fillGradient(Graphics graphics, int x, int y, int width, int height, int startColor, int endColor) {
        // Each channel is moved to bits 8 to 15: red down, green in place, blue up, so red 0x12
        // becomes 0x1200. The low byte then holds 1/256 fractions, which lets small per-row steps
        // add up.
        int red = startColor >> 8 & 0xff00;
        int green = startColor & 0xff00;
        int blue = startColor << 8 & 0xff00;
        // The per-row change is the difference divided by height; height 0 throws
        // ArithmeticException.
        int redStep = ((endColor >> 8 & 0xff00) - red) / height;
        int greenStep = ((endColor & 0xff00) - green) / height;
        int blueStep = ((endColor << 8 & 0xff00) - blue) / height;
        int rightEdge = x + width - 1;
        int bottomEdge = y + height - 1;
        // The loop stops before bottomEdge, so height - 1 rows are drawn: height 4 draws rows y to
        // y + 2.
        for (; y < bottomEdge; y++) {
            // Masking drops the fraction before the channels are joined: red goes back to bits 16
            // to 23, green stays, blue returns to bits 0 to 7.
            graphics.setColor((red & 0xff00) << 8 | green & 0xff00 | blue >> 8);
            graphics.drawLine(x, y, rightEdge, y);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
    }

    /**
     * Drops both cached word arrays and lookupBytes, so validate and nextNonce see no session, and
     * puts fresh iv bytes in place. keyBytes and checksum are left as they are.
     */
    private static synchronized void resetKeys() {
        cachedWordsB = new int[0];
        cachedWordsA = new int[0];
        lookupBytes = null;
        // Only the first 16 of hashSeed's 32 bytes are copied, which fills iv exactly.
        System.arraycopy(hashSeed, 0, iv, 0, 16);
    }


	public static int counter;
	/**
	 * In a keyed digest the 64-byte inner pad that mixKey feeds again after each result; in a
	 * bitmap font the per-glyph width table.
	 */
	public byte[] buffer;
	/**
	 * The inflated record 1 of store "r", kept once loaded and used by every later openRecord and
	 * readRecordBytes call without bit 0x40.
	 */
	public static byte[] resourceBytes;
	public static boolean active;
	public static DocumentView current;
	/**
	 * encodeRecord pads shorter records with zeros up to this length; 0 means no padding.
	 */
	public static int bufferSize;
	public static Vector cachedRows;
	public static int pendingCode;
	public static int[] offsets;
	public static String lastError;
	public static boolean exitRequested;
	public static boolean preloadAll;
	public static boolean compressEnabled;
	public static boolean smallDisplay;
	public static boolean finished;
	public static boolean ready;
	public static boolean resetOnLoad;
	/**
	 * measureMemory allocates up to blockSize + 1 blocks of 8192 bytes.
	 */
	public static int blockSize;
	/**
	 * Set by openOutput; flushOutput can flush it after the buffered body is sent.
	 */
	public static DataOutputStream outStream;
	/**
	 * Set by loadSettings from the saved firstRun flag: 80 when it was false, 0 when true.
	 */
	public static int dataLength;
	/**
	 * Stream under input; readTag wraps it in an InflateStream on tag 50.
	 */
	public InputStream source;
	public char[] charBuffer;
	/**
	 * The inner SHA-256 digest of a keyed digest instance.
	 */
	public DocumentView hasher;
	public FormItem item;
	/**
	 * Session history as byte[] entries: historyKey or a saved scroll offset at byte 0, pageKey at
	 * 2, the URL's char count at 4 and its UTF-8 from 6, as addHistory builds them.
	 */
	public Vector history;

	/**
	 * A null slot reads as "", which lets saveSettings pass the result straight to writeUTF.
	 */
	public static String getLabel(int i){

		if(labels[i] != null){
			return labels[i];
		}

		return "";
	}

	/**
	 * Creates a page view. -1 in currentIndex, currentTag, currentChar, selectedLink, linkDepth,
	 * byteCount and trackedY means none: no history entry, no focus, no open link, no press on the
	 * scroll track and no tracked tap.
	 */
	public DocumentView(){
		lineIndex = new int[64];
		clickRegions = new Vector();
		history = new Vector();
		bookmarks = new Vector();
		currentIndex = currentTag = -1;
		currentChar = selectedLink = linkDepth = -1;
		byteCount = trackedY = -1;
	}

	/**
	 * Returns null when no resource has that name.
	 */
	public static InputStream openResource(String s){
		// The jar resources, found through a class of this jar: on the emulator host Runtime is a
		// JDK module class that sees none of them.
		return DocumentView.class.getResourceAsStream(s);
	}

	/**
	 * Puts a memory estimate into memoryBudget. With finished set it is a fixed 1,000,000 bytes;
	 * with busy set it is 10/8 of the reported free memory, so 800,000 free bytes give 1,000,000.
	 * Otherwise it counts how many 8 KB blocks can be allocated.
	 */
	public static void measureMemory(){
		System.gc();

		if(finished){

			memoryBudget = 0xf4240L;
			return;

		}
		if(busy){

			memoryBudget = ((10 * Runtime.getRuntime().freeMemory()) >> 3);
			return;

		}
		// With preloadAll a budget that was already measured is kept as it is.
		if(preloadAll && memoryBudget > 0L){

			return;

		}

		// allocate 8 KB blocks until memory runs out or the limit is reached
		Vector vector = new Vector(blockSize);
		int count = 0;

		try{

			System.gc();

			// The test is <=, so blockSize + 1 blocks are allocated: blockSize 3 holds four blocks
			// and gives 4 + 4 * 8192 = 32772.
			while(vector.size() <= blockSize){

				byte block[] = new byte[8192];
				vector.addElement(block);
				count++;
			}

		}catch(Throwable throwable){

			// When allocation fails, the blocks that did fit count: 10 blocks give 4 + 10 * 8192 =
			// 81924.
			System.gc();
			memoryBudget = 4 + (count << 13);
			return;
		}
		System.gc();

		memoryBudget = 4 + (count << 13);
	}

	// encode set: percent-encodes as UTF-8 (escapeReserved also escapes "&=?#:"); otherwise decodes
	public static String convertUrl(String s, boolean escapeReserved, boolean encode){
		StringBuffer sb;
		char c;
		if(s == null)
		{
			// A null input comes back as null.
			return s;
		}

		sb = new StringBuffer(s.length());
		int i = 0;
		while(i < s.length())
		{
			c = s.charAt(i);
			if(encode)
			{
				if(c <= '\177')
				{
					// Control characters, space and '%' are always escaped, so "a b%" gives
					// "a%20b%25" and decoding can restore it.
					if(c == '%' || c <= ' ')
					{
						appendPercentEncoded(sb, c);
						i++;
						continue;
					}
					// The reserved characters "&=?#:" are escaped only with escapeReserved; all
					// other ASCII is copied.
					if(!escapeReserved || "&=?#:".indexOf(c) < 0)
					{
						sb.append(c);
						i++;
						continue;
					}
					appendPercentEncoded(sb, c);
					i++;
					continue;
				}
				// Characters from 0x800 up take three escaped bytes and 0x80 to 0x7ff take two:
				// 0xe9 gives "%c3%a9".
				if(c > '\u07ff') //three byte sequence
				{
					appendPercentEncoded(sb, 0xe0 | c >> 12 & 0xf);
					appendPercentEncoded(sb, 0x80 | c >> 6 & 0x3f);
				} else
				{
					appendPercentEncoded(sb, 0xc0 | c >> 6 & 0x1f);
				}
				appendPercentEncoded(sb, 0x80 | c & 0x3f);
				i++;
				continue;
			}
			if(c == '%')
			{
				int j;
				int k;
				int l;
				// The two hex digits after '%' pick the case. A value below 32 keeps the '%' and
				// the digits are copied as text on the next passes, so "%0a" stays "%0a". A lead
				// value of 0xf0 or more appends nothing, which drops the '%' and copies its digits
				// as text. Missing or non-hex digits throw from substring or parseInt.
				if((k = Integer.parseInt(s.substring(i + 1, i + 3), 16)) < 32)
				{
					sb.append(c);
				} else
				if(k <= 127)
				{
					sb.append((char)k);
					i += 2;
				} else
				if(k <= 223) //two byte sequence
				{
					// A lead byte up to 0xdf takes the digits after the next '%': for "%c3%a9" it
					// reads "a9" at i + 4, skips five more characters, and the i++ below moves
					// past the last one.
					l = k & 0x1f;
					sb.append((char)(l << 6 | Integer.parseInt(s.substring(i + 4, i + 6), 16) & 0x3f));
					i += 5;
				} else
				if(k <= 239) //three byte sequence
				{
					// Three-byte case: continuation digits sit at i + 4 and i + 7, and eight
					// characters plus the i++ below are consumed.
					l = k & 0xf;
					j = Integer.parseInt(s.substring(i + 4, i + 6), 16) & 0x3f;
					l = l << 12 | j << 6 | Integer.parseInt(s.substring(i + 7, i + 9), 16) & 0x3f; 
					sb.append((char)l);
					i += 8;
				}
			} else
			{
				sb.append(c);
			}
			i++;
		}
		return sb.toString();
	}

	/**
	 * Returns the two bytes as a signed big-endian short widened to int, so 0xff 0xfe gives -2 and
	 * values from 32768 up come back negative.
	 */
	public static int readShort(byte bytes[], int offset){
		return (short)(((bytes[offset] & 0xff) << 8) + (bytes[offset + 1] & 0xff));
	}

	/**
	 * The byte at the given bit shift; resizeImage uses shifts 0, 8 and 16 for blue, green and
	 * red.
	 */
	public static int byteAt(int value, int shift){
		return value >> shift & 0xff;
	}

	/**
	 * alpha weights foreground against background out of 256. alpha=128, foreground=200,
	 * background=0 gives 100, and alpha=255 gives slightly less than foreground.
	 */
	public static int blend(int alpha, int foreground, int background){
		return (foreground * alpha + (255 - alpha) * background) >> 8;
	}

	/**
	 * Big-endian over offset to offset + 3; the last store uses offset + 1 because offset has only
	 * been advanced twice.
	 */
	private static void writeInt(int value, byte bytes[], int offset){
		bytes[offset] = (byte)(value >>> 24);
		offset++;
		bytes[offset] = (byte)(value >>> 16);
		offset++;
		bytes[offset] = (byte)(value >>> 8);
		bytes[offset + 1] = (byte)value;
	}

	/**
	 * Skips zero words from index i, which must be in range, and returns how many words remain
	 * from the first nonzero one to the end, or 0 when all are zero. For {0, 0, 5, 7} and i 0 it
	 * returns 2; mod subtracts the result from the length to find the most significant nonzero
	 * word.
	 */
	public static int countTrailing(int i, int values[]){
		while(values[i] == 0){
			if(++i == values.length){
				return 0;
			}
		}
		return values.length - i;
	}

	/**
	 * Only the low 16 bits are kept, so markPosition can store a negative scroll offset and
	 * readShort gives it back signed.
	 */
	public static void writeShort(int value, byte bytes[], int offset){
		bytes[offset] = (byte)(value >>> 8 & 0xff);
		bytes[offset + 1] = (byte)(value & 0xff);
	}

	/**
	 * An odd final digit is ignored because the length is halved; "0aff" gives {10, -1}, and
	 * non-hex text throws NumberFormatException.
	 */
	public static byte[] hexToBytes(String s){
		byte bytes[] = new byte[s.length() >> 1];
		for(int j = 0; j < bytes.length; j++)
		{
			bytes[j] = (byte)Integer.parseInt(s.substring(2 * j, 2 * j + 2), 16);
		}

		return bytes;
	}

	/**
	 * Decodes into chars until the input ends, chars is full, or a sequence it does not accept,
	 * and returns the count so far. Lead bytes 0x80 to 0xbf and 0xf0 to 0xff stop decoding, as do
	 * truncated sequences and continuation bytes without the 10 prefix.
	 */
	public static int decodeUtf8(byte bytes[], int offset, int length, char chars[]){
		int pos = offset;
		int end = offset + length;
		int count = 0;
		int capacity = chars.length;
		do
		{
			if(pos >= end || count >= capacity)
			{
				return count;
			}
			int lead = bytes[pos++] & 0xff;
			switch(lead >> 4)
			{
			default:
				return count;

			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				chars[count++] = (char)lead;
				break;

			case 12:
			case 13:
				// pos moves before the check, so a second byte lying past end stops decoding
				// without being read.
				pos++;
				if(pos > end)
				{
					return count;
				}
				byte next;
				if(((next = bytes[pos - 1]) & 0xc0) != 0x80)
				{
					return count;
				}
				// 0xc3 0xa9 gives (0x03 << 6) | 0x29 = 0xe9.
				chars[count++] = (char)((lead & 0x1f) << 6 | next & 0x3f);
				break;

			case 14:
				pos += 2;
				if(pos > end)
				{
					return count;
				}
				byte second;
				byte third;
				if(((second = bytes[pos - 2]) & 0xc0) != 0x80 || ((third = bytes[pos - 1]) & 0xc0) != 0x80)
				{
					return count;
				}
				chars[count++] = (char)((lead & 0xf) << 12 | (second & 0x3f) << 6 | third & 0x3f);
				break;
			}
		} while(true);
	}

	/**
	 * Unsigned big-endian combination; the result is negative when the first byte's top bit is
	 * set.
	 */
	public static int readInt(byte bytes[], int offset)
	{
		return ((bytes[offset] & 0xff) << 24) + ((bytes[offset + 1] & 0xff) << 16) + ((bytes[offset + 2] & 0xff) << 8) + (bytes[offset + 3] & 0xff);
	}

	/**
	 * Hands everything buffered in Transport.pending since openOutput or the last flush to
	 * Transport.send, then empties it; flushStream also flushes outStream.
	 */
	public static void flushOutput(boolean flushStream) throws IOException{
		Transport.send(Transport.pending.getBuffer(), 0, Transport.pending.size());
		Transport.pending.reset();
		if(flushStream)
		{
			outStream.flush();
		}
	}

	// with countOnly set, only counts the bytes the encoding needs
	public static int encodeUtf8(char chars[], int offset, int length, byte bytes[], int start, boolean countOnly)
	{
		// Returns the number of bytes produced, so a countOnly pass can size the buffer for the
		// real pass, as addHistory does. Each char is encoded on its own: surrogate halves become
		// three bytes each and '\0' a single zero byte.
		int pos = start;
		int index = offset;
		do
		{
			if(index >= offset + length)
			{
				break;
			}
			char c;
			if((c = chars[index]) <= '\177')
			{
				if(!countOnly)
				{
					bytes[pos++] = (byte)c;
				} else
				{
					pos++;
				}
				index++;
				continue;
			}
			// 0x20ac gives e2 82 ac; the two-byte branch below turns 0xe9 into c3 a9.
			if(c > '\u07ff')
			{
				if(!countOnly)
				{
					bytes[pos++] = (byte)(0xe0 | c >> 12 & 0xf);
					bytes[pos++] = (byte)(0x80 | c >> 6 & 0x3f);
					bytes[pos++] = (byte)(0x80 | c & 0x3f);
				} else
				{
					pos += 3;
				}
				index++;
				continue;
			}
			if(!countOnly)
			{
				bytes[pos++] = (byte)(0xc0 | c >> 6 & 0x1f);
				bytes[pos++] = (byte)(0x80 | c & 0x3f);
			} else
			{
				pos += 2;
			}
			index++;
		} while(true);
		return pos - start;
	}

	/**
	 * Decodes the URL stored in history entry index; any failure, including an index outside the
	 * vector, gives null.
	 */
	public final String readRecordText(int index){
		String s;

		try
		{
			s = decodeString((byte[])history.elementAt(index));
		}catch(Throwable throwable){
			s = null;
		}
		return s;
	}

	/**
	 * Field 0 reads the signed short at byte 0, which addHistory fills with historyKey and
	 * markPosition overwrites with the scroll offset; field 1 reads pageKey at byte 2. Any other
	 * field or any failure gives -1.
	 */
	private int readRecordValue(int field, int index){
		byte record[];
		int result = -1;
		try
		{
			record = (byte[])history.elementAt(index);
			switch(field)
			{
			default:
				break;

			case 0:
				result = readShort(record, 0);
				break;

			case 1:
				result = readShort(record, 2);
				break;
			}
		}catch(Throwable throwable){
		}
		return result;
	}

	/**
	 * A row outside cachedRows or a null row gives null; column must be within the row array.
	 */
	public static Object getCachedItem(int row, int column){
		if(cachedRows == null || row < 0 || row >= cachedRows.size()){
			return null;
		}

		Object[] rows = (Object[])cachedRows.elementAt(row);
		if(rows == null)
			return null;
		return rows[column];
	}

	/**
	 * The order matters. The current digest is finished into bytes at j, then the 64 bytes of
	 * blockBuffer and that 32-byte result are hashed and finished into the same place. Then
	 * blockSize2's 64 bytes prime the hasher for its next use.
	 */
	public final void mixKey(byte bytes[], int j){
		// This is the outer step of the keyed digest: blockBuffer holds the outer pad and buffer
		// the inner pad, so the result is H(outer pad, H(inner pad, message)). bytes needs 32 free
		// bytes from j.
		hasher.finishDigest(bytes, j);
		hasher.updateHash(blockBuffer, 0, 64);
		hasher.updateHash(bytes, j, 32);
		hasher.finishDigest(bytes, j);
		hasher.updateHash(buffer, 0, 64);
	}

	/**
	 * Reads the char count at byte 4 and decodes the UTF-8 from byte 6 into exactly that many
	 * chars, the layout addHistory writes; if decoding stops early the remaining chars are '\0'.
	 */
	private static String decodeString(byte bytes[]){
	 	try{
			char chars[] = new char[readShort(bytes, 4)];
			int j = 4 + 2;
			decodeUtf8(bytes, j, bytes.length - j, chars);
			return new String(chars);
		}catch(Throwable throwable){
			return null;
		}
	}

	/**
	 * Reads the "s" record written by saveSettings field by field. A version below 9 only yields
	 * labels[1], and only when it is 64 characters long; any other version, or a missing 31
	 * marker, returns with the fields read so far. Any exception, including an empty store where
	 * firstElement throws, resets the keys and leaves termsAccepted unchanged. resetOnLoad turns
	 * bitmap fonts off on every path except the early returns.
	 */
	public static final void loadSettings()
	{
		boolean flag;
		load:
		{
			try{

				byte data[];
				// openRecords gives an empty vector when the store cannot be opened, and
				// firstElement then throws into the catch.
				if((data = (byte[])openRecords("s").firstElement()) == null)
				{
					break load;
				}
				DataInputStream input;
				int i;
				if((i = (input = new DataInputStream(new ByteArrayInputStream(data))).readUnsignedByte()) < 9)
				{
					// Layout before version 9: five bytes, a string, six bytes, then the value
					// kept as labels[1].
					skip(input, 5L);
					input.readUTF();
					skip(input, 6L);
					String s;
					if((s = input.readUTF()).length() == 64)
					{
						labels[1] = s;
					}
					return;
				}
				if(i != 9)
				{
					return;
				}
				labels[1] = input.readUTF();
				serverUrl = input.readUTF();
				useHttp = input.readBoolean();
				skip(input, 15L);
				if(input.readUnsignedByte() != 31)
				{
					return;
				}
				autoLogin = input.readBoolean();
				savePassword = input.readBoolean();
				fieldsLocked = input.readBoolean();
				confirmExit = input.readBoolean();
				showStatusBar = input.readBoolean();
				searchEnabled = input.readBoolean();
				rotateScreen = input.readBoolean();
				viewportX = input.readInt();
				viewportY = input.readInt();
				savedWidth = input.readInt();
				savedHeight = input.readInt();
				memoryBudget = input.readLong();
				trafficOut = input.readLong();
				displayName = input.readUTF();
				labels[0] = input.readUTF();
				String s1;
				if((s1 = input.readUTF()) != null)
				{
					searchProvider = s1;
				}
				selectedServer = input.readInt();
				historySize = input.readInt();
				bitmapFonts = input.readBoolean();
				imageMode = input.readByte();
				startPageId = input.readInt();
				lastPageId = input.readInt();
				textEncoding = input.readByte();
				homePageId = input.readInt();
				String s2;
				if((s2 = input.readUTF()) != null)
				{
					skinName = s2;
				}
				visitCount = input.readInt();
				BrowserCanvas.layoutMode = input.readByte();
				keypadShortcuts = input.readBoolean();
				input.readBoolean();
				foldTotal = input.readShort();
				foldCount = input.readInt();
				animated = input.readBoolean();
				debugMode = input.readBoolean();
				byte block[];
				// Thirty-six bytes: the 32 hash bytes and the 4-byte clientId from saveSettings.
				// They reseed defaultInstance; clientId keeps its current value.
				input.readFully(block = new byte[36]);
				defaultInstance.updateHash(block, 0, block.length);
				// The saved firstRun flag is not restored; dataLength becomes 80 when it was false
				// and 0 when true.
				dataLength = (!input.readBoolean() ? 1 : 0) * 80;
				checksum = input.readLong();
				// Fills the existing 16-byte iv.
				input.readFully(iv);
				input.readFully(keyBytes = new byte[input.readUnsignedByte()]);
				byte wordsB[];
				// The stored word count times 4 gives the byte count; toInts turns the bytes back
				// into big-endian ints.
				input.readFully(wordsB = new byte[input.readUnsignedShort() << 2]);
				cachedWordsB = toInts(wordsB, wordsB.length);
				byte wordsA[];
				input.readFully(wordsA = new byte[input.readUnsignedShort() << 2]);
				cachedWordsA = toInts(wordsA, wordsA.length);
				flag = input.readBoolean();
			}catch(Throwable throwable){
				// Fields read before the failure stay set; only the key material is cleared.
				resetKeys();
				break load;
			}
			termsAccepted = flag;
		}
		if(resetOnLoad)
		{
			bitmapFonts = false;
		}
	}

	/**
	 * Sets ready only when image entry 8 loads and is exactly one pixel wide. A missing image,
	 * another width or any exception leaves ready false, and exitRequested skips the probe.
	 */
	public static final void probeImageSupport()
	{
		ready = false;
		if(exitRequested)
		{
			return;
		}
		probe:
		{
			int width;
			try
			{
				Image image;
				if((image = loadImage(8)) == null)
				{
					break probe;
				}
				width = image.getWidth();
			}
			catch(Exception ex)
			{
				return;
			}
			catch(Error ex)
			{
				return;
			}
			if(width == 1)
			{
				ready = true;
				return;
			}
		}
		ready = false;
	}

	/**
	 * Reads the string table from openRecord(65), which is entry 1 of the "/v" resource. The first
	 * byte must be 1, then come displayName, a count, and count strings; the first string is
	 * dropped, so the table has count - 1 slots. A stream that ends early leaves later slots null,
	 * which getString shows as "?".
	 */
	public static void loadStrings()
	{
		DataInputStream input;
		int n;
		int count;
		input = null;
		try
		{
			if((input = openRecord(65))
					.readByte() != 1)
			{
				return;
			}
			displayName = input.readUTF();
			strings = new String[(count = input
					.readShort()) - 1];
			// the first entry is skipped
			input.readUTF();
			n = 0;
			while(n < count - 1) 
			{
				strings[n++] = input.readUTF();
			}
		}
		catch(IOException ioexception)
		{
			return;
		}
		finally
		{
			closeQuietly(input);
		}
	}

	/**
	 * Skips exactly count bytes or throws EOFException. When skip makes no progress, a single
	 * read() tells the end of the stream from a stream that cannot skip.
	 */
	public static final void skip(InputStream input, long count) throws IOException
	{
		long skipped;
		for(; count > 0L; count -= skipped)
		{
			// skip gives 0 at the end of the stream, where read gives -1
			if((skipped = input.skip(count)) <= 0L)
			{
				if(input.read() < 0)
				{
					throw new EOFException();
				}
				skipped = 1L;
			}
		}
	}

	/**
	 * Reads a length-prefixed UTF-8 string through blockBuffer (1536 bytes in a tag reader) and
	 * decodes it into chars, returning the char count; decoding stops early once chars is full.
	 */
	private int readUtf(char chars[])
	throws IOException
	{
		// The length prefix is unsigned and blockBuffer must hold that many bytes.
		int size = input.readUnsignedShort();
		input.readFully(blockBuffer, 0, size);
		return decodeUtf8(blockBuffer, 0, size, chars);
	}

	/**
	 * Returns a stream placed at the first byte of entry id & 0x3f. The entry length found by
	 * recordLength is not returned, so callers read as many fields as they expect.
	 */
	public static final DataInputStream openRecord(int id)
	throws IOException
	{
		DataInputStream input;
		// Bit 0x40 clear reads the in-memory "r" record, or the "/t" resource when there is no
		// such record; bit 0x40 set reads the "/v" resource.
		if((id & 0x40) == 0 && resourceBytes == null)
			resourceBytes = readRecord(1, "r");

		// A missing "r" record also turns animated off, and the store is tried again on each call
		// while it stays missing.
		if((id & 0x40) == 0 && resourceBytes == null)
			animated = false;

		if((id & 0x40) == 0 && resourceBytes != null)
		{
			input = new DataInputStream(new ByteArrayInputStream(resourceBytes));

		}else {

			input = new DataInputStream(openResource((id & 0x40) == 0 ? "/t" : "/v"));
		}

		// Positions the stream at the entry.
		recordLength(id, input);
		return input;
	}

	/**
	 * Returns a copy of one table entry, or null on any exception. With resourceBytes loaded the
	 * offsets are read in place; otherwise the resource is read through recordLength.
	 */
	public static final byte[] readRecordBytes(int id)
	{

		byte data[];
		DataInputStream input;
		int slot;
		int start;
		input = null;
		try{

			if((id & 0x40) == 0 && resourceBytes == null)
			{
				resourceBytes = readRecord(1, "r");
			}

			if((id & 0x40) == 0 && resourceBytes == null)
			{
				animated = false;
			}

			if((id & 0x40) == 0 && resourceBytes != null){

				// Same table layout as recordLength, so the entry's bytes begin at slot+start+4.
				slot = 2 * (id & 0x3f);
				start = readShort(resourceBytes, slot);
				// Each offset counts from just past its own pair of shorts, and the next entry's
				// pair sits two bytes later, so the next entry starts at next + 2 past this
				// entry's base and the length is next + 2 - start.
				data = new byte[(readShort(resourceBytes, slot + 2) + 2) - start];
				System.arraycopy(resourceBytes, (slot + start) + 4, data, 0, data.length);

			}else{

				input = new DataInputStream(openResource((id & 0x40) == 0 ? "/t" : "/v"));
				data = new byte[recordLength(id, input)];
				input.readFully(data, 0, data.length);
			}

		}catch(Exception exception){
		
			data = null;
			
		}finally{
		
			closeQuietly(input);
			
		}

		return(data);
	}


	/**
	 * Checks that the resource exists first, so a missing name gives null without calling
	 * Image.createImage; the probe stream is closed and createImage opens the resource again.
	 */
	public static final Image loadImage(String name)
	{
		try
		{
			InputStream resource;
			Image image;
			if((resource = name.getClass().getResourceAsStream(name)) == null)
			{
				image = null;
			} else
			{
				closeQuietly(resource);
				image = Image.createImage(name);
			}
			return image;
		}
		catch(Throwable ex)
		{
			return null;
		}
	}

	/**
	 * A store that does not exist, or is still open, makes RecordStore throw; that is ignored, so
	 * callers cannot tell whether anything was deleted.
	 */
	public static final void deleteRecordStore(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch(RecordStoreException ex) { }

	}

	/**
	 * Only the first "%s" is replaced; a message without it is returned unchanged, and a null
	 * argument appears as "null" through StringBuffer.append.
	 */
	public static final String formatMessage(int id, String argument)
	{
		String message = getString(id);
		int at;
		if((at = message.indexOf("%s")) < 0)
		{
			return message;
		} else
		{
			return new StringBuffer().append(message.substring(0, at)).append(argument).append(message.substring(at + 2)).toString();
		}
	}

	/**
	 * Each entry is found through a table of signed shorts: index n (low six bits of id, 0 to 63)
	 * reads its start offset at 2n and the next entry's offset at 2n+2. The offsets count from
	 * just past those two shorts, so for n=3, start 10 and next 30 give length 22 at byte 20.
	 */
	public static int recordLength(int id, DataInputStream input) throws IOException{
		skip(input, 2 * (id & 0x3f));
		int start = input.readShort();
		int length = input.readShort() + 2 - start;
		// Leaves the stream at the first byte of the entry.
		skip(input, start);
		return length;
	}

	private static byte[] intToBytes(int value)
	{
		byte bytes[] = new byte[4];
		bytes[0] = (byte)(value >> 24);
		bytes[1] = (byte)(value >> 16);
		bytes[2] = (byte)(value >> 8);
		bytes[3] = (byte)value;
		return bytes;
	}

	/**
	 * size must be at least values.length or the copy throws. Null or a negative size returns
	 * values unchanged.
	 */
	public static int[] growInts(int values[], int size){
		if(values == null || size < 0)
		{
			return values;
		} else
		{
			int grown[] = new int[size];
			System.arraycopy(values, 0, grown, 0, values.length);
			return grown;
		}
	}

	/**
	 * Shorter records are copied into a zero-filled array of bufferSize; records of that size or
	 * longer are returned as the same array. getRecord returns the padding too, and readers such
	 * as loadSettings stop at their last field.
	 */
	public static byte[] encodeRecord(byte bytes[])
	{
		if(bytes.length < bufferSize)
		{
			byte padded[] = new byte[bufferSize];
			System.arraycopy(bytes, 0, padded, 0, bytes.length);
			return padded;
		} else
		{
			return bytes;
		}
	}

	/**
	 * Returns the records of an existing store in id order, reading ids 1 through getNumRecords;
	 * that covers every record when ids are contiguous, as writeRecordStore leaves them. A store
	 * that cannot be opened gives an empty vector.
	 */
	public static final synchronized Vector openRecords(String s)
	{
		RecordStore store = null;
		Vector records = new Vector();
		int numRecords;
		int i;
		try
		{
			(store = RecordStore.openRecordStore(s, false)).getSizeAvailable();
			numRecords = store.getNumRecords();
			i = 1;
		}
		catch(Throwable throwable)
		{
			closeQuietly(store);
			return records;
		}
		while(i <= numRecords)
		{
			try
			{
				records.addElement(store.getRecord(i));
			}
			catch(RecordStoreException ex)
			{
				// unreadable records are skipped
			}
			catch(Throwable throwable)
			{
				// Any other failure, such as running out of memory, stops the loop and returns
				// what was read so far.
				break;
			}
			i++;
		}
		closeQuietly(store);
		return records;
	}



    /**
     * Counter that reseedWith feeds into defaultInstance and increments, so each call adds a
     * different value.
     */
    private static int bitCounter;
    /**
     * Per-session request counter: validate sets it to 0 and nextNonce uses it and then increments
     * it.
     */
    private static int nonce;
    /**
     * Per-request instances made by nextNonce: cipherA and cipherB are keyed digests,
     * checksumCipher and cipherD are stream ciphers.
     */
    public static DocumentView cipherA;
    public static DocumentView cipherB;
    public static DocumentView checksumCipher;
    public static DocumentView cipherD;
    public static int connectionMode;

    /**
     * In a page view the scroll step for LEFT and RIGHT; in a bitmap font the image height.
     */
    public int frameRate;
    /**
     * In a page view the scroll step used when no link is found; in the stream cipher the second
     * index; in a bitmap font the image width.
     */
    public int firstRow;
    /**
     * Top index of the lineIndex link stack during paint, -1 when no link is open.
     */
    public int linkDepth;
    public static String fallbackUrls[];
    public static String homeUrl;
    public static byte savedBytes[];
    /**
     * Glyph width tables shared by both bitmap fonts: 225 entries, loaded once by the bitmap font
     * constructor.
     */
    public static byte boldGlyphWidths[];
    public static byte plainGlyphWidths[];
    /**
     * Scratch pixels for one 11-row strip of glyphs, shared by both fonts.
     */
    public static int glyphPixels[];
    public static boolean flags[];
    public static Image images[];
    /**
     * Per-pixel shade of the font image, 0 for light through 7 for dark.
     */
    public byte glyphShades[];
    public static boolean enabled2;
    public static long lastTick;
    public static long clockOffset;
    public static int sessionCounter;
    /**
     * In a page view the scroll step for held UP and DOWN; in the stream cipher the first index;
     * in a bitmap font the extra spacing after each glyph; in a tag reader a byte from tag 83.
     */
    public int bottomMargin;
    /**
     * In a page view the data position of the focused element, -1 for none and -2 after a press
     * outside any tap region; in a bitmap font the number of color slots.
     */
    public int currentChar;
    /**
     * Index of the focused element's link range from currentPage.findItemIndex, -1 for none; paint
     * highlights that range.
     */
    public int selectedLink;
    /**
     * In a page view the focus before the last change, used by updateCursor; in a bitmap font the
     * slot selectSlot filled last.
     */
    public int lastIndex;
    public Object objects[];
    public static Object lockObject;
    public boolean dirty2;
    public static boolean dirty3;
    public Page document;
    /**
     * Tap targets collected during paint as int[5] {x, y, width, height, data position};
     * findFoldAt searches them and resetPageState clears them.
     */
    public Vector clickRegions;
    public Page currentPage;

    /**
     * Feeds the four big-endian bytes of seed into defaultInstance; nothing is produced.
     */
    public static void reseed(int seed)
    {
        byte seedBytes[] = intToBytes(seed);
        defaultInstance.updateHash(seedBytes, 0, seedBytes.length);
    }

    /**
     * Adds a fresh counter to defaultInstance, takes a 32-byte output into extraSeed[0..31] and
     * feeds it back, then keys cachedProxy's inner digest with those bytes, applies keyBytes
     * through setKey and overwrites the same 32 bytes with its output. extraSeed must hold at
     * least 32 bytes. finishDigest resets defaultInstance, so feeding the output back keeps every
     * earlier input in the pool.
     */
    public static void reseedWith(byte extraSeed[])
    {
        reseed(bitCounter++);
        defaultInstance.finishDigest(extraSeed, 0);
        defaultInstance.updateHash(extraSeed, 0, 32);
        cachedProxy.initInner(extraSeed, 0);
        cachedProxy.setKey(keyBytes, keyBytes.length);
        cachedProxy.computeMac(extraSeed, 0);
    }

    /**
     * Adds bytes to the keyed digest's inner hash; mixKey produces the result.
     */
    public final void feed(byte bytes[], int offset, int length)
    {
        hasher.updateHash(bytes, offset, length);
    }

    /**
     * Only the low 32 bits of the clock are used.
     */
    public static void reseedFromClock()
    {
        reseed((int)System.currentTimeMillis());
    }

    /**
     * Checks the cached key material and prepares lookupBytes. When cachedWordsA is present, its
     * cube modulo serverKey must be a padded block ending in the digest of checksum and
     * cachedWordsB; any mismatch resets the keys, and a match empties cachedWordsA so the check
     * runs only once. Then, with no lookupBytes yet, a random padded block ending in 32 fresh
     * bytes is cubed modulo cachedWordsB.
     */
    public static synchronized void validate()
    {
        // valid only up to 21 days before the stored time
        if(checksum < System.currentTimeMillis() || checksum - 1814400000L > System.currentTimeMillis() || cachedWordsB.length == 0)
        {
            resetKeys();
            return;
        }
        if(cachedWordsA.length > 0)
        {
            DocumentView lb = new DocumentView(0, 0);
            byte raw[];
            // Expected layout: byte 0 is 0, byte 1 is 1, the bytes from index 2 up to but not
            // including length - 34 are 0xff, the byte 33 from the end is 0, and the last 32 bytes
            // are the digest. In a 128-byte result byte 95 is the separator and bytes 96 to 127
            // the digest.
            if((raw = toBytes(cubeMod(cachedWordsA, serverKey)))[0] != 0 || raw[1] != 1 || raw[raw.length - 32 - 1] != 0)
            {
                resetKeys();
                return;
            }
            for(int i = 2; i < raw.length - 32 - 2; i++)
                if(raw[i] != -1)
                {
                    resetKeys();
                    return;
                }

            // The digest covers checksum as two big-endian ints, high half first, then the bytes
            // of cachedWordsB; it is written over raw's first 32 bytes and compared with raw's
            // last 32.
            lb.updateHash(intToBytes((int)(checksum >> 32)), 0, 4);
            lb.updateHash(intToBytes((int)checksum), 0, 4);
            lb.updateHash(toBytes(cachedWordsB), 0, cachedWordsB.length << 2);
            lb.finishDigest(raw, 0);
            for(int i = 0; i < 32; i++)
                if(raw[i] != raw[i + raw.length - 32])
                {
                    resetKeys();
                    return;
                }

            cachedWordsA = new int[0];
        }
        if(lookupBytes == null && cachedWordsB.length > 0)
        {
            // The first call refreshes hashSeed. The second gives raw, as long as the modulus, 32
            // generated bytes at its start and keys cachedProxy with them, so the padding below
            // depends on them.
            reseedWith(DocumentView.hashSeed);
            byte raw[] = new byte[cachedWordsB.length << 2];
            reseedWith(raw);
            raw[0] = 0;
            raw[1] = 2;
            // padding bytes must be non-zero
            for(int i = 2; i < raw.length - 32; i++)
            {
                // Bytes from 32 on start as zero, so each zero byte found triggers a new 32-byte
                // output written from that byte on. That fills the block in 32-byte runs and also
                // redraws any single byte that came out as zero.
                for(; raw[i] == 0; cachedProxy.computeMac(raw, i));
            }

            raw[raw.length - 32 - 1] = 0;
            cachedProxy.computeMac(raw, raw.length - 32);
            // The 32 bytes that close the block also become the key cachedProxy holds, which
            // nextNonce uses to derive the per-request ciphers.
            cachedProxy.initInner(raw, raw.length - 32);
            // openOutput sends this value as it is.
            lookupBytes = toBytes(cubeMod(toInts(raw, raw.length), cachedWordsB));
            nonce = 0;
        }
    }

    // big-endian
    private static byte[] toBytes(int ints[])
    {
        byte bytes[];
        // Byte i comes from word i / 4, with i % 4 == 0 taking the top byte: {0x01020304} gives 1,
        // 2, 3, 4.
        for(int i = (bytes = new byte[ints.length << 2]).length; --i >= 0; bytes[i] = (byte)(ints[i >> 2] >> 8 * (3 - i % 4)));
        return bytes;
    }

    // big-endian
    public static int[] toInts(byte bytes[], int count)
    {
        int ints[];
        // count >> 2 words are built, so count 160 gives 40 ints and up to three leftover bytes
        // are ignored.
        for(int i = (ints = new int[count >> 2]).length; --i >= 0; ints[i] = (bytes[i << 2] << 24 | (bytes[(i << 2) + 1] & 0xff) << 16 | (bytes[(i << 2) + 2] & 0xff) << 8 | bytes[(i << 2) + 3] & 0xff));
        return ints;
    }

    /**
     * Moves the focus and keeps the previous one in lastIndex for updateCursor. With a page,
     * selectedLink becomes the range index from findItemIndex, and a valid one also becomes
     * currentPage.currentRow.
     */
    public final void setCurrentChar(int cursorPos)
    {
        lastIndex = currentChar;
        currentChar = cursorPos;
        if(currentPage != null)
        {
            selectedLink = currentPage.findItemIndex(currentChar);
            if(selectedLink >= 0)
                currentPage.currentRow = selectedLink;
        }
    }

    /**
     * Installs new key material. resetKeys first clears lookupBytes, so the next validate checks
     * these arrays and builds a new session value; the arrays are stored, not copied.
     */
    public static synchronized void loadState(byte keyBuffer[], int wordsA[], int wordsB[], 
            long tick)
    {
        resetKeys();
        DocumentView.keyBytes = keyBuffer;
        cachedWordsA = wordsA;
        cachedWordsB = wordsB;
        checksum = tick;
    }

    /**
     * Returns -1 without a session value. Otherwise keys cachedProxy with the nonce, draws four
     * successive 32-byte outputs into seed for two keyed digests and two stream ciphers, and
     * returns the nonce as a signed short before incrementing it.
     */
    public static synchronized int nextNonce()
    {
        if(lookupBytes == null)
            return -1;
        byte seed[];
        (seed = new byte[1024])[0] = (byte)(nonce >> 8);
        seed[1] = (byte)(nonce & 0xff);
        // Only the two nonce bytes are set; setKey uses them as the key and zero-fills the rest of
        // its 64-byte block.
        cachedProxy.setKey(seed, 2);
        cachedProxy.computeMac(seed, 0);
        cipherA = new DocumentView(seed, 0);
        cachedProxy.computeMac(seed, 0);
        cipherB = new DocumentView(seed, 0);
        cachedProxy.computeMac(seed, 0);
        checksumCipher = new DocumentView(seed);
        // Running the cipher over the 1024-byte buffer advances it by 1024 bytes of keystream
        // before real use; the bytes it changes at the start are overwritten by the next output.
        checksumCipher.crypt(seed, 0, 1024);
        cachedProxy.computeMac(seed, 0);
        cipherD = new DocumentView(seed);
        cipherD.crypt(seed, 0, 1024);
        connectionMode = 0;
        return (short)nonce++;
    }

    /**
     * Finds the first row matching s. Each row is an Object[] with a base address at 0, a path at
     * 3 and another address at 4. With i 0 the full address is base plus path, with one '/' added
     * only when neither side has it ("a.org" and "x" give "a.org/x"), and s may also match slot 4;
     * any other i compares s with the base only.
     */
    public static int findUrlIndex(String s, Vector vector, int i)
    {
        if(s == null || vector == null)
            return -1;
        for(int i1 = 0; i1 < vector.size(); i1++)
        {
            Object entry[] = (Object[])vector.elementAt(i1);
            String s1 = (String)entry[0];
            String s2 = i != 0 ? null : (String)entry[3];
            String s4 = i != 0 ? null : (String)entry[4];
            if(s1 != null && s1.length() != 0 && s2 != null && s2.length() > 0)
            {
                if(s1.charAt(s1.length() - 1) != '/' && s2.charAt(0) != '/')
                    s1 = (new StringBuffer()).append(s1).append("/").toString();
                s1 = (new StringBuffer()).append(s1).append(s2).toString();
            }
            if(s.equals(s1) || s.equals(s4))
                return i1;
        }

        return -1;
    }

    // keyed hash: inner and outer pads of a 32-byte key
    private DocumentView(byte key[], int offset)
    {
        hasher = new DocumentView(0, 0);
        blockBuffer = new byte[64];
        buffer = new byte[64];
        // Only 32 key bytes are copied, so the other 32 bytes of each pad stay as the bare pad
        // constant after the XOR.
        System.arraycopy(key, offset, blockBuffer, 0, 32);
        System.arraycopy(key, offset, buffer, 0, 32);
        for(int j = 0; j < 64; j++)
        {
            buffer[j] ^= 0x36;
            blockBuffer[j] ^= 0x5c;
        }

        // The inner pad is hashed right away; feed adds the message and mixKey finishes both
        // layers.
        hasher.updateHash(buffer, 0, 64);
    }

    /**
     * Builds a tag reader over stream: the first byte is read and dropped, blockBuffer holds the
     * bytes of strings read by readUtf, and charBuffer their decoded chars. dirty2 starts true;
     * readTag clears it at the end of the stream or on tag 81.
     */
    public DocumentView(InputStream stream)
        throws IOException
    {
        dirty2 = true;
        blockBuffer = new byte[1536];
        source = stream;
        input = new DataInputStream(stream);
        input.readUnsignedByte();
        charBuffer = new char[512];
    }

    // stream cipher key schedule over a 32-byte key
    private DocumentView(byte bytes[])
    {
        blockBuffer = new byte[256];
        for(int i = 0; i < 256; i++)
            blockBuffer[i] = (byte)i;

        int j = 0;
        int k = 0;
        for(int l = 0; l < 256; l++)
        {
            // j adds the permutation byte and key byte k; masking keeps the sum in 0 to 255
            // although the bytes are signed. The key repeats every 32 bytes, so bytes needs at
            // least 32.
            j = j + blockBuffer[l] + bytes[k] & 0xff;
            byte tmp = blockBuffer[l];
            blockBuffer[l] = blockBuffer[j];
            blockBuffer[j] = tmp;
            k = (k + 1) % 32;
        }

    }

    /**
     * XORs j bytes from index i with the keystream; running the same call again on the result
     * restores it. bottomMargin and firstRow carry the two indices between calls and start at 0.
     */
    public final void crypt(byte data[], int i, int j)
    {
        for(int k = 0; k < j; k++)
        {
            bottomMargin = bottomMargin + 1 & 0xff;
            firstRow = blockBuffer[bottomMargin] + firstRow & 0xff;
            byte tmp = blockBuffer[bottomMargin];
            blockBuffer[bottomMargin] = blockBuffer[firstRow];
            blockBuffer[firstRow] = tmp;
            data[i + k] ^= blockBuffer[blockBuffer[bottomMargin] + blockBuffer[firstRow] & 0xff];
        }

    }

    /**
     * Builds a bitmap font from image entry 6 for bold or 7 for plain. The shared width tables are
     * read once from entry 0: plain widths as running sums of deltas, bold widths as plain plus a
     * delta. Glyphs sit left to right in image rows, a new row starting when the next glyph would
     * reach the image width; blockBuffer gets each glyph's x and block its row.
     */
    public DocumentView(boolean bold)
    {
        bottomMargin = 1;
        // The tables are static and read only once. An IOException returns before the image is
        // loaded, leaving this font without color slots.
        if(plainGlyphWidths == null)
        {
            plainGlyphWidths = new byte[225];
            boldGlyphWidths = new byte[225];
            DataInputStream stream = null;
            try
            {
                // first table is delta-coded, second is stored relative to the first
                byte sum = 0;
                stream = openRecord(0);
                for(int i = 0; i < 225; i++)
                    plainGlyphWidths[i] = sum += stream.readByte();

                for(int i = 0; i < 225; i++)
                    boldGlyphWidths[i] = (byte)(plainGlyphWidths[i] + stream.readByte());
            }
            catch(IOException ex)
            {
                return;
            }
            finally
            {
                closeQuietly(stream);
            }
        }
        Image image;
        if(bold)
        {
            image = loadImage(6);
            buffer = boldGlyphWidths;
            // bottomMargin is the spacing after each glyph, 0 for bold and 1 for plain;
            // currentChar is the number of color slots, 4 for bold and 7 for plain.
            bottomMargin = 0;
            currentChar = 4;
        } else
        {
            image = loadImage(7);
            buffer = plainGlyphWidths;
            bottomMargin = 1;
            currentChar = 7;
        }
        if(image == null)
            return;
        firstRow = image.getWidth();
        frameRate = image.getHeight();
        frameSets = new FrameSet[currentChar];
        for(int j = 0; j < currentChar; j++)
            frameSets[j] = new FrameSet(null);

        lastIndex = 0;
        int pixels[] = new int[firstRow * frameRate];
        image.getRGB(pixels, 0, firstRow, 0, 0, firstRow, frameRate);
        glyphShades = new byte[firstRow * frameRate];
        // The shade comes from the blue channel: blue 0x40 gives 7 - 2 = 5, white gives 0 and
        // black 7.
        for(int k = 0; k < pixels.length; k++)
            glyphShades[k] = (byte)(7 - (pixels[k] & 0xff) / 32);

        blockBuffer = new byte[225];
        block = new byte[225];
        byte l = 0;
        byte i1 = 0;
        for(int j1 = 0; j1 < 225; j1++)
        {
            // With image width 100, glyph widths 40, 40 and 30 put the third glyph at x 0 of row
            // 1, because 80 + 30 reaches 100.
            if(l + buffer[j1] >= firstRow)
            {
                l = 0;
                i1++;
            }
            blockBuffer[j1] = l;
            block[j1] = i1;
            l += buffer[j1];
        }

        // Glyph 0 is never drawn, and its width is reduced by the spacing so that the space
        // advances exactly its table width. The table is shared, so this also changes it for every
        // font using it.
        buffer[0] -= bottomMargin;
    }

    /**
     * Palette offset for drawFrame: 19 when the focused element has kind 90, giving colors 32 to
     * 34 instead of 13 to 15.
     */
    private int leadingOffset()
    {
        return currentPage.getKind(currentChar) != 90 ? 0 : 19;
    }

    /**
     * Maps 32 to 255 onto glyphs 0 to 223, eight other code points onto slots inside that range,
     * and anything else onto 224, the last of the 225 glyphs.
     */
    public static int charToGlyph(int c)
    {
        if(c >= 32 && c <= 255)
            return (char)(c - 32);
        switch(c)
        {
        case 8230: 
            return 101;

        case 8216: 
            return 113;

        case 8217: 
            return 114;

        case 8220: 
            return 115;

        case 8221: 
            return 116;

        case 8226: 
            return 117;

        case 8211: 
            return 118;

        case 8212: 
            return 119;
        }
        return 224;
    }

    /**
     * Each char adds its glyph width plus the spacing, the same sum charsWidth makes.
     */
    private int measureText(String s)
    {
        int width = 0;
        for(int k = 0; k < s.length(); k++)
            width += buffer[charToGlyph(s.charAt(k))] + bottomMargin;

        return width;
    }

    /**
     * Draws one glyph in the current color slot and returns its advance. The slot's image for the
     * glyph's row is built on first use from 11 pixel rows of the font image, each shade mapped to
     * one of the slot's eight colors. selectSlot must have run first.
     */
    private int drawGlyph(Graphics graphics, int c, int x, int y)
    {
        int glyph = charToGlyph(c);
        if(glyph != 0)
        {
            byte row = block[glyph];
            if(currentFrameSet.images[row] == null)
            {
                int rowPixels = 11 * firstRow;
                int start = row * rowPixels;
                for(int k = 0; k < rowPixels; k++)
                    glyphPixels[k] = currentFrameSet.colors[glyphShades[k + start]];

                currentFrameSet.images[row] = Image.createRGBImage(glyphPixels, firstRow, 11, false);
            }
            graphics.drawRegion(currentFrameSet.images[row], blockBuffer[glyph], 0, buffer[glyph], 11, Sprite.TRANS_NONE, x, y, 0);
        }
        return buffer[glyph] + bottomMargin;
    }

    /**
     * Records a tap target for the innermost open link on the lineIndex stack, passing over kinds
     * 80 and 90 except at the bottom of the stack. The target is that link's data position, or -1
     * when the stack is empty; regions are added only in the normal pass and only on pointer
     * devices.
     */
    private void addRegion(int x, int y, int width, int height, boolean cursorPass)
    {
        int target;
        for(target = linkDepth; target >= 0; target--)
        {
            int link = lineIndex[target];
            if(target != 0 && (currentPage.getKind(link) == 80 || currentPage.getKind(link) == 90))
                continue;
            target = link;
            break;
        }

        if(target != -1 && !cursorPass && canvas.hasPointerEvents())
        {
            int region[] = {
                x, y, width, height, target
            };
            clickRegions.addElement(region);
        }
    }

    /**
     * Picks the color slot for this foreground and background pair, reusing the current or any
     * matching slot. Otherwise the next slot in turn is taken, its cached row images dropped and
     * its eight colors rebuilt.
     */
    private void selectSlot(int foreground, int background)
    {
        if(currentFrameSet != null && currentFrameSet.key == foreground && currentFrameSet.count == background)
            return;
        for(int k = 0; k < currentChar; k++)
        {
            if(foreground != frameSets[k].key || background != frameSets[k].count)
                continue;
            currentFrameSet = frameSets[k];
            return;
        }

        lastIndex = (lastIndex + 1) % currentChar;
        currentFrameSet = frameSets[lastIndex];
        currentFrameSet.images = new Image[10];
        // glyphPixels is shared by both fonts and grows to the widest image's 11 rows.
        if(glyphPixels == null || glyphPixels.length < firstRow * 11)
            glyphPixels = new int[firstRow * 11];
        currentFrameSet.key = foreground;
        currentFrameSet.count = background;
        currentFrameSet.colors = new int[8];
        int foreRed = foreground >> 16 & 0xff;
        int foreGreen = foreground >> 8 & 0xff;
        int foreBlue = foreground & 0xff;
        int backRed = background >> 16 & 0xff;
        int backGreen = background >> 8 & 0xff;
        int backBlue = background & 0xff;
        // 8-step blend from background to foreground
        currentFrameSet.colors[0] = background;
        // Step 4 gives the channel average: background 0 and foreground 200 give (0 * 4 + 200 * 4)
        // >> 3 = 100.
        for(int step = 1; step < 7; step++)
            currentFrameSet.colors[step] = (backRed * (8 - step) + foreRed * step >> 3) << 16 | (backGreen * (8 - step) + foreGreen * step >> 3) << 8 | backBlue * (8 - step) + foreBlue * step >> 3;

        currentFrameSet.colors[7] = foreground;
    }


  public static int tickCount;
  public static boolean compressionEnabled;
  public static byte[] imageData;
  public static long startTime;
  public static DocumentView instance;
  public static int pendingCount;
  public static int lineSpacing;
  public static int boldWidth;
  public static int ackRecordId;
  public static Vector recordList;
  public static long lastCheckpoint;
  public static DocumentView previousView;
  public static int charWidth;
  public static int maxScroll;
  public static int[] cachedWords;
  public static int pageLimit;
  public static boolean notifyEnabled;
  public static boolean actionLinksEnabled;
  public static boolean highQuality;
  public boolean isRefreshPending;
  public static boolean cursorHidden;
  public static boolean autoScroll;
  public static boolean enabled;
  public static boolean compactLayout;
  public static boolean fullScreen;
  public static boolean hasTimer;
  public static boolean isBusy;
  public static int frameCounter;
  public static int[] slotValues = new int[29];
  public static int pendingTotal;
  public static int pageMode;
  public DataInputStream dataIn;
  public InputStream sourceStream;
  /**
   * Direction value meaning down or forward for scrollBy, findItemIndex and focusInView; 0 means
   * up.
   */
  public static int bottomRow = 1;
  /**
   * Vertical scroll in pixels, 0 at the top and negative further down, kept between cursorX -
   * contentHeight and 0.
   */
  public int scrollOffset;
  /**
   * Left x of the view on the canvas.
   */
  public int cursorLeft;
  /**
   * In a digest the number of bytes hashed; in a page view the y of a press on the scroll track,
   * or -1.
   */
  public int byteCount;
  /**
   * y of a press on a tap region, or -1; handlePointerReleased fires the element when the pointer
   * is let go close to dragY.
   */
  public int trackedY;
  /**
   * In a page view its width in pixels; in a digest the fifth state word.
   */
  public int viewWidth;
  /**
   * In a page view its visible height in pixels; in a digest the fourth state word; in a tag
   * reader a short from readHeader.
   */
  public int cursorX;
  /**
   * The history entry goBack or addHistory last aimed at; recordHistory compares it with
   * currentIndex to tell a page loaded by goBack from a new one.
   */
  public int currentTag;
  /**
   * Position of the shown page in history, -1 before any entry.
   */
  public int currentIndex;
  /**
   * Set by leavePage; stops recordHistory from adding the next page once.
   */
  public boolean hasPending;
  /**
   * One-shot flag that skips the history update in recordHistory.
   */
  public boolean inheritedFlag;
  public static String appName;
  public FormItem currentItem;
  public Vector bookmarks;
  /**
   * True while the scroll bar thumb is being dragged.
   */
  public boolean dragging;
  /**
   * Top y of the view on the canvas.
   */
  public int originY;
  /**
   * In a page view the last pointer y; in a digest the third state word.
   */
  public int dragY;
  public Object[] pendingLink;
  public static Hashtable settingsTable;
  public static Image cachedImage;
  public static Graphics graphicsContext;
  public static boolean[] foldFlags = new boolean[0];
  public static int[] foldDepths = new int[0];
  /**
   * With this set, handleKey resets state after an error without calling recover.
   */
  public static boolean skipRecovery;

  /**
   * Handles one key for this view. In shortcut mode the digit keys and '#' run commands; otherwise
   * arrows move the focus or scroll, and FIRE acts on the focused element by its kind byte, from
   * following links and toggling folds to opening text boxes and checking boxes. Any repeat skips
   * the animated LEFT and RIGHT scroll, and more than maxScroll repeats on a page not fully loaded
   * turn UP and DOWN into plain scrolls. Out of memory is reported alone; any other error shows
   * message 63 and resets.
   */
  public final void handleKey(int key, int repeats) {
    boolean keyDown = (repeats > 0);
    boolean morePages = repeats > maxScroll && currentPage != null && !currentPage.fullyLoaded;

    try {
      if(canvas.shortcutMode) {
        // Any key but the four arrows, or a key for another view, turns shortcut mode off and
        // hides the overlay; this key is still looked up in the switch below.
        if(this != canvas.activeView ||
            (   key != Canvas.UP && key != Canvas.DOWN
             && key != Canvas.LEFT && key != Canvas.RIGHT) ) {
          canvas.shortcutMode = false;

          if(canvas.overlayShown) {
            canvas.hideOverlay();
          }
        }

        boolean skip = false;

        canvas.keyHandled = true;
        canvas.lastKey = (byte)key;

        switch(key) {
        case Canvas.KEY_POUND:
          canvas.mainView.handleHashKey();
          break;
        case Canvas.KEY_STAR:
          break;
        case Canvas.KEY_NUM0:
          canvas.navigate(getString(84));
          break;
        case Canvas.KEY_NUM1:
          canvas.editAddress(null);
          break;
        case Canvas.KEY_NUM2:
          canvas.navigate(getString(97));
          break;
        case Canvas.KEY_NUM3:
        { // jump between section starts, the top and the end of the page
          int currentPosition = Math.abs(canvas.mainView.scrollOffset);

          if(canvas.mainView.currentPage == null ||
              canvas.mainView.currentPage.sectionOffsets == null)
            break;

          // sectionCount is used both to find the last section offset and as the line passed to
          // scrollToLine.
          int items = canvas.mainView.currentPage.sectionCount;

          // The end test comes first: at the end the view wraps to the top. Past the last
          // section offset it goes to the end; otherwise it moves by section.
          if(currentPosition == (canvas.mainView.currentPage.contentHeight - canvas.mainView.cursorX))
            canvas.mainView.scrollToTop();
          else if (items > 0 && currentPosition >= canvas.
              mainView.currentPage.sectionOffsets[items-1])
            canvas.mainView.scrollToEnd();
          else if (items > 0 && currentPosition >= 0)
            canvas.mainView.scrollToLine(items);
          else if (items <= 0 && currentPosition >= 0)
            canvas.mainView.scrollToTop();

          break;
        }
        case Canvas.KEY_NUM4:
          canvas.navigate(appName);
          break;
        case Canvas.KEY_NUM5:
          canvas.navigate(getString(87));
          break;
        case Canvas.KEY_NUM6:
          // Needs a page in this view and a non-empty page in the main view.
          if(currentPage != null && !canvas.mainView.
              currentPage.isEmpty())
            canvas.navigate(getString(77));
          break;
        case Canvas.KEY_NUM7:
          if(currentPage != null && !canvas.mainView.
              currentPage.isEmpty())
            canvas.navigate(getString(90));
          break;
        case Canvas.KEY_NUM8:
          canvas.navigate(getString(73));
          break;
        default:
          skip = true;
          break;
        }

        // A key without a shortcut leaves keyHandled false and falls through to normal handling
        // below.
        canvas.keyHandled = ! skip;

        if(! skip) {
          if(canvas.overlayShown) {
            canvas.hideOverlay();
          }
          canvas.repaint();

          // delayed, so that the commands get shown after the repaint
          canvas.timer.schedule(new CanvasTask(canvas, 22), 50);
          return;
        }
      }

      // number keys on a text or password field act like the fire key
      if(key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 && currentPage != null &&
          (currentPage.getKind(currentChar) == 'x' ||
           currentPage.getKind(currentChar) == 'p')) {
        key = Canvas.FIRE;
      }

      switch(key) {
      case Canvas.UP:
        // At the top there is nothing to scroll, so UP only moves the focus.
        if(scrollOffset == 0) {
          morePages = false;
        }
        if(morePages) {
          // The instance fields bottomMargin, firstRow and frameRate serve as the scroll amounts
          // for held UP and DOWN, for a focus move that finds nothing, and for LEFT and RIGHT.
          scrollBy(0, bottomMargin, true);
          return;
        }
        rescrollTo(0, firstRow);
        return;
      case Canvas.LEFT:
        // A single LEFT or RIGHT press with fieldsLocked set scrolls in four animated steps;
        // repeats scroll at once.
        if(! keyDown && fieldsLocked) {
          animateScroll(0, frameRate);
          return;
        }
        scrollBy(0, frameRate, true);
        return;
      case Canvas.RIGHT:
        if(! keyDown && fieldsLocked) {
          animateScroll(bottomRow, frameRate);
          return;
        }
        scrollBy(bottomRow, frameRate, true);
        return;
      case Canvas.DOWN:
        // At the bottom there is nothing more to scroll, so DOWN only moves the focus.
        if(currentPage != null && currentPage.contentHeight <= Math.abs(scrollOffset) + cursorX) {
          morePages = false;
        }
        if(morePages) {
          scrollBy(bottomRow, bottomMargin, true);
          return;
        }
        rescrollTo(bottomRow, firstRow);
        return;
      case Canvas.FIRE: {
        if(currentPage == null) {
          return;
        }
        // Only an element at least partly in view is acted on.
        if(! isLineVisible(currentChar, 1)) {
          return;
        }

        int tag = currentPage.getKind(currentChar);

        if(currentChar < 0) {
          return;
        }

        // Kinds 'L' and 'Z' carry an address; for 'Z' it follows the first '\0'.
        if(tag == 'L' || tag == 'Z') {
          String action = currentPage.getText(currentChar);

          if(tag == 'Z' && action != null) {
            action = action.substring(action.indexOf(0) + 1);
          }

          String postText = null;

          if(action != null) {
            // javascript: links send the page's form fields as the post text.
            if(Page.normalizeUrl(action).startsWith("javascript:")) {
              postText = buildQuery(currentPage.items, null);
            }

            // selectPending is set only with autoScroll on and an internal "0/..." address.
            canvas.selectPending = autoScroll && key == Canvas.FIRE &&
              urlKind(action) == 81;

            if(action.startsWith("#")) {
              markPosition();
              // action names the anchor to scroll to
              scrollToItem(currentPage.findAnchor(action.substring(1)));
              canvas.serviceRepaints();
              // The anchor is added to history, so goBack returns to the earlier position on the
              // same page.
              addHistory(action);
              return;
            }

            // Reloading the page's own address clears all fold state and the view before the
            // reload task runs.
            if(urlKind(action) == 80) {
              for(int i = 0; i < foldDepths.length; i++) {
                foldDepths[i] = 0;
                foldFlags[i] = false;
              }
              foldTotal = 0;
              foldCount = 0;
              resetPageState();
              submit(new CanvasTask(canvas, 9));
              return;
            }

            // Fold links: "0/togglefold:" followed by one group index, or by a parent and a
            // sibling index; 13 is the length of that prefix.
            if(action.startsWith("0/togglefold:")) {
              int comma;

              // "<parent>,<sibling>": close the sibling fold and open the parent one
              if((comma = action.indexOf(',')) >= 1) {
                int parentIndex = Integer.parseInt(action.substring(13, comma));
                int siblingIndex;
                int listIndex;

                // When the sibling comes after the parent, the focus first steps back to the
                // nearest link above and then forward to the next link below once the parent is
                // open; otherwise it goes to the next link below the current focus.
                if((siblingIndex = Integer.parseInt(action.substring(comma + 1))) > parentIndex) {
                  currentPage.toggle(currentPage.foldRows[siblingIndex], false);
                  listIndex = findItemIndex(0);
                  currentPage.toggle(currentPage.foldRows[parentIndex], true);

                  if(listIndex >= 0) {
                    setCurrentChar(listIndex);
                    listIndex = findItemIndex(bottomRow);
                  }
                } else {
                  currentPage.toggle(currentPage.foldRows[siblingIndex], false);
                  currentPage.toggle(currentPage.foldRows[parentIndex], true);
                  listIndex = findItemIndex(bottomRow);
                }

                setCurrentChar(listIndex);

                // A focus that ends in view scrolls into full view and repaints.
                if(listIndex >= 0 && isLineVisible(listIndex, 1)) {
                  updateScrollOffset();
                  refreshSelection(false);
                }
                return;
              }

              // A single index toggles that group's fold.
              int foldGroup = Integer.parseInt(action.substring(13));
              int foldIndex = currentPage.foldRows[foldGroup];

              currentPage.toggle(foldIndex, !currentPage.isFolded(foldIndex));
              return;
            }

            // Applies only while the target starts with getString(118) and the action does not.
            if(action != null && currentPage.getTarget() != null &&
                currentPage.getTarget().startsWith(getString(118)) &&
                !action.startsWith(getString(118))) {
              FormItem listItem = null;
              Page listPage = document;

              // "fcb://<item>/<option>" selects an option of a list item
              if(action.startsWith("fcb://")) {
                int pos = action.indexOf("//") + 2;
                int posSlash = action.lastIndexOf('/');
                int index = Integer.parseInt(action.substring(pos, posSlash));
                int subIndex = Integer.parseInt(action.substring(posSlash + 1));

                (listItem = listPage.items[index]).reset();
                listItem.options[subIndex] = true;
                listItem.selection = listItem.options;
                listItem.cachedText = null;
              }
              currentItem = null;
              resetSelection(false);
              openItem(listItem, listPage);
              return;
            }

            // Any other link saves the position and loads the address, passing the page URL and
            // postText for javascript: links.
            leavePage(false);
            canvas.load(action, currentPage.url, postText);
          }
          return;
        }

        // Kinds 'W' and 'P' keep the address in canvas.pendingUrl and open the address given by
        // string 104.
        if(tag == 'W' || tag == 'P') {
          String action = currentPage.getText(currentChar);

          if(action != null) {
            canvas.pendingUrl = action;
            openUrl(getString(104), false, false, null, null, null);
          }
          return;
        }

        if(tag == '^') {
          String action = currentPage.getText(currentChar);

          if(action != null) {
            canvas.pendingUrl = action;
            submit(new CanvasTask(canvas, 7));
          }
          return;
        }

        if(tag == 'm') {
          String action = currentPage.getText(currentChar);

          if(action != null) {
            // Kind 'm' actions run only with actionLinksEnabled; otherwise message 92 is shown.
            if(actionLinksEnabled) {
              // three parts separated by '\0'
              canvas.entryName = action.substring(0, action.indexOf(0));
              String rest = action.substring(canvas.entryName.length() + 1);
              canvas.entryValue = rest.substring(0, rest.indexOf(0));
              canvas.entryData = rest.substring(canvas.entryValue.length() + 1);

              openUrl(getString(105), false, false, null, null, null);
              return;
            }
            canvas.showError(getString(92));
          }
          return;
        }

        if(tag == 'u' || tag == 'i') {
          FormItem select = findItem(currentChar);
          String action = null;

          if(select != null) {
            action = select.action;
          }

          // Submit buttons ('u' and 'i') send the fields of their form plus this button as a
          // query, with any upload data, to the item's action or the page URL.
          String selectText = buildQuery(currentPage.items, select);
          byte[] menuBytes = buildUpload(currentPage.items);

          openUrl(action != null ? action : currentPage.url, false, true, currentPage.url, selectText, menuBytes);
          return;
        }

        if(tag == 'x' || tag == 'p') {
          FormItem field;

          // Read-only fields are ignored, and full-screen mode is left before the text box
          // appears.
          if((field = findItem(currentChar)) != null && !field.readOnly) {
            if(fullScreen) {
              canvas.setFullScreenMode(false);
            }

            String text = field.value != null ? field.value : "";

            if(field.action != null && field.action.equals("goto:///")) {
              canvas.selectPending = autoScroll && key == Canvas.FIRE;
              canvas.editedItem = field;
              canvas.editAddress(text.equals("") ? "www." : text);
              return;
            }

            InputBox box = null;
            int maxSize = 5524;

            // The limit is maxInputSize when that is set, else 5524, or the text length when the
            // text is longer.
            if(BrowserCanvas.maxInputSize > 0) {
              maxSize = BrowserCanvas.maxInputSize;
            } else if(text.length() > 5524) {
              maxSize = text.length();
            }

            // shrink the size limit until the device accepts the text box
            while(maxSize > 255) {
              if(text.length() > maxSize) {
                // Text longer than the current limit is cut to fit.
                text = text.substring(0, maxSize);
              }

              try {
                box = new InputBox(field.getLabel(), text, maxSize, field.constraints, field);
              } catch (Throwable tooLarge) {
                // retried below with a smaller limit
              }

              if(box != null) {
                box.setTitle(field.getLabel() + " (" + box.getMaxSize() + ")");
                box.addCommand(BrowserCanvas.commands[10]);
                box.addCommand(BrowserCanvas.commands[11]);
                addOptionalCommand(box);
                canvas.selectPending = autoScroll && key == Canvas.FIRE;
                box.setCommandListener(canvas);
                canvas.display.setCurrent(box);
                return;
              }

              // Each failure lowers the limit by a tenth: 5524, 4972, 4475 and so on; at 255 or
              // below the loop ends without a box.
              maxSize -= maxSize / 10;
            }
          }
          return;
        }

        // List items ('s'): the page is kept in document so resetSelection can return to it after
        // the list page of string 118.
        if(tag == 's') {
          FormItem lines = findItem(currentChar);

          if(lines == null) {
            return;
          }
          currentPage.scrollBy(lines.rows * 6);
          document = currentPage;
          currentItem = lines;

          canvas.navigate(getString(118));
          return;
        }

        if(tag == '%') {
          canvas.navigate(getString(114));
          return;
        }

        if(tag == 'c' || tag == 'r') {
          FormItem check = findItem(currentChar);

          if(check != null) {
            // A checkbox flips, and on a list page its state is copied into the list item's
            // selection. A radio button is only ever switched on here, and the others with the
            // same name are switched off.
            if(check.kind == 'c') {
              check.checked = !check.checked;

              if(currentItem != null) {
                currentItem.selection[check.optionIndex] = check.checked;
              }
              // Clearing isRefreshPending makes the next paint draw the page again.
              isRefreshPending = false;

              canvas.repaint();
            } else if(check.kind == 'r' && !check.checked) {
              check.checked = true;

              if(currentPage != null && currentPage.items != null) {
                int itemCount = currentPage.items.length;

                for(int i = 0; i < itemCount; i++) {
                  FormItem radio = currentPage.items[i];

                  // deselect the other radio buttons of the same group
                  if(radio != null && radio != check && radio.kind == 'r'
                      && radio.name.equals(check.name)) {
                    radio.checked = false;
                  }
                }
              }
              isRefreshPending = false;

              canvas.repaint();
            }

            // openItem submits the form when the item has autoSubmit set.
            openItem(check, currentPage);
          }
          return;
        }

        FormItem uploadItem;

        // Upload fields ('U') open an item popup and go to string 117.
        if(tag == 'U' && (uploadItem = findItem(currentChar)) != null) {
          document = currentPage;

          canvas.popup = new ItemPopup(canvas, uploadItem);
          canvas.navigate(getString(117));
        }
        return;
      }
      default:
        return;
      }
    } catch (Throwable error) {
      // Memory exhaustion gets its own report with no reset. Other failures reset state and
      // recover unless skipRecovery is set.
      if(error instanceof OutOfMemoryError) {
        canvas.reportError(2);
        return;
      }
      canvas.showError(getString(63));
      canvas.resetState();

      if(!skipRecovery) {
        canvas.recover();
      }
    }
  }

  /**
   * The edges are inclusive, so the test covers viewWidth + 1 by cursorX + 1 pixels.
   */
  public final boolean containsPoint(int clientX, int clientY) {
    if(clientX >= cursorLeft && clientX <= (cursorLeft+viewWidth) &&
        clientY >= originY && clientY <= (originY+cursorX)) {
      return true;
    }
    return false;
  }

  /**
   * Three drag modes follow from the state handlePointerPressed set: a thumb drag maps pointer
   * movement onto the page, a press on a tap region only tracks y, and a press on blank page
   * (focus -2) drags the page itself. On compact pages, moving onto another tap region presses it
   * again.
   */
  public final void onDrag(int x, int y) {
    if(dragging) {
      // dragging the scroll bar
      int deltaY = y - dragY;

      if(deltaY == 0) {
        return;
      }

      // byteCount is -1 during a thumb drag, so the divisor is cursorX + 1. Content 2000, view 400
      // and a 10-pixel move give 10 * 1600 / 401 = 39 pixels of page scroll.
      int scroll = Math.abs((deltaY * (currentPage.contentHeight - cursorX))
        / (cursorX - byteCount));

      if(y > dragY) {
        scrollBy(bottomRow, scroll, false);
      } else {
        scrollBy(0, scroll, false);
      }
      dragY = y;

      // Repaints are limited to one per 100 ms for thumb drags and one per 25 ms for page drags;
      // deadline holds the time of the last one.
      if((System.currentTimeMillis() - deadline) > 100) {
        canvas.repaint();
        deadline = System.currentTimeMillis();
      }
    } else if (trackedY >= 0) {
      trackedY = y;
    } else if (currentChar == -2 && currentPage != null && !currentPage.compact) {
      // dragging the page itself
      int deltaY = Math.abs(y - dragY);

      if(deltaY == 0) {
        return;
      }

      // Moving the pointer up scrolls down, so the page follows the pointer.
      if(y < dragY) {
        scrollBy(bottomRow, deltaY, false);
      } else {
        scrollBy(0, deltaY, false);
      }
      dragY = y;

      if((System.currentTimeMillis() - deadline) > 25) {
        canvas.repaint();
        deadline = System.currentTimeMillis();
      }
    } else if (currentPage != null && currentPage.compact) {
      int region = findFoldAt(x, y);
      int charPosition = -2;

      if(region != -1) {
        charPosition = ((int[])clickRegions.elementAt(region))[4];
      }

      // the pointer moved onto another element
      if(charPosition != currentChar) {
        handlePointerPressed(x, y);
      }
    }
  }

  /**
   * Reloads the page's own URL with the item's form as the query when the changed item has
   * autoSubmit; null arguments do nothing.
   */
  public final void openItem(FormItem changedItem, Page page) {
    if (changedItem != null && page != null) {
      if (!changedItem.autoSubmit) {
        return;
      }
      String action = buildQuery(page.items, changedItem);

      canvas.load(page.url, page.url, action);
    }
  }

  /**
   * Runs when a page is shown. First the page's entry in bookmarks is inserted or moved to the
   * front, keeping at most 30. Then the history is updated: after goBack it only adopts the target
   * position; on the current entry a reload of the same URL just saves its position, and any other
   * URL is added unless leavePage asked to keep the history or it is a "eula:" address. Both
   * one-shot flags are cleared at the end.
   */
  public final void recordHistory(boolean skipHistory) {
    if (currentPage != null && currentPage.cacheable && currentPage.isLoaded() && !skipHistory) {
      if (currentPage.historyEntry != null && currentPage.getTarget() != null) {
        int index;

        // Looks up the page's full URL first, then its target.
        if ((index = findUrlIndex(currentPage.getUrl(false), bookmarks, 0)) == -1) {
          index = findUrlIndex(currentPage.getTarget(), bookmarks, 0);
        }

        // move the entry to the front of the list
        if (index == -1) {
          bookmarks.insertElementAt(currentPage.historyEntry, 0);
        } else {
          Object[] entry = (Object[]) bookmarks.elementAt(index);
          bookmarks.removeElementAt(index);
          bookmarks.insertElementAt(entry, 0);
        }

        if (bookmarks.size() > 30) {
          bookmarks.removeElement(bookmarks.lastElement());
        }
      }
    }

    if (currentPage != null && !inheritedFlag) {
      String url = currentPage.getUrl(true);

      if (url != null && currentPage.loadMode != 2) {
        if (currentTag != -1 && currentTag != currentIndex) {
          currentIndex = currentTag;
        } else if (currentTag == currentIndex) {
          String previous;

          if ((previous = readRecordText(currentIndex)) != null && url.equals(previous)) {
            markPosition();
          } else if (!hasPending && !Page.normalizeUrl(url).startsWith("eula:")) {
            addHistory(url);
          }
        }
      }
    }
    inheritedFlag = false;
    hasPending = false;
  }

  // Moves the focus to the next link in view in the given direction, or scrolls by amount when
  // none is left.
  public final void rescrollTo(int dir, int amount) {
    int next = findItemIndex(dir);
    if(next < 0) {
      scrollBy(dir, amount, false);
      // After the scroll the search is tried again only when the old focus has left the view;
      // otherwise the focus stays.
      if(currentChar < 0 || !isLineVisible(currentChar, 1)) {
        next = findItemIndex(dir);
      }
    }
    if(next >= 0) {
      setCurrentChar(next);
      updateScrollOffset();
    }
    canvas.repaint();
  }

  /**
   * Moves amount in four quarter steps with a repaint after each, then the remainder: 18 gives 4,
   * 4, 4, 4 and 2.
   */
  public final void animateScroll(int dir, int amount) {
    for(int step = 0; step < 4; step++) {
      scrollBy(dir, amount >> 2, true);
      canvas.serviceRepaints();
    }
    scrollBy(dir, amount & 3, true);
  }

  // The next link or field after (dir nonzero) or before (dir 0) the focus that is in view,
  // or -1; without a focus in view the search starts at the page end it moves away from.
  public final int findItemIndex(int dir) {
    if(currentPage == null || currentPage.rangeStart == null) {
      return -1;
    }
    int from = currentChar >= 0 && isLineVisible(currentChar, 1) ? currentChar : -1;
    int found = -1;
    for(int i = 0; i < currentPage.linkCount; i++) {
      int pos = currentPage.rangeStart[i];
      boolean ahead = from < 0 || (dir == 0 ? pos < from : pos > from);
      // (dir == 0) == (pos > found): going down the smaller position wins and going up the larger,
      // so the nearest link beyond the focus in that direction is kept.
      if(ahead && isLineVisible(pos, 1) && (found < 0 || (dir == 0) == (pos > found))) {
        found = pos;
      }
    }
    return found;
  }

  /**
   * Returns the form item whose index sits in the two bytes after the kind byte, for the item
   * kinds listed; other kinds, a page without items, or pos below 0 give null.
   */
  public final FormItem findItem(int pos) {
    if(pos < 0 || currentPage.items == null || "%Uciprsux".indexOf(currentPage.getKind(pos)) < 0) {
      return null;
    }
    return currentPage.items[readShort(currentPage.data, pos + 1)];
  }

  // Stores the scroll position in the current history entry, so Back returns to it.
  public final void markPosition() {
    if(currentIndex >= 0 && currentIndex < history.size()) {
      // Overwrites the first two bytes of the entry, which addHistory filled with historyKey.
      writeShort(scrollOffset, (byte[]) history.elementAt(currentIndex), 0);
    }
  }

  /**
   * Clears scroll, focus, drag and tap state and the tap regions of the last paint; fold and
   * history state stay.
   */
  public final void resetPageState() {
    scrollOffset = 0;
    currentChar = selectedLink = -1;
    byteCount = trackedY = -1;
    dragging = confirmed = false;
    clickRegions.removeAllElements();
  }

  // Shows the page the internal list page was opened from, where it was left, focused on its
  // first link in view (the list page's focus means nothing there, kept or not).
  public final void resetSelection(boolean keepFocus) {
    if(document == null) {
      return;
    }
    showPage(document);
    // The original page's saved offset is restored and reset to 0.
    scrollOffset = document.viewOffset;
    document.viewOffset = 0;
    focusInView(bottomRow);
    document = null;
  }

  /**
   * Saves the scroll position in the current entry; keepHistory stops recordHistory from adding
   * the next page once.
   */
  public final void leavePage(boolean keepHistory) {
    markPosition();
    hasPending = keepHistory;
  }

  // Puts a page into the view; the position saved in the history entry it goes back to is
  // restored by paint.
  public final void showPage(Page page) {
    resetPageState();
    currentPage = page;
    dirty2 = true;
    recordHistory(false);
    // A negative value, including -1 from a failed read, is handed to paint through cursorY with
    // bufferOffset set to maxRetries; 0 keeps the page at the top.
    int saved = readRecordValue(0, currentIndex);
    if(saved < 0) {
      cursorY = saved;
      bufferOffset = maxRetries;
      confirmed = true;
    }
    focusInView(bottomRow);
    // depth -2 lets restoreSelection check the focus on the next paint.
    depth = -2;
  }

  /**
   * A press in the scroll bar strip (closing is set while a bar is shown) grabs the thumb or pages
   * the view by its height toward the press. Elsewhere the tap region under the pointer becomes
   * the focus and its y is tracked for a tap; a press outside every region sets focus -2, which
   * onDrag treats as a page drag.
   */
  public final void handlePointerPressed(int x, int y) {
    dragY = y;
    trackedY = -1;
    if(closing && x >= cursorLeft + viewWidth - retryLimit) {
      int thumbTop = originY + endOffset;
      if(y >= thumbTop && y <= thumbTop + dataOffset) {
        dragging = true;
      } else {
        // byteCount keeps the press so scrollBy can turn paging into a thumb drag once the thumb
        // reaches it.
        byteCount = y;
        scrollBy(y < thumbTop ? 0 : bottomRow, cursorX, true);
      }
      return;
    }
    int region = findFoldAt(x, y);
    if(region == -1) {
      setCurrentChar(-2);
      return;
    }
    trackedY = y;
    setCurrentChar(((int[]) clickRegions.elementAt(region))[4]);
    canvas.repaint();
  }

  // Opens the focused link or field when the pointer is let go near where it went down.
  public final void handlePointerReleased(int x, int y) {
    // Less than 8 pixels of vertical movement counts as a tap, more as a drag.
    boolean tap = trackedY >= 0 && Math.abs(y - dragY) < 8;
    dragging = false;
    byteCount = trackedY = -1;
    if(tap) {
      handleKey(Canvas.FIRE, 0);
    }
  }

  /**
   * Opens the line holding pos if it is folded, scrolls its top to the view top, clamped so the
   * page end is not passed, and focuses what wordAt returns for pos.
   */
  public final void scrollToItem(int pos) {
    int row = currentPage.findLineIndex(pos);
    if(row < 0) {
      return;
    }
    currentPage.setExpanded(row, true);
    scrollOffset = Math.min(0, Math.max(cursorX - currentPage.contentHeight, currentPage.heights[row] - currentPage.positions[row]));
    setCurrentChar(currentPage.wordAt(pos, 0));
    canvas.repaint();
  }

  public final void scrollToTop() {
    scrollOffset = 0;
    focusInView(bottomRow);
    canvas.repaint();
  }

  public final void scrollToEnd() {
    // Math.min keeps a page shorter than the view at offset 0.
    scrollOffset = Math.min(0, cursorX - currentPage.contentHeight);
    focusInView(0);
    canvas.repaint();
  }

  /**
   * Runs the task on the canvas timer at once rather than inside the current call.
   */
  public final void submit(CanvasTask task) {
    canvas.timer.schedule(task, 0);
  }

  /**
   * Saves the position and loads url; the referrer is passed only for form submissions.
   */
  public final void openUrl(String url, boolean keepHistory, boolean form, String referrer, String data, byte[] upload) {
    leavePage(keepHistory);
    canvas.load(url, form ? referrer : null, data, upload);
  }

  // ## switches the full-screen mode
  public final void handleHashKey() {
    canvas.fullScreen = !canvas.fullScreen;
    canvas.setFullScreenMode(canvas.fullScreen);
  }

  // After a scroll, a focus that left the view moves to the first link in view.
  public final void restoreSelection() {
    // Runs once after a scroll set depth to -2, and not while the pointer holds focus -2; depth 0
    // marks it done.
    if(depth != -2 || currentChar == -2) {
      return;
    }
    depth = 0;
    if(currentChar < 0 || !isLineVisible(currentChar, 1)) {
      focusInView(bottomRow);
    }
  }

  // Focuses the first link in view from the top (dir nonzero) or from the bottom (dir 0).
  private void focusInView(int dir) {
    // Clearing the focus first makes findItemIndex search from the page edge instead of from the
    // old focus.
    setCurrentChar(-1);
    setCurrentChar(findItemIndex(dir));
  }

  public final void refreshSelection(boolean scroll) {
    if(scroll) {
      updateScrollOffset();
    }
    canvas.repaint();
  }

  // Back: to the previous history entry, on this page when it is an anchor of it.
  public final void goBack() {
    // On a list page opened from another page, Back first returns to that page.
    if(document != null && document != currentPage) {
      resetSelection(false);
      return;
    }
    int target = currentIndex - 1;
    if(target < 0) {
      return;
    }
    markPosition();
    // When both entries belong to the same page, that is the step goes to or from an anchor, the
    // view only scrolls to the saved offset. Otherwise the page of the target is loaded and
    // currentTag tells recordHistory to adopt the target position.
    int base = pageEntry(target);
    int here = pageEntry(currentIndex);
    currentTag = target;
    if(here != base) {
      canvas.load(readRecordText(base), null, null, null);
      return;
    }
    currentIndex = target;
    scrollOffset = readRecordValue(0, target);
    focusInView(bottomRow);
    canvas.repaint();
  }

  // The history entry of the page an entry belongs to: the nearest one that is no #anchor.
  private int pageEntry(int index) {
    // Walks back over "#" anchor entries; entry 0 is returned even when it is an anchor.
    while(index > 0 && readRecordText(index).startsWith("#")) {
      index--;
    }
    return index;
  }

  // 80: the page's own address (reloaded); 81: an internal address ("0/..."); 0: any other.
  public final int urlKind(String url) {
    if(currentPage != null && url.equals(currentPage.url)) {
      return 80;
    }
    return url.startsWith("0/") ? 81 : 0;
  }


	public static boolean compact;
	public static long timestamp;
	public static boolean scrollHeld;
	public String label;
	public static int count;
	public int[] marks;
	public static String[] captions;
	public FormItem pendingImageItem;
	/**
	 * Value of bufferOffset that makes paint jump to line wordIndex.
	 */
	public static int lineJumpAction;
	/**
	 * paint restores saved offsets and the focus only on pages whose layoutKind equals this.
	 */
	public static int activeKind;
	/**
	 * True while the last paint drew a vertical scroll bar; row fills and rules then keep its
	 * width, retryLimit, clear.
	 */
	public boolean closing;
	/* scrollbar width */
	public static int retryLimit;
	public static boolean hasCache;
	public static int fallbackId;
	public boolean clipDirty;
	/**
	 * -2 after a scroll or showPage, asking restoreSelection to check the focus on the next paint;
	 * 0 once it has.
	 */
	public int depth;
	/**
	 * In a page view the restore paint should apply: maxRetries for a saved history offset,
	 * lineJumpAction for a line jump, 0 after either. In a digest the bytes in the partial word;
	 * in a tag reader a header field.
	 */
	public int bufferOffset;
	/**
	 * In a page view the line a jump should show; in a digest the number of schedule words filled.
	 */
	public int wordIndex;
	/**
	 * Thumb height from the last paint, used by handlePointerPressed and scrollBy.
	 */
	public int dataOffset;
	/**
	 * Thumb top, relative to the view top, from the last paint.
	 */
	public int endOffset;
	/* visible height of the view */
	public int cursorY;
	/**
	 * In a page view the focus at the last paint that overflowed the view, with hashB holding its
	 * scroll offset; in a digest the first state word.
	 */
	public int hashA;
	public String caption;
	public boolean optional;
	/** Clickable regions of the last paint, as int[] */
	public boolean confirmed;
	public int hashB;

	/**
	 * Sets scrollOffset so the cursor word is visible, if necessary
	 * 
	 * @return True if it's changed scrollOffset
	 */
	private boolean updateScrollOffset() {
		if (currentPage == null || currentPage.heights == null || currentPage.positions == null) {
			return false;
		}
		int paragraph;

		/* get paragraph */
		paragraph = currentPage.findLineIndex(this.currentChar);
		if (paragraph < 0 || paragraph > currentPage.heights.length) {
			return false;
		}

		int itemHeight = getItemHeight(this.currentChar);
		if (paragraph == -1) {
			return false;
		}

		/* item top and bottom in document coordinates */
		int offset;
		int nextoffset;
		// positions holds each line's bottom, so subtracting its height gives the top (offset
		// 120, height 20 gives top 100).
		offset = currentPage.positions[paragraph] - currentPage.heights[paragraph];
		nextoffset = offset + itemHeight;

		// top is the first visible page pixel. An item above it scrolls to its top; one that ends
		// below the view scrolls so its bottom meets the view bottom: view 300, top 0 and an item
		// from 280 to 320 give -20.
		int top = Math.abs(this.scrollOffset);
		int original = this.scrollOffset;
		if (offset < top && -1 != paragraph) {
			this.scrollOffset = -offset;
		} else if (nextoffset > top + this.cursorX && -1 != paragraph) {
			this.scrollOffset = -(nextoffset - this.cursorX);
		}
		/* don't scroll past the bottom */
		if (currentPage.contentHeight > this.cursorX) {
			this.scrollOffset = Math.min(0, Math.max(this.scrollOffset, this.cursorX - currentPage.contentHeight));
		}

		if (original != this.scrollOffset) {
			return true;
		}
		return false;
	}

	/**
	 * Finds the first line whose top is at or below the view top and returns wordAt for the data
	 * position just before that line starts, or -1 when there is none.
	 */
	private int findScrollTarget() {
		int b;

		if (currentPage == null || currentPage.offsets == null) {
			return -1;
		}

		b = currentPage.findRowIndex(this.scrollOffset);
		if (b >= currentPage.offsets.length || b < 0) {
			return -1;
		}
		if (currentPage.positions[b] - currentPage.heights[b] < -this.scrollOffset) {
			b++;
			if (b >= currentPage.offsets.length) {
				return -1;
			}
		}

		return currentPage.wordAt(currentPage.offsets[b] - 1, currentPage.wrapWidth);
	}

	/**
	 * @return Height of item at word, or -1
	 */
	private int getItemHeight(int word) {
		if (word >= 0) {
			byte[] types = currentPage.data;
			try {
				if (word < types.length) {
					// Kinds 76, 87, 94, 109 and 90 ('L', 'W', '^', 'm' and 'Z') are links that can
					// span rows, so their height runs from the top of their first row to the
					// bottom of their last; other kinds take their own line's height.
					if (currentPage.data[word] != 76 && currentPage.data[word] != 87 && currentPage.data[word] != 94
							&& currentPage.data[word] != 109 && currentPage.data[word] != 90) {
						int line;

						if ((line = currentPage.findLineIndex(word)) >= 0 && line <= currentPage.lineCount) {
							return currentPage.heights[line];
						}
						return -1;
					}

					int fold, last;
					if ((fold = currentPage.findItemIndex(word)) < 0 || fold >= currentPage.startRows.length) {
						return -1;
					}

					// The bottom of the last row minus the bottom of the first, plus the first
					// row's height: first row bottom 120 and height 20, last bottom 200, give 80.
					last = currentPage.positions[currentPage.endRows[fold]] - currentPage.positions[currentPage.startRows[fold]];
					last += currentPage.heights[currentPage.startRows[fold]];

					return last;
				}
			} catch (Exception e) {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * @param x,y Coordinates to search on
	 * @return Index into clickRegions or -1 if none
	 */
	private int findFoldAt(int x, int y) {
		for (int i = 0; i < clickRegions.size(); i++) {
			int region[] = (int[]) clickRegions.elementAt(i);

			// Rows match on y with inclusive edges; on pointer devices fold-toggle links match
			// across the whole width. A region counts only when its position belongs to a link
			// range.
			if (y < region[1] || y > region[1] + region[3]) {
				continue;
			}
			if (((x >= region[0] && x <= region[0] + region[2])
					|| (this.canvas.hasPointerEvents() && 76 == currentPage.getKind(region[4])
							&& currentPage.getText(region[4]).startsWith("0/togglefold:")))
					&& currentPage.findItemIndex(region[4]) != -1) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Scrolls so that the given line is at the top, if the document is taller
	 * than the view.
	 * @param line 1-based index. Out-of-range values are ignored
	 */
	private void scrollToLine(int line) {
		this.confirmed = false;

		if (currentPage == null || currentPage.contentHeight <= this.cursorX || currentPage.positions == null || line <= 0
				|| line > currentPage.lineCount) {
			return;
		}

		if (!currentPage.isExpanded(line)) {
			currentPage.setExpanded(line, true);
		}
		// The top of line n is the bottom of line n - 1, so line 3 scrolls to -positions[2].
		this.scrollOffset = -currentPage.positions[line - 1];
		// The focus goes to the element at the new top.
		setCurrentChar(findScrollTarget());
		this.canvas.repaint();
	}

	/**
	 * Scrolls by the given amount; dir 0 scrolls up, anything else down.
	 * @return True if scrollOffset changed
	 */
	private boolean scrollBy(int dir, int scroll, boolean immed) {
		int orig = this.scrollOffset;

		// Any scroll cancels a pending restore in paint and asks for a focus check on the next
		// paint.
		this.confirmed = false;
		this.depth = -2;

		if (currentPage != null) {
			int len;

			/* don't do anything if we don't have to */
			len = currentPage.contentHeight;
			// A page shorter than the view that is still at the top never scrolls.
			if (len < this.cursorX && this.scrollOffset == 0) {
				return false;
			}

			if (dir == 0) {
				/* adjust upward */
				if (this.scrollOffset == 0) {
					return false;
				}
				this.scrollOffset = Math.min(this.scrollOffset + scroll, 0);
			} else {
				/* don't scroll past the end */
				if (this.scrollOffset == this.cursorX - len) {
					return false;
				}
				// Content 1000, view 300, offset -600 and scroll 200: 600 + 300 + 200 is not below
				// 1000, so the offset stops at -700.
				if (Math.abs(this.scrollOffset) + this.cursorX + scroll < len) {
					this.scrollOffset -= scroll;
				} else {
					this.scrollOffset = this.cursorX - len;
				}
			}
		}

		// A held press on the scroll track keeps paging until the thumb reaches the pressed y,
		// then becomes a thumb drag.
		if (this.byteCount >= 0) {
			int iCmp = this.canvas.topMargin + this.endOffset;
			if ((this.byteCount > iCmp && dir == 0)
					|| (this.byteCount < iCmp + this.dataOffset && dir == bottomRow)) {
				this.byteCount = -1;
				this.canvas.repaint();
				this.dragging = true;
			}
		}

		this.optional = false;

		if (immed) {
			this.canvas.repaint();
		}

		if (orig != this.scrollOffset) {
			return true;
		}
		return false;
	}

	/**
	 * @return True if word is visible
	 * @param unit 0: the whole item must be in view; 1: the item must overlap the
	 *             view
	 */
	private boolean isLineVisible(int word, int unit) {
		if (currentPage == null || currentPage.data == null || currentPage.heights == null || currentPage.positions == null
				|| currentPage.offsets == null) {
			return false;
		}

		if (word < 0 || word > currentPage.data.length) {
			return false;
		}

		int paragraph;

		paragraph = currentPage.findLineIndex(word);
		if (!currentPage.isExpanded(paragraph)) {
			return false;
		}

		if (currentPage.data[word] == 76 || currentPage.data[word] == 87 || currentPage.data[word] == 94
				|| currentPage.data[word] == 80 || currentPage.data[word] == 109 || currentPage.data[word] == 90) {
			int next;

			// word + length + 2 is the element's last byte: the kind byte, two length bytes, then
			// length bytes of payload.
			next = word + readShort(currentPage.data, word + 1);
			next += 2;

			/* item ends right before the next line starts: measure from that line */
			if (paragraph < currentPage.lineCount && next == currentPage.offsets[paragraph + 1] - 1) {
				paragraph++;
			}
		}

		if (-1 == paragraph) {
			return false;
		}

		int itemHeight = getItemHeight(word);
		int prevoffset, nextoffset, cursor;

		/* item top and bottom in document coordinates */
		prevoffset = currentPage.positions[paragraph] - currentPage.heights[paragraph];
		nextoffset = prevoffset + itemHeight;

		cursor = Math.abs(this.scrollOffset);

		// A view of 300 pixels at top 600 and an item from 550 to 620: it overlaps, so unit 1 is
		// true, but is not wholly inside, so unit 0 is false.
		boolean topBelowViewTop = prevoffset >= cursor;
		boolean topAboveViewBottom = prevoffset < cursor + this.cursorX;
		boolean bottomBelowViewTop = nextoffset >= cursor;
		boolean bottomAboveViewBottom = nextoffset <= cursor + this.cursorX;

		switch (unit) {
		case 0:
			if (topBelowViewTop && topAboveViewBottom && bottomBelowViewTop && bottomAboveViewBottom) {
				return true;
			} else {
				return false;
			}
		case 1:
			if (topAboveViewBottom && bottomBelowViewTop) {
				return true;
			} else {
				return false;
			}
		default:
			return false;
		}
	}

	/* \_______________________________________________ */
	/* | Paint | */
	/* \_______________________________________________/ */

	public final void paint(Graphics g) {
		if (this.canvas.overlay) {
			this.dirty2 = true;

			// In overlay mode the view's left edge follows the canvas scroll base. It is shifted
			// left by one screen width unless the currentPage is right-to-left.
			this.cursorLeft = this.canvas.scrollBase;
			if (!this.canvas.rtl) {
				this.cursorLeft -= this.canvas.getWidth();
			}
		}

		/* Remember the caller's clip; it is restored on exit */
		int oldx, oldy, oldw, oldh;
		oldx = g.getClipX();
		oldy = g.getClipY();
		oldw = g.getClipWidth();
		oldh = g.getClipHeight();

		int right, bottom;
		right = oldx + oldw;
		bottom = oldy + oldh;

		Page cachedPage = currentPage;

		try {
			/* Intersect the given clip with the view; x,y is the upper-left coord */
			int x, y;
			x = Math.max(oldx, this.cursorLeft);
			y = Math.max(this.originY, oldy);
			int newright, newbottom;
			newright = Math.min(right, this.viewWidth + this.cursorLeft);
			newbottom = Math.min(bottom, this.cursorX + this.originY);

			if (x >= newright || y >= newbottom) {
				/* invisible */
				return;
			}
			g.setClip(x, y, newright - x, newbottom - y);

			/* do we need to clear the background? */
			if ((null != this.currentPage && g != null && this.dirty2 && !this.currentPage.fixedLayout)
					|| (this.currentPage == null && g != null && this.dirty2)) {
				/* expand the clip for the fill and restore it afterwards */
				int oldx2, oldy2, oldw2, oldh2;
				oldx2 = g.getClipX();
				oldy2 = g.getClipY();
				oldw2 = g.getClipWidth();
				oldh2 = g.getClipHeight();

				g.setClip(this.cursorLeft, this.originY, this.viewWidth, this.cursorX);

				int oldColor;
				oldColor = g.getColor();

				fillRect(g, this.cursorLeft, this.originY, this.viewWidth, this.cursorX, 0xffffff);
				g.setColor(oldColor);

				g.setClip(oldx2, oldy2, oldw2, oldh2);

				this.isRefreshPending = false;
			}

			// dirty2 is cleared after the optional fill, so the background is cleared on the first
			// paint after showPage and on every paint in overlay mode.
			this.dirty2 = false;

			/* pending jump to a line */
			if (this.confirmed && this.wordIndex > 1 && cachedPage != null
					&& cachedPage.contentHeight > this.cursorX
					&& cachedPage.contentHeight - this.cursorX > cachedPage.positions[this.wordIndex]
					&& this.bufferOffset == lineJumpAction) {
				// A line jump opens the target line, puts its top at the view top and clears the
				// focus for restoreSelection to choose.
				if (!cachedPage.isExpanded(this.wordIndex)) {
					cachedPage.setExpanded(this.wordIndex, true);
				}
				this.scrollOffset = -cachedPage.positions[this.wordIndex - 1];
				this.confirmed = false;
				this.bufferOffset = 0;
				this.wordIndex = -1;
				this.currentChar = -1;
				this.depth = -2;
			}

			else if (this.confirmed && !scrollHeld && this.bufferOffset == maxRetries && cachedPage != null
					&& cachedPage.layoutKind == activeKind) {
				// A saved history offset is applied once the page's layout kind matches and the
				// offset lies within the page or the first screen, clamped between the last screen
				// and the top.
				if ((this.cursorX - cachedPage.contentHeight <= this.cursorY || -this.cursorY <= this.cursorX)
						&& cachedPage.startRows != null) {
					this.scrollOffset = Math.min(0, Math.max(this.cursorX - cachedPage.contentHeight, this.cursorY));
					this.confirmed = false;
					this.bufferOffset = 0;
				}
			}

			/* vertical scrollbar */
			if (!this.canvas.fullScreen) {
				// A bar is drawn only when the page is taller than the view, and closing records
				// that for the row painting and pointer code.
				if (null != this.currentPage && this.currentPage.contentHeight > this.cursorX && this.currentPage.contentHeight > 0) {
					this.closing = true;
					/* old color: */
					int oldColor;
					oldColor = g.getColor();

					/* old clipping region: */
					int oldx2, oldy2;
					oldx2 = g.getClipX();
					oldy2 = g.getClipY();

					int srcheight;
					srcheight = this.cursorX;

					int pixwide = retryLimit;
					int newx, newy, track, thumb, top;
					newx = Math.max(oldx2, this.viewWidth + this.cursorLeft - pixwide);
					newy = Math.max(oldy2, this.originY);
					track = srcheight - 2;
					// The thumb is the visible share of the track in 10-bit fixed point plus 3
					// pixels, and at least an eighth of the view with pointer motion. View 400 and
					// content 1600: track 398, 1024 * 400 / 1600 = 256, 256 * 398 >> 10 = 99, so
					// 102 pixels.
					thumb = Math.max((1024 * srcheight / this.currentPage.contentHeight * track >> 10) + 3,
							this.canvas.hasPointerMotionEvents() ? this.cursorX >> 3 : 0);

					if (Math.abs(this.scrollOffset) + this.cursorX >= this.currentPage.contentHeight) {
						/* We're at the bottom. */
						top = track - thumb + 1;
					} else {
						// Elsewhere the top follows the scrolled fraction, capped so the thumb
						// stays on the track. Offset -600 on that page: 1024 * 600 / 1200 = 512,
						// and 512 * (400 - 102) >> 10 = 149.
						top = Math.min(1024 * Math.abs(this.scrollOffset) / (this.currentPage.contentHeight - srcheight)
								* (srcheight - thumb) >> 10, track - thumb + 1);
					}

					/* BEGIN draw bar */

					/* rim */
					g.setColor(palette[16]);
					g.drawLine(newx, newy, newx, newy + srcheight - 1);
					g.drawLine(newx + pixwide - 1, newy, newx + pixwide - 1, newy + srcheight - 1);

					/* track shading */
					int[] shades = new int[] { palette[21], palette[22], palette[23], palette[24] };
					// Four shaded columns, then the rest of the track in the last shade.
					for (int k = 0; k < 4; k++) {
						g.setColor(shades[k]);
						g.drawLine(newx + 1 + k, newy, newx + 1 + k, newy + srcheight - 1);
					}
					fillRect(g, newx + 1 + 4, newy, pixwide - 6, srcheight, g.getColor());

					int left1, top1, x2, y2;
					left1 = newx + 1;
					top1 = top + this.originY;
					x2 = left1 + pixwide - 3;
					y2 = top + this.originY + Math.max(thumb, 4);

					/* handle border */
					g.setColor(palette[16]);
					g.drawLine(left1 - 1, top1, x2 + 1, top1);
					g.drawLine(left1 - 1, y2, x2 + 1, y2);

					g.setColor(palette[17]);
					g.drawLine(left1, top1 + 1, left1, y2 - 1);
					g.drawLine(left1, top1 + 1, x2, top1 + 1);

					g.setColor(palette[18]);
					g.drawLine(left1 + 1, y2 - 1, x2, y2 - 1);
					g.drawLine(x2, y2 - 1, x2, top1 + 2);

					/* handle body */
					fillRect(g, left1 + 1, top1 + 2, x2 - left1 - 1, y2 - top1 - 3, palette[19]);

					g.setColor(palette[20]);
					g.drawLine(x2 - 1, top1 + 3, x2 - 1, y2 - 2);

					/* END draw bar */
					g.setColor(oldColor);
					/* Save the scrollbar handle size and position */
					this.dataOffset = thumb;
					this.endOffset = top;
				} else {
					/* No scroll bar will be drawn. */
					this.closing = false;
				}
			}

			// Sealed or frozen pages always paint. Otherwise a page whose last paint overflowed
			// the view is skipped while neither scroll nor focus has changed, unless finished is
			// set.
			if ((null != cachedPage && (cachedPage.sealed || cachedPage.frozen))) {
				this.isRefreshPending = false;
			} else if (!finished && this.isRefreshPending && this.hashB == this.scrollOffset
					&& this.hashA == this.currentChar) {
				this.isRefreshPending = true;
			} else {
				this.isRefreshPending = false;
			}

			/** Render the document inside the new clipping area. */

			Page page = this.currentPage;
			int first, last;
			int clipX, clipY, clipWidth, clipHeight;

			this.clipDirty = false;
			if (page != null && page.data != null && page.heights != null && page.positions != null && g != null
					&& page.lineCount > 0 && !this.isRefreshPending) {

				/* get clip */
				clipX = g.getClipX();
				clipY = g.getClipY();
				clipWidth = g.getClipWidth();
				clipHeight = g.getClipHeight();

				if (page.contentHeight > this.cursorX) {
					/* keep the rows off the scrollbar */
					int barX = this.cursorLeft + this.viewWidth - retryLimit;
					if (clipX + clipWidth >= barX && clipY + clipHeight >= 0 && barX + retryLimit >= clipX && this.cursorX >= clipY) {
						clipWidth = this.cursorLeft + this.viewWidth - clipX - retryLimit;
					}
					/* scroll as needed */
					this.scrollOffset = Math.min(0, Math.max(this.scrollOffset, this.cursorX - page.contentHeight));
				}

				/* get start/end lines */
				first = page.findRowIndex(this.scrollOffset - (clipY - this.originY));
				// The clip's top and bottom, turned into page offsets, give the first and last
				// rows to draw; a bottom past the page end (-1) draws through the last line.
				last = page.findRowIndex(this.scrollOffset - (clipY - this.originY) - clipHeight);
				int firstVisible = first;
				int lastVisible = last;

				if (first != -1) {
					if (last == -1) {
						last = page.lineCount;
					}
					int offset;
					offset = this.scrollOffset;
					// offset becomes the screen y of the first row's top: the scroll plus the
					// bottom of the row above.
					if (first > 0) {
						offset += page.positions[first - 1];
					}

					// Tap regions and the link stack are rebuilt by this paint.
					this.clickRegions.removeAllElements();
					this.linkDepth = -1;
					if (page.layoutKind == activeKind) {
						restoreSelection();
					}

					g.setClip(clipX, clipY, clipWidth, clipHeight);
					offset += this.originY;
					for (int a = first; a <= last; a++) {

						/* skip folded lines */
						if (!page.isExpanded(a)) {
							continue;
						}

						paintElements(g, a, this.cursorLeft, offset, false, false);
						offset += page.heights[a];
					}

					/* fill white space below the last line */
					if (offset < clipHeight + clipY) {
						fillRect(g, 0, offset, this.viewWidth, clipHeight + clipY - offset, 0xffffff);
					}

					/* remember what was drawn when it overflows the view */
					if (offset > this.cursorX) {
						if (!this.canvas.overlay) {
							this.isRefreshPending = true;
						}
						this.hashB = this.scrollOffset;
						this.hashA = this.currentChar;
					}

					/* markers for active ranges that touch the visible lines */
					int markFirst = firstVisible;
					int markLast = lastVisible >= 0 ? lastVisible : last;
					Page ranges = this.currentPage;

					// A marker is drawn for each open, shown fold whose start or end row is among
					// the visible rows, or that spans all of them.
					for (int r = 0; r < ranges.numFolds; r++) {
						int begin, end;
						if (!ranges.foldOpen[r] || ranges.foldHidden[r] || ranges.foldRows[r] < 0
								|| ranges.foldRows[r] >= ranges.heights.length
								|| ranges.foldEnds[r] >= ranges.heights.length
								|| (ranges.foldRows[r] < markFirst || ranges.foldRows[r] > markLast)
										&& (ranges.foldEnds[r] < markFirst || ranges.foldEnds[r] > markLast)
										&& (ranges.foldRows[r] > markFirst || ranges.foldEnds[r] < markLast)) {
							continue;
						}

						// The marker runs from the top of the line after foldRows to the bottom
						// of foldEnds.
						begin = this.scrollOffset + this.originY + ranges.positions[ranges.foldRows[r] + 1]
								- ranges.heights[ranges.foldRows[r] + 1];
						end = this.scrollOffset + this.originY + ranges.positions[ranges.foldEnds[r]];

						/* stem */
						fillRect(g, 1, begin + 2, 2, end - begin - 2, 0x00);

						/* tops */
						fillRect(g, 1, begin + 1, 4, 2, 0x00);

						/* bottoms */
						fillRect(g, 1, end - 1, 4, 2, 0x00);
					}

					/* redraw the visible part of the active fold in two passes */
					if (!page.noFolds && this.selectedLink != -1) {
						int foldFirst, foldLast, start;
						// The focused range's rows are painted twice more as cursor passes: first
						// with mouseDown set to draw the focus frames, then without it to draw the
						// highlighted text.
						foldFirst = Math.max(first, page.startRows[this.selectedLink]);
						foldLast = Math.min(last, page.endRows[this.selectedLink]);

						/* paintElements wants an absolute Y offset */
						start = this.scrollOffset + this.originY;
						if (foldFirst > 0) {
							start += page.positions[foldFirst - 1];
						}

						offset = start;
						for (int a = foldFirst; a <= foldLast; a++) {
							/* skip folded lines */
							if (!page.isExpanded(a)) {
								continue;
							}
							paintElements(g, a, this.cursorLeft, offset, true, true);
							offset += page.heights[a];
						}

						offset = start;
						for (int a = foldFirst; a <= foldLast; a++) {
							/* skip folded lines */
							if (!page.isExpanded(a)) {
								continue;
							}

							paintElements(g, a, this.cursorLeft, offset, true, false);
							offset += page.heights[a];
						}
					}
				}
			}
		} catch (Throwable ex) {
			/* rethrow a fresh OutOfMemoryError, swallow anything else */
			if (ex instanceof OutOfMemoryError) {
				throw new OutOfMemoryError();
			}
		} finally {
			/* Restore original region */
			g.setClip(oldx, oldy, oldw, oldh);
		}
	}


    
    public static byte[] recordBytes;
    
    public static int status;
    
    
    
    
    public static boolean autoReconnect;   
       
    // SHA-256 round constants
    
    
    
    // SHA-256 message schedule (64 words)
    
    // pending bytes of the current 64-byte block
    
    
    // SHA-256 state words, hashA being the first and colorIndex the last
    public int boxCount;
    /**
     * In a page view the left padding before each row; in a digest the seventh state word.
     */
    public int fontCount; 
    /**
     * In a page view the width images and boxes are centered in; in a digest the eighth state
     * word; in a tag reader a byte from readHeader.
     */
    public int colorIndex; 
    
    /**
     * Appends length bytes: a partial word is finished byte by byte, whole words then go straight
     * to addWord, and the tail is buffered. The middle loop needs more than 4 bytes left, so an
     * exact multiple of 4 leaves its last word to updateByte.
     */
    private void updateHash(byte[] data, int offset, int length)
    {
        // complete a partially filled block byte by byte first
        for (; bufferOffset != 0 && length > 0; length--)
        {
            updateByte(data[offset]);
            offset++;
        }
        while (length > blockBuffer.length)
        {
            addWord(data, offset);
            offset += blockBuffer.length;
            length -= blockBuffer.length;
            byteCount += blockBuffer.length;
        }
        for (; length > 0; length--)
        {
            updateByte(data[offset]);
            offset++;
        }
    }
    
    /**
     * A full 4-byte word goes to addWord.
     */
    private void updateByte(int value)
    {
        blockBuffer[bufferOffset++] = (byte) value;
        if (bufferOffset == blockBuffer.length)
        {
            addWord(blockBuffer, 0);
            bufferOffset = 0;
        }
        byteCount++;
    }
    
    /// SHA-256 compression of one block held in the message schedule
    private void processBlock()
    {
        // extend the 16 message words to the full 64-word schedule
        for (int i = 16; i <= 63; i++) 
        {
            int t1 = lineIndex[i - 2];
            int i1 = (t1 >>> 17 | t1 << 15) ^ (t1 >>> 19 | t1 << 13) ^ t1 >>> 10;
            
            i1 += lineIndex[i - 7];
            
            int t2 = lineIndex[i - 15];
            int i2 = (t2 >>> 7 | t2 << 25) ^ (t2 >>> 18 | t2 << 14) ^ t2 >>> 3;
            
            i2 += lineIndex[i - 16];
            lineIndex[i] = i1 + i2;
        }
        
        // Working copies of the eight state words, in order hashA, hashB, dragY, cursorX,
        // viewWidth, boxCount, fontCount, colorIndex.
        int a = hashA;
        int b = hashB;
        int c = dragY;
        int d = cursorX;
        int e = viewWidth;
        int f = boxCount;
        int g = fontCount;
        int h = colorIndex;
        
        int i = 0;
        
        // eight rounds per pass, the working variables rotating through the locals
        for (int j = 0; j < 8; j++) 
        {
            // Each pass does eight rounds, so eight passes cover all 64 constants and schedule
            // words. choose and maj already add the rotation sums of e and a.
            int v1 = h + (choose(e, f, g) + hashConstants[i] + lineIndex[i++]);
            int tmp1 = d + v1;
            int tmp2 = v1 + maj(a, b, c);
            
            int v2 = g + (choose(tmp1, e, f) + hashConstants[i] + lineIndex[i++]);
            int tmp3 = c + v2;
            int tmp4 = v2 + maj(tmp2, a, b);
            
            int v3 = f + (choose(tmp3, tmp1, e) + hashConstants[i] + lineIndex[i++]);
            int tmp5 = b + v3;
            int tmp6 = v3 + maj(tmp4, tmp2, a);
            
            int v4 = e + (choose(tmp5, tmp3, tmp1) + hashConstants[i] + lineIndex[i++]);
            int tmp7 = a + v4;
            int tmp8 = v4 + maj(tmp6, tmp4, tmp2);
            
            int v5 = tmp1 + (choose(tmp7, tmp5, tmp3) + hashConstants[i] + lineIndex[i++]);
            h = tmp2 + v5;
            d = v5 + maj(tmp8, tmp6, tmp4);
            
            int v6 = tmp3 + (choose(h, tmp7, tmp5) + hashConstants[i] + lineIndex[i++]);
            g = tmp4 + v6;
            c = v6 + maj(d, tmp8, tmp6);
            
            int v7 = tmp5 + (choose(g, h, tmp7) + hashConstants[i] + lineIndex[i++]);
            f = tmp6 + v7;
            b = v7 + maj(c, d, tmp8);
            
            int v8 = tmp7 + (choose(f, g, h) + hashConstants[i] + lineIndex[i++]);
            e = tmp8 + v8;
            a = v8 + maj(b, c, d);
        }
        
        hashA += a;
        hashB += b;
        dragY += c;
        cursorX += d;
        viewWidth += e;
        boxCount += f;
        fontCount += g;
        colorIndex += h;
        // The word count and the first 16 schedule words are cleared for the next block.
        wordIndex = 0;
        for (int j = 0; j < 16; j++) 
        {
            lineIndex[j] = 0;
        }
    }

    
	/**
	 * Rotation sum of x (by 6, 11 and 25) plus the choose function: y's bit where x has a 1 and
	 * z's bit where x has a 0.
	 */
	private static int choose(int x, int y, int z) {
		return ((x >>> 6 | x << 26) ^ (x >>> 11 | x << 21) ^ (x >>> 25 | x << 7))
				   + (x & y ^ ~x & z);
	}
    
	/**
	 * Rotation sum of x (by 2, 13 and 22) plus the majority bit of x, y and z.
	 */
	private static int maj(int x, int y, int z) {
		return ((x >>> 2 | x << 30) ^ (x >>> 13 | x << 19) ^ (x >>> 22 | x << 10))
				   + (x & y ^ x & z ^ y & z);
	}

	/// Builds a Huffman decoding tree from the symbol code lengths;
	/// leaf entries hold 0x8000 | symbol.
    // lengths = symbol code lengths
    // count = number of symbols
    // table = decoding tree
	public static void buildHuffmanTree(byte[] lengths, int count, short[] table) {
		for (int i = 0; i < table.length; i++) {
			table[i] = 0;
		}
		// next free node pair in the table
		short nextFree = 2;
		int node;
		// remaining bits of the code
		int bit;
		
		// code is the current code for a symbol of the current length
		int code = 0;
		// Codes are assigned shortest length first and in symbol order within a length, each one
		// more than the last and doubled when the length grows. Lengths {2, 1, 3, 3} give symbol 1
		// code 0, symbol 0 code 10, symbols 2 and 3 codes 110 and 111. A length of 0 never
		// matches, so that symbol gets no code.
		for (int bitLength = 1; bitLength <= 16; bitLength++) {
			for (short symbol = 0; symbol < count; symbol++) {
				if (lengths[symbol] != bitLength) {
					continue;
				}
				node = 0;
				bit = bitLength - 1;
				// Bits are read from the most significant end. A node's children sit at node and
				// node+1, and a zero entry means that child has not been allocated yet.
				while (true) {
					if ((code & 1 << bit) != 0) {
						node += 1;
					}
					if (bit == 0) {
						break;
					}
					if (table[node] == 0) {
						table[node] = nextFree;
						node = nextFree;
						nextFree += 2;
						bit--;
					} else {
						node = table[node];
						bit--;
					}
				}
				table[node] = (short) (0x8000 | symbol);
				code += 1;
			}
			code <<= 1;
		}
	}
    
    /// base cubed modulo the modulus
    private static int[] cubeMod(int[] base, int[] modulus)
    {
         int[] result = new int[modulus.length];
         int[] product = new int[modulus.length << 1];
         
         // Squares, reduces, keeps the low modulus.length words, then multiplies by base once more
         // and reduces again. multiply adds into product, so it is cleared between the steps; base
         // must have no more words than the modulus.
         multiply(product, base, base);
         mod(product, modulus);
         
         System.arraycopy(product, product.length - result.length, result, 0, result.length);
         for (int k = 0; k < product.length; k++)
             product[k] = 0;
           
           multiply(product, result, base);
           mod(product, modulus);
           System.arraycopy(product, product.length - result.length, result, 0, result.length);
           return result;
    }
    
    
    
    /**
     * Multiplies the second and third arrays as big-endian words and adds the product into the
     * first, which must start zeroed and hold at least the sum of both lengths. Each row's final
     * carry is stored at index j, which no earlier row has written, so storing equals adding.
     */
    public static int[] multiply(int[] theModulus, int[] base, int[] theExponent)
    {
         for (int j = theExponent.length - 1; j >= 0; j--)
         {
              long l1 = theExponent[j] & 0xffffffffL;
              long l2 = 0L;
              int k = base.length - 1;
              for (; k >= 0; k--)
              {
                   long l3 = l1 * (base[k] & 0xffffffffL) + (theModulus[j + k + 1] & 0xffffffffL);
                   l2 += l3;
                   theModulus[j + k + 1] = (int) l2;
                   l2 >>>= 32;
              }
    
          theModulus[j] = (int) l2;
         }
         
         return theModulus;
    }
    
    /**
     * Returns the cached image for label when there is one; otherwise decodes imageBytes, or image
     * entry 5 when they are null or empty, and caches a second decoded copy under label. Decoding
     * failures reach the caller.
     */
    public static Image getImage(String label, byte imageBytes[]) 
    {
        if (imageCache != null && imageCache.containsKey(label))
            return (Image) imageCache.get(label);
        if(imageBytes == null || imageBytes.length == 0) {
            
            imageBytes = readRecordBytes(5);

        }
        Image img2 = Image.createImage(imageBytes, 0, imageBytes.length);
        if (imageCache != null) {
            imageCache.put(label, Image.createImage(imageBytes, 0, imageBytes.length));
        }
        return img2;
    }
    
    /**
     * Joins the items' queries with '&', skipping nulls, items of another form (valueTag) than ff,
     * buttons ('b', 'u', 'e', 'i') other than ff itself, and unchecked checkboxes and radio
     * buttons ('c', 'r'). With ff null every form is included and no button.
     */
    public static String buildQuery(FormItem formItems[], FormItem ff)
    {
        StringBuffer sb = new StringBuffer();
        FormItem ab[] = formItems;
        for(int k = 0; k < ab.length; k++)
        {
            FormItem f2 = ab[k];
            if(f2 == null || ff != null && f2.valueTag != ff.valueTag || (f2.kind == 98 || f2.kind == 117 || f2.kind == 101 || f2.kind == 105) && f2 != ff || (f2.kind == 99 || f2.kind == 114) && !f2.checked)
                continue;
            if(sb.length() > 0)
                sb.append('&');
            sb.append(f2.getQuery());
        }

        return sb.toString();
    }
    
    /**
     * Packs the file fields (kind 85, 'U') that hold data: "I=", then "\1name\1length:" per file,
     * a '\0', then the raw data of every file in the same order. One 3-byte file named "f" gives
     * "I=\1f\13:\0" plus its 3 bytes; no file gives null.
     */
    public static byte[] buildUpload(FormItem formItems[])
    {
        StringBuffer stringBuf = new StringBuffer();
        int fileSize = 0;
        int fileCount = 0;
        byte res[] = null;
        if(formItems != null)
        {
            for(int index = 0; index < formItems.length; index++)
            {
                if(formItems[index] == null || formItems[index].kind != 85 || formItems[index].data == null)
                    continue;
                if(fileCount == 0)
                    stringBuf.append('I').append('=');
                res = formItems[index].data;
                stringBuf.append('\001').append(formItems[index].name).append('\001').append(res.length).append(':');
                fileSize += res.length;
                fileCount++;
            }

        }
        if(fileCount > 0)
        {
            stringBuf.append('\0');
            byte fileInfo[] = stringBuf.toString().getBytes();
            res = new byte[fileInfo.length + fileSize];
            System.arraycopy(fileInfo, 0, res, 0, fileInfo.length);
            int startPos = fileInfo.length;
            for(int index = 0; index < formItems.length; index++)
            {
                if(formItems[index] == null || formItems[index].kind != 85 || formItems[index].data == null)
                    continue;
                System.arraycopy(formItems[index].data, 0, res, startPos, formItems[index].data.length);
                startPos += formItems[index].data.length;
            }

        }
        return res;
    }


	/**
	 * Without it cropImage turns every pixel that is not fully opaque fully transparent.
	 */
	public static boolean alphaBlending;
	/**
	 * Baseline offsets and depth adjustments for the platform fonts, measured by
	 * updateScrollAmount and added by drawText and lineHeight.
	 */
	public static int plainTextOffset;
	public static int globalIndex;
	public static int globalCount;
	public static int[] intTable;
	public static Vector sharedItems;
	public static long lastTime;
	public static int[] valueTable;
	public static String sharedText;
	/**
	 * When set cropImage uses the platform's Image.createImage with a transform.
	 */
	public static boolean imageTransforms;
	public static boolean optionFlag;
	/**
	 * When set fillRect also draws a line along the bottom edge.
	 */
	public static boolean drawBottomLine;
	public static boolean pendingFlag;
	public static int plainAltOffset;
	public static int plainHeightAdjust;
	public static int boldTextOffset;
	public static int boldAltOffset;
	public static int boldHeightAdjust;
	/**
	 * Flags readTag sets when a prefix tag 67 or 43 came before the current tag.
	 */
	public boolean conditional;
	/**
	 * Value from tags 50 and 51, stored at byte 2 of each history entry.
	 */
	public int pageKey;
	public int dataSize;
	public int pageWidth;
	public int formCount;
	public int pageHeight;
	public int lineLength;
	public int linkCount;
	public int fieldCount;
	public int imageCount;
	/**
	 * The current tag byte from readTag, 0 at the end of the stream.
	 */
	public int tagCode;
	public int primaryValue;
	public int secondaryValue;
	public int extraValue;
	public int textLength;
	public String text;
	public boolean checked;
	public PatternMatcher matcher;
	/**
	 * Value stored at byte 0 of each new history entry.
	 */
	public int historyKey;
	public static Object lock;
	public static Font plainFont;

	/**
	 * Decodes image entry pos; a missing or unreadable entry throws inside and gives null.
	 */
	public static final Image loadImage(int pos)
	{
		try {
			byte[] bs = readRecordBytes(pos);
			if (bs.length == 0) return null;
			return Image.createImage(bs, 0, bs.length);
		}
		catch (Exception ex) {
			return null;
		}
	}

	public static byte[] readRecord (int pos, String name)
	{
		byte[] b;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			b = rs.getRecord(pos);
			// record 1 of "r" holds a 4-byte length followed by compressed data
			if (pos == 1 && name.equals("r")) {
				// The output size comes from the record's first four bytes, so the array is ready
				// before inflating.
				int length = readInt(b, 0);
				InputStream is = new InflateStream(new ByteArrayInputStream(b, 4, b.length - 4));
				b = new byte[length];
				is.read(b, 0, length);
				is.close();
			}
		}
		catch(Throwable ex) {
			closeQuietly(rs);
			return null;
		}

		closeQuietly(rs);
		return b;
	}

	/**
	 * Decodes record pos of store "b"; a missing or empty record or a decoding failure gives null.
	 */
	public static final Image loadCachedImage(int pos)
	{
		try {
			byte[] b = readRecord(pos, "b");
			if (b == null || b.length <= 0) return null;
			return Image.createImage(b, 0, b.length);
		}
		catch (Throwable ex) {
			return null;
		}
	}

	/**
	 * Below 1024 in bytes, otherwise whole kilobytes rounded down: 1536 gives "1 kB".
	 */
	public static final String formatSize(long i)
	{
		String s = "";
		if (i < 1024) {
			s = new StringBuffer().append(i).append(" B").toString();
		}
		else {
			i >>= 10;
			s = new StringBuffer().append(i).append(" kB").toString();
		}
		return s;
	}

	/**
	 * Any Throwable from Class.forName, including NoClassDefFoundError, counts as absent.
	 */
	public static boolean classExists(String className) {
		try {
			Class.forName(className);
			return true;
		}
		catch (Throwable e) {
			return false;
		}
	}

	/**
	 * The inverse of encodeOption: "o:x" gives 'x' as an int, characters after the third are
	 * ignored, and anything shorter or without the prefix gives -1.
	 */
	public static final int parseOptionChar (String label)
	{
		if (label == null || label.length() <= 2 || !label.startsWith("o:"))
		    return -1;

		return label.charAt(2);
	}

	public static void startThread(Runnable runnable)
	{
		new Thread(runnable).start();
	}

	public static int identity(int i)
	{
		return i;
	}

	// Renders the sample on a blank image to measure how far the glyphs reach
	// above and below the drawing position.
	public static void updateScrollAmount(boolean bold, String sample)
	{
		Font f = bold ? boldFont : plainFont;
		int width = f.stringWidth(sample);
		int minWidth = f.charWidth(sample.charAt(0));
		int height = f.getHeight() + 10;
		Image img = Image.createImage(width, height);
		Graphics g = img.getGraphics();
		int[] rgbData = new int[width];

		fillRect(g, 0, 0, width, height, 0xFFFFFF);
		img.getRGB(rgbData, 0, 1, 0, 0, 1, 1);
		int color = rgbData[0]; // background colour as the device stores it

		g.setColor(0x000000);
		g.setFont(f);
		// The sample is drawn at y 10, leaving ten blank rows above for ink that reaches over the
		// top.
		g.drawString(sample, 0, 10, 0);

		int greatestY = 0;
		int lowestY = 0;
		boolean painted = false;
		boolean rightBorder = false;
		// Rows are scanned from the bottom up: the first row with ink sets lowestY, a value of 0
		// or below that says how far the ink ends above the image bottom, and each later inked row
		// moves greatestY, ending at minus the topmost inked row.
		for (int y = height - 1; y >= 0; y--)
		{
			img.getRGB(rgbData, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++)
			{
				if (rgbData[x] != color) {
					if (!painted) {
						painted = true;
						lowestY = (y + 1 - height);
					}
					rightBorder = x >= minWidth;
					greatestY = -y;
				}
			}
		}

		// rightBorder ends as the state of the rightmost inked pixel of the topmost inked row; ink
		// past the first char's width there adds one pixel.
		if (rightBorder) greatestY++;
		// The stored values only grow, so after several samples they cover the widest reach; ink
		// starting at row 7 gives an offset of 10 - 7 = 3.
		if (bold) {
			boldHeightAdjust = Math.max(lowestY, boldHeightAdjust);
			boldTextOffset = Math.max(boldTextOffset, greatestY + 10);
		}
		else {
			plainHeightAdjust = Math.max(plainHeightAdjust, lowestY);
			plainTextOffset = Math.max(plainTextOffset, greatestY + 10);
		}
	}

	/**
	 * Creates each bitmap font once when bitmapFonts is set; running out of memory turns
	 * bitmapFonts off, so the text code uses platform fonts instead.
	 */
	public static void releaseMemory()
	{
		if (bitmapFonts)
		{
			try {
				if (plainBitmapFont == null) plainBitmapFont = new DocumentView(false);
				if (boldBitmapFont == null) boldBitmapFont = new DocumentView(true);
			}
			catch (OutOfMemoryError e) {
				System.gc();
				bitmapFonts = false;
			}
		}
	}

	public static final String encodeOption(int c)
	{
		String param = "o:";
		param = new StringBuffer().append(param).append((char)c).toString();
		return param;
	}

	/**
	 * Platform fonts add the measured offset and depth adjustment to their height; bitmap fonts
	 * use their fixed 11-pixel rows, and layouterMode forces the platform metric.
	 */
	public static int lineHeight(Font f, boolean layouterMode) {
		if (!bitmapFonts || layouterMode) {
			int i = f.getHeight();
			if (f == boldFont) return (short)(i + (boldTextOffset + boldHeightAdjust));
			else return (short)(i + (plainTextOffset + plainHeightAdjust));
		}

		return 11;
	}

	/**
	 * Cuts the text to 4096 characters and returns it whole if it fits maxWidth; otherwise returns
	 * the longest prefix that fits together with tail.
	 */
	public static String truncateText (Font font, String text, int maxWidth, boolean layouterMode, String tail)
	{
		if (tail == null) tail = "...";
		String shortText = text.substring(0, Math.min(text.length(), 4096));
		if (textWidth(font, shortText, layouterMode) <= maxWidth) return shortText;

		int rightBorder = maxWidth - textWidth(font, tail, layouterMode);
		char[] charData = shortText.toCharArray();

		// binary search for the longest prefix that still fits
		int lastChar = charData.length;
		int newLen;
		if (charsWidth(font, charData, 0, lastChar, layouterMode) <= rightBorder) {
			newLen = lastChar;
		} else {
			int firstChar = 0;
			int middle = 0;
			// The search keeps firstChar below rightBorder and lastChar at or above it; a middle
			// that still overflows falls back to firstChar.
			while (lastChar - firstChar > 1)
			{
				middle = (lastChar + firstChar) >> 1;
				if (charsWidth(font, charData, 0, middle, layouterMode) >= rightBorder) {
					lastChar = middle;
				} else {
					firstChar = middle;
				}
			}
			if (charsWidth(font, charData, 0, middle, layouterMode) > rightBorder) {
				middle = firstChar;
			}
			newLen = middle;
		}

		text = shortText.substring(0, newLen) + tail;
		return text;
	}

	/**
	 * With imageTransforms set, Image.createImage does the work. Otherwise the region's pixels are
	 * copied here, and only a 270-degree turn is applied; any other transform leaves the pixels as
	 * read.
	 */
	public static Image cropImage(Image image, int x, int y, int w, int h, int transform)
	{
		if (imageTransforms) {
			return Image.createImage(image, x, y, w, h, transform);
		}

		int[] rgbData = new int[w * h];
		image.getRGB(rgbData, 0, w, x, y, w, h);

		int tmp = w;
		if (transform == Sprite.TRANS_ROT270) {
			// turned by 270 degrees: the right column becomes the top row
			int[] turned = new int[w * h];
			for (int i = 0; i < rgbData.length; i++) {
				// Pixel (column c, row r) goes to row w - 1 - c, column r of the h-wide result: a
				// 2 by 1 strip {A, B} becomes a column with B on top and A below.
				turned[(w - 1 - i % w) * h + i / w] = rgbData[i];
			}
			rgbData = turned;
			w = h; h = tmp;
		}

		// without alpha blending, pixels that are not fully opaque become fully transparent
		if (!alphaBlending) {
			for (int i = 0; i < rgbData.length; i++) {
				if ((rgbData[i] >>> 24) != 255) rgbData[i] &= 0x00FFFFFF;
			}
		}

		return Image.createRGBImage(rgbData, w, h, true);
	}

	/**
	 * Drops maxSize rows from the bottom of the source, then scales what is left to deviceHeight
	 * rows, keeping its aspect ratio.
	 */
	public static Image resizeImage(Image image, int maxSize, int deviceHeight)
	{
		int maxH = deviceHeight;
		int origH = image.getHeight() - maxSize;
		int origW = image.getWidth();
		int scaledW =  origW * maxH / origH;
		int scaledH = maxH;
		// One source step per output pixel in 8.8 fixed point, used on both axes: 200 rows down to
		// 100 give 512, two source pixels per output pixel.
		int normStep = (origH << 8) / scaledH;

		int[] rgbData = new int[origW * origH];
		int[] newRgbData = new int[scaledW * scaledH];
		image.getRGB(rgbData, 0, origW, 0, 0, origW, origH);

		// bilinear interpolation in 8.8 fixed point
		for (int y = 0; y < scaledH; y++)
		{
			// dx and dy are fractions in 1/256 steps; the four neighbours are weighted by 255 - d
			// and d, and the sum is divided by 255 squared.
			int y1 = Math.min((y * normStep) >> 8, origH);
			int dy = y * normStep - (y1 << 8);
			for (int x = 0; x < scaledW; x++)
			{
				int x1 = Math.min((x * normStep) >> 8, origW);
				int dx = x * normStep - (x1 << 8);

				int x2 = Math.min((x1 + 1), origW - 1);
				int y2 = Math.min((y1 + 1), origH - 1);

				int a = rgbData[y1 * origW + x1];
				int ab = rgbData[y1 * origW + x2];
				int ba = rgbData[y2 * origW + x1];
				int baab = rgbData[y2 * origW + x2];

				int newPos = x + y * scaledW;
				newRgbData[newPos] = 0;
				// Only the blue, green and red bytes (shifts 0, 8 and 16) are blended; alpha is
				// then set opaque.
				for (int i = 0; i <= 16; i += 8)
				{
					int p = (byteAt(a, i) * (0xFF - dx) * (0xFF - dy)
							+ byteAt(ab, i) *      (dx) * (0xFF - dy)
							+ byteAt(ba, i) * (0xFF - dx) * (dy)
							+ byteAt(baab, i) * (dx) * (dy)) / 65025;

					newRgbData[newPos] += (p << i);
				}
				newRgbData[newPos] |= 0xFF000000;
			}
		}

		return Image.createRGBImage(newRgbData, scaledW, scaledH, true);
	}

	/**
	 * If the URL constraint with 400 characters is rejected with IllegalArgumentException, a plain
	 * box of 200 characters is made instead.
	 */
	public static TextBox createUrlBox() {
		try { return new TextBox(getString(42), "www.", 400, TextField.URL | TextField.NON_PREDICTIVE); }
		catch (IllegalArgumentException e) { }
		return new TextBox(getString(42), "www.", 200, TextField.ANY);
	}

	/**
	 * Bitmap widths apply only outside layouter mode; fontDataFor picks the bold or plain bitmap
	 * font by Font.isBold.
	 */
	public static int textWidth(Font font, String text, boolean layouterMode)
	{
		if (bitmapFonts && !layouterMode) {
			return fontDataFor(font).measureText(text);
		}
		return font.stringWidth(text);
	}

	public static int charsWidth(Font font, char[] text, int offset, int length, boolean layouterMode)
	{
		if (bitmapFonts && !layouterMode) {
			DocumentView bitmap = fontDataFor(font);
			int i = 0;

			for (int j = offset; j < offset + length; j++)
			{
				// Each glyph adds its own width plus the font's bottomMargin, so n characters carry n
				// spacings.
				i += bitmap.buffer[charToGlyph(text[j])] + bitmap.bottomMargin;
			}
			return i;
		}
		return font.charsWidth(text, offset, length);
	}

	private void addHistory(String url) {
		// The new entry goes right after the current one. Index 30 would be a 31st entry, so the
		// oldest entry is removed and the index shifts back to 29.
		currentIndex++;
		// keep at most 30 entries
		if (currentIndex >= 30 && history.size() > 0)
		{
			history.removeElementAt(0);
			currentIndex--;
		}

		char[] chars = url.toCharArray();
		// The first call passes a null buffer only to measure the encoded size. Page is
		// historyKey at 0, pageKey at 2, URL length in chars at 4, encoded chars from 6, and two
		// more bytes at the end.
		byte[] buf = new byte[4 + encodeUtf8(chars, 0, url.length(), null, 6, true) + 2];

		writeShort((short)historyKey, buf, 0);
		writeShort((short)pageKey, buf, 2);

		encodeUtf8(chars, 0, url.length(), buf, 6, false);
		// The length field counts chars, not bytes, so decodeString can size its char array.
		writeShort((short)url.length(), buf, 4);

		// Replaces the entry at the new position or appends one, then drops every later entry, so
		// the forward history is lost.
		if (currentIndex > -1 && currentIndex < history.size()) history.setElementAt(buf, currentIndex);
		else history.addElement(buf);

		for (int i = history.size() - 1; i > currentIndex; i--) // truncate after pos
		{
			history.removeElementAt(i);
		}

		// currentTag equal to currentIndex tells recordHistory this entry is current.
		currentTag = currentIndex;
	}

	/**
	 * The bitmap path draws glyph by glyph with a color slot for the current color over color, and
	 * centering moves x left by half the measured width. The platform path sets the font and moves
	 * y by the measured offset, using the other offset when ascent is set.
	 */
	public static void drawText(Graphics g, Font f, String text, int x, int y, int align, int color, boolean layouterMode, boolean ascent)
	{
		if (bitmapFonts && !layouterMode) {
			DocumentView font = fontDataFor(f);
			int len = text.length();

			if (len == 0) return;

			if ((align & Graphics.HCENTER) != 0) {
				x -= font.measureText(text) >> 1;
			}

			int left = g.getClipX();
			int top = g.getClipY();
			int width = g.getClipWidth();
			int height = g.getClipHeight();

			font.selectSlot(g.getColor(), color);

			for (int i = 0; i < len; i++)
			{
				int cW = font.drawGlyph(g, text.charAt(i), x, y);

				if (x + cW > Integer.MAX_VALUE) {
					font.selectSlot(g.getColor(), color);

					int newX = Integer.MAX_VALUE;
					newX = Math.max(newX, left);

					g.setClip(newX, top, left + width - newX, height);
					--i;
				} else {
					x += cW;
				}
			}
			g.setClip(left, top, width, height);
			return;
		}
		g.setFont(f);
		if (f == plainFont) g.drawString(text, x, y + (ascent ? plainAltOffset : plainTextOffset), align);
		else g.drawString(text, x, y + (ascent ? boldAltOffset : boldTextOffset), align);
	}

	public static void fillRect (Graphics g, int x, int y, int width, int height, int color)
	{
		g.setColor(color);
		g.fillRect(x, y, width, height);
		// draw a line along the bottom edge
		if (drawBottomLine && height > 0 && width > 0) {
			g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		}
	}

	/**
	 * Starts a request on stream. Without a session value it writes a 0 byte and a fresh iv from a
	 * reseeded hashSeed and returns null. With one it writes a 1 byte, 16 hashSeed bytes,
	 * keyBytes, the two-byte key index and lookupBytes, feeding iv and all of these into cipherA
	 * and cipherB, then a 32-byte tag from cipherA masked with the checksum cipher. The returned
	 * stream buffers the body in Transport.pending for flushOutput.
	 */
	public static DataOutputStream openOutput (DataOutputStream stream)
	throws IOException
	{
		outStream = stream;
		Transport.pending.reset();
		int keyIndex = nextNonce();

		if (keyIndex < 0) {
			stream.write(0); // unencrypted
			reseedWith(hashSeed);
			System.arraycopy(hashSeed, 0, iv, 0, 16);
			stream.write(iv);
			return null;
		}

		// 32 extra bytes hold both the header (3 + 16 + keyBytes.length bytes) and the 32-byte tag
		// written over it later.
		byte[] outBytes = new byte[32 + keyBytes.length];
		outBytes[0] = (byte) 1; // flag: encrypted

		System.arraycopy(hashSeed, 0, outBytes, 1, 16);

		System.arraycopy(keyBytes, 0, outBytes, 1 + 16, keyBytes.length);

		outBytes[1 + 16 + keyBytes.length] = (byte) (keyIndex >> 8);
		outBytes[2 + 16 + keyBytes.length] = (byte) keyIndex;
		// Both keyed digests are fed the same bytes; only cipherA's result is written here.
		cipherA.feed(iv, 0, 16);
		cipherB.feed(iv, 0, 16);
		cipherA.feed(outBytes, 0, 3 + 16 + keyBytes.length);
		cipherB.feed(outBytes, 0, 3 + 16 + keyBytes.length);
		stream.write(outBytes, 0, 3 + 16 + keyBytes.length);
		cipherA.feed(lookupBytes, 0, lookupBytes.length);
		cipherB.feed(lookupBytes, 0, lookupBytes.length);
		stream.write(lookupBytes, 0, lookupBytes.length);

		cipherA.mixKey(outBytes, 0);
		// The tag is masked with the checksum cipher's keystream, whose first 1024 bytes nextNonce
		// already spent.
		checksumCipher.crypt(outBytes, 0, 32);
		stream.write(outBytes, 0, 32);
		// Body data goes to Transport.pending, which was reset at the start.
		return new DataOutputStream(Transport.pending);
	}

	public static boolean hasMatch (String pattern, String string)
	{
		return PatternMatcher.match(pattern, string) != null;
	}

	/**
	 * Parses everything after the first ten characters as an int; shorter or non-numeric text
	 * gives -1.
	 */
	public static int parseIdSuffix(String url) {
		try { return Integer.parseInt(url.substring(10, url.length())); }
		catch (Exception e) { }
		return -1;
	}

	/**
	 * Reads one tag byte into tagCode and its operands into primaryValue, secondaryValue,
	 * extraValue, name, text, checked or charBuffer as the tag requires. Prefix tags 43 and 67
	 * read the next tag and then mark it optional or conditional; the nested call clears the flags
	 * first, so they are set after it. Tags 37, 97, 98, 101, 104, 105, 112, 117 and 120 end with a
	 * name and a text string; unknown tags read nothing more.
	 */
	public final void readTag()
	throws IOException
	{
		this.optional = false;
		this.conditional = false;
		this.name = null;
		this.text = null;
		int tag;
		try {
			tag = this.input.readUnsignedByte();
		}
		catch (IOException e) {
			this.tagCode = 0;
			this.dirty2 = false;
			return;
		}
		this.tagCode = (char)tag;
		switch (this.tagCode)
		{
			case 37: case 97: case 98: case 101: case 104: case 105: case 112: case 117:
				break;
			case 43: { // the following tag is optional
				readTag();
				this.optional = true;
				return;
			}
			case 48:
				this.primaryValue = this.input.readUnsignedByte();
				return;
			case 50: { // the rest of the stream is compressed
				// From here input reads through the inflater; the four bytes before it become
				// pageKey.
				this.pageKey = this.input.readInt();
				this.source = new InflateStream(this.source);
				this.input = new DataInputStream(this.source);
				return;
			}
			case 51:
				this.pageKey = this.input.readInt();
				return;
			case 64:
				this.primaryValue = this.input.readUnsignedByte();
				this.secondaryValue = this.input.readUnsignedByte();
				this.name = this.input.readUTF();
				return;
			case 65:
				this.text = this.input.readUTF();
				return;
			case 67: { // the following tag is conditional
				readTag();
				this.conditional = true;
				return;
			}
			case 68: case 82:
				this.primaryValue = this.input.readInt();
				return;
			case 70:
				this.name = this.input.readUTF();
				this.primaryValue = this.input.readUnsignedByte();
				this.input.readUTF();
				return;
			case 73:
				this.primaryValue = this.input.readUnsignedShort();
				this.secondaryValue = this.input.readUnsignedShort();
				this.extraValue = this.input.readUnsignedShort();
				// Tag 73 reads three shorts, then a string decoded into charBuffer with its length
				// in textLength.
				this.textLength = readUtf(this.charBuffer);
				return;
			case 74:
				this.primaryValue = this.input.readUnsignedShort();
				this.secondaryValue = this.input.readUnsignedShort();
				return;
			case 75:
				this.primaryValue = this.input.readUnsignedShort();
				this.secondaryValue = this.input.readUnsignedShort();
				this.extraValue = this.input.readUnsignedShort();
				return;
			case 76: case 80: case 84: case 87: case 90: case 94: case 109:
				this.textLength = readUtf(this.charBuffer);
				return;
			case 77:
				this.text = this.input.readUTF();
				// falls through
			case 78: case 85:
				this.name = this.input.readUTF();
				return;
			case 81: {
				this.dirty2 = false;
				// At tag 81, an inflating source whose mode is -1 has one more byte read.
				boolean skipByte = this.source instanceof InflateStream;
				if (skipByte && ((InflateStream)this.source).mode != -1) skipByte = false;
				if (skipByte) this.input.readByte();
				return;
			}
			default:
				return;
			case 83:
				this.bottomMargin = this.input.readByte();
				this.lineLength = this.input.readInt();
				this.input.readByte();
				return;
			case 88:
				this.input.readUnsignedByte();
				this.input.readUnsignedByte();
				this.extraValue = this.input.readUnsignedShort();
				return;
			case 89:
				this.extraValue = this.input.readUnsignedByte();
				return;
			case 99: case 114:
				// The short is present only when label from readHeader is empty.
				if (this.label.length() == 0) {
					this.primaryValue = this.input.readShort();
				}
				this.name = this.input.readUTF();
				this.text = this.input.readUTF();
				this.checked = this.input.readByte() != 0;
				return;
			case 107:
				this.primaryValue = this.input.readUnsignedByte();
				this.name = this.input.readUTF();
				return;
			case 111:
				this.name = this.input.readUTF();
				this.text = this.input.readUTF();
				this.checked = this.input.readByte() != 0;
				return;
			case 115: {
				this.name = this.input.readUTF();
				byte flag = this.input.readByte();
				// (flag | -flag) >>> 31 is 1 for any nonzero byte and 0 for zero, so checked means
				// flag != 0.
				this.checked = ((flag | -flag) >>> 31 & 1) != 0;
				this.primaryValue = this.input.readShort();
				return;
			}
			case 120:
				// The byte is read signed and then widened as a char, so 0xff gives 0xffff.
				this.primaryValue = (char)this.input.readByte();
				break;
			case 121:
				this.extraValue = this.input.readUnsignedShort();
				return;
			case 122:
				this.primaryValue = this.input.readUnsignedShort();
				return;
		}
		this.name = this.input.readUTF();
		this.text = this.input.readUTF();
	}

	/**
	 * Waits up to ms milliseconds or until notifyOn on the same monitor; ms 0 waits without limit,
	 * and an interrupt ends the wait quietly.
	 */
	public static void waitFor(Object monitor, int ms)
	{
		synchronized (monitor) {
			try { monitor.wait(ms); }
			catch (InterruptedException ex) { }
		}
	}

	/**
	 * Wakes one thread waiting in waitFor on monitor.
	 */
	public static void notifyOn(Object monitor)
	{
		synchronized (monitor) {
			monitor.notify();
		}
	}

	/**
	 * Reads the page header fields in order, skipping three shorts and one int whose values are
	 * not kept. It also sets bufferOffset, colorIndex, cursorY and cursorX from the stream and
	 * reads label, which readTag tests for tags 99 and 114.
	 */
	public final void readHeader()
	throws IOException
	{
		this.dataSize = this.input.readInt();
		this.pageWidth = this.input.readUnsignedShort();
		this.input.readUnsignedShort();
		this.pageHeight = this.input.readUnsignedShort();
		this.lineCount = this.input.readUnsignedShort();
		this.input.readUnsignedShort();
		this.input.readInt();
		this.linkCount = this.input.readUnsignedShort();
		this.imageCount = this.input.readUnsignedShort();
		this.formCount = this.input.readUnsignedShort();
		this.input.readUnsignedShort();
		this.fieldCount = this.input.readUnsignedShort();

		this.bufferOffset = this.input.readUnsignedShort();
		this.colorIndex = this.input.readByte();
		this.cursorY = this.input.readUnsignedShort();
		this.cursorX = this.input.readUnsignedShort();
		this.label = this.input.readUTF();
	}


    public static byte[] resourceData;
    public static byte[] cacheData;
    public static int mode;
    public static int[] sizes;
    public static byte[] scratch;
    public static boolean imagesEnabled;
    /**
     * Set when the frame pass meets a focused 'i' item, so the next image or box gets the focus
     * frame.
     */
    public boolean highlight;
    public static boolean running;
    public static boolean secure;
    public static boolean plainText;
    public static String startPage;
    public static int retryCount;
    private static int[] table;
    public char[] charData;
    public FormItem selectedElement;
    /**
     * Background under the current text, passed to the bitmap font's color slot; paintBackground
     * sets it.
     */
    public int fillColor;
    /**
     * Keyed digest made by initInner and used by setKey and computeMac.
     */
    public DocumentView innerDigest;
    public static Font smallFont;

    // Paints one line of the page, or only its focus marks when isCursorPass is set.
    private void paintElements(Graphics g, int row, int startX, int baseY, boolean isCursorPass, boolean mouseDown)
    {
        Page page = currentPage;
        if (page == null || page.data == null || page.offsets == null)
            return;

        // A pending tip task for another element is cancelled and its tip hidden.
        if (canvas.pendingTask != null && canvas.pendingTask.pos != currentChar)
        {
            canvas.pendingTask.cancel();
            canvas.pendingTask = null;
            canvas.tipShown = false;
        }

        int leftX = startX;
        int fontIndex = -1;
        // position walks the row's bytes in page.data from offsets[row] until offsets[row + 1];
        // each kind byte is followed by its own operands.
        int position = page.offsets[row];

        if (!isCursorPass && !page.tableMode){
            paintBackground(0x00FFFFFF, g, startX, baseY, row);
        }

        // currentX starts after the view's left padding and the row's own indent.
        int currentX = leftX + fontCount + page.leftPads[row];

        while(true)
        {
            char data = (char) page.data[position++];

            if (selectedLink >= 0 && (!page.tableRow && selectedLink < currentPage.rangeStart.length && position >= currentPage.rangeStart[selectedLink] &&
                    position <= currentPage.rangeEnd[selectedLink] || page.tableRow && row >= page.startRows[selectedLink]
                    && row <= page.endRows[selectedLink])) {
                clipDirty = true;
                optional = true;
            } else {
                optional = false;
            }
            switch(data)
            {
                case '%':
                case 'U':
                case 'c':
                case 'i':
                case 'p':
                case 'r':
                case 's':
                case 'u':
                case 'x':
                    if (page.tableRow && optional)
                    {
                        paintBackground(page.bgColor, g, currentX - fontCount, baseY, row);
                    }

                    int reference = readShort(page.data, position);
                    position += 2;
                    FormItem element = page.items[reference];

                    if (data == '%')
                    {
                       currentX++;
                    }

                    if (isCursorPass){
                        if (optional && mouseDown){

                            if (data == 'i')
                            {
                                highlight = true;
                            } else{
                                   drawFrame(g,
                                       currentX + 2,
                                       baseY + 2 + element.valueHeight,
                                       element.getWidth(true) - 4,
                                       element.getHeight() - 4,
                                       0);
                            }
                        }
                    } else{
                        element.paint(g, currentX, baseY, page.heights[row]);
                    }

                    // Pushes the link start onto the lineIndex stack. Items other than 'i' pop it
                    // right away. An 'i' item stays open in pendingImageItem until the next image
                    // or 'J' box closes it.
                    lineIndex[++linkDepth] = page.rangeStart[element.linkIndex];

                    if (data == 'i')
                    {
                        pendingImageItem = element;
                    }
                    else
                    {
                        addRegion(currentX, baseY, element.getWidth(false), page.heights[row], isCursorPass);
                        linkDepth--;
                        currentX += element.getWidth(false);

                        optional = false;
                    }
                    break;
                case 'D':
                    if (!isCursorPass && !page.tableMode)
                    {
                       paintBackground(readInt(page.data, position), g, cursorLeft, baseY, row);
                    }
                    position += 4;
                    break;

                case 'E':
                    optional = false;
                    if (--linkDepth < -1)
                    {
                        linkDepth = -1;
                    }
                    break;
                case 'F':

                    position += readShort(page.data, position);
                    position += 2;
                    position += 1;
                    break;
                case 'I':
                case 'K':
                    position += 2;
                    position += 2;

                    int id = readShort(page.data, position);
                    position += 2;
                    byte alignment = page.data[position];
                    position++;

                    if (data == 'I')
                    {
                        int encLen = readShort(page.data, position);
                        position += 2;
                        position += encLen;
                        int dataLength = readInt(page.data, position);
                        position += 4;
                        position += dataLength;
                    }

                    Image image = page.getImage(id);
                    if (image != null){

                        if ((alignment & 1) != 0){
                            currentX = leftX + (colorIndex - image.getWidth() >> 1);
                        } else if ((alignment & 2) != 0){
                            currentX -= fontCount;
                        }

                        // images shown only when focused (4) or only when not focused (8)
                        if ((alignment & 4) != 0){
                            if (optional) break;
                        } else if ((alignment & 8) != 0){
                            if (!optional) break;
                        }

                        if ((alignment & 16) != 0) {
                            currentX = leftX + viewWidth - image.getWidth();
                        } else if ((alignment & 32) != 0) {
                            currentX = leftX + fontCount;
                        }

                        int top = baseY;
                        baseY += page.heights[row] - image.getHeight() >> 1;

                        if (isCursorPass && !page.tableRow){
                            if (optional && mouseDown || mouseDown && highlight){

                                drawFrame(g, currentX - 1, baseY - 1, image.getWidth() + 2, image.getHeight() + 2, leadingOffset());
                                highlight = false;

                                if (canvas.pendingTask == null && page.getKind(currentChar) == 90){
                                    canvas.pendingTask = new CanvasTask(canvas, 13);
                                    canvas.pendingTask.pos = currentChar;
                                    canvas.tipShown = true;
                                    canvas.timer.schedule(canvas.pendingTask, 2500);
                                }

                                if (canvas.tipShown && !canvas.tipHidden && page.getKind(currentChar) == 90){
                                    try{
                                        String tip = getString(120);

                                        String tipValue = page.getText(currentChar);
                                        String nullTerminated = tipValue.substring(0, tipValue.indexOf((char) 0));

                                        int tipWidth = textWidth(smallFont, tip, true);
                                        int fileWidth = textWidth(smallFont, nullTerminated, true);

                                        if (fileWidth > tipWidth){
                                            tipWidth = fileWidth;
                                        }

                                        int tipX = currentX + image.getWidth() - tipWidth;
                                        int tipY = baseY + image.getHeight() - (lineHeight(smallFont, true) << 1);

                                        int tipCenter = tipX + currentX + image.getWidth() >> 1;

                                        int savedColor = g.getColor();

                                        int tipText = palette[35];
                                        int shadow = palette[36];

                                        if (tipText == shadow){
                                            tipText = 0xFFFFFF;
                                            shadow = 0;
                                        }

                                        fillRect(g, tipX, tipY, tipWidth + 1, (lineHeight(smallFont, true) << 1) + 1, tipText);
                                        g.setColor(shadow);

                                        drawText(g, smallFont, tip, tipCenter, tipY, Graphics.TOP | Graphics.HCENTER, 11277844, true, true);
                                        drawText(g, smallFont, nullTerminated, tipCenter, tipY + lineHeight(smallFont, true), Graphics.TOP | Graphics.HCENTER, 11277844, true, false);

                                        g.setColor(savedColor);
                                    } catch (Throwable ignored){
                                    }
                                }
                            }
                        } else if (image != null){
                            g.drawImage(image, currentX, baseY, Graphics.TOP | Graphics.LEFT);
                        }

                        if (pendingImageItem != null)
                        {
                            optional = false;
                            addRegion(currentX, baseY, pendingImageItem.getWidth(false), pendingImageItem.getHeight(), isCursorPass);
                            linkDepth--;
                            pendingImageItem = null;
                        }
                        else if (!page.tableRow)
                        {
                            addRegion(currentX, baseY, image.getWidth(), image.getHeight(), isCursorPass);
                        }

                        currentX += image.getWidth();
                        baseY = top;
                    }
                    break;
                case 'J':
                    int width = readShort(page.data, position);
                    position += 2;
                    int height = readShort(page.data, position);
                    position += 2;

                    if (width > 38 || height > 38)
                    {
                        currentX = leftX + (colorIndex - width >> 1);
                    }

                    g.setColor(palette[25]);
                    g.drawRect(currentX, baseY, width - 1, height - 1);

                    if (isCursorPass && !page.tableRow && (optional && mouseDown || mouseDown && highlight))
                    {
                        drawFrame(g, currentX - 1, baseY - 1, width + 2, height + 2, leadingOffset());
                        highlight = false;
                    }

                    if (pendingImageItem != null)
                    {
                        optional = false;
                        addRegion(currentX, baseY, pendingImageItem.getWidth(false), pendingImageItem.getHeight(), isCursorPass);
                        linkDepth--;
                        pendingImageItem = null;
                    }
                    else if (!page.tableRow)
                    {
                        addRegion(currentX, baseY, width, height, isCursorPass);
                    }

                    currentX += width;
                    break;
                case 'L':
                case 'P':
                case 'W':
                case 'Z':
                case '^':
                case 'm':
                    lineIndex[++linkDepth] = position - 1;

                    if (page.tableRow){
                        int rowNumber = page.findItemIndex(position - 1);
                        int rowHeight = 0;
                        if (rowNumber >= 0){
                            for (int rowCount = page.startRows[rowNumber]; rowCount <= page.endRows[rowNumber]; rowCount++){
                                rowHeight += page.heights[rowCount];
                            }
                        }
                        int selectionWidth = viewWidth;

                        addRegion(currentX - fontCount, baseY, selectionWidth, rowHeight, isCursorPass);

                        if (optional){
                            if (page.tableMode){
                            int selectX = currentX - fontCount;

                                if (closing)
                                    selectionWidth -= retryLimit;

                                fillGradient(g, selectX, baseY, selectionWidth, rowHeight, palette[7], palette[8]);
                            } else paintBackground(page.bgColor, g, currentX - fontCount, baseY, row);
                        }
                    }

                    position += readShort(page.data, position) + 2;
                    break;
                case 'R':
                    int colouredLine = readInt(page.data, position);
                    position += 4;

                    g.setColor(colouredLine);
                    g.drawLine(currentX, baseY + 1, closing ?
                            viewWidth - retryLimit  - 2 : viewWidth - 2, baseY + 1);
                    break;
                case 'T':
                    int numChars = readShort(page.data, position);
                    position += 2;

                    int textWidth = readShort(page.data, position);
                    position += 2;

                    int length = decodeUtf8(page.data, position, textWidth, textBuffer);
                    position += textWidth;

                    if (fontIndex != -1 && page.fonts != null && page.fonts[fontIndex] != null)
                    {
                        g.setFont(page.fonts[fontIndex]);
                        g.setColor(page.fontColors[fontIndex]);

                        int lineHeight = lineHeight(page.fonts[fontIndex], page.noWrap);

                        if (numChars >= 255)
                        {
                            numChars = charsWidth(page.fonts[fontIndex], textBuffer, 0, length, page.noWrap);
                        }

                        final int savedBaseY = baseY;
                        baseY += page.heights[row] - lineHeight >> 1;

                        if (isCursorPass == optional && !mouseDown || page.tableRow)
                        {
                            int previousFillColor = fillColor;
                            if (optional)
                            {
                                if (!page.tableRow)
                                {
                                    if (page.getKind(currentChar) == 80) {
                                        fillColor = palette[11];
                                        fillRect(g, currentX - 1, baseY, numChars + 2, lineHeight, palette[11]);
                                        g.setColor(palette[12]);
                                    } else {
                                        fillColor = palette[10];
                                        fillRect(g, currentX - 1, baseY, numChars + 2, lineHeight, palette[10]);
                                        g.setColor(palette[12]);
                                    }
                                }
                                else
                                {
                                    if (!page.tableMode)
                                   {
                                       paintBackground(page.bgColor, g, currentX - fontCount, baseY, row);
                                   }
                                    g.setColor(page.backColor);
                                }
                            }
                            if (bitmapFonts && !page.noWrap) {
                                DocumentView renderer = fontDataFor(page.fonts[fontIndex]);
                                renderer.selectSlot(g.getColor(), fillColor);

                                char[] cs = textBuffer;
                                int p = currentX;
                                for (int j = 0; j < length; j++)
                                {
                                   p += renderer.drawGlyph(g, cs[j], p, baseY);
                                }
                            }
                            else if (plainText) {
                                g.drawString(new String(textBuffer, 0, length), currentX,
                                        baseY + (page.fonts[fontIndex] == boldFont ? boldTextOffset : plainTextOffset),
                                        Graphics.TOP | Graphics.LEFT);
                            }
                            else {
                                g.drawChars(textBuffer, 0, length, currentX,
                                        baseY + (page.fonts[fontIndex] == boldFont ? boldTextOffset : plainTextOffset),
                                        Graphics.TOP | Graphics.LEFT);
                            }

                            if (optional)
                            {
                                fillColor = previousFillColor;
                            }
                        }

                        if (!page.tableRow)
                        {
                            addRegion(currentX, baseY, numChars, lineHeight, isCursorPass);
                        }

                        currentX += numChars;
                        baseY = savedBaseY;
                    }
                    break;
                case 'Y':
                    fontIndex = page.data[position] & 0xFF;
                    position++;
                    break;
                case 'h':
                    position += 2;
                    break;
                case 'y':
                    fontIndex = readShort(page.data, position);
                    position += 2;
                    break;
                case 'z':
                    currentX += readShort(page.data, position);
                    position += 2;
                    break;
            }

            if (page == null || page.offsets == null || position >= page.offsets[row + 1])
            {
                break;
            }
        }
    }

    // Reduces the big-endian word array value modulo divisor, in place, by subtracting
    // the divisor shifted left one bit position at a time.
    public static void mod(int[] value, int[] divisor)
    {
        // The start indices are taken from countTrailing. If the divisor has more significant
        // words, wordShift is negative, the loop never runs and value is left unchanged. A 3-word
        // value and a 1-word divisor give shifts 64 down to 0, which is 65 passes.
        int valueStart = value.length - countTrailing(0, value);
        int divisorStart = divisor.length - countTrailing(0, divisor);
        int wordShift = value.length - valueStart - (divisor.length - divisorStart);
        int[] shifted = new int[divisor.length - divisorStart + wordShift];
        for (int bitShift = wordShift << 5; bitShift >= 0; bitShift--)
        {
            int words = bitShift >>> 5;
            int bits = bitShift & 0x1f;
            int length = divisor.length - divisorStart;
            if (bits == 0)
            {
                System.arraycopy(divisor, divisorStart, shifted, shifted.length - length - words, length);
            }
            else
            {
                int carryShift = 32 - bits;
                int high;
                if ((high = divisor[divisorStart] >>> carryShift) != 0)
                {
                    words++;
                }
                int index = shifted.length - length - words;
                if (high != 0)
                {
                    shifted[index++] = high;
                }
                int previous = divisor[divisorStart];
                for (int j = divisorStart + 1; j < divisor.length; j++)
                {
                    int next = divisor[j];
                    shifted[index++] = previous << bits | next >>> carryShift;
                    previous = next;
                }
                shifted[index] = divisor[length + divisorStart - 1] << bits;
            }
            int shiftedStart = shifted.length - length - words;
            while (true)
            {
                int valueIndex = value.length - countTrailing(valueStart, value);
                int shiftedIndex = shifted.length - countTrailing(shiftedStart, shifted);
                if (value.length - valueIndex != shifted.length - shiftedIndex)
                {
                    if (value.length - valueIndex - (shifted.length - shiftedIndex) < 0)
                    {
                        break;
                    }
                }
                else
                {
                    for (; valueIndex < value.length - 1 && value[valueIndex] == shifted[shiftedIndex]; valueIndex++, shiftedIndex++) {}
                    if ((int) ((value[valueIndex] & 0xffffffffL) - (shifted[shiftedIndex] & 0xffffffffL) >> 63) < 0)
                    {
                        break;
                    }
                }
                int target = value.length - 1;
                int source = shifted.length - 1;
                int borrow = 0;
                long difference;
                do
                {
                    difference = (value[target] & 0xffffffffL) - (shifted[source--] & 0xffffffffL) + borrow;
                    value[target--] = (int) difference;
                    borrow = (int) (difference >> 63);
                } while (source >= shiftedStart);
                while (target >= valueStart && difference < 0L)
                {
                    difference = (value[target] & 0xffffffffL) + borrow;
                    value[target--] = (int) difference;
                }
            }
        }
    }

    private void paintBackground(int color, Graphics g, int x, int y, int row)
    {
        int w = viewWidth;

        if (closing)
        {
            w -= retryLimit;
        }

        int h = Math.min(currentPage.heights[row], g.getClipY() + g.getClipHeight() - y);

        fillColor = color;
        fillRect(g, x, y, w, h, color);
    }

    private void addWord(byte[] bytes, int offset)
    {
        lineIndex[wordIndex++] = (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16 | (bytes[offset + 2] & 0xFF) << 8 | bytes[offset + 3] & 0xFF;
        if (wordIndex == 16)
        {
            processBlock();
        }
    }

    private synchronized void updateCursor(boolean indeterminate)
    {
        if (currentPage == null || currentPage.heights == null || currentPage.positions == null)
        {
            return;
        }

        if (indeterminate || canvas.hasPointerEvents())
        {
            canvas.repaint();
            return;
        }

        final int firstRow = currentPage.findItemIndex(currentChar);
        final int lastRow = currentPage.findItemIndex(lastIndex);

        final int topRow = Math.min(currentPage.getRowHeight(firstRow), currentPage.getRowHeight(lastRow));
        final int bottomRow = Math.max(currentPage.rowEnd(firstRow), currentPage.rowEnd(lastRow));

        if (topRow < 0 || bottomRow < 0)
        {
            canvas.repaint();
            return;
        }

        final int paddingY = currentPage.tableRow ? 0 : 3;
        final int topY = currentPage.positions[topRow] - currentPage.heights[topRow] - paddingY;
        final int bottomY = currentPage.positions[bottomRow] + paddingY;
        final int cursorX1 = viewWidth - (closing ? retryLimit : 0);

        canvas.repaint(cursorLeft, originY + topY + scrollOffset, cursorX1, bottomY - topY);
    }

    private void finishDigest(byte[] output, int offset)
    {
        // Taken before padding so that padding bytes are not counted. As an int, it is right only
        // for strings below 2^28 bytes.
        int bitLength = byteCount << 3;
        updateByte(-128);
        while (bufferOffset != 0)
        {
            updateByte(0);
        }
        if (wordIndex > 14)
        {
            processBlock();
        }

        lineIndex[15] = bitLength;
        processBlock();

        writeInt(hashA, output, offset);
        writeInt(hashB, output, offset + 4);
        writeInt(dragY, output, offset + 8);
        writeInt(cursorX, output, offset + 12);
        writeInt(viewWidth, output, offset + 16);
        writeInt(boxCount, output, offset + 20);
        writeInt(fontCount, output, offset + 24);
        writeInt(colorIndex, output, offset + 28);

        resetState();
    }

    private void initInner(byte[] data, int offset)
    {
        innerDigest = new DocumentView(data, offset);
    }

    private void setKey(byte[] key, int len)
    {
        for (int j = len; j < 64; j++)
        {
            blockBuffer[j] = 0;
        }
        System.arraycopy(key, 0, blockBuffer, 0, Math.min(64, len));
        innerDigest.feed(blockBuffer, 0, 64);
        innerDigest.mixKey(block, 0);
    }

    private void computeMac(byte[] msg, int len)
    {
        innerDigest.feed(block, 0, 32);
        innerDigest.feed(blockBuffer, 0, 64);
        innerDigest.mixKey(msg, len);
        innerDigest.feed(block, 0, 32);
        innerDigest.mixKey(block, 0);
    }

    private void resetState()
    {
        byteCount = 0;
        bufferOffset = 0;
        for (int i = 0; i < blockBuffer.length; i++)
        {
            blockBuffer[i] = 0;
        }
        wordIndex = 0;
        for (int i = 0; i < lineIndex.length; i++)
        {
            lineIndex[i] = 0;
        }

        // SHA-256 initial hash values
        hashA = 1779033703;
        hashB = -1150833019;
        dragY = 1013904242;
        cursorX = -1521486534;
        viewWidth = 1359893119;
        boxCount = -1694144372;
        fontCount = 528734635;
        colorIndex = 1541459225;
    }
}
