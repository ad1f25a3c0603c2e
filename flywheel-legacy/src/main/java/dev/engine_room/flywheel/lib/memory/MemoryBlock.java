package dev.engine_room.flywheel.lib.memory;

import org.lwjgl.system.MemoryUtil;

/**
 * A block of native memory allocated through LWJGL's {@link MemoryUtil}. The owner must call
 * {@link #free()} when done; {@link #realloc(long)} hands the memory over to a new block.
 */
public final class MemoryBlock {
	private long ptr;
	private long size;

	private MemoryBlock(long ptr, long size) {
		this.ptr = ptr;
		this.size = size;
	}

	/**
	 * Allocates {@code size} bytes of uninitialised memory.
	 */
	public static MemoryBlock malloc(long size) {
		// Zero bytes still allocates one, so the pointer is never NULL and ptr() does not report
		// it freed. size() still returns 0.
		return new MemoryBlock(MemoryUtil.nmemAllocChecked(Math.max(size, 1)), size);
	}

	/**
	 * Allocates {@code num * size} bytes of zeroed memory.
	 */
	public static MemoryBlock calloc(long num, long size) {
		// Each factor is at least 1 for the allocation: num 0 with size 16 allocates 16 bytes, but
		// size() reports 0.
		return new MemoryBlock(MemoryUtil.nmemCallocChecked(Math.max(num, 1), Math.max(size, 1)), num * size);
	}

	public long ptr() {
		if (ptr == MemoryUtil.NULL) {
			throw new IllegalStateException("Memory block was freed");
		}
		return ptr;
	}

	public long size() {
		return size;
	}

	/**
	 * Resizes the memory, keeping the contents up to the smaller size. This block is consumed and
	 * must not be used afterwards; use the returned block instead.
	 */
	public MemoryBlock realloc(long size) {
		// ptr() throws if this block was already freed or reallocated.
		long newPtr = MemoryUtil.nmemReallocChecked(ptr(), Math.max(size, 1));
		// The old pointer is no longer valid, so clearing it makes a later free() here do nothing.
		this.ptr = MemoryUtil.NULL;
		this.size = 0;
		return new MemoryBlock(newPtr, size);
	}

	/**
	 * Frees the memory; freeing twice does nothing.
	 */
	public void free() {
		if (ptr != MemoryUtil.NULL) {
			MemoryUtil.nmemFree(ptr);
			ptr = MemoryUtil.NULL;
			size = 0;
		}
	}
}
