/*
 * Checks the settings record and the record store helpers of DocumentView. Static fields, private
 * ones included, are read and written by name through reflection. The round trip puts a distinct
 * value in every slot, saves, overwrites each slot with another value, loads, and expects the
 * saved values back. The other tests write small record stores directly and check the readers on a
 * short settings record, on added and replaced records, and on a compressed record.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class StorageTest
{
    /**
     * setAccessible lets these helpers reach private static fields; a wrong name throws
     * NoSuchFieldException.
     */
    static Object get(String name) throws Exception
    {
        Field f = DocumentView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception
    {
        Field f = DocumentView.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    // every slot of the settings record, under the name both the writer and the reader use
    static final String[] SLOTS = { "serverUrl", "useHttp", "autoLogin", "savePassword", "fieldsLocked", "confirmExit",
        "showStatusBar", "searchEnabled", "rotateScreen", "viewportX", "viewportY", "savedWidth", "savedHeight",
        "memoryBudget", "trafficOut", "displayName", "searchProvider", "selectedServer", "historySize", "bitmapFonts",
        "imageMode", "startPageId", "lastPageId", "textEncoding", "homePageId", "skinName", "visitCount",
        "keypadShortcuts", "foldTotal", "foldCount", "animated", "debugMode", "checksum", "termsAccepted" };

    @Test
    public void settingsComeBackUnderTheirNames() throws Exception
    {
        TestSupport.start();
        Object[] saved = new Object[SLOTS.length];
        Object[] before = new Object[SLOTS.length];
        for (int i = 0; i < SLOTS.length; i++)
        {
            Object v = before[i] = get(SLOTS[i]);
            // Each slot gets a value unlike its starting one: a flipped boolean, "s" plus the
            // index for a String, 1000 plus the index for a Long, and for an Integer 7 at indexes
            // that are multiples of 5, else 100 plus the index. For example, serverUrl at index 0
            // becomes "s0", and an Integer slot at index 12 would become 112. Other types keep
            // their value.
            saved[i] = v instanceof Boolean ? (Object) !(Boolean) v : v instanceof String ? "s" + i : v instanceof Long ? (Object) (1000L + i)
                : v instanceof Integer ? (Object) (i % 5 == 0 ? 7 : 100 + i) : v;
            set(SLOTS[i], saved[i]);
        }
        DocumentView.labels[0] = "label0";
        DocumentView.labels[1] = "label1";
        BrowserCanvas.layoutMode = 3;
        // Fills the first 16 bytes of the existing iv array in place.
        System.arraycopy(new byte[] { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5, 6 }, 0, DocumentView.iv, 0, 16);
        set("keyBytes", new byte[] { 4, 5 });
        set("cachedWordsA", new int[] { 11 });
        set("cachedWordsB", new int[] { 22, 33 });
        DocumentView.saveSettings();

        for (int i = 0; i < SLOTS.length; i++)
        {
            // Every slot now gets a value different from the saved one (the boolean flipped back,
            // an empty String, 0L or 0), so the asserts below pass only if loadSettings restores
            // each slot.
            Object v = saved[i];
            set(SLOTS[i], v instanceof Boolean ? (Object) !(Boolean) v : v instanceof String ? "" : v instanceof Long ? (Object) 0L : (Object) 0);
        }
        DocumentView.labels[0] = DocumentView.labels[1] = null;
        BrowserCanvas.layoutMode = 0;
        // The saved bytes are copied before the array is zeroed, because the comparison after
        // loading needs them.
        byte[] ivSaved = DocumentView.iv.clone();
        java.util.Arrays.fill(DocumentView.iv, (byte) 0);
        set("cachedWordsA", new int[0]);
        DocumentView.loadSettings();

        for (int i = 0; i < SLOTS.length; i++) assertEquals(SLOTS[i], saved[i], get(SLOTS[i]));
        assertEquals("label0", DocumentView.labels[0]);
        assertEquals("label1", DocumentView.labels[1]);
        assertEquals(3, BrowserCanvas.layoutMode);
        assertArrayEquals(ivSaved, DocumentView.iv);
        assertArrayEquals(new byte[] { 4, 5 }, (byte[]) get("keyBytes"));
        assertArrayEquals(new int[] { 11 }, (int[]) get("cachedWordsA"));
        assertArrayEquals(new int[] { 22, 33 }, (int[]) get("cachedWordsB"));
        // The emulator and DocumentView's statics are shared with the other tests in the same JVM,
        // so the starting slot values are put back.
        for (int i = 0; i < SLOTS.length; i++) set(SLOTS[i], before[i]);
    }

    @Test(timeout = 10000)
    public void aShortSettingsRecordIsIgnored() throws Exception
    {
        TestSupport.start();
        // an older layout that ends before the bytes it skips
        assertTrue(DocumentView.writeRecordStore("s", new byte[] { 1, 0 }, null));
        try
        {
            // The test passes when loadSettings returns without throwing within the 10-second
            // timeout. The store is deleted either way, so later loads do not find it.
            DocumentView.loadSettings();
        }
        finally
        {
            RecordStore.deleteRecordStore("s");
        }
    }

    @Test
    public void recordStoreHelpersRoundTrip() throws Exception
    {
        TestSupport.start();
        assertTrue(DocumentView.writeRecordStore("test", new byte[] { 1 }, null));
        // Id -1 adds a new record, which gets id 2 after the first one. Passing an existing id
        // replaces that record and returns the same id.
        assertEquals(2, DocumentView.saveRecord(-1, new byte[] { 2 }, "test", false));
        assertEquals(2, DocumentView.saveRecord(2, new byte[] { 3 }, "test", false));
        // The records come back as byte arrays in id order, and record 2 holds the bytes that
        // replaced it.
        Vector records = DocumentView.openRecords("test");
        assertEquals(2, records.size());
        assertArrayEquals(new byte[] { 1 }, (byte[]) records.elementAt(0));
        assertArrayEquals(new byte[] { 3 }, (byte[]) records.elementAt(1));
        // writing again replaces the store
        Vector two = new Vector();
        two.addElement(new byte[] { 5 });
        assertTrue(DocumentView.writeRecordStore("test", null, two));
        assertEquals(1, DocumentView.openRecords("test").size());
    }

    @Test
    public void compressedRecordIsInflatedByReadRecord() throws Exception
    {
        TestSupport.start();
        byte[] data = "a record that is stored compressed, compressed, compressed".getBytes("UTF-8");
        byte[] packed = TestSupport.deflate(data, 9);
        byte[] record = new byte[4 + packed.length];
        // The four leading bytes are 0, 0, 0 and the unpacked length, which fits in the last byte
        // here; the raw DEFLATE output follows them.
        record[3] = (byte) data.length;
        System.arraycopy(packed, 0, record, 4, packed.length);
        // The store is new, so this first record gets id 1, the id readRecord is asked for.
        RecordStore store = RecordStore.openRecordStore("r", true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
        try
        {
            assertArrayEquals(data, DocumentView.readRecord(1, "r"));
        }
        finally
        {
            RecordStore.deleteRecordStore("r");
        }
    }
}
