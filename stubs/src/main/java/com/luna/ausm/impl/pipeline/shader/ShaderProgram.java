// Stand-in for ausm's GL program object: the stages the host compiled into it, linked, with the program's directives.
package com.luna.ausm.impl.pipeline.shader;

import com.luna.ausm.api.pipeline.pack.ShaderProgramDirectives;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL40;

public class ShaderProgram {
	/** Vertex attribute locations of the extended block format (see ExtendedVertexFormats). */
	public static final int MC_ENTITY = 10;
	public static final int MC_MID_TEX_COORD = 11;
	public static final int AT_TANGENT = 12;

	public final String name;
	private final int id;
	/** Preprocessed, transformed source per GL stage type. */
	public final Map<Integer, String> sources = new HashMap<>();
	public ShaderProgramDirectives directives;
	private final Map<String, Integer> uniforms = new HashMap<>();

	public ShaderProgram(String name) {
		this.name = name;
		this.id = GL20.glCreateProgram();
	}

	public int getId() {
		return id;
	}

	public boolean isTessellated() {
		return sources.containsKey(GL40.GL_TESS_CONTROL_SHADER) || sources.containsKey(GL40.GL_TESS_EVALUATION_SHADER);
	}

	/** Compiles one stage and attaches it; throws with the info log when it does not compile. */
	public void attach(int type, String source) {
		int shader = GL20.glCreateShader(type);
		GL20.glShaderSource(shader, source);
		GL20.glCompileShader(shader);
		if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
			String log = GL20.glGetShaderInfoLog(shader);
			GL20.glDeleteShader(shader);
			throw new IllegalStateException("Could not compile " + name + " (stage 0x" + Integer.toHexString(type) + "): " + log);
		}
		GL20.glAttachShader(id, shader);
		GL20.glDeleteShader(shader);
		sources.put(type, source);
	}

	/** Binds the extended attributes to their fixed locations and links; throws with the info log on failure. */
	public void link() {
		GL20.glBindAttribLocation(id, MC_ENTITY, "mc_Entity");
		GL20.glBindAttribLocation(id, MC_MID_TEX_COORD, "mc_midTexCoord");
		GL20.glBindAttribLocation(id, AT_TANGENT, "at_tangent");
		GL20.glLinkProgram(id);
		if (GL20.glGetProgrami(id, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
			throw new IllegalStateException("Could not link " + name + ": " + GL20.glGetProgramInfoLog(id));
		}
		uniforms.clear();
	}

	public int getUniformLocation(String uniform) {
		return uniforms.computeIfAbsent(uniform, key -> GL20.glGetUniformLocation(id, key));
	}

	public void bind() {
		GL20.glUseProgram(id);
	}

	public void delete() {
		GL20.glDeleteProgram(id);
	}
}
