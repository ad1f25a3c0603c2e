package dev.engine_room.flywheel.backend.engine.indirect;

import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL44;
import org.lwjgl.opengl.GL45;

/**
 * A GL storage buffer whose size only grows. Growing makes a new buffer of exactly the requested
 * size, copies the old contents into it and deletes the old one, so the handle changes and callers
 * read {@link #handle()} when they bind.
 */
public final class ResizableStorageBuffer {
	/**
	 * The buffer is created on construction, so the constructor must run with a current GL
	 * context.
	 */
	private int handle = GL45.glCreateBuffers();
	private long capacity;

	public int handle() {
		return handle;
	}

	/**
	 * The size of the buffer in bytes.
	 */
	public long capacity() {
		return capacity;
	}

	/**
	 * Grows the buffer to exactly {@code size} bytes if it is smaller, keeping its contents.
	 */
	public void ensureCapacity(long size) {
		if (size <= capacity) {
			return;
		}
		int grown = GL45.glCreateBuffers();
		// Storage made this way cannot be resized, so growth always needs a new buffer.
		GL45.glNamedBufferStorage(grown, size, GL44.GL_DYNAMIC_STORAGE_BIT);
		if (capacity > 0) {
			// Shader writes to the old buffer must land before the copy reads it.
			GL42.glMemoryBarrier(GL42.GL_BUFFER_UPDATE_BARRIER_BIT);
			// Only the old capacity is copied; the bytes past it start undefined.
			GL45.glCopyNamedBufferSubData(handle, grown, 0, 0, capacity);
		}
		GL45.glDeleteBuffers(handle);
		handle = grown;
		capacity = size;
	}

	public void delete() {
		GL45.glDeleteBuffers(handle);
		handle = 0;
		capacity = 0;
	}
}
