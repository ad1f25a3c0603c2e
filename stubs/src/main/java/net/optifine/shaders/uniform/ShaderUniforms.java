// Stand-in for OptiFine 1.12.2's ShaderUniforms: the built-in uniforms, uploaded to the program in use.
package net.optifine.shaders.uniform;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL20;

public class ShaderUniforms {
	private final Map<String, Integer> locations = new HashMap<>();
	private int program;

	/** Forgets the looked-up locations, as programs may have been relinked. */
	public void reset() {
		locations.clear();
	}

	/** Selects the program later uploads go to; it must be the one in use. */
	public void setProgram(int program) {
		if (this.program != program) {
			this.program = program;
			locations.clear();
		}
	}

	public void setInt(String name, int value) {
		int location = location(name);
		if (location >= 0) {
			GL20.glUniform1i(location, value);
		}
	}

	public void setFloat(String name, float value) {
		int location = location(name);
		if (location >= 0) {
			GL20.glUniform1f(location, value);
		}
	}

	private int location(String name) {
		if (program == 0) {
			return -1;
		}
		return locations.computeIfAbsent(name, key -> GL20.glGetUniformLocation(program, key));
	}
}
