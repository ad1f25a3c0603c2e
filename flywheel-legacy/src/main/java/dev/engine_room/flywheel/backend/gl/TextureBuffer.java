package dev.engine_room.flywheel.backend.gl;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

/** A buffer texture that reads a GL buffer as unsigned 32-bit texels (usamplerBuffer). */
public class TextureBuffer {
	private final int handle = GL11.glGenTextures();

	/**
	 * Binds the texture on the active unit with {@code buffer} as its storage. The buffer is
	 * attached on every bind, since a deleted buffer's name may come back for a new one.
	 */
	public void bind(int buffer) {
		// Binds directly, not through hostBindTexture, so an open restore state neither records
		// nor undoes this binding.
		GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, handle);
		// With R32UI each texel is 4 bytes, so a 64-byte buffer gives texels 0 to 15.
		GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_R32UI, buffer);
	}

	public void delete() {
		GL11.glDeleteTextures(handle);
	}
}
