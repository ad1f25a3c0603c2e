// Stand-in for Nothirium's pooled vertex buffer: one GL buffer shared out to chunks as parts.
package meldexun.nothirium.opengl;

import org.lwjgl.opengl.GL15;

public class DynamicVBO {
	/** The pool's GL buffer; 0 once disposed. */
	public int vbo;
	/** Size of the pool's storage in bytes, and the bytes handed out as parts so far. */
	public final int capacity;
	public int used;

	/** Makes the pool's GL buffer with room for the given number of bytes. */
	public DynamicVBO(int capacity) {
		this.capacity = capacity;
		vbo = GL15.glGenBuffers();
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
		GL15.glBufferData(GL15.GL_ARRAY_BUFFER, capacity, GL15.GL_STATIC_DRAW);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
	}

	/** A new part of the given size at the end of the used bytes, or null when the pool is full. */
	public VBOPart allocate(int size) {
		if (vbo == 0 || used + size > capacity) {
			return null;
		}
		VBOPart part = new VBOPart(used, size);
		used += size;
		return part;
	}

	/** Frees the pool's storage; every part of it is invalid afterwards. */
	public void dispose() {
		GL15.glDeleteBuffers(vbo);
		vbo = 0;
	}

	/** A chunk's range of the pool's buffer. */
	public class VBOPart {
		/** Byte offset and size of the range in the pool's buffer. */
		public final int offset;
		public final int size;

		public VBOPart(int offset, int size) {
			this.offset = offset;
			this.size = size;
		}

		public boolean isValid() {
			return vbo != 0;
		}
	}
}
