// Stand-in for Sodium's ReversibleObjectArrayIterator: walks the first count elements of an array, forwards or backwards.
package net.caffeinemc.mods.sodium.client.util.iterator;

public final class ReversibleObjectArrayIterator<T> {
	private final T[] elements;
	private final int step;
	private int index;
	private int remaining;

	public ReversibleObjectArrayIterator(T[] elements, int count, boolean reverse) {
		this.elements = elements;
		step = reverse ? -1 : 1;
		index = reverse ? count - 1 : 0;
		remaining = count;
	}

	public boolean hasNext() {
		return remaining > 0;
	}

	public T next() {
		T element = elements[index];
		index += step;
		remaining--;
		return element;
	}
}
