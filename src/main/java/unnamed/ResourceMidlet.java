/*
 * Serves as the application base for a MIDlet game and holds static helpers for packed resources,
 * cached strings, sound and key mapping. Resources are stored in numbered files, and file "/0"
 * starts with an entry table. selectEntry finds the file and byte range of an entry, and openChunk
 * opens that file already skipped to the entry's start. On first start, startApp reads the table
 * (which also indexes the string table in entry 0), builds the GameScreen, calls initGame and
 * shows the screen. The loaders share the static chunkIndex, entryOffset and entrySize, and
 * because they are synchronized, each one holds the class lock across selecting and reading an
 * entry.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public abstract class ResourceMidlet extends MIDlet {
	public GameScreen screen;
	public static ResourceMidlet instance;
	public static Display display;

	/**
	 * Of these hooks, only initGame is called within this class, from startApp once the screen
	 * exists.
	 */
	public abstract void initGame();

	public abstract void updateGame();

	public abstract void resetGame();

	public abstract void handleExit();

	public abstract void paint(Graphics g);

	public abstract void onKeyPressed(int keyCode);

	public abstract void onKeyReleased(int keyCode);

	/**
	 * Stores this instance and its Display in statics, which exitApp and startApp use.
	 */
	public ResourceMidlet() {
		instance = this;
		display = Display.getDisplay(this);
	}

	public ResourceMidlet(int i) {
		this();
	}

	/**
	 * Returns the entry's raw bytes, or null when its offset field is 0xFFFFF, the all-ones 20-bit
	 * value.
	 */
	public static synchronized byte[] loadBytes(int entryId) throws IOException {
		selectEntry(entryId);

		if (entryOffset == 0xFFFFF) {
			return null;
		}

		byte[] buffer = new byte[entrySize];
		DataInputStream in = openChunk();
		in.readFully(buffer);
		in.close();
		return buffer;
	}

	public static synchronized Image loadImage(int entryId) throws IOException {
		selectEntry(entryId);

		if (entryOffset == 0xFFFFF) {
			return null;
		}

		byte[] buffer = new byte[entrySize];
		DataInputStream in = openChunk();
		in.readFully(buffer);
		in.close();
		return Image.createImage(buffer, 0, buffer.length);
	}

	/**
	 * Reads the whole entry into memory and returns a stream over that copy, so the chunk file is
	 * already closed when the stream is returned.
	 */
	public static synchronized DataInputStream openStream(int entryId) throws IOException {
		selectEntry(entryId);

		if (entryOffset == 0xFFFFF) {
			return null;
		}

		byte[] buffer = new byte[entrySize];
		DataInputStream in = openChunk();
		in.readFully(buffer);
		in.close();

		return new DataInputStream(new ByteArrayInputStream(buffer));
	}

	// ===== STRING RESOURCES =====

	public static String[] cachedStrings;
	public static long[] cacheTimes;
	public static int[] cacheKeys;
	public static int stringTableId;
	public static short[] stringOffsets;

	/**
	 * Indexes a string table stored as an unsigned 16-bit count followed by that many strings,
	 * each a 16-bit length plus that many bytes, which is the layout readUTF expects. Offsets
	 * start at 2 and grow by len + 2, so strings of 3 and 5 bytes get offsets 2 and 7. It also
	 * creates the 10-slot cache, and any IOException is swallowed.
	 */
	public static synchronized void loadIndex(int entryId) {
		try {
			stringTableId = entryId;
			selectEntry(entryId);
			DataInputStream in = openChunk();

			int offset = 2;
			stringOffsets = new short[in.readUnsignedShort()];
			for (int i = 0; i < stringOffsets.length; i++) {
				stringOffsets[i] = (short) offset;
				int len = in.readUnsignedShort();
				offset += len + 2;
				in.skip(len);
			}

			in.close();

			cacheTimes = new long[10];
			cachedStrings = new String[10];
			cacheKeys = new int[10];
		} catch (IOException ignored) {
		}
	}

	/**
	 * Keys are stored as index + 1, so a key of 0 marks an empty slot. On a miss the string is
	 * read by reopening the table entry and skipping to its offset, and any failure returns an
	 * empty string.
	 */
	public static synchronized String loadString(int index) {
		long now = System.currentTimeMillis();
		long oldestAge = 0;
		int oldestIndex = -1;

		// Check cache
		for (int i = 0; i < cacheKeys.length; i++) {
			if (cacheKeys[i] == index + 1) {
				cacheTimes[i] = now;
				return cachedStrings[i];
			}

			// An empty slot gets age Long.MAX_VALUE, so no filled slot can replace it as the
			// victim; with no empty slot, the oldest timestamp wins.
			if (oldestIndex == -1 || cacheKeys[i] == 0 || now - cacheTimes[i] > oldestAge) {
				oldestIndex = i;
				oldestAge = cacheKeys[i] == 0 ? Long.MAX_VALUE : now - cacheTimes[i];
			}
		}

		// Read the string from the table into the least recently used slot
		try {
			selectEntry(stringTableId);
			DataInputStream in = openChunk();
			in.skip(stringOffsets[index]);
			cacheKeys[oldestIndex] = index + 1;
			cacheTimes[oldestIndex] = now;
			cachedStrings[oldestIndex] = in.readUTF();
			in.close();
		} catch (Exception ignored) {
			return "";
		}

		return cachedStrings[oldestIndex];
	}

	/**
	 * A single player slot, together with the id and start time of what it plays, so starting a
	 * sound closes the previous one.
	 */
	public static Player[] players = new Player[1];
	public static int[] playingIds = new int[1];
	public static long[] playStartTimes = new long[1];
	public static Hashtable soundCache = new Hashtable();

	/**
	 * Raw bytes are cached in soundCache by id. loop sets loop count -1, which repeats
	 * indefinitely; otherwise the sound plays once. Errors are printed and ignored.
	 */
	public static void playSound(int id, boolean loop) {
		try {
			int bestIndex = 0;
			byte[] data;
			if ((data = (byte[]) soundCache.get(new Integer(id))) == null) {
				data = loadBytes(id);
				if (data == null) {
					return;
				}

				soundCache.put(new Integer(id), data);
			}

			if (players[bestIndex] != null) {
				players[bestIndex].close();
			}

			playingIds[bestIndex] = id;
			String type;
			// The content type is chosen from the first bytes: 'R' gives WAV, 'I' gives MPEG, 'MT'
			// gives MIDI, '#' gives AMR, and anything else gives a tone sequence.
			if (data[0] == 'R') {
				type = "audio/x-wav";
			} else if (data[0] == 'I') {
				type = "audio/mpeg";
			} else if (data[0] == 'M' && data[1] == 'T') {
				type = "audio/midi";
			} else if (data[0] == '#') {
				type = "audio/amr";
			} else {
				type = "audio/x-tone-seq";
			}

			players[bestIndex] = Manager.createPlayer(new ByteArrayInputStream(data), type);
			players[bestIndex].setLoopCount(loop ? -1 : 1);
			players[bestIndex].start();
			playStartTimes[bestIndex] = System.currentTimeMillis();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Any exception, including one from a slot that never held a player, is swallowed and ends the
	 * loop.
	 */
	public static void stopSound() {
		try {
			for (int i = 0; i < players.length; i++) {
				players[i].stop();
			}

		} catch (Throwable ignored) {

		}
	}

	// ===== APPLICATION LIFECYCLE =====

	public static void exitApp() {
		instance.notifyDestroyed();
	}

	/**
	 * Setup runs only while screen is null, so resuming after pauseApp does not repeat it; a
	 * failure prints the error and ends the MIDlet.
	 */
	public final void startApp() {
		if (screen == null) {
			try {
				readEntryTable();
				screen = new GameScreen(this);
				initGame();

				display.setCurrent(screen);
			} catch (Throwable ex) {
				ex.printStackTrace();
				notifyDestroyed();
			}
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	// ===== RESOURCE STREAM (EMULATOR-AWARE) =====

	public static InputStream getResourceStream(String path) {
		// First tries an emulator helper class loaded by name: the args array goes in through
		// equals, and the stream is read back from args[1]. If that class is missing or throws,
		// the resource is read from the class path via System.out's class. A null stream from
		// either route throws RuntimeException.
		InputStream in;

		try {
			Object[] args = {path, null};
			Class cls = Class.forName("com.infusio.ifpm.emulator.Res");
			cls.newInstance().equals(args);
			in = (InputStream) args[1];
		} catch (Exception ignored) {
			in = System.out.getClass().getResourceAsStream(path);
		}

		if (in == null) {
			throw new RuntimeException("Resource " + path + " not found.");
		}

		return in;
	}

	// ===== ENTRY TABLE (CHUNK/OFFSET) =====

	public static int[][] entryTable;

	/**
	 * Each entry is 5 bytes. The top 20 bits of the int are the offset, and its low 12 bits
	 * followed by the extra byte form a 20-bit size. Example: 0x00ABC012 with byte 0x34 gives
	 * offset 0xABC and size 0x1234.
	 */
	private static void readEntryTable() throws IOException {
		DataInputStream in = new DataInputStream(getResourceStream("/0"));

		int count = in.readUnsignedShort();
		entryTable = new int[count][2];

		for (int i = 0; i < entryTable.length; i++) {
			int packed = in.readInt();
			int extra = in.readByte();

			entryTable[i][0] = (packed >>> 12) & 0xFFFFF; // offset
			entryTable[i][1] = ((packed & 0xFFF) << 8) | (extra & 0xFF); // size
		}

		in.close();
		loadIndex(0);
	}

	public static int chunkIndex;
	public static int entryOffset;
	public static int entrySize;

	/**
	 * The file number is the count of zero-offset entries from index 0 through entryId, so each
	 * zero offset starts a new file. Example: offsets 0, 120, 0, 40 put entry 3 in "/2". An
	 * entryId outside the table throws ArrayIndexOutOfBoundsException.
	 */
	private static void selectEntry(int entryId) throws IOException {
		int entriesBefore = 0;

		for (int i = 0; ; i++) {
			if (entryTable[i][0] == 0) {
				entriesBefore++;
			}
			if (i == entryId) {
				break;
			}
		}

		if (entriesBefore != chunkIndex) {
			chunkIndex = entriesBefore;
		}

		entryOffset = entryTable[entryId][0];
		entrySize = entryTable[entryId][1];
	}

	/**
	 * Every call opens a fresh stream and skips from the start of the file.
	 */
	private static DataInputStream openChunk() throws IOException {
		String resName = "/" + Integer.toString(chunkIndex);
		DataInputStream in = new DataInputStream(getResourceStream(resName));
		in.skip(entryOffset);
		return in;
	}

	// ===== KEY MAPPING =====

	public static int mapKeyCode(int keyCode) {
		// Each negative code from -1 to -5 shares its result with a numeric key: -1 and 2 give 1,
		// -2 and 8 give 2, -3 and 4 give 3, -4 and 6 give 4, and -5 and 5 give 5. Keys 1, 3, 7 and
		// 9 give 6 to 9, star gives 12, 0 gives 13 and pound gives 14.
		switch (keyCode) {
			case -5:
			case Canvas.KEY_NUM5:
				return 5;
			case -4:
			case Canvas.KEY_NUM6:
				return 4;
			case -3:
			case Canvas.KEY_NUM4:
				return 3;
			case -2:
			case Canvas.KEY_NUM8:
				return 2;
			case -1:
			case Canvas.KEY_NUM2:
				return 1;
			case Canvas.KEY_NUM1:
				return 6;
			case Canvas.KEY_NUM3:
				return 7;
			case Canvas.KEY_NUM7:
				return 8;
			case Canvas.KEY_NUM9:
				return 9;
			case Canvas.KEY_STAR:
				return 12;
			case Canvas.KEY_POUND:
				return 14;
			case Canvas.KEY_NUM0:
				return 13;
		}

		// A key code of 0 gives 10; any other code not listed gives 0.
		if (keyCode == 0) {
			return 10;
		}

		if (keyCode == 0) {
			return 11;
		}

		return 0;
	}
}
