/*
 * Checks that InflateStream unpacks raw DEFLATE data made by TestSupport.deflate, once for each
 * block type a deflater can emit. check first confirms which block type the deflater chose, then
 * inflates the same bytes twice through fresh streams.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.Deflater;
import org.junit.Test;

public class InflateStreamTest
{
    static byte[] sample(int n)
    {
        StringBuffer sb = new StringBuffer();
        Random random = new Random(n);
        while (sb.length() < n) sb.append("word").append(random.nextInt(300)).append(' ');
        return sb.toString().substring(0, n).getBytes();
    }

    // Inflates byte by byte and in one call, and checks the block type the deflater chose.
    static void check(byte[] data, int level, int blockType) throws Exception
    {
        byte[] packed = TestSupport.deflate(data, level);
        // In raw DEFLATE, bit 0 of the first byte is the final-block flag and bits 1 and 2 hold
        // the block type: 0 stored, 1 fixed Huffman, 2 dynamic Huffman.
        assertEquals(blockType, (packed[0] >> 1) & 3);
        InputStream one = new InflateStream(new ByteArrayInputStream(packed));
        for (int i = 0; i < data.length; i++) assertEquals(data[i] & 0xff, one.read());
        assertEquals(-1, one.read());
        // The buffer is 10 bytes longer than the data, so one read call has to return the whole
        // output and not a shorter first chunk.
        byte[] all = new byte[data.length + 10];
        assertEquals(data.length, new InflateStream(new ByteArrayInputStream(packed)).read(all, 0, all.length));
        for (int i = 0; i < data.length; i++) assertEquals(data[i], all[i]);
    }

    @Test
    public void storedBlock() throws Exception
    {
        check(sample(300), Deflater.NO_COMPRESSION, 0);
    }

    @Test
    public void fixedHuffmanBlock() throws Exception
    {
        check("abcabcabcabc hello hello".getBytes(), Deflater.BEST_COMPRESSION, 1);
    }

    @Test
    public void dynamicHuffmanBlock() throws Exception
    {
        check(sample(20000), Deflater.BEST_COMPRESSION, 2);
    }
}
