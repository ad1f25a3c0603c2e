// Stand-in for OptiFine 1.12.2's CustomUniforms: the pack's "uniform.<type>.<name>=<value>" uniforms (constant values only here).
package net.optifine.shaders.uniform;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.lwjgl.opengl.GL20;

public class CustomUniforms {
	private final Map<String, float[]> values;
	private final Set<String> integers;
	private int program;

	/** Values by uniform name; integers names the "int" and "bool" ones. */
	public CustomUniforms(Map<String, float[]> values, Set<String> integers) {
		this.values = new LinkedHashMap<>(values);
		this.integers = Set.copyOf(integers);
	}

	/** Forgets the program the values were last uploaded to. */
	public void reset() {
		program = 0;
	}

	/** Uploads the values to the given program, which must be the one in use. */
	public void setProgram(int program) {
		if (this.program == program || program == 0) {
			this.program = program;
			return;
		}
		this.program = program;
		for (var entry : values.entrySet()) {
			int location = GL20.glGetUniformLocation(program, entry.getKey());
			if (location < 0) {
				continue;
			}
			float[] value = entry.getValue();
			if (integers.contains(entry.getKey())) {
				GL20.glUniform1i(location, (int) value[0]);
				continue;
			}
			switch (value.length) {
				case 1 -> GL20.glUniform1f(location, value[0]);
				case 2 -> GL20.glUniform2f(location, value[0], value[1]);
				case 3 -> GL20.glUniform3f(location, value[0], value[1], value[2]);
				default -> GL20.glUniform4f(location, value[0], value[1], value[2], value[3]);
			}
		}
	}
}
