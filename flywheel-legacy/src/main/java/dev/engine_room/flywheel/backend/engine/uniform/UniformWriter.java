package dev.engine_room.flywheel.backend.engine.uniform;

import org.lwjgl.system.MemoryUtil;

/** Base of the uniform block writers: each write stores one 4-byte value and returns the next address. */
public abstract class UniformWriter {
	protected UniformWriter() {
	}

	/**
	 * Nothing checks the address; the caller keeps the chain inside its buffer. For example, nine
	 * writes from the start of a 36-byte buffer end exactly at its end.
	 */
	protected static long writeFloat(long ptr, float value) {
		MemoryUtil.memPutFloat(ptr, value);
		return ptr + Float.BYTES;
	}

	protected static long writeInt(long ptr, int value) {
		MemoryUtil.memPutInt(ptr, value);
		return ptr + Integer.BYTES;
	}
}
