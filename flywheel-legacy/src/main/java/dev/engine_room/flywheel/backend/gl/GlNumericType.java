package dev.engine_room.flywheel.backend.gl;

import org.lwjgl.opengl.GL11;

/** GL component types of vertex attributes, with their size in bytes. */
public enum GlNumericType {
	/**
	 * byteWidth is the GL size of each type; SHORT and BYTE are the signed types.
	 */
	FLOAT(GL11.GL_FLOAT, 4),
	SHORT(GL11.GL_SHORT, 2),
	BYTE(GL11.GL_BYTE, 1);

	public final int glEnum;
	public final int byteWidth;

	GlNumericType(int glEnum, int byteWidth) {
		this.glEnum = glEnum;
		this.byteWidth = byteWidth;
	}
}
