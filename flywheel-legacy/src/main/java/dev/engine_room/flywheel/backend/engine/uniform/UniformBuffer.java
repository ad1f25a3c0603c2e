package dev.engine_room.flywheel.backend.engine.uniform;

import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryUtil;

import dev.engine_room.flywheel.backend.gl.buffer.GlBuffer;
import dev.engine_room.flywheel.backend.gl.buffer.GlBufferUsage;

/**
 * A uniform block's data: written in client memory, uploaded when marked dirty, and bound to its
 * uniform buffer binding index.
 */
public class UniformBuffer {
	private final int binding;
	private final int size;
	private final long ptr;
	/** Made on first bind, on the render thread. */
	private GlBuffer buffer;
	private boolean dirty;

	public UniformBuffer(int binding, int size) {
		this.binding = binding;
		this.size = size;
		// The copy starts zero-filled, so an upload before any write sends zeros.
		ptr = MemoryUtil.nmemCalloc(1, size);
	}

	/** Address of the client copy, {@code size} bytes long. */
	public long ptr() {
		return ptr;
	}

	public void markDirty() {
		dirty = true;
	}

	int binding() {
		return binding;
	}

	/** Uploads pending writes and binds the buffer to its binding index. */
	void bind() {
		if (buffer == null) {
			buffer = new GlBuffer(GlBufferUsage.DYNAMIC_DRAW);
			// A fresh GL buffer has no storage, so the first bind always uploads, even if nothing
			// was marked dirty.
			dirty = true;
		}
		if (dirty) {
			buffer.upload(ptr, size);
			dirty = false;
		}
		GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, binding, buffer.handle());
	}
}
