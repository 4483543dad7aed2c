/*
 * Inflates raw DEFLATE data lazily, one output byte per read call. Bits are pulled
 * least-significant first from the wrapped stream, block headers are parsed only when the previous
 * block ends, and every produced byte goes through a 32 KiB circular window that is also the
 * source for back-references. Huffman tables come from DocumentView.buildHuffmanTree as flat short
 * arrays that decode walks one bit at a time. A pending back-reference stays in copyLength and
 * copyDistance, so one copy can span many read calls.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Reads raw DEFLATE data (RFC 1951, no zlib header) from a stream, inflated. */
public final class InflateStream extends InputStream
{
    /**
     * The order in which a dynamic header lists the 19 code-length code lengths.
     */
    private static final int[] ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
    private static final int[] LENGTH_BASE = new int[29];
    private static final int[] LENGTH_EXTRA = new int[29];
    private static final int[] DISTANCE_BASE = new int[30];
    private static final int[] DISTANCE_EXTRA = new int[30];

    static
    {
        // Symbols 257–264 (i < 8) get 0 extra bits and bases 3 to 10. i = 8 gets (8 − 4) >> 2 = 1
        // extra bit and base 11, so the next base is 13. The last entry is forced to 258 with no
        // extra bits.
        for (int i = 0, base = 3; i < 29; base += 1 << LENGTH_EXTRA[i++])
        {
            LENGTH_EXTRA[i] = i < 8 || i == 28 ? 0 : (i - 4) >> 2;
            LENGTH_BASE[i] = i == 28 ? 258 : base;
        }
        // Distance codes 0–3 have no extra bits and bases 1 to 4. Code 4 takes 1 extra bit from
        // base 5, up to code 29 with 13 extra bits.
        for (int i = 0, base = 1; i < 30; base += 1 << DISTANCE_EXTRA[i++])
        {
            DISTANCE_EXTRA[i] = i < 2 ? 0 : (i - 2) >> 1;
            DISTANCE_BASE[i] = base;
        }
    }

    // -1 while the current block is not the last one of the stream; in the last block its type
    // (0 stored, 1 fixed, 2 dynamic Huffman codes)
    public int mode = -1;
    private final InputStream in;
    private int bitBuffer;
    private int bitCount;
    private boolean last;
    // the open block's type, -1 between blocks
    private int blockType = -1;
    private int stored;
    private final byte[] window = new byte[32768];
    private int windowPos;
    private int copyLength;
    private int copyDistance;
    private final short[] literals = new short[1024];
    private final short[] distances = new short[128];

    public InflateStream(InputStream in)
    {
        this.in = in;
    }

    /**
     * A byte is fetched only when the previous one is used up, and end of input raises
     * EOFException.
     */
    private int bit() throws IOException
    {
        if (bitCount == 0)
        {
            if ((bitBuffer = in.read()) < 0) throw new EOFException();
            bitCount = 8;
        }
        bitCount--;
        int b = bitBuffer & 1;
        bitBuffer >>= 1;
        return b;
    }

    private int bits(int n) throws IOException
    {
        int v = 0;
        // The first bit read becomes the lowest bit of the value.
        for (int i = 0; i < n; i++) v |= bit() << i;
        return v;
    }

    // Walks the tree buildHuffmanTree made, a bit at a time, to a leaf.
    private int decode(short[] tree) throws IOException
    {
        int node = 0;
        while (true)
        {
            // Each node is a pair of entries chosen by the next bit. A negative entry is a leaf
            // whose low 15 bits hold the symbol, and 0 marks a code no symbol uses.
            int v = tree[node + bit()];
            if (v < 0) return v & 0x7fff;
            if (v == 0) throw new IOException("bad code");
            node = v;
        }
    }

    private int put(int b)
    {
        window[windowPos] = (byte) b;
        // The mask wraps the position back to 0 after 32767.
        windowPos = (windowPos + 1) & 32767;
        return b & 0xff;
    }

    private void readBlockHeader() throws IOException
    {
        last = bit() == 1;
        int type = bits(2);
        mode = last ? type : -1;
        if (type == 0)
        {
            // Dropping the buffered bits aligns to the next byte. The block length is read as two
            // little-endian bytes, and the following two bytes are read and discarded.
            bitCount = 0;
            stored = in.read() | in.read() << 8;
            in.read();
            in.read();
        }
        else if (type == 1)
        {
            byte[] lengths = new byte[288];
            // Fixed codes: symbols 0–143 use 8 bits, 144–255 use 9, 256–279 use 7 and 280–287 use
            // 8. All 30 distance codes use 5 bits.
            for (int i = 0; i < 288; i++) lengths[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
            DocumentView.buildHuffmanTree(lengths, 288, literals);
            for (int i = 0; i < 30; i++) lengths[i] = 5;
            DocumentView.buildHuffmanTree(lengths, 30, distances);
        }
        else if (type == 2)
        {
            int literalCount = bits(5) + 257;
            int distanceCount = bits(5) + 1;
            int codeCount = bits(4) + 4;
            byte[] codeLengths = new byte[19];
            for (int i = 0; i < codeCount; i++) codeLengths[ORDER[i]] = (byte) bits(3);
            short[] codes = new short[64];
            DocumentView.buildHuffmanTree(codeLengths, 19, codes);
            byte[] lengths = new byte[literalCount + distanceCount];
            for (int i = 0; i < lengths.length; )
            {
                int sym = decode(codes);
                if (sym < 16)
                {
                    lengths[i++] = (byte) sym;
                    continue;
                }
                // 16 repeats the previous length 3–6 times, 17 writes 3–10 zeros and 18 writes
                // 11–138 zeros. For example, 17 with extra bits 5 writes 8 zeros.
                byte value = sym == 16 ? lengths[i - 1] : 0;
                int repeat = sym == 16 ? 3 + bits(2) : sym == 17 ? 3 + bits(3) : 11 + bits(7);
                while (repeat-- > 0) lengths[i++] = value;
            }
            DocumentView.buildHuffmanTree(lengths, literalCount, literals);
            byte[] distanceLengths = new byte[distanceCount];
            // Literal and distance lengths are decoded as one run, so a repeat may cross from one
            // table into the other; they are split only afterwards.
            System.arraycopy(lengths, literalCount, distanceLengths, 0, distanceCount);
            DocumentView.buildHuffmanTree(distanceLengths, distanceCount, distances);
        }
        else
        {
            throw new IOException("bad block");
        }
        blockType = type;
    }

    public int read() throws IOException
    {
        while (true)
        {
            // A pending copy is drained before anything else. Writing each copied byte back into
            // the window lets a copy overlap its own output: distance 1 with length 5 repeats the
            // last byte five times.
            if (copyLength > 0)
            {
                copyLength--;
                return put(window[(windowPos - copyDistance) & 32767]);
            }
            if (blockType == 0)
            {
                // stored is tested, then decremented; once it runs out the block is closed and the
                // next header is read.
                if (stored-- > 0)
                {
                    int b = in.read();
                    if (b < 0) throw new EOFException();
                    return put(b);
                }
                blockType = -1;
            }
            else if (blockType > 0)
            {
                int sym = decode(literals);
                if (sym < 256) return put(sym);
                if (sym == 256)
                {
                    blockType = -1;
                    continue;
                }
                sym -= 257;
                // For example, symbol 265 is index 8: base 11 plus 1 extra bit gives a length of
                // 11 or 12.
                copyLength = LENGTH_BASE[sym] + bits(LENGTH_EXTRA[sym]);
                int d = decode(distances);
                copyDistance = DISTANCE_BASE[d] + bits(DISTANCE_EXTRA[d]);
            }
            else if (last)
            {
                // After the final block ends, every further read returns -1.
                return -1;
            }
            else
            {
                readBlockHeader();
            }
        }
    }

    // Fills what is asked for, up to the end of the data.
    public int read(byte[] b, int off, int len) throws IOException
    {
        int n = 0;
        for (int c; n < len && (c = read()) >= 0; n++) b[off + n] = (byte) c;
        // -1 is returned only when nothing could be read and bytes were asked for; len 0 gives 0.
        return n == 0 && len > 0 ? -1 : n;
    }

    public void close() throws IOException
    {
        in.close();
    }
}
