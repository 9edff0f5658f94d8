/*
 * Keeps objects in an array that doubles when full. push writes at index size, and pop shifts
 * everything left by one, so index 0 always holds the oldest and pop costs more as the list grows.
 */
package unnamed;

/** A growable first-in, first-out list: push appends, pop takes the oldest. */
public final class ObjectList {
	public int size;
	private Object[] items;

	public ObjectList(int capacity) {
		// A zero or negative capacity becomes 1, so the doubling in push never produces a
		// zero-length array.
		items = new Object[capacity > 0 ? capacity : 1];
	}

	public ObjectList(Object[] initial) {
		this(initial.length);
		for (int i = 0; i < initial.length; i++) {
			push(initial[i]);
		}
	}

	public void push(Object o) {
		if (size == items.length) {
			Object[] grown = new Object[size * 2];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
		items[size++] = o;
	}

	/** Removes and returns the oldest element, or null when empty. */
	public Object pop() {
		if (size == 0) {
			return null;
		}
		Object o = items[0];
		System.arraycopy(items, 1, items, 0, --size);
		items[size] = null;
		return o;
	}

	/** The i-th element, counted from the oldest. */
	public Object get(int i) {
		return items[i];
	}

	public void clear() {
		while (size > 0) {
			items[--size] = null;
		}
	}
}
