package dev.engine_room.flywheel.backend.gl.buffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL45;

import dev.engine_room.flywheel.backend.gl.GlCompat;
import dev.engine_room.flywheel.lib.memory.MemoryBlock;

/** A GL buffer whose whole contents are replaced on each upload. */
public class GlBuffer {
	private final int handle;
	private final GlBufferUsage usage;

	public GlBuffer(GlBufferUsage usage) {
		this.usage = usage;
		// With DSA the buffer object exists at once, so named calls work before any bind.
		handle = GlCompat.SUPPORTS_DSA ? GL45.glCreateBuffers() : GL15.glGenBuffers();
	}

	public int handle() {
		return handle;
	}

	public void upload(MemoryBlock data) {
		upload(data.ptr(), data.size());
	}

	/** Reallocates the buffer to {@code size} bytes and fills it from {@code ptr}. */
	public void upload(long ptr, long size) {
		if (GlCompat.SUPPORTS_DSA) {
			// Each upload reallocates the store at the new size, so a smaller upload shrinks the
			// buffer.
			GL45.nglNamedBufferData(handle, size, ptr, usage.glEnum);
			return;
		}
		// The copy-write point is used so no vertex, element or indirect binding changes (it is also
		// its own binding query).
		int previous = GL11.glGetInteger(GL31.GL_COPY_WRITE_BUFFER);
		GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, handle);
		GL15.nglBufferData(GL31.GL_COPY_WRITE_BUFFER, size, ptr, usage.glEnum);
		// The copy-write binding is put back, so callers see it unchanged.
		GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, previous);
	}

	public void delete() {
		GL15.glDeleteBuffers(handle);
	}
}
