package dev.engine_room.flywheel.backend.gl;

import org.lwjgl.opengl.GL13;

/** One texture image unit, by number and by its {@code GL_TEXTURE0 + number} enum. */
public final class GlTextureUnit {
	public final int number;
	public final int glEnum;

	public GlTextureUnit(int number) {
		this.number = number;
		// Unit n maps to GL_TEXTURE0 + n, so 3 gives GL_TEXTURE3; n is not checked against the
		// context's unit count.
		this.glEnum = GL13.GL_TEXTURE0 + number;
	}

	/** Makes this the active unit through the host's state manager, so its texture cache follows. */
	public void makeActive() {
		GlStateTracker.hostActiveTexture(glEnum);
	}
}
