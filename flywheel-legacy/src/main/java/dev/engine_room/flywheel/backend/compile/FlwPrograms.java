package dev.engine_room.flywheel.backend.compile;

import static org.lwjgl.opengl.GL20.GL_FRAGMENT_SHADER;
import static org.lwjgl.opengl.GL20.GL_VERTEX_SHADER;

import dev.engine_room.flywheel.backend.FlwBackend;
import dev.engine_room.flywheel.backend.compile.core.Compilation;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;
import dev.engine_room.flywheel.backend.glsl.ShaderSources;
import dev.engine_room.flywheel.lib.util.ResourceUtil;

import java.util.EnumMap;
import java.util.Map;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * The mod's GLSL sources, and the programs built from them that are shared by the whole game.
 */
public final class FlwPrograms {
	/**
	 * GLSL files on the class path, by resource location.
	 */
	public static final ShaderSources SOURCES = new ShaderSources();

	/**
	 * Null until the first successful build. chunkOitFailed stops any further attempt.
	 */
	private static Map<PipelineCompiler.OitMode, GlProgram> chunkOitPrograms;
	private static boolean chunkOitFailed;

	private FlwPrograms() {
	}

	/**
	 * The chunk OIT program of each pass, compiled on the current context the first time they are
	 * asked for; their fragment shaders stay attached so that native terrain programs can merge
	 * the source. Null if they could not be built, which is logged once.
	 */
	public static Map<PipelineCompiler.OitMode, GlProgram> chunkOitPrograms() {
		// Only one attempt is made. After a failure the result stays null and the error is logged
		// once.
		if (chunkOitPrograms == null && !chunkOitFailed) {
			try {
				chunkOitPrograms = compileChunkOit();
			} catch (RuntimeException e) {
				chunkOitFailed = true;
				FlwBackend.LOGGER.error("Chunk OIT programs failed to build", e);
			}
		}
		return chunkOitPrograms;
	}

	private static Map<PipelineCompiler.OitMode, GlProgram> compileChunkOit() {
		var vertexSource = "#version 330 core\n" + SOURCES.get(ResourceUtil.rl("internal/oit/chunk_oit.vert")).source();
		var fragment = SOURCES.get(ResourceUtil.rl("internal/oit/chunk_oit.frag")).source();
		var result = new EnumMap<PipelineCompiler.OitMode, GlProgram>(PipelineCompiler.OitMode.class);
		// The vertex shader is compiled once, shared by every mode's program, and flagged for
		// deletion only after all the links.
		int vertex = Compilation.compile(GL_VERTEX_SHADER, "chunk_oit.vert", vertexSource);
		try {
			for (var mode : PipelineCompiler.OitMode.values()) {
				var defines = new Compilation();
				defines.define(mode.define);
				var name = "chunk_oit.frag (" + mode + ")";
				// The defines follow #version, because GLSL requires #version to come first.
				int shader = Compilation.compile(GL_FRAGMENT_SHADER, name, "#version 330 core\n" + defines.assembledSource() + fragment);
				try {
					result.put(mode, new GlProgram(linkOit(name, vertex, shader)));
				} finally {
					// Still attached, so GL keeps the shader (and its source) until the program goes.
					GL20.glDeleteShader(shader);
				}
			}
		} catch (RuntimeException e) {
			// Programs already linked are deleted so that no partial map remains. Rethrowing lets
			// chunkOitPrograms record the failure.
			result.values().forEach(GlProgram::delete);
			throw e;
		} finally {
			// GL frees the vertex shader only once every program it is attached to is gone.
			GL20.glDeleteShader(vertex);
		}
		return result;
	}

	/**
	 * Links the shaders into a new program with the OIT outputs at their draw buffers: the depth
	 * range and the accumulated colour at 0, the coefficient layers at 0 to 3. Throws with the log
	 * if it does not link.
	 */
	public static int linkOit(String name, int... shaders) {
		int program = GL20.glCreateProgram();
		for (int shader : shaders) {
			GL20.glAttachShader(program, shader);
		}
		// Binding a name the program does not declare has no effect, so one list serves every
		// mode. The two outputs sharing location 0 must not both be declared in one program.
		GL30.glBindFragDataLocation(program, 0, "_flw_depthRange_out");
		GL30.glBindFragDataLocation(program, 0, "_flw_accumulate");
		for (int i = 0; i < 4; i++) {
			// _flw_coeffs0 to _flw_coeffs3 go to draw buffers 0 to 3.
			GL30.glBindFragDataLocation(program, i, "_flw_coeffs" + i);
		}
		GL20.glLinkProgram(program);
		// The log is read before the program is deleted, since it goes away with the program.
		if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) != GL20.GL_TRUE) {
			var log = GL20.glGetProgramInfoLog(program);
			GL20.glDeleteProgram(program);
			throw new IllegalStateException("Program " + name + " failed to link:\n" + log);
		}
		return program;
	}
}
