package dev.engine_room.flywheel.backend.compile.core;

import org.lwjgl.opengl.GL20;

/**
 * Collects the {@code #define} lines put in front of a shader body, and compiles and links GL
 * shaders, turning a failure into an exception that carries the driver's info log.
 */
public final class Compilation {
	/**
	 * Kept in call order; a repeated name is appended again.
	 */
	private final StringBuilder defines = new StringBuilder();

	public void define(String name) {
		defines.append("#define ").append(name).append('\n');
	}

	public void define(String name, String value) {
		defines.append("#define ").append(name).append(' ').append(value).append('\n');
	}

	/**
	 * The defines so far, one per line, each ending in a newline.
	 */
	public String assembledSource() {
		return defines.toString();
	}

	/**
	 * Compiles one shader stage; on failure the shader is deleted and the log is thrown with the
	 * numbered source.
	 */
	public static int compile(int type, String name, String source) {
		int shader = GL20.glCreateShader(type);
		GL20.glShaderSource(shader, source);
		GL20.glCompileShader(shader);
		if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) != GL20.GL_TRUE) {
			var log = GL20.glGetShaderInfoLog(shader);
			// The log is read before deletion, as it belongs to the shader object.
			GL20.glDeleteShader(shader);
			throw new IllegalStateException("Shader " + name + " failed to compile:\n" + log + "\n" + numbered(source));
		}
		return shader;
	}

	/**
	 * Links the shaders into a new program. The shaders stay attached, so their sources can still
	 * be read back from the program; on failure the program is deleted.
	 */
	public static int link(String name, int... shaders) {
		int program = GL20.glCreateProgram();
		for (int shader : shaders) {
			GL20.glAttachShader(program, shader);
		}
		GL20.glLinkProgram(program);
		if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) != GL20.GL_TRUE) {
			var log = GL20.glGetProgramInfoLog(program);
			// Only the program is deleted on failure. The shaders stay with the caller that
			// created them.
			GL20.glDeleteProgram(program);
			throw new IllegalStateException("Program " + name + " failed to link:\n" + log);
		}
		return program;
	}

	private static String numbered(String source) {
		var out = new StringBuilder();
		var lines = source.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			out.append(String.format("%4d: ", i + 1)).append(lines[i]).append('\n');
		}
		return out.toString();
	}
}
