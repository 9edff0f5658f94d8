/*
 * Keeps each logical key as one bit of a static mask, set and cleared by raw key events, so any
 * code can poll a key without an event queue.
 */
package unnamed;

/**
 * Logical keys: 0 up, 1 right, 2 down, 3 left, 4 confirm, 5 cancel, 6 scroll. A key reads
 * pressed while held; consume() forgets every key until it is pressed again.
 */
public final class Input {
	private static int state;

	/** Maps a raw key code to a logical key, -1 for none. */
	private static int map(int keyCode) {
		// Several raw codes share one logical key. Codes not listed give -1, which onKey ignores.
		switch (keyCode) {
		case -1: case 50: return 0;
		case -4: case 54: return 1;
		case -2: case 53: return 2;
		case -3: case 52: return 3;
		case -6: case -5: case 49: return 4;
		case -7: case 51: return 5;
		case 56: return 6;
		}
		return -1;
	}

	public static void onKey(boolean down, int keyCode) {
		int k = map(keyCode);
		if (k >= 0) {
			// Logical key k is bit 1 << k, so confirm (4) is bit 16.
			state = down ? state | 1 << k : state & ~(1 << k);
		}
	}

	public static boolean isPressed(int key) {
		return (state & 1 << key) != 0;
	}

	public static void consume() {
		state = 0;
	}
}
