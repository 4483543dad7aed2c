import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class DocumentView
{
	public Transport transport;
	public static int counter;
	public static Handler handler;
	public byte[] blockBuffer2;
	public static byte[] resourceBytes;
	public static boolean active;
	public static long checksum;
	public static byte[] keyBytes;
	public static DocumentView current;
	public static int ackRecordId;
	public static long memoryBudget;
	public static int bufferSize;
	public static int charWidth;
	public byte[] buffer;
	public static Vector cachedRows;
	public static int pendingCode;
	public static int[] offsets;
	public static int focusIndex;
	public static String lastError;
	public static String clientVariant;
	public static int pageLimit;
	public static boolean connected;
	public static boolean autoLogin;
	public static boolean imagesEnabled;
	public static boolean exitRequested;
	public static boolean busy;
	public static boolean preloadAll;
	public static boolean firstRun;
	public static boolean compressEnabled;
	public static boolean smallDisplay;
	public static boolean finished;
	public static boolean ready;
	public static boolean soundEnabled;
	public static boolean fieldsLocked;
	public static boolean resetOnLoad;
	public static int difficulty;
	public static int maxWidth;
	public static String displayName;
	public static boolean extendedMode;
	public static int bufferSize2;
	public static int fallbackId;
	public static boolean includeHeader;
	public static final String[] labels;
	public static long lastCheckpoint;
	public static int blockSize;
	public static String[] messages;
	public static boolean showHints;
	public static boolean allowRedirect;
	public static boolean dirty;
	public static String homeUrl2;
	public static String homeUrl;
	public static int cacheSize;
	public static int cacheSlots;
	public static boolean isTrusted;
	public static DataOutputStream out;
	public static int currentRecord;
	public static int flushCount;
	public DataInputStream in;
	public static DocumentView defaultInstance;
	public static int dataLength;
	public static final int[] slotTable;
	private static int[] cachedWordsA;
	private static int[] cachedWordsB;
	public static byte[] iv;
	public InputStream stream;
	public char[] charBuf;
	public DocumentView hasher;
	public FormItem item;
	public Vector history;
	public static int foldCount;
	public static int foldTotal;
	public static boolean animated;

	public static String getLabel(int i){

		if(labels[i] != null){
			return labels[i];
		}

		return "";
	}

	public DocumentView(){
	}

	public static InputStream openResource(String s){
		return Runtime.getRuntime().getClass().getResourceAsStream(s);
	}

	public static void measureMemory(){
		System.gc();

		if(finished){

			memoryBudget = 0xf4240L;
			return;

		}
		if(busy){

			// 10/8 of free memory, e.g. 800000 free gives 1000000.
			memoryBudget = ((10 * Runtime.getRuntime().freeMemory()) >> 3);
			return;

		}
		if(preloadAll && memoryBudget > 0L){

			return;

		}

		// allocate 8 KB blocks until memory runs out or the limit is reached
		Vector vector = new Vector(blockSize);
		int count = 0;

		try{

			System.gc();

			// Stops after blockSize+1 blocks; an OutOfMemoryError ends the loop early and is
			// caught below.
			while(vector.size() <= blockSize){

				byte block[] = new byte[8192];
				vector.addElement(block);
				count++;
			}

		}catch(Throwable throwable){

			System.gc();
			// 8192 bytes per block that was allocated, e.g. 10 blocks give 81924.
			memoryBudget = 4 + (count << 13);
			return;
		}
		System.gc();

		memoryBudget = 4 + (count << 13);
	}

	// flag1 set: percent-encodes as UTF-8 (flag also escapes "&=?#:"); otherwise decodes
	public static String convertUrl(String s, boolean flag, boolean flag1){
		StringBuffer sb;
		char c;
		if(s == null)
		{
			return s;
		}

		sb = new StringBuffer(s.length());
		int i = 0;
		while(i < s.length())
		{
			c = s.charAt(i);
			if(flag1)
			{
				if(c <= '\177')
				{
					if(c == '%' || c <= ' ')
					{
						appendEscaped(sb, c);
						i++;
						continue;
					}
					if(!flag || "&=?#:".indexOf(c) < 0)
					{
						sb.append(c);
						i++;
						continue;
					}
					appendEscaped(sb, c);
					i++;
					continue;
				}
				// Chars from 0x800 up take three bytes; 'é' (0xE9) takes two, giving %C3%A9.
				if(c > '\u07ff') //three byte sequence
				{
					appendEscaped(sb, 0xe0 | c >> '\f' & 0xf);
					appendEscaped(sb, 0x80 | c >> 6 & 0x3f);
				} else
				{
					appendEscaped(sb, 0xc0 | c >> 6 & 0x1f);
				}
				appendEscaped(sb, 0x80 | c & 0x3f);
				i++;
				continue;
			}
			// A byte below 32 keeps the '%' as a literal and moves on one character. "%C3%A9" is
			// six characters and gives (3<<6)|0x29 = 0xE9, so i moves by 5 plus the final
			// increment.
			if(c == '%')
			{
				int j;
				int k;
				int l;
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
					l = k & 0x1f;
					sb.append((char)(l << 6 | Integer.parseInt(s.substring(i + 4, i + 6), 16) & 0x3f));
					i += 5;
				} else
				if(k <= 239) //three byte sequence
				{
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

	public static int readShort(byte bytes[], int i){
		// Sign-extended, so 0xFF 0xFE gives -2.
		return (short)(((bytes[i] & 0xff) << 8) + (bytes[i + 1] & 0xff));
	}

	public static int byteAt(int j, int k){
		return j >> k & 0xff;
	}

	/**
	 * j weights k against l out of 256. j=128, k=200, l=0 gives 100, and j=255 gives slightly less
	 * than k.
	 */
	public static int blend(int j, int k, int l){
		return (k * j + (255 - j) * l) >> 8;
	}

	private static void writeInt(int j, byte bytes[], int k){
		bytes[k] = (byte)(j >>> 24);
		k++;
		bytes[k] = (byte)(j >>> 16);
		k++;
		bytes[k] = (byte)(j >>> 8);
		bytes[k + 1] = (byte)j;
	}

	/**
	 * Counts from the first nonzero element at or after i to the end, e.g. {0,0,5,1} from 0 gives
	 * 2. All zeros give 0.
	 */
	public static int countTrailing(int i, int values[]){
		while(values[i] == 0){
			if(++i == values.length){
				return 0;
			}
		}
		return values.length - i;
	}

	public static void writeShort(int j, byte bytes[], int k){
		bytes[k] = (byte)(j >>> 8 & 0xff);
		bytes[k + 1] = (byte)(j & 0xff);
	}

	/**
	 * A trailing odd character is ignored. "0aff" gives 0x0a, 0xff.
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
	 * Stops at the first byte that is not a valid one-, two- or three-byte lead, at a bad or
	 * truncated continuation byte, or when chars is full. Returns the number of chars written.
	 */
	public static int decodeUtf8(byte bytes[], int j, int k, char chars[]){
		int l = j;
		k += j;
		int i1 = 0;
		int j1 = chars.length;
		do
		{
			if(l >= k || i1 >= j1)
			{
				return i1;
			}
			switch((j = bytes[l++] & 0xff) >> 4)
			{
			default:
				return i1;

			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				chars[i1++] = (char)j;
				break;

			case 12:
			case 13:
				l++;
				if(l > k)
				{
					return i1;
				}
				byte b;
				if(((b = bytes[l - 1]) & 0xc0) != 0x80)
				{
					return i1;
				}
				chars[i1++] = (char)((j & 0x1f) << 6 | b & 0x3f);
				break;

			case 14:
				l += 2;
				if(l > k)
				{
					return i1;
				}
				byte b1;
				byte b2;
				if(((b1 = bytes[l - 2]) & 0xc0) != 0x80 || ((b2 = bytes[l - 1]) & 0xc0) != 0x80)
				{
					return i1;
				}
				chars[i1++] = (char)((j & 0xf) << 12 | (b1 & 0x3f) << 6 | b2 & 0x3f);
				break;
			}
		} while(true);
	}

	public static int readInt(byte bytes[], int j)
	{
		return ((bytes[j] & 0xff) << 24) + ((bytes[j + 1] & 0xff) << 16) + ((bytes[j + 2] & 0xff) << 8) + (bytes[j + 3] & 0xff);
	}

	public static void flushOutput(boolean flag) throws IOException{
		// The pending bytes are sent before the reset, so none are lost between the two.
		Transport.send(Transport.pending.getBuffer(), 0, Transport.pending.size());
		Transport.pending.reset();
		if(flag)
		{
			out.flush();
		}
	}

	// with flag set, only counts the bytes the encoding needs
	public static int encodeUtf8(char chars[], int i, int j, byte bytes[], int k, boolean flag)
	{
		int l = k;
		int i1 = i;
		do
		{
			if(i1 >= i + j)
			{
				break;
			}
			char c;
			if((c = chars[i1]) <= '\177')
			{
				if(!flag)
				{
					bytes[l++] = (byte)c;
				} else
				{
					l++;
				}
				i1++;
				continue;
			}
			if(c > '\u07ff')
			{
				if(!flag)
				{
					bytes[l++] = (byte)(0xe0 | c >> '\f' & 0xf);
					bytes[l++] = (byte)(0x80 | c >> 6 & 0x3f);
					bytes[l++] = (byte)(0x80 | c & 0x3f);
				} else
				{
					l += 3;
				}
				i1++;
				continue;
			}
			if(!flag)
			{
				bytes[l++] = (byte)(0xc0 | c >> 6 & 0x1f);
				bytes[l++] = (byte)(0x80 | c & 0x3f);
			} else
			{
				l += 2;
			}
			i1++;
		} while(true);
		return l - k;
	}

	public final String readRecordText(int i){
		String s;

		try
		{
			Vector vector = history;
			s = decodeString((byte[])vector.elementAt(i));
		}catch(Throwable throwable){
			s = null;
		}
		return s;
	}

	/**
	 * Field 0 is the short at offset 0 and field 1 the short at offset 2. Any other field or a
	 * missing record gives -1.
	 */
	private int readRecordValue(int j, int k){
		byte record[];
		int i1 = -1;
		try
		{
			Vector vector;
			vector = history;
			record = (byte[])vector.elementAt(k);
			switch(j)
			{
			default:
				break;

			case 0:
				i1 = readShort(record, 0);
				break;

			case 1:
				i1 = readShort(record, 2);
				break;
			}
		}catch(Throwable throwable){
		}
		return i1;
	}

	public static Object getCachedItem(int i, int j){
		if(cachedRows == null || i < 0 || i >= cachedRows.size()){
			return null;
		}

		Object[] rows = (Object[])cachedRows.elementAt(i);
		if(rows == null)
			return null;
		return rows[j];
	}

	/**
	 * The order matters. The current digest is finished into bytes at j, then the 64 bytes of
	 * buffer and that 32-byte result are hashed and finished into the same place. Then
	 * blockSize2's 64 bytes prime the hasher for its next use.
	 */
	public final void mixKey(byte bytes[], int j){
		hasher.finishDigest(bytes, j);
		hasher.updateBlock(buffer, 0, 64);
		hasher.updateBlock(bytes, j, 32);
		hasher.finishDigest(bytes, j);
		hasher.updateBlock(blockBuffer2, 0, 64);
	}

	/**
	 * Record layout: two shorts, then a signed char count at offset 4, then UTF-8 text from offset
	 * 6. A negative count or a short record gives null.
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

	public static final void loadSettings()
	{
		boolean flag;
		load:
		{
			try{

				byte data[];
				if((data = (byte[])openRecords("s").firstElement()) == null)
				{
					break load;
				}
				DataInputStream input;
				int i;
				// Version bytes below 9 keep only a 64-character string from the older layout.
				// Only version 9 reads the full layout, which has to match the writer field for
				// field. Any other version is ignored. These early returns also skip the
				// resetOnLoad check below.
				if((i = (input = new DataInputStream(new ByteArrayInputStream(data))).readUnsignedByte()) < 9)
				{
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
				homeUrl = input.readUTF();
				includeHeader = input.readBoolean();
				skip(input, 15L);
				// Marker byte 31 must follow the skipped bytes or the rest of the layout is not
				// read.
				if(input.readUnsignedByte() != 31)
				{
					return;
				}
				showHints = input.readBoolean();
				connected = input.readBoolean();
				fieldsLocked = input.readBoolean();
				allowRedirect = input.readBoolean();
				imagesEnabled = input.readBoolean();
				soundEnabled = input.readBoolean();
				isTrusted = input.readBoolean();
				cacheSize = input.readInt();
				cacheSlots = input.readInt();
				ackRecordId = input.readInt();
				focusIndex = input.readInt();
				memoryBudget = input.readLong();
				lastCheckpoint = input.readLong();
				displayName = input.readUTF();
				labels[0] = input.readUTF();
				String s1;
				if((s1 = input.readUTF()) != null)
				{
					homeUrl2 = s1;
				}
				currentRecord = input.readInt();
				pageLimit = input.readInt();
				dirty = input.readBoolean();
				difficulty = input.readByte();
				maxWidth = input.readInt();
				charWidth = input.readInt();
				bufferSize2 = input.readByte();
				fallbackId = input.readInt();
				String s2;
				if((s2 = input.readUTF()) != null)
				{
					clientVariant = s2;
				}
				flushCount = input.readInt();
				Layout.sizeSetting = input.readByte();
				firstRun = input.readBoolean();
				input.readBoolean();
				foldTotal = input.readShort();
				foldCount = input.readInt();
				animated = input.readBoolean();
				autoLogin = input.readBoolean();
				byte block[];
				input.readFully(block = new byte[36]);
				defaultInstance.updateBlock(block, 0, block.length);
				// Stored false gives 80 and stored true gives 0.
				dataLength = (!input.readBoolean() ? 1 : 0) * 80;
				checksum = input.readLong();
				// iv must already be allocated at the stored length.
				input.readFully(iv);
				input.readFully(keyBytes = new byte[input.readUnsignedByte()]);
				byte wordsB[];
				// The count is in 4-byte words.
				input.readFully(wordsB = new byte[input.readUnsignedShort() << 2]);
				cachedWordsB = bytesToInts(wordsB, wordsB.length);
				byte wordsA[];
				input.readFully(wordsA = new byte[input.readUnsignedShort() << 2]);
				cachedWordsA = bytesToInts(wordsA, wordsA.length);
				flag = input.readBoolean();
			}catch(Throwable throwable){
				clearSettings();
				break load;
			}
			extendedMode = flag;
		}
		if(resetOnLoad)
		{
			dirty = false;
		}
	}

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
				if((image = getImage(8)) == null)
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
			// ready is set only when image 8 loads with a width of exactly 1; any failure leaves
			// it false.
			if(width == 1)
			{
				ready = true;
				return;
			}
		}
		ready = false;
	}

	public static void loadMenu()
	{
		DataInputStream input;
		int n;
		int count;
		input = null;
		try
		{
			// Record 65 has bit 0x40 set and index 1; its version byte must be 1.
			if((input = openRecord(65))
					.readByte() != 1)
			{
				return;
			}
			displayName = input.readUTF();
			// The stored count includes the first entry that is skipped, so the array holds
			// count-1 strings.
			messages = new String[(count = input
					.readShort()) - 1];
			// the first entry is skipped
			input.readUTF();
			n = 0;
			while(n < count - 1) 
			{
				messages[n++] = input.readUTF();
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

	public static final void skip(InputStream input, long l) throws IOException
	{
		long skipped;
		for(; l > 0L; l -= skipped)
		{
			skipped = input.skip(l);
		}
	}

	private int readUtf(char chars[])
	throws IOException
	{
		// The length prefix is unsigned and buffer must hold that many bytes.
		int i = in.readUnsignedShort();
		in.readFully(buffer, 0, i);
		return decodeUtf8(buffer, 0, i, chars);
	}

	public static final DataInputStream openRecord(int i)
	throws IOException
	{
		DataInputStream input;
		// Bit 0x40 clear reads the in-memory "r" record; bit 0x40 set reads the "/v" resource.
		if((i & 0x40) == 0)
		{
			if(resourceBytes == null)
				resourceBytes = readRecord(1, "r");

			if(resourceBytes == null)
				animated = false;

			input = new DataInputStream(new ByteArrayInputStream(resourceBytes));

		}else {

			input = new DataInputStream(openResource((i & 0x40) == 0 ? "/t" : "/v"));
		}

		recordLength(i, input);
		return input;
	}

	public static final byte[] readRecordBytes(int i)
	{

		byte data[];
		DataInputStream input;
		int j;
		int k;
		input = null;
		try{

			if((i & 0x40) == 0){

				if(resourceBytes == null)
				{
					resourceBytes = readRecord(1, "r");
				}

				if(resourceBytes == null)
				{
					animated = false;
				}
				// Same table layout as recordLength, so the entry's bytes begin at j+k+4.
				j = 2 * (i & 0x3f);
				k = readShort(resourceBytes, j);
				data = new byte[(readShort(resourceBytes, j + 2) + 2) - k];
				System.arraycopy(resourceBytes, (j + k) + 4, data, 0, data.length);

			}else{

				input = new DataInputStream(openResource((i & 0x40) == 0 ? "/t" : "/v"));
				data = new byte[recordLength(i, input)];
				input.readFully(data, 0, data.length);
			}

		}catch(Exception exception){
		
			data = null;
			
		}finally{
		
			closeQuietly(input);
			
		}

		return(data);
	}


	public static final Image loadImage(String s)
	{
		try
		{
			InputStream resource;
			Image image;
			// Checking the resource first makes a missing image return null rather than fail
			// inside createImage.
			if((resource = s.getClass().getResourceAsStream(s)) == null)
			{
				image = null;
			} else
			{
				closeQuietly(resource);
				image = Image.createImage(s);
			}
			return image;
		}
		catch(Throwable ex)
		{
			return null;
		}
	}

	public static final void deleteStore(String s)
	{
		try
		{
			RecordStore.deleteRecordStore(s);
		}
		catch(RecordStoreException ex) { }

	}

	public static final String formatMessage(int i, String s)
	{
		String s1 = getText(i);
		int j;
		if((j = s1.indexOf("%s")) < 0)
		{
			return s1;
		} else
		{
			// Only the first "%s" is replaced.
			return new StringBuffer().append(s1.substring(0, j)).append(s).append(s1.substring(j + 2)).toString();
		}
	}

	/**
	 * Each entry is found through a table of signed shorts: index n (low six bits of i, 0 to 63)
	 * reads its start offset at 2n and the next entry's offset at 2n+2. The offsets count from
	 * just past those two shorts, so for n=3, start 10 and next 30 give length 22 at byte 20.
	 */
	public static int recordLength(int i, DataInputStream input) throws IOException{
		skip(input, 2 * (i & 0x3f));
		int j = input.readShort();
		int k = input.readShort() + 2 - j;
		skip(input, j);
		return k;
	}

	private static byte[] intToBytes(int i)
	{
		byte bytes[] = new byte[4];
		bytes[0] = (byte)(i >> 24);
		bytes[1] = (byte)(i >> 16);
		bytes[2] = (byte)(i >> 8);
		bytes[3] = (byte)i;
		return bytes;
	}

	/**
	 * i must be at least values.length or the copy throws. Null or a negative i returns values
	 * unchanged.
	 */
	public static int[] growInts(int values[], int i){
		if(values == null || i < 0)
		{
			return values;
		} else
		{
			int grown[] = new int[i];
			System.arraycopy(values, 0, grown, 0, values.length);
			return grown;
		}
	}

	public static byte[] padBytes(byte bytes[])
	{
		// Zero-pads up to bufferSize; an array already that long is returned as is.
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
		// Record ids are read as 1 to numRecords. An unreadable id is skipped, so vector positions
		// need not match ids. Any other failure keeps what was read so far.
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
				break;
			}
			i++;
		}
		closeQuietly(store);
		return records;
	}

}
