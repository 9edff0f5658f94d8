/*
 * Shared static helpers for a 128x160 MIDP game. They read text-encoded tables from resource
 * streams, draw numbers, text, panels and stat bars with sprites, save and load single-record
 * stores, and keep a play-time clock. Table data flows from readString into parseRecords and then
 * into typed arrays: records are split on ';' and fields on spaces, and a quoted field may contain
 * spaces. The parsing and drawing helpers reuse static buffers (byteBuffer, the two index buffers
 * and digitBuffer), so calls must not overlap. Most drawing helpers reset the clip to the full
 * screen when they finish, and setElapsedBase should run before getElapsed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtils
{
	/**
	 * Two off-screen images at screen size. This field must stay above screenGraphics, whose
	 * initializer reads it.
	 */
	public static Image[] screens = { Image.createImage(128, 160), Image.createImage(128, 160) };

	public static Graphics[] screenGraphics = { screens[0].getGraphics(), screens[1].getGraphics() };

	static
	{
		screenGraphics[0].setFont(GameConstants.font);
		screenGraphics[1].setFont(GameConstants.font);
	}

	/**
	 * Holds the raw bytes of one string in readString, which limits a string to 15360 bytes;
	 * longer input makes readFully throw, and readString then returns null.
	 */
	public static byte[] byteBuffer = new byte[15 * 1024];

	public static DataInputStream resourceStream;
	public static int currentResource;

	private static Random random = new Random(System.currentTimeMillis());

	/**
	 * Boundary positions of the records, filled by splitIndices and then read back by
	 * parseRecords.
	 */
	private static NameBuffer outerIndices = new NameBuffer(99);
	private static NameBuffer innerIndices = new NameBuffer(99);

	private static byte[] digitBuffer = new byte[9];

	private static long startTime;
	private static long elapsedOffset;

	/**
	 * True only for ASCII letters and digits.
	 */
	private static boolean[] validChars = new boolean[256];

	static
	{
		int i;

		for (i = 'a'; i <= 'z'; ++i)
			validChars[i] = true;

		for (i = 'A'; i <= 'Z'; ++i)
			validChars[i] = true;

		for (i = '0'; i <= '9'; ++i)
			validChars[i] = true;
	}

	private GameUtils()
	{
	}

	/**
	 * bound must be positive, or the modulo throws. The result normally lies in 0..bound-1.
	 */
	public static int randomInt(int bound)
	{
		return Math.abs(random.nextInt()) % bound;
	}

	/**
	 * Records start-1, each unguarded delimiter position and end as boundaries, so segment k runs
	 * from get(k)+1 to get(k+1). Returns the segment count: for "a b" split on ' ', the boundaries
	 * are [-1,1,3] and the result is 2.
	 */
	private static int splitIndices(String text, char delimiter, int start, int end, NameBuffer out)
	{
		int leaf;
		int i;
		char value;
		boolean inQuotes;

		// The flag starts true and flips on every quote. Delimiters count only while it is true,
		// so a space inside a quoted pair does not split a field.
		inQuotes = true;
		out.clear();
		out.add(start - 1);
		for (i = start; i < end; ++i)
		{
			value = text.charAt(i);

			// Quotes only guard delimiters when splitting on spaces.
			if (delimiter == ' ' && value == '"')
				inQuotes = !inQuotes;

			if (inQuotes && value == delimiter)
				out.add(i);
		}
		out.add(end);

		leaf = out.length - 1;

		return leaf;
	}

	public static Object[] parseRecords(String text, char recordDelimiter, char fieldDelimiter)
	{
		int i;
		int j;
		int start;
		int end;
		String[] fields;
		Object[] records;

		// One fewer record than segments, so text is expected to end with ';'. For example, "1 2;3
		// 4;" gives boundaries [-1,3,7,8] and two records, and the empty tail is dropped.
		records = new Object[splitIndices(text, recordDelimiter, 0, text.length(), outerIndices) - 1];

		for (i = 0; i < records.length; ++i)
		{
			fields = new String[splitIndices(text, fieldDelimiter, outerIndices.get(i) + 1, outerIndices.get(i + 1), innerIndices)];

			for (j = 0; j < fields.length; ++j)
			{
				start = innerIndices.get(j) + 1;

				// Strips one surrounding quote from each end, so "\"big sword\"" becomes "big
				// sword".
				if (text.charAt(start) == '"')
					++start;

				end = innerIndices.get(j + 1);

				if (text.charAt(end - 1) == '"')
					--end;

				fields[j] = text.substring(start, end);
			}

			records[i] = fields;
		}

		return records;
	}

	/**
	 * Returns null when the length byte is zero or when any read or decode fails.
	 */
	public static String readString(DataInputStream stream)
	{
		String result;
		int length;
		int swapped;

		try
		{
			if ((length = stream.readUnsignedByte()) <= 0)
				return null;

			// A length byte of 0xff is followed by a little-endian 16-bit length.
			if (length == 0xff)
			{
				swapped = stream.readUnsignedShort();
				// Swaps the two bytes. For example, the bytes 0x2c 0x01 read as 0x2c01 and become
				// 300.
				length = (swapped & 0xff) << 8 | swapped >> 8;
			}

			stream.readFully(byteBuffer, 0, length);

			result = new String(byteBuffer, 0, length, "UTF-8");
		}
		catch (Exception e)
		{
			return null;
		}

		return result;
	}

	/**
	 * Yields an array of String[] rows, one per ';'-terminated record, or null for an empty or
	 * failed string.
	 */
	public static Object[] readArray(DataInputStream stream)
	{
		Object[] array;
		String data;

		data = readString(stream);

		if (data == null || data.length() <= 0)
			return null;

		array = parseRecords(data, ';', ' ');

		return array;
	}

	public static ObjectList readRecord(DataInputStream stream)
	{
		String data;
		Object[] part;

		data = readString(stream);

		if (data == null || data.length() <= 0)
			return null;

		part = parseRecords(data, ';', ' ');

		return new ObjectList(part);
	}

	public static short[] readShortArray(DataInputStream stream)
	{
		Object[] array;
		String[] words;
		short[] out;
		int i;

		array = readArray(stream);

		if (array != null)
		{
			// Only the first record is converted, and any later records are ignored.
			words = (String[]) array[0];
			out = new short[words.length];

			for (i = 0; i < words.length; ++i)
				out[i] = (short) Integer.parseInt(words[i]);

			return out;
		}

		return null;
	}

	public static int[] readIntArray(DataInputStream stream)
	{
		Object[] array;
		String[] words;
		int[] out;
		int i;

		array = readArray(stream);

		if (array != null)
		{
			words = (String[]) array[0];
			out = new int[words.length];

			for (i = 0; i < words.length; ++i)
				out[i] = Integer.parseInt(words[i]);

			return out;
		}

		return null;
	}

	/**
	 * An index of -1 opens name as given. Any other index opens the numbered file built by
	 * resourcePath, and both paths leave currentResource at -1.
	 */
	public static void openResource(String name, int eachFile)
	{
		if (eachFile == -1)
		{
			resourceStream = new DataInputStream(name.getClass().getResourceAsStream(name));
			currentResource = -1;
		}
		else
		{
			String temp = resourcePath(name, eachFile);
			resourceStream = new DataInputStream(temp.getClass().getResourceAsStream(temp));
			currentResource = -1;
		}
	}

	/**
	 * Keeps name up to its first '.' and then adds "/number" and an extension chosen by the
	 * substring name contains. For example, "scene.dat" with 4 gives "scene/4.sce". A name without
	 * '.' makes substring throw.
	 */
	private static String resourcePath(String name, int number)
	{
		StringBuffer sb;

		sb = new StringBuffer(79);
		sb.append(name.substring(0, name.indexOf(".")));
		sb.append('/').append(number);

		if (name.indexOf("mapdata") > -1)
			sb.append(".map");
		else if (name.indexOf("scene") > -1)
			sb.append(".sce");
		else
			sb.append(".png");

		return sb.toString();
	}

	/**
	 * Sums digits from the right with growing powers of ten and does not validate them. For
	 * example, "-42" skips the '-', adds 2 and then 40, and returns -42.
	 */
	public static int parseSignedInt(String text, int start, int end)
	{
		int m = 1;
		int u = 1;
		int result = 0;

		if (text.charAt(start) == '-')
		{
			u = -1;
			++start;
		}

		while (end-- > start)
		{
			result += (text.charAt(end) - '0') * m;
			m *= 10;
		}

		result *= u;

		return result;
	}

	private static int charWidth(char ch)
	{
		if (ch > 256)
			return 16;

		return 8;
	}

	/**
	 * Skips the markup characters that drawText does not draw, so "(Hi)" measures 16.
	 */
	public static int stringWidth(String text)
	{
		int i;
		int out;
		char ch;

		if (text == null)
			return 0;

		out = 0;

		for (i = 0; i < text.length(); ++i)
			if ((ch = text.charAt(i)) != '|' && ch != ')' && ch != '(')
				out += charWidth(ch);

		return out;
	}

	public static void drawNumber(int number, boolean sign, int align, Graphics g, int x, int y)
	{
		Sprite ascii;
		int length;
		int charWidth;
		boolean positive;
		int i;

		if ((ascii = ResourceManager.getSprite("ascii")) == null)
			return;

		positive = number > 0;
		number = Math.abs(number);
		length = 0;

		// Digits are stored least significant first, and the draw loop walks backwards, so they
		// appear in reading order.
		if (number != 0)
		{
			for (; number > 0; length++, number /= 10)
				digitBuffer[length] = (byte) (number % 10);
		}
		else
			digitBuffer[length++] = 0;

		// 10 and 11 select the plus and minus glyphs.
		if (sign)
			digitBuffer[length++] = (byte) (positive ? 10 : 11);

		charWidth = 8;

		// align 0 leaves x as the left edge, 1 centres on x and 2 right-aligns at x. For example,
		// 123 centred moves x left by 12.
		if (align == 1)
			x -= charWidth * length / 2;
		else if (align == 2)
			x -= charWidth * length;

		for (i = length - 1; i >= 0; x += charWidth, --i)
			ascii.drawFrame(g, digitBuffer[i] + '0' - 33, x, y + 1);

		g.setClip(0, 0, 128, 160);
	}

	public static void drawNumberWithFont(int number, int align, Sprite font, Graphics g, int x, int y)
	{
		int length;
		int charWidth;
		int i;

		number = Math.abs(number);
		length = 0;

		if (number != 0)
		{
			for (; number > 0; length++, number /= 10)
				digitBuffer[length] = (byte) (number % 10);
		}
		else
			digitBuffer[length++] = 0;

		charWidth = font.getWidth();

		if (align == 1)
			x -= charWidth * length / 2;
		else if (align == 2)
			x -= charWidth * length;

		for (i = length - 1; i >= 0; x += charWidth, --i)
			font.drawFrame(g, digitBuffer[i], x, y);

		g.setClip(0, 0, 128, 160);
	}

	/**
	 * maxWidth and lineCount of 0 mean unlimited. Lines before startLine are counted but do not
	 * move y, and characters are drawn only for lines startLine to startLine+lineCount-1. Returns
	 * the total number of wrapped lines, which ListMenu stores as descHeight for paging.
	 */
	public static int drawText(String text, int maxWidth, int startLine, int lineCount, Graphics g, int x, int y)
	{
		Sprite imgFont;
		char ch;
		int line;
		int i;
		int remX;

		imgFont = ResourceManager.getSprite("ascii");
		line = 0;
		remX = x;

		if (maxWidth == 0)
			maxWidth = 999;

		if (lineCount == 0)
			lineCount = 999;

		g.setColor(16777215);

		// '(' and ')' toggle highlighted text, '|' forces a line break.
		for (i = 0; i < text.length(); ++i)
		{
			switch (ch = text.charAt(i))
			{
				case '(':
					g.setColor(16773250);
					break;

				case ')':
					g.setColor(16777215);
					break;

				case '|':
					x = remX;
					if (line >= startLine)
						y += 18;
					++line;
					break;

				default:
					// Wraps before any character that would pass the right edge, with 18 pixels
					// per line.
					if (x + charWidth(ch) > remX + maxWidth)
					{
						x = remX;
						if (line >= startLine)
							y += 18;
						++line;
					}
					if (line >= startLine && line <= startLine + lineCount - 1)
					{
						if (ch != ' ')
						{
							// Characters above 255 have no sprite frame and are drawn with the
							// device font.
							if (ch > 255)
							{
								g.setClip(0, 0, 128, 160);
								g.drawChar(ch, x, y, 0);
							}
							else
								imgFont.drawFrame(g, ch - 33, x, y + 1);
						}
					}
					x += charWidth(ch);
					break;
			}
		}

		g.setClip(0, 0, 128, 160);

		return line + 1;
	}

	public static void fillItems(Vector list, String[] words, String[] desc, int[] type)
	{
		int i;
		Item item;

		// Rebuilds the list in place. desc and type may be null, which gives empty descriptions
		// and a target of -1, meaning no submenu.
		list.removeAllElements();

		for (i = 0; i < words.length; ++i)
		{
			item = new Item(0, (byte) 0, words[i], desc == null ? "" : desc[i], (short) 0, null, null);
			item.target = (byte) (type == null ? -1 : type[i]);
			list.addElement(item);
		}
	}

	public static int sign(int x)
	{
		if (x > 0)
			return 1;
		else if (x < 0)
			return -1;

		return 0;
	}

	public static int parseSuffixNumber(String name)
	{
		int k;

		if ((k = name.indexOf('_', 0)) < 0)
			return -1;

		return parseSignedInt(name, k + 1, name.length());
	}

	public static int upgradeCost(int level)
	{
		// Level 1 costs 30, level 2 costs 50 and level 3 costs 90.
		return 10 * level * (level - 1) + 30;
	}

	/**
	 * Limits i to the range 0..n.
	 */
	public static int clamp(int i, int n)
	{
		if (i < 0)
			return 0;
		if (i > n)
			return n;
		return i;
	}

	public static void drawBox(Graphics g, int x, int y, int w, int h)
	{
		int x1;
		int y1;

		// w and h become the right and bottom coordinates. The edge lines stop one pixel short of
		// each corner, which leaves the four corner pixels undrawn.
		w += x;
		h += y;
		x1 = x + 1;
		y1 = y + 1;
		g.drawLine(x1, y, w - 1, y);
		g.drawLine(x1, h, w - 1, h);
		g.drawLine(x, y1, x, h - 1);
		g.drawLine(w, y1, w, h - 1);
		g.fillRect(x1, y1, w - x - 1, h - y - 1);
	}

	public static void drawPanel(Graphics g, int x, int y, int w, int h, int padding)
	{
		final int padding2 = padding * 2;

		g.setColor(4787235);
		// Fills the content area plus padding on every side, then draws outlines one and two
		// pixels further out.
		g.fillRect(x - padding, y - padding, w + padding2, h + padding2);
		g.setColor(7630661);
		g.drawRect(x - padding - 1, y - padding - 1, w + padding2 + 1, h + padding2 + 1);
		g.setColor(13135929);
		g.drawRect(x - padding - 2, y - padding - 2, w + padding2 + 3, h + padding2 + 3);
	}

	public static void drawBorderFrame(Graphics g, int x, int y, int w, int h, int padding)
	{
		Sprite sprBorder;
		int w1;
		int h1;

		sprBorder = ResourceManager.getSprite("border");

		w1 = sprBorder.getWidth();
		h1 = sprBorder.getHeight();

		// Corner frames 0 to 3 go top-left, top-right, bottom-left and bottom-right, aligned with
		// the outer outline of drawPanel.
		sprBorder.drawFrame(g, 0, x - padding - 2, y - padding - 2);
		sprBorder.drawFrame(g, 1, x + w + padding + 2 - w1, y - padding - 2);
		sprBorder.drawFrame(g, 2, x - padding - 2, y + h + 2 + padding - h1);
		sprBorder.drawFrame(g, 3, x + w + padding + 2 - w1, y + h + 2 + padding - h1);

		g.setClip(0, 0, 128, 160);
	}

	public static void drawStatBar(Fighter fighter, boolean hpBar, boolean title, boolean compact, Graphics g, int x, int y, int w, int h)
	{
		int value;
		int valueMax;
		int altValue;
		int color_1;
		int color_2;
		int titleOffset;
		Sprite sprStateNum;
		Sprite sprFlag;

		if (hpBar)
		{
			value = fighter.getStat(3, 0);
			valueMax = fighter.getStat(2, 3);

			color_1 = 16711680;
			color_2 = 16777133;
		}
		else
		{
			value = fighter.getStat(5, 0);
			valueMax = fighter.getStat(4, 3);

			color_1 = 4539822;
			color_2 = 2672337;
		}

		titleOffset = 0;

		if (title)
		{
			sprStateNum = ResourceManager.getSprite("statenum");
			sprFlag = ResourceManager.getSprite("flag");

			if (hpBar)
				sprFlag.drawFrame(g, 2, x - 2, y);
			else
				sprFlag.drawFrame(g, 3, x - 2, y);

			drawNumberWithFont(value, 0, sprStateNum, g, x + 8, y);

			if (!compact)
			{
				sprStateNum.drawFrame(g, 10, x + 29, y);
				drawNumberWithFont(valueMax, 0, sprStateNum, g, x + 33, y);
			}

			// The 7-pixel text row shifts the bar down.
			titleOffset += 7;
		}

		g.setClip(0, 0, 128, 160);

		g.setColor(3606022);
		g.drawRect(x - 1, y + titleOffset, w + 1, h + 1);

		g.setColor(color_1);
		g.fillRect(x, y + titleOffset + 1, w, h);

		g.setColor(color_2);
		altValue = 0;
		if (fighter != null)
		{
			// Fill width is proportional to value/valueMax, with at least 1 pixel while value is
			// nonzero. For example, value 1 of 100 on a 40-pixel bar gives 0, which is raised to
			// 1.
			altValue = value * w / valueMax;
			if (altValue < 1 && value != 0)
				altValue = 1;
		}

		g.fillRect(x, y + titleOffset + 1, altValue, h);
	}

	public static void drawStarIcon(Item item, Graphics g, int x, int y)
	{
		Sprite sprStar;
		Sprite sprGoodsNum;
		byte category;
		short value;
		int number;

		category = item.type;

		// Only types 10 to 19 are marked. icons[2] packs the star frame in its tens and a count in
		// its units, so 23 draws star frame 2 with the number 3. A count of 1 shows the star
		// alone.
		if (category >= 10 && category < 20)
		{
			value = item.icons[2];
			number = value % 10;

			if (number > 0)
			{
				sprStar = ResourceManager.getSprite("star");
				sprStar.drawFrame(g, value / 10, x - 11, y + 3);

				if (number > 1)
				{
					sprGoodsNum = ResourceManager.getSprite("goodsnum");
					sprGoodsNum.drawFrame(g, number, x - 9, y + 4);
				}

				g.setClip(0, 0, 128, 160);
			}
		}
	}

	public static boolean saveRecord(String name, byte[] data, int length)
	{
		RecordStore rs = null;

		if (name == null || data == null || length > data.length)
			return false;

		try
		{
			// Deletes any old store so that the new data becomes record 1, which loadRecord reads.
			// The error is ignored when no store exists yet.
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception ignore)
		{
		}

		try
		{
			rs = RecordStore.openRecordStore(name, true);

			rs.addRecord(data, 0, length);

			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			// The store is closed first, else it cannot be deleted.
			try
			{
				rs.closeRecordStore();
			}
			catch (Exception ignore)
			{
			}

			try
			{
				// Removes a partly written store so that a later load fails cleanly.
				RecordStore.deleteRecordStore(name);
			}
			catch (Exception ignore)
			{
			}

			return false;
		}

		return true;
	}

	public static byte[] loadRecord(String name)
	{
		RecordStore rs = null;
		byte[] data;

		if (name == null)
			return null;

		try
		{
			rs = RecordStore.openRecordStore(name, false);

			// Reads only record 1, the record saveRecord writes into a fresh store.
			data = rs.getRecord(1);

			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			// rs is still null when the store is missing; that exception is ignored here.
			try
			{
				rs.closeRecordStore();
			}
			catch (Exception ignore)
			{
			}

			return null;
		}

		return data;
	}

	public static void setElapsedBase(int offset)
	{
		// offset is in milliseconds, carried over from earlier play time. getElapsed adds the time
		// since this call and truncates to int.
		elapsedOffset = offset;
		startTime = System.currentTimeMillis();
	}

	public static int getElapsed()
	{
		return (int) (System.currentTimeMillis() - startTime + elapsedOffset);
	}

	public static void writeShortArray(DataOutputStream stream, short[] array) throws Exception
	{
		int i;

		if (array == null)
		{
			// A length of -1 marks null, which the matching checked reader turns back into null.
			stream.writeInt(-1);
		}
		else
		{
			stream.writeInt(array.length);
			for (i = 0; i < array.length; ++i)
				stream.writeShort(array[i]);
		}
	}

	public static short[] readShortArrayChecked(DataInputStream stream) throws Exception
	{
		int i;
		int length;
		short[] result;

		// Any negative length reads as null, which pairs with the write methods.
		if ((length = stream.readInt()) < 0)
			return null;

		result = new short[length];
		for (i = 0; i < result.length; ++i)
			result[i] = stream.readShort();

		return result;
	}

	public static void writeIntArray(DataOutputStream stream, int[] array) throws Exception
	{
		int i;

		if (array == null)
		{
			stream.writeInt(-1);
		}
		else
		{
			stream.writeInt(array.length);
			for (i = 0; i < array.length; ++i)
				stream.writeInt(array[i]);
		}
	}

	public static int[] readIntArrayChecked(DataInputStream stream) throws Exception
	{
		int length;
		int i;
		int[] result;

		if ((length = stream.readInt()) < 0)
			return null;

		result = new int[length];
		for (i = 0; i < result.length; ++i)
			result[i] = stream.readInt();

		return result;
	}

	public static String readMemberName()
	{
		byte[] data;
		ByteArrayInputStream bis;
		DataInputStream dis;
		String s;

		// The "member" store's record holds one modified-UTF string, and the method returns null
		// if the store is missing or the string cannot be read.
		data = loadRecord("member");

		if (data == null)
			return null;

		bis = new ByteArrayInputStream(data);
		dis = new DataInputStream(bis);

		s = null;

		try
		{
			s = dis.readUTF();
		}
		catch (Exception ignore)
		{
		}

		return s;
	}
}
