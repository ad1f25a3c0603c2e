package dev.engine_room.flywheel.backend.gl.array;

import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL45;

import dev.engine_room.flywheel.backend.gl.GlCompat;
import dev.engine_room.flywheel.backend.gl.GlNumericType;

/** One vertex attribute: its component type and count, and how the shader reads it. */
public sealed interface VertexAttribute {
	/** Bytes the attribute takes in a vertex. */
	int byteWidth();

	/**
	 * Sets the attribute's format at {@code index} of the vertex array, {@code relativeOffset}
	 * bytes into its vertex. Without direct state access the vertex array must be bound.
	 */
	void setFormat(int vertexArray, int index, int relativeOffset);

	/** Read as floats; integer types are normalized to [0, 1] or [-1, 1] when asked. */
	record Float(GlNumericType type, int size, boolean normalized) implements VertexAttribute {
		@Override
		public int byteWidth() {
			// For example, Float(SHORT, 2, true) takes 2 * 2 = 4 bytes and reads as a vec2 with
			// components in [-1, 1].
			return type.byteWidth * size;
		}

		@Override
		public void setFormat(int vertexArray, int index, int relativeOffset) {
			if (GlCompat.SUPPORTS_DSA) {
				// relativeOffset counts from the start of a vertex; the buffer offset itself is
				// set in bindVertexBuffer.
				GL45.glVertexArrayAttribFormat(vertexArray, index, size, type.glEnum, normalized, relativeOffset);
			} else {
				GL43.glVertexAttribFormat(index, size, type.glEnum, normalized, relativeOffset);
			}
		}
	}

	/** Read as integers (ivec/uvec inputs). */
	record Int(GlNumericType type, int size) implements VertexAttribute {
		@Override
		public int byteWidth() {
			return type.byteWidth * size;
		}

		@Override
		public void setFormat(int vertexArray, int index, int relativeOffset) {
			// type must be SHORT or BYTE, because the integer format calls reject GL_FLOAT.
			if (GlCompat.SUPPORTS_DSA) {
				GL45.glVertexArrayAttribIFormat(vertexArray, index, size, type.glEnum, relativeOffset);
			} else {
				GL43.glVertexAttribIFormat(index, size, type.glEnum, relativeOffset);
			}
		}
	}
}
