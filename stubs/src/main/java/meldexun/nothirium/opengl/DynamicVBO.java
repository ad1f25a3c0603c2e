// Stand-in for Nothirium's pooled vertex buffer: one GL buffer shared out to chunks as parts.
package meldexun.nothirium.opengl;

import org.lwjgl.opengl.GL15;

public class DynamicVBO {
	/** The pool's GL buffer; 0 once disposed. */
	public int vbo;

	/** Frees the pool's storage; every part of it is invalid afterwards. */
	public void dispose() {
		GL15.glDeleteBuffers(vbo);
		vbo = 0;
	}

	/** A chunk's range of the pool's buffer. */
	public class VBOPart {
		public boolean isValid() {
			return vbo != 0;
		}
	}
}
