// Stand-in for Celeritas/Embeddium's shader program object: owns one GL program.
package org.embeddedt.embeddium.impl.gl.shader;

import org.lwjgl.opengl.GL20;

public class GlProgram {
	/** The linked GL program; 0 once destroyed. */
	public int handle;

	public void destroyInternal() {
		GL20.glDeleteProgram(handle);
		handle = 0;
	}
}
