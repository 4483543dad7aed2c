import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class Core
{
	public Channel primaryChannel;
	public byte[] charWidths;
	public static boolean alphaBlending;
	public static byte[] lookupBytes;
	public static byte[] keyBytes;
	public String label;
	public static Core plainBitmapFont;
	public static int plainTextOffset;
	public static int globalIndex;
	public static int globalCount;
	public static int[] intTable;
	public static Vector sharedItems;
	public static Graphics screenGraphics;
	public static long lastTime;
	public static Core boldBitmapFont;
	public static int[] valueTable;
	public static String sharedText;
	public static boolean imageTransforms;
	public boolean parsing;
	public static boolean optionFlag;
	public static boolean drawBottomLine;
	public static boolean pendingFlag;
	public static boolean bitmapFonts;
	public static DataOutputStream outStream;
	public static int plainAltOffset;
	public static int plainHeightAdjust;
	public static int boldTextOffset;
	public static int boldAltOffset;
	public DataInputStream input;
	public static int boldHeightAdjust;
	public static byte[] iv;
	public static byte[] hashSeed;
	public static Core cipherA;
	public static Core cipherB;
	public static Core checksumCipher;
	public InputStream source;
	public boolean conditional;
	public int bufferOffset;
	public int lineCount;
	public int pageKey;
	public int dataSize;
	public int pageWidth;
	public int formCount;
	public int pageHeight;
	public int colorIndex;
	public int lineLength;
	public int linkCount;
	public int fieldCount;
	public int imageCount;
	public int spacing;
	public int cursorX;
	public int cursorY;
	public int tagCode;
	public int primaryValue;
	public int secondaryValue;
	public String name;
	public int extraValue;
	public int textLength;
	public String text;
	public char[] textBuffer;
	public boolean checked;
	public boolean optional;
	public FrameSet[] frames;
	public FrameSet activeFrame;
	public PatternMatcher matcher;
	public Channel secondaryChannel;
	public Vector history;
	public int historyKey;
	public static Object lock;
	public static Image[] images;
	public static Font plainFont;
	public static Font boldFont;

	public static final Image loadImage(int pos)
	{
		try {
			byte[] bs = loadResource(pos);
			// An empty resource gives null, the same as a failure.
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
				// The first 4 bytes hold the inflated length, and the compressed data starts at
				// offset 4.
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

	public static final String formatSize(long i)
	{
		String s = "";
		if (i < 1024) {
			s = new StringBuffer().append(i).append(" B").toString();
		}
		else {
			i >>= 10;
			// Kilobytes are truncated: 1536 gives "1 kB" and 1023 gives "1023 B".
			s = new StringBuffer().append(i).append(" kB").toString();
		}
		return s;
	}

	public static boolean classExists(String className) {
		try {
			Class.forName(className);
			return true;
		}
		catch (Throwable e) {
			return false;
		}
	}

	public static final int parseOptionChar (String label)
	{
		// This is the inverse of encodeOption: "o:x" yields 'x', while "o:" alone or any other
		// prefix yields -1.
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

		drawCornerPixels(g, 0, 0, width, height, 0xFFFFFF);
		img.getRGB(rgbData, 0, 1, 0, 0, 1, 1);
		int color = rgbData[0]; // background colour as the device stores it

		g.setColor(0x000000);
		g.setFont(f);
		g.drawString(sample, 0, 10, 0);

		int greatestY = 0;
		int lowestY = 0;
		boolean painted = false;
		boolean rightBorder = false;
		// Rows are scanned from the bottom up; the first painted row gives lowestY (zero or
		// negative), and the last one leaves greatestY as minus the topmost painted row.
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
					// Reassigned for every painted pixel, so it ends up reflecting the last one
					// scanned in the topmost painted row.
					rightBorder = x >= minWidth;
					greatestY = -y;
				}
			}
		}

		if (rightBorder) greatestY++;
		if (bold) {
			boldHeightAdjust = Math.max(lowestY, boldHeightAdjust);
			// The sample is drawn at y 10, so greatestY + 10 is the gap above the top ink; offsets
			// only grow across calls.
			boldTextOffset = Math.max(boldTextOffset, greatestY + 10);
		}
		else {
			plainHeightAdjust = Math.max(plainHeightAdjust, lowestY);
			plainTextOffset = Math.max(plainTextOffset, greatestY + 10);
		}
	}

	public static void releaseMemory()
	{
		if (bitmapFonts)
		{
			try {
				if (plainBitmapFont == null) plainBitmapFont = new Core(false);
				if (boldBitmapFont == null) boldBitmapFont = new Core(true);
			}
			catch (OutOfMemoryError e) {
				// If either bitmap font cannot be allocated, bitmap fonts are switched off, so all
				// text falls back to the device Font.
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

	public static int lineHeight(Font f, boolean layouterMode) {
		if (!bitmapFonts || layouterMode) {
			int i = f.getHeight();
			if (f == boldFont) return (short)(i + (boldTextOffset + boldHeightAdjust));
			else return (short)(i + (plainTextOffset + plainHeightAdjust));
		}

		// Bitmap-font lines are always 11 pixels high.
		return 11;
	}

	public static String truncateText (Font font, String text, int maxWidth, boolean layouterMode, String tail)
	{
		if (tail == null) tail = "...";
		// Only the first 4096 characters are measured; text that fits is returned without the
		// tail.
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
			// Prefixes of firstChar characters measure below rightBorder and prefixes of lastChar
			// characters measure at or above it; the loop narrows this gap until it is one
			// character wide.
			int firstChar = 0;
			int middle = 0;
			while (lastChar - firstChar > 1)
			{
				middle = (lastChar + firstChar) >> 1;
				if (charsWidth(font, charData, 0, middle, layouterMode) >= rightBorder) {
					lastChar = middle;
				} else {
					firstChar = middle;
				}
			}
			// The final middle can still be too wide, so it falls back to the last width known to
			// fit.
			if (charsWidth(font, charData, 0, middle, layouterMode) > rightBorder) {
				middle = firstChar;
			}
			newLen = middle;
		}

		text = shortText.substring(0, newLen) + tail;
		return text;
	}

	public static Image cropImage(Image image, int x, int y, int w, int h, int inv)
	{
		if (imageTransforms) {
			return Image.createImage(image, x, y, w, h, inv);
		}

		int[] rgbData = new int[w * h];
		image.getRGB(rgbData, 0, w, x, y, w, h);

		int tmp = w;
		if (inv == 6) {
			w = h; h = tmp;
		}

		// without alpha blending, pixels that are not fully opaque become fully transparent
		if (!alphaBlending) {
			for (tmp = 0; tmp < rgbData.length; tmp++) {
				if ((rgbData[tmp] >>> 24) != 255) rgbData[tmp] &= 0x00FFFFFF;
			}
		}

		return Image.createRGBImage(rgbData, w, h, true);
	}

	public static Image resizeImage(Image image, int maxSize, int deviceHeight)
	{
		int maxH = deviceHeight;
		int origH = image.getHeight() - maxSize;
		int origW = image.getWidth();
		int scaledW =  origW * maxH / origH;
		int scaledH = maxH;
		int normStep = (origH << 8) / scaledH;

		int[] rgbData = new int[origW * origH];
		int[] newRgbData = new int[scaledW * scaledH];
		image.getRGB(rgbData, 0, origW, 0, 0, origW, origH);

		// bilinear interpolation in 8.8 fixed point
		for (int y = 0; y < scaledH; y++)
		{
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
				// Shifts 0, 8 and 16 cover the three colour channels; alpha is forced opaque
				// afterwards.
				for (int i = 0; i <= 16; i += 8)
				{
					int p = (colorComponent(a, i) * (0xFF - dx) * (0xFF - dy)
							+ colorComponent(ab, i) *      (dx) * (0xFF - dy)
							+ colorComponent(ba, i) * (0xFF - dx) * (dy)
							+ colorComponent(baab, i) * (dx) * (dy)) / 65025;

					newRgbData[newPos] += (p << i);
				}
				newRgbData[newPos] |= 0xFF000000;
			}
		}

		return Image.createRGBImage(newRgbData, scaledW, scaledH, true);
	}

	public static TextBox createUrlBox() {
		// Devices that reject the URL constraint or the 400-character limit with
		// IllegalArgumentException get a 200-character box instead.
		try { return new TextBox(getString(42), "www.", 400, TextField.URL | TextField.NON_PREDICTIVE); }
		catch (IllegalArgumentException e) { }
		return new TextBox(getString(42), "www.", 200, TextField.ANY);
	}

	public static int textWidth(Font font, String text, boolean layouterMode)
	{
		if (bitmapFonts && !layouterMode) {
			return bitmapFont(font).stringWidth(text);
		}
		return font.stringWidth(text);
	}

	public static int charsWidth(Font font, char[] text, int offset, int length, boolean layouterMode)
	{
		if (bitmapFonts && !layouterMode) {
			Core bitmap = bitmapFont(font);
			int i = 0;

			for (int j = offset; j < offset + length; j++)
			{
				// Each glyph adds its own width plus the font's spacing, so n characters carry n
				// spacings.
				i += bitmap.charWidths[glyphIndex(text[j])] + bitmap.spacing;
			}
			return i;
		}
		return font.charsWidth(text, offset, length);
	}

	private void addHistory(String url) {
		primaryValue++;
		// keep at most 30 entries
		if (primaryValue >= 30 && history.size() > 0)
		{
			history.removeElementAt(0);
			primaryValue--;
		}

		char[] chars = url.toCharArray();
		// The first call passes a null buffer only to measure the encoded size. Layout is
		// historyKey at 0, pageKey at 2, URL length in chars at 4, encoded chars from 6, and two
		// more bytes at the end.
		byte[] buf = new byte[4 + encodeChars(chars, 0, url.length(), null, 6, true) + 2];

		writeShort((short)historyKey, buf, 0);
		writeShort((short)pageKey, buf, 2);

		encodeChars(chars, 0, url.length(), buf, 6, false);
		writeShort((short)url.length(), buf, 4);

		if (primaryValue > -1 && primaryValue < history.size()) history.setElementAt(buf, primaryValue);
		else history.addElement(buf);

		// Entries after the current position are dropped, so adding after going back discards the
		// forward entries.
		for (int i = history.size() - 1; i > primaryValue; i--) // truncate after pos
		{
			history.removeElementAt(i);
		}

		tagCode = primaryValue;
	}

	public static void drawText(Graphics g, Font f, String text, int x, int y, int align, int color, boolean layouterMode, boolean ascent)
	{
		if (bitmapFonts && !layouterMode) {
			Core font = bitmapFont(f);
			int len = text.length();

			if (len == 0) return;

			if ((align & Graphics.HCENTER) != 0) {
				// For centring, x moves left by half the string width, so 40 pixels shifts it by
				// 20.
				x -= font.stringWidth(text) >> 1;
			}

			int left = g.getClipX();
			int top = g.getClipY();
			int width = g.getClipWidth();
			int height = g.getClipHeight();

			font.applyColor(g.getColor(), color);

			for (int i = 0; i < len; i++)
			{
				int cW = font.drawChar(g, text.charAt(i), x, y);

				if (x + cW > Integer.MAX_VALUE) {
					font.applyColor(g.getColor(), color);

					int newX = Integer.MAX_VALUE;
					newX = Math.max(newX, left);

					g.setClip(newX, top, left + width - newX, height);
					--i;
				} else {
					x += cW;
				}
			}
			// Restores the caller's clip after drawing.
			g.setClip(left, top, width, height);
			return;
		}
		g.setFont(f);
		if (f == plainFont) g.drawString(text, x, y + (ascent ? plainAltOffset : plainTextOffset), align);
		else g.drawString(text, x, y + (ascent ? boldAltOffset : boldTextOffset), align);
	}

	public static void drawCornerPixels (Graphics g, int x, int y, int width, int height, int color)
	{
		g.setColor(color);
		g.fillRect(x, y, width, height);
		// draw a line along the bottom edge
		if (drawBottomLine && height > 0 && width > 0) {
			g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		}
	}

	public static DataOutputStream openOutput (DataOutputStream stream)
	throws IOException
	{
		outStream = stream;
		Channel.outBuffer.reset();
		int keyIndex = keyIndex();

		// Unencrypted output is a 0 byte and 16 fresh random bytes used as the IV; null is
		// returned and no cipher is touched.
		if (keyIndex < 0) {
			stream.write(0); // unencrypted
			fillRandom(hashSeed);
			System.arraycopy(hashSeed, 0, iv, 0, 16);
			stream.write(iv);
			return null;
		}

		// One buffer serves both the header (19 + keyBytes.length bytes) and the 32-byte digest,
		// so its size is 32 + keyBytes.length; the header always fits because 19 < 32.
		byte[] outBytes = new byte[32 + keyBytes.length];
		outBytes[0] = (byte) 1; // flag: encrypted

		System.arraycopy(hashSeed, 0, outBytes, 1, 16);

		System.arraycopy(keyBytes, 0, outBytes, 1 + 16, keyBytes.length);

		outBytes[1 + 16 + keyBytes.length] = (byte) (keyIndex >> 8);
		outBytes[2 + 16 + keyBytes.length] = (byte) keyIndex;
		// Both ciphers take the IV first and then exactly the bytes written to the stream, in the
		// same order; the IV itself is not written here.
		cipherA.update(iv, 0, 16);
		cipherB.update(iv, 0, 16);
		cipherA.update(outBytes, 0, 3 + 16 + keyBytes.length);
		cipherB.update(outBytes, 0, 3 + 16 + keyBytes.length);
		stream.write(outBytes, 0, 3 + 16 + keyBytes.length);
		cipherA.update(lookupBytes, 0, lookupBytes.length);
		cipherB.update(lookupBytes, 0, lookupBytes.length);
		stream.write(lookupBytes, 0, lookupBytes.length);

		// The 32-byte digest of cipherA is processed by checksumCipher before it ends the header.
		cipherA.digest(outBytes, 0);
		checksumCipher.process(outBytes, 0, 32);
		stream.write(outBytes, 0, 32);
		// Body data goes to Channel.outBuffer, which was reset at the start.
		return new DataOutputStream(Channel.outBuffer);
	}

	public static boolean hasMatch (String pattern, String string)
	{
		return PatternMatcher.match(pattern, string) != null;
	}

	public static int parseIdSuffix(String url) {
		// The number starts at character 10; shorter or non-numeric input gives -1.
		try { return Integer.parseInt(url.substring(10, url.length())); }
		catch (Exception e) { }
		return -1;
	}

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
			this.parsing = false;
			return;
		}
		this.tagCode = (char)tag;
		switch (this.tagCode)
		{
			case 37: case 97: case 98: case 101: case 104: case 105: case 112: case 117:
				break;
			case 43: { // the following tag is optional
				// The next tag is read before the flag is set because readTag clears optional and
				// conditional on entry, which would undo the flag if the order were swapped.
				readTag();
				this.optional = true;
				return;
			}
			case 48:
				this.primaryValue = this.input.readUnsignedByte();
				return;
			case 50: { // the rest of the stream is compressed
				// The page key is read from the uncompressed stream; only later reads go through
				// the inflater, so input has to be rebuilt on the new source.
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
				// Same order as the optional case: read first, then mark, or the recursive call
				// would clear the flag.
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
				this.textLength = readChars(this.textBuffer);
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
				this.textLength = readChars(this.textBuffer);
				return;
			case 77:
				// Falls through so that 77 reads text and then name, while 78 and 85 read only
				// name.
				this.text = this.input.readUTF();
				// falls through
			case 78: case 85:
				this.name = this.input.readUTF();
				return;
			case 81: {
				this.parsing = false;
				// The extra byte is consumed only when the source is an InflateStream whose mode
				// is -1.
				boolean skipByte = this.source instanceof InflateStream;
				if (skipByte && ((InflateStream)this.source).mode != -1) skipByte = false;
				if (skipByte) this.input.readByte();
				return;
			}
			default:
				return;
			case 83:
				this.spacing = this.input.readByte();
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
				// The short is present only when the header label is empty, so readHeader must run
				// before tags are read or the stream falls out of step.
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
				// The sign-bit trick yields 1 for any nonzero byte and 0 for zero, so checked is
				// true for any nonzero flag; flag 5 gives 5 | -5, which is negative, so the
				// shifted bit is 1.
				this.checked = ((flag | -flag) >>> 31 & 1) != 0;
				this.primaryValue = this.input.readShort();
				return;
			}
			case 120:
				this.primaryValue = (char)this.input.readByte();
				break;
			case 121:
				this.extraValue = this.input.readUnsignedShort();
				return;
			case 122:
				this.primaryValue = this.input.readUnsignedShort();
				return;
		}
		// Only the cases that break (the first group and 120) read this trailing name and text
		// pair; every other case returns before it.
		this.name = this.input.readUTF();
		this.text = this.input.readUTF();
	}

	public static void waitFor(Object monitor, int ms)
	{
		synchronized (monitor) {
			// Returns on notify, on timeout or on interrupt; the interrupt is swallowed.
			try { monitor.wait(ms); }
			catch (InterruptedException ex) { }
		}
	}

	public static void notifyOn(Object monitor)
	{
		synchronized (monitor) {
			monitor.notify();
		}
	}

	public final void readHeader()
	throws IOException
	{
		// Fields are read in fixed order; the unnamed reads skip values that are not kept but must
		// be consumed so later fields line up.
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
}
