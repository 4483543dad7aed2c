import java.util.Hashtable;
import javax.microedition.lcdui.Image;

public final class DocumentView
{
    public Document document;
    
    public static byte[] recordBytes;
    
    public static int status;
    
    public static String label;
    
    public static boolean enabled2;
    
    public static boolean cancelled;
    
    public static boolean autoReconnect;   
       
    // SHA-256 round constants
    public static int[] hashWords;
    
    public static boolean[] flags;
    
    public static Hashtable imageCache;
    
    // SHA-256 message schedule (64 words)
    public int[] lineIndex;
    
    // pending bytes of the current 64-byte block
    public byte[] blockBuffer;  
    public int wordIndex;
    
    public int byteCount;
    
    public byte[] buffer2;
    public int bufferOffset;    
    // SHA-256 state words, hashA being the first and colorIndex the last
    public int hashA;
    public int hashB; 
    public int dragY; 
    public int cursorX; 
    public int viewWidth; 
    public int boxCount;
    public int fontCount; 
    public int colorIndex; 
    
    private void updateHash(byte[] data, int offset, int length)
    {
        // complete a partially filled block byte by byte first
        for (; bufferOffset != 0 && length > 0; length--)
        {
            updateByte(data[offset]);
            offset++;
        }
        // The comparison is strict, so a block that exactly ends the input goes through
        // updateByte, which also resets bufferOffset.
        while (length > blockBuffer.length)
        {
            hashBlock(data, offset);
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
    
    private void updateByte(int value)
    {
        blockBuffer[bufferOffset++] = (byte) value;
        if (bufferOffset == blockBuffer.length)
        {
            hashBlock(blockBuffer, 0);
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
            int v1 = h + (choose(e, f, g) + hashWords[i] + lineIndex[i++]);
            int tmp1 = d + v1;
            int tmp2 = v1 + maj(a, b, c);
            
            int v2 = g + (choose(tmp1, e, f) + hashWords[i] + lineIndex[i++]);
            int tmp3 = c + v2;
            int tmp4 = v2 + maj(tmp2, a, b);
            
            int v3 = f + (choose(tmp3, tmp1, e) + hashWords[i] + lineIndex[i++]);
            int tmp5 = b + v3;
            int tmp6 = v3 + maj(tmp4, tmp2, a);
            
            int v4 = e + (choose(tmp5, tmp3, tmp1) + hashWords[i] + lineIndex[i++]);
            int tmp7 = a + v4;
            int tmp8 = v4 + maj(tmp6, tmp4, tmp2);
            
            int v5 = tmp1 + (choose(tmp7, tmp5, tmp3) + hashWords[i] + lineIndex[i++]);
            h = tmp2 + v5;
            d = v5 + maj(tmp8, tmp6, tmp4);
            
            int v6 = tmp3 + (choose(h, tmp7, tmp5) + hashWords[i] + lineIndex[i++]);
            g = tmp4 + v6;
            c = v6 + maj(d, tmp8, tmp6);
            
            int v7 = tmp5 + (choose(g, h, tmp7) + hashWords[i] + lineIndex[i++]);
            f = tmp6 + v7;
            b = v7 + maj(c, d, tmp8);
            
            int v8 = tmp7 + (choose(f, g, h) + hashWords[i] + lineIndex[i++]);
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
        wordIndex = 0;
        // Only the 16 input words are cleared; words 16 to 63 are rewritten by the next extension.
        for (int j = 0; j < 16; j++) 
        {
            lineIndex[j] = 0;
        }
    }

    
	private static int choose(int x, int y, int z) {
		// The result combines the rotate sum of e with the choose function, so callers add neither
		// separately.
		return ((x >>> 6 | x << 26) ^ (x >>> 11 | x << 21) ^ (x >>> 25 | x << 7))
				   + (x & y ^ ~x & z);
	}
    
	private static int maj(int x, int y, int z) {
		// The result combines the rotate sum of a with the majority function.
		return ((x >>> 2 | x << 30) ^ (x >>> 13 | x << 19) ^ (x >>> 22 | x << 10))
				   + (x & y ^ x & z ^ y & z);
	}

	/// Builds a Huffman decoding tree from the symbol code lengths;
	/// leaf entries hold 0x8000 | symbol.
    // lengths = symbol code lengths
    // count = number of symbols
    // table = decoding tree
	public static void buildHuffmanTree(byte[] lengths, int count, short[] table) {
		int os;
		for (os = 0; os < table.length; os++) {
			table[os] = 0;
		}
		// next free node pair in the table
		short d = 2;
		// current node
		int e;
		// remaining bits of the code
		int h;
		
		// code is the current code for a symbol of the current length
		int code = 0;
		// Codes are canonical: shorter lengths come first, and symbols of equal length take
		// consecutive codes. For lengths {2,1,3,3}, symbol 1 gets 0, symbol 0 gets 10, and symbols
		// 2 and 3 get 110 and 111. A length of 0 is never matched, so that symbol gets no code.
		for (int bitLength = 1; bitLength <= 16; bitLength++) {
			for (short symbol = 0; symbol < count; symbol++) {
				if (lengths[symbol] != bitLength) {
					continue;
				}
				e = 0;
				h = bitLength - 1;
				// Bits are read from the most significant end. A node's children sit at e and e+1,
				// and a zero entry means that child has not been allocated yet.
				while (true) {
					if ((code & 1 << h) != 0) {
						e += 1;
					}
					if (h == 0) {
						break;
					}
					if (table[e] == 0) {
						table[e] = (short) d;
						e = d;
						d += 2;
						h--;
					} else {
						e = table[e];
						h--;
					}
				}
				table[e] = (short) (0x8000 | symbol);
				code += 1;
			}
			// Moving to the next length appends a zero bit to the running code.
			code <<= 1;
		}
	}
    
    /// base cubed modulo the modulus
    private static int[] cubeMod(int[] base, int[] modulus)
    {
         int[] result = new int[modulus.length];
         int[] product = new int[modulus.length << 1];
         
         multiply(product, base, base);
         reduce(product, modulus);
         
         System.arraycopy(product, product.length - result.length, result, 0, result.length);
         // The product array is cleared because multiply adds into it instead of overwriting it.
         for (int k = 0; k < product.length; k++)
             product[k] = 0;
           
           multiply(product, result, base);
           reduce(product, modulus);
           System.arraycopy(product, product.length - result.length, result, 0, result.length);
           return result;
    }
    
    
    
    public static int[] multiply(int[] theModulus, int[] base, int[] theExponent)
    {
         // Words are most significant first, and the product needs base.length +
         // theExponent.length words. Each word adds into what is already stored, so the output
         // must start zeroed.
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
    
    public static Image getImage(String label, byte imageBytes[]) 
    {
        // A cached label is returned before the bytes are examined.
        if (imageCache != null && imageCache.containsKey(label))
            return (Image) imageCache.get(label);
        if(imageBytes == null || imageBytes.length == 0) {
            
            // Null or empty bytes fall back to resource 5.
            imageBytes = loadResource(5);

        }
        Image img2 = Image.createImage(imageBytes, 0, imageBytes.length);
        if (imageCache != null) {
            // The cache receives its own Image, separate from the one returned.
            imageCache.put(label, Image.createImage(imageBytes, 0, imageBytes.length));
        }
        return img2;
    }
    
    public static String buildQuery(FormItem formItems[], FormItem ff)
    {
        StringBuffer sb = new StringBuffer();
        FormItem ab[] = formItems;
        for(int k = 0; k < ab.length; k++)
        {
            FormItem f2 = ab[k];
            // An item is skipped when it is null, when ff is given and the item has a different
            // valueTag, when it is one of kinds 98, 117, 101 or 105 other than ff itself, or when
            // it is of kind 99 or 114 and unchecked.
            if(f2 == null || ff != null && f2.valueTag != ff.valueTag || (f2.kind == 98 || f2.kind == 117 || f2.kind == 101 || f2.kind == 105) && f2 != ff || (f2.kind == 99 || f2.kind == 114) && !f2.checked)
                continue;
            if(sb.length() > 0)
                sb.append('&');
            sb.append(f2.getQuery());
        }

        return sb.toString();
    }
    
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
                // The header is "I=", then for each file \001 name \001 length ':', and finally a
                // NUL.
                stringBuf.append('\001').append(formItems[index].name).append('\001').append(res.length).append(':');
                fileSize += res.length;
                fileCount++;
            }

        }
        // With no files, the method returns null.
        if(fileCount > 0)
        {
            stringBuf.append('\0');
            byte fileInfo[] = stringBuf.toString().getBytes();
            res = new byte[fileInfo.length + fileSize];
            System.arraycopy(fileInfo, 0, res, 0, fileInfo.length);
            int startPos = fileInfo.length;
            // This pass must use the same filter as the header loop so that the data follows in
            // the order of the lengths listed.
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
}
