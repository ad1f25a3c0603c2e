package dev.engine_room.flywheel.backend.engine.terrain;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

/**
 * A GPU storage buffer of terrain metadata, written from the CPU.
 */
public interface TerrainResidentBuffer {
	/**
	 * Grows the buffer to at least this many bytes, keeping its contents; true when it grew (its
	 * slice changed).
	 */
	boolean ensureCapacity(long bytes);

	/**
	 * This is the current size in bytes, checked before writing past it.
	 */
	long byteCapacity();

	/**
	 * Copies size bytes from native memory at srcPtr to the offset.
	 */
	void write(long offset, long srcPtr, long size);

	/**
	 * Fills the range with the 32-bit word.
	 */
	void clearRange(long offset, long size, int fillWord);

	/**
	 * Take the slice again after ensureCapacity returns true, since an earlier slice refers to the
	 * buffer before growth.
	 */
	GpuBufferSlice slice();

	void delete();
}
