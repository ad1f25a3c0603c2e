// Stand-in for renderlib's shader program wrapper: owns one GL program object.
package meldexun.renderlib.util;

import org.lwjgl.opengl.GL20;

public class GLShader {
	/** The linked GL program; 0 once disposed. */
	public int program;

	public void dispose() {
		GL20.glDeleteProgram(program);
		program = 0;
	}
}
