/*
 * Stores ints in an array that doubles when full, and hands them out in insertion order through a
 * separate read cursor. deleteLast and clear shorten the list.
 */
package unnamed;

/** A growable list of ints; next() hands them out in order. */
public final class NameBuffer {
	public int length;
	private int[] values;
	private int cursor;

	public NameBuffer(int capacity) {
		// A capacity of 0 or less still gets one slot, so doubling always grows the array.
		values = new int[capacity > 0 ? capacity : 1];
	}

	public void add(int v) {
		if (length == values.length) {
			int[] grown = new int[length * 2];
			System.arraycopy(values, 0, grown, 0, length);
			values = grown;
		}
		values[length++] = v;
	}

	public int get(int i) {
		return values[i];
	}

	public void deleteLast() {
		if (length > 0) {
			length--;
		}
	}

	/** The next value not yet taken, in the order they were added; 0 when none is left. */
	public int next() {
		return cursor < length ? values[cursor++] : 0;
	}

	public void clear() {
		// Both counters reset. The old values stay in the array until later adds overwrite them.
		length = 0;
		cursor = 0;
	}

}
