package dev.engine_room.flywheel.backend.engine.indirect;

import static org.lwjgl.opengl.GL45C.*;

import dev.engine_room.flywheel.backend.compile.OitInsertMode;

import org.lwjgl.system.MemoryStack;

/**
 * The storage of the OpenGL insert modes, laid out as {@code flywheel:internal/mlab.glsl} reads it
 * and bound where it looks: per pixel a fragment count or list head (SSBO 0), {@link #LAYERS}
 * 16-byte fragment slots per pixel (SSBO 1), the node counter (SSBO 3) and the uniforms
 * {@code uvec4(width, layers, node capacity, 0)} (UBO 15).
 */
public final class GlMlabBuffers {
	public static final int LAYERS = 8;
	private final int[] buffers = new int[4];
	public final int width;
	public final int height;

	public GlMlabBuffers(int width, int height) {
		this.width = width;
		this.height = height;
		// Sizes are computed in long so large targets don't overflow an int.
		long pixels = (long) width * height;
		glCreateBuffers(buffers);
		glNamedBufferStorage(buffers[0], pixels * 4, GL_DYNAMIC_STORAGE_BIT);
		// At 1920 by 1080 this is 1920 × 1080 × 8 × 16 = 265,420,800 bytes.
		glNamedBufferStorage(buffers[1], pixels * LAYERS * 16, GL_DYNAMIC_STORAGE_BIT);
		glNamedBufferStorage(buffers[2], 16, GL_DYNAMIC_STORAGE_BIT);
		glNamedBufferStorage(buffers[3], 4, GL_DYNAMIC_STORAGE_BIT);
	}

	/**
	 * Empties the lists (heads to -1 for the A-buffer, counts to 0), writes the uniforms and binds
	 * everything for the insert producers and the resolve.
	 */
	public void reset(OitInsertMode mode) {
		try (var stack = MemoryStack.stackPush()) {
			// The A-buffer uses -1, read as 0xFFFFFFFF, as the empty list head. The other modes
			// start each pixel's count at 0.
			glClearNamedBufferData(buffers[0], GL_R32UI, GL_RED_INTEGER, GL_UNSIGNED_INT, stack.ints(mode == OitInsertMode.ABUFFER ? -1 : 0));
			glClearNamedBufferData(buffers[3], GL_R32UI, GL_RED_INTEGER, GL_UNSIGNED_INT, stack.ints(0));
			// Node capacity is computed in int: 1920 × 1080 × 8 = 16,588,800.
			glNamedBufferSubData(buffers[2], 0, stack.ints(width, LAYERS, width * height * LAYERS, 0));
		}
		glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 0, buffers[0]);
		glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 1, buffers[1]);
		glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 3, buffers[3]);
		glBindBufferBase(GL_UNIFORM_BUFFER, 15, buffers[2]);
	}

	/**
	 * Makes the stored fragments visible to the resolve.
	 */
	public void barrier() {
		glMemoryBarrier(GL_SHADER_STORAGE_BARRIER_BIT);
	}

	public void delete() {
		glDeleteBuffers(buffers);
	}
}
