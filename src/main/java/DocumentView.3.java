import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DocumentView
{

    private static int bitCounter;
    private static int[] cachedWordsA;
    private static int[] cachedWordsB;
    private static DocumentView cachedProxy;
    public static byte hashSeed[];
    private static int nonce;
    public static DocumentView cipherA;
    public static DocumentView cipherB;
    public static DocumentView checksumCipher;
    public static DocumentView cipherD;
    public static int connectionMode;
    public DocumentView hasher;
    public byte blockBuffer[];
    public byte buffer[];
    public static final int tableA[];

    public int frameRate;
    public int firstRow;
    public int depth2;
    public DataInputStream dataIn;
    public InputStream inputStream;
    public char[] charBuffer;
    public static String fallbackUrls[];
    public static String homeUrl;
    public static byte savedBytes[];
    public static MuxStream muxStream;
    public static byte lookupBytes[];
    public static byte keyBytes[];
    public static byte largeKey[];
    public static byte dataBytes[];
    public static int bufferSize;
    public static int heights[];
    public static int palette[];
    public static boolean flags[];
    public static Image images[];
    public byte buffer2[];
    public static boolean busy;
    public static boolean enabled2;
    public static String messages[];
    public static boolean finished;
    public static DocumentView defaultInstance;
    public static long checksum;
    public static long lastTick;
    public static long clockOffset;
    public static int sessionCounter;
    public int bottomMargin;
    public int currentChar;
    public int cursorIndex;
    public ViewCanvas canvas;
    public int lineIndex[];
    public int lastIndex;
    public FormItem formItem;
    public Object objects[];
    public static Object lockObject;
    public boolean dirty2;
    public static boolean dirty3;
    public PageModel document;
    public Vector clickRegions;
    public PageModel pageCode;

    public static void reseed(int seed)
    {
        byte seedBytes[] = intToBytes(seed);
        defaultInstance.updateBlock(seedBytes, 0, seedBytes.length);
    }

    public static void reseedWith(byte extraSeed[])
    {
        reseed(bitCounter++);
        defaultInstance.finishDigest(extraSeed, 0);
        defaultInstance.updateBlock(extraSeed, 0, 32);
        cachedProxy.initInner(extraSeed, 0);
        cachedProxy.updateByte(keyBytes, keyBytes.length);
        cachedProxy.computeMac(extraSeed, 0);
    }

    public final void feed(byte bytes[], int offset, int length)
    {
        hasher.updateBlock(bytes, offset, length);
    }

    public static void reseedFromClock()
    {
        reseed((int)System.currentTimeMillis());
    }

    public static synchronized void validate()
    {
        // valid only up to 21 days before the stored time
        if(checksum < System.currentTimeMillis() || checksum - 1814400000L > System.currentTimeMillis() || cachedWordsB.length == 0)
        {
            resetState();
            return;
        }
        if(cachedWordsA.length > 0)
        {
            DocumentView lb = new DocumentView(0, 0);
            byte raw[];
            if((raw = toBytes(transformWords(cachedWordsA, tableA)))[0] != 0 || raw[1] != 1 || raw[raw.length - 32 - 1] != 0)
            {
                resetState();
                return;
            }
            for(int i = 2; i < raw.length - 32 - 2; i++)
                if(raw[i] != -1)
                {
                    resetState();
                    return;
                }

            lb.updateBlock(intToBytes((int)(checksum >> 32)), 0, 4);
            lb.updateBlock(intToBytes((int)checksum), 0, 4);
            lb.updateBlock(toBytes(cachedWordsB), 0, cachedWordsB.length << 2);
            lb.finishDigest(raw, 0);
            for(int i = 0; i < 32; i++)
                if(raw[i] != raw[i + raw.length - 32])
                {
                    resetState();
                    return;
                }

            cachedWordsA = new int[0];
        }
        if(lookupBytes == null && cachedWordsB.length > 0)
        {
            reseedWith(DocumentView.hashSeed);
            byte raw[] = new byte[cachedWordsB.length << 2];
            reseedWith(raw);
            raw[0] = 0;
            raw[1] = 2;
            // padding bytes must be non-zero
            for(int i = 2; i < raw.length - 32; i++)
            {
                for(; raw[i] == 0; cachedProxy.computeMac(raw, i));
            }

            raw[raw.length - 32 - 1] = 0;
            cachedProxy.computeMac(raw, raw.length - 32);
            cachedProxy.finishDigest(raw, raw.length - 32);
            lookupBytes = toBytes(transformWords(toInts(raw, raw.length), cachedWordsB));
            nonce = 0;
        }
    }

    // big-endian
    private static byte[] toBytes(int ints[])
    {
        byte bytes[];
        for(int i = (bytes = new byte[ints.length << 2]).length; --i >= 0; bytes[i] = (byte)(ints[i >> 2] >> 8 * (3 - i % 4)));
        return bytes;
    }

    // big-endian
    public static int[] toInts(byte bytes[], int count)
    {
        int ints[];
        for(int i = (ints = new int[count >> 2]).length; --i >= 0; ints[i] = (bytes[i << 2] << 24 | (bytes[(i << 2) + 1] & 0xff) << 16 | (bytes[(i << 2) + 2] & 0xff) << 8 | bytes[(i << 2) + 3] & 0xff));
        return ints;
    }

    public final void setCurrentChar(int cursorPos)
    {
        lastIndex = currentChar;
        currentChar = cursorPos;
        if(pageCode != null)
        {
            cursorIndex = pageCode.findItemIndex(currentChar);
            if(cursorIndex >= 0)
                pageCode.currentRow = cursorIndex;
        }
    }

    public static synchronized void loadState(byte keyBuffer[], int wordsA[], int wordsB[], 
            long tick)
    {
        resetState();
        DocumentView.keyBytes = keyBuffer;
        cachedWordsA = wordsA;
        cachedWordsB = wordsB;
        checksum = tick;
    }

    public static synchronized int nextNonce()
    {
        if(lookupBytes == null)
            return -1;
        byte seed[];
        (seed = new byte[1024])[0] = (byte)(nonce >> 16);
        seed[1] = (byte)(nonce & 0xff);
        cachedProxy.updateByte(seed, 2);
        cachedProxy.computeMac(seed, 0);
        cipherA = new DocumentView(seed, 0);
        cachedProxy.computeMac(seed, 0);
        cipherB = new DocumentView(seed, 0);
        cachedProxy.computeMac(seed, 0);
        checksumCipher = new DocumentView(seed);
        checksumCipher.crypt(seed, 0, 1024);
        cachedProxy.computeMac(seed, 0);
        cipherD = new DocumentView(seed);
        cipherD.crypt(seed, 0, 1024);
        connectionMode = 0;
        return (short)nonce++;
    }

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
        System.arraycopy(key, offset, blockBuffer, 0, 32);
        System.arraycopy(key, offset, buffer, 0, 32);
        for(int j = 0; j < 64; j++)
        {
            buffer[j] ^= 0x36;
            blockBuffer[j] ^= 0x5c;
        }

        hasher.updateBlock(buffer, 0, 64);
    }

    public DocumentView(InputStream stream)
        throws IOException
    {
        dirty2 = true;
        blockBuffer = new byte[1536];
        inputStream = stream;
        dataIn = new DataInputStream(stream);
        dataIn.readUnsignedByte();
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
            j = j + blockBuffer[l] + bytes[k] & 0xff;
            byte tmp = blockBuffer[l];
            blockBuffer[l] = blockBuffer[j];
            blockBuffer[j] = tmp;
            k = (k + 1) % 32;
        }

    }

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

    public DocumentView(boolean flag)
    {
        bottomMargin = 1;
        if(dataBytes == null)
        {
            dataBytes = new byte[225];
            largeKey = new byte[225];
            DataInputStream stream = null;
            try
            {
                // first table is delta-coded, second is stored relative to the first
                byte sum = 0;
                stream = openStream(0);
                for(int i = 0; i < 225; i++)
                    dataBytes[i] = sum += stream.readByte();

                for(int i = 0; i < 225; i++)
                    largeKey[i] = (byte)(dataBytes[i] + stream.readByte());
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
        if(flag)
        {
            image = loadImage(6);
            buffer = largeKey;
            bottomMargin = 0;
            currentChar = 4;
        } else
        {
            image = loadImage(7);
            buffer = dataBytes;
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
        buffer2 = new byte[firstRow * frameRate];
        int k = 0;
        for(int i3 = pixels.length; k < i3; k++)
            buffer2[k] = (byte)(7 - (pixels[k] & 0xff) / 32);

        blockBuffer = new byte[225];
        block = new byte[225];
        byte l = 0;
        byte i1 = 0;
        for(int j1 = 0; j1 < 225; j1++)
        {
            if(l + buffer[j1] >= firstRow)
            {
                l = 0;
                i1++;
            }
            blockBuffer[j1] = (byte)l;
            block[j1] = (byte)i1;
            l += buffer[j1];
        }

        buffer[0] -= bottomMargin;
    }

    private int leadingOffset()
    {
        return pageCode.getType(currentChar) != 90 ? 0 : 19;
    }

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

    private int measureText(String s)
    {
        int i = 0;
        int j = s.length();
        String s1 = s;
        DocumentView lb = this;
        j = Math.min(j, s1.length());
        for(int k = 0; k < j; k++)
            i += lb.buffer[charToGlyph(s1.charAt(k))] + lb.bottomMargin;

        return i;
    }

    private int drawGlyph(Graphics graphics, int i, int j, int k)
    {
        if((i = charToGlyph(i)) != 0)
        {
            byte row = block[i];
            DocumentView lb = this;
            if(currentFrameSet.images[row] == null)
            {
                int i1 = 11 * lb.firstRow;
                int j1 = row * i1;
                for(int k1 = 0; k1 < i1; k1++)
                    heights[k1] = lb.currentFrameSet.colors[lb.buffer2[k1 + j1]];

                lb.currentFrameSet.images[row] = Image.createRGBImage(heights, lb.firstRow, 11, false);
            }
            graphics.drawRegion(lb.currentFrameSet.images[row], blockBuffer[i], 0, buffer[i], 11, 0, j, k, 0);
        }
        return buffer[i] + bottomMargin;
    }

    private void addRegion(int i, int j, int k, int l, boolean flag)
    {
        DocumentView lb = this;
        int i1;
        for(i1 = depth2; i1 >= 0; i1--)
        {
            int j1 = lb.lineIndex[i1];
            if(i1 != 0 && (lb.pageCode.getType(j1) == 80 || lb.pageCode.getType(j1) == 90))
                continue;
            i1 = j1;
            break;
        }

        if(i1 != -1 && !flag && ((Canvas) (canvas)).hasPointerEvents())
        {
            int region[] = {
                i, j, k, l, i1
            };
            clickRegions.addElement(region);
        }
    }

    private void selectSlot(int i, int j)
    {
        if(currentFrameSet != null && currentFrameSet.key == i && currentFrameSet.count == j)
            return;
        for(int k = 0; k < currentChar; k++)
        {
            if(i != frameSets[k].key || j != frameSets[k].count)
                continue;
            currentFrameSet = frameSets[k];
            return;
        }

        lastIndex = (lastIndex + 1) % currentChar;
        currentFrameSet = frameSets[lastIndex];
        currentFrameSet.images = new Image[10];
        if(heights == null || heights.length < firstRow * 11)
            heights = new int[firstRow * 11];
        currentFrameSet.key = i;
        currentFrameSet.count = j;
        currentFrameSet.colors = new int[8];
        int l = i >> 16 & 0xff;
        int i1 = i >> 8 & 0xff;
        int j1 = i & 0xff;
        int k1 = j >> 16 & 0xff;
        int l1 = j >> 8 & 0xff;
        int i2 = j & 0xff;
        // 8-step blend from background (j) to foreground (i)
        currentFrameSet.colors[0] = j;
        for(int j2 = 1; j2 < 7; j2++)
            currentFrameSet.colors[j2] = (k1 * (8 - j2) + l * j2 >> 3) << 16 | (l1 * (8 - j2) + i1 * j2 >> 3) << 8 | i2 * (8 - j2) + j1 * j2 >> 3;

        currentFrameSet.colors[7] = i;
    }
    public byte block[];
    public FrameSet currentFrameSet;
    public FrameSet frameSets[];
}
