package dev.engine_room.flywheel.backend.engine;

import it.unimi.dsi.fastutil.ints.IntArrayList;

/**
 * Hands out fixed-size element slots in a growable store. Freed slots are reused before new ones
 * are taken; the store grows until it holds every slot handed out.
 */
public abstract class AbstractArena {
	/**
	 * Byte size of one slot; slot i starts at i * elementSize.
	 */
	protected final long elementSize;
	private final IntArrayList freeList = new IntArrayList();
	private int top;

	protected AbstractArena(long elementSize) {
		this.elementSize = elementSize;
	}

	/**
	 * Freed slots come back last in, first out. A fresh slot grows the store until it fits: with
	 * 64-byte elements and 128 bytes of capacity, slot 2 needs 192 bytes.
	 */
	public int alloc() {
		if (!freeList.isEmpty()) {
			return freeList.popInt();
		}
		int index = top++;
		while (top * elementSize > byteCapacity()) {
			grow();
		}
		return index;
	}

	/**
	 * Free each index once; an index pushed twice is handed out twice. Freeing never lowers top,
	 * so the store never shrinks.
	 */
	public void free(int index) {
		freeList.push(index);
	}

	/** Byte offset of a slot in the store. */
	public long byteOffsetOf(int index) {
		return index * elementSize;
	}

	public abstract long byteCapacity();

	/** Enlarges the store; called until {@link #byteCapacity()} covers every slot. */
	protected abstract void grow();
}
