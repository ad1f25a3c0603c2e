package dev.engine_room.flywheel.backend.gl.buffer;

import org.lwjgl.opengl.GL15;

/** The usage hint a buffer's storage is created with. */
public enum GlBufferUsage {
	STREAM_DRAW(GL15.GL_STREAM_DRAW),
	STATIC_DRAW(GL15.GL_STATIC_DRAW),
	DYNAMIC_DRAW(GL15.GL_DYNAMIC_DRAW);

	/**
	 * The GL constant passed as the usage hint when storage is allocated.
	 */
	public final int glEnum;

	GlBufferUsage(int glEnum) {
		this.glEnum = glEnum;
	}
}
