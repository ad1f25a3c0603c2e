package dev.engine_room.flywheel.backend.engine.uniform;

import org.lwjgl.opengl.GL31;

import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

/** The backend's uniform blocks: their block names in shaders and their binding indices. */
public final class Uniforms {
	/** Block name of {@link FogUniforms} in shader sources. */
	private static final String FOG_BLOCK = "_FlwFogUniforms";

	private Uniforms() {
	}

	/** Rewrites the blocks from the game's current state. */
	public static void update() {
		FogUniforms.update();
	}

	/**
	 * Updates the blocks, uploads what changed and binds every block buffer. Fog is read here
	 * rather than once per frame because the game changes it between passes.
	 */
	public static void bindAll() {
		// The update runs before the bind so the upload carries fog read now, not fog from the
		// previous call.
		update();
		FogUniforms.BUFFER.bind();
	}

	/** Points the program's uniform blocks, by name, at the binding indices {@link #bindAll} fills. */
	public static void setUniformBlockBindings(GlProgram program) {
		// Programs that do not declare the block get GL_INVALID_INDEX and are left alone, so any
		// program may be passed.
		int index = GL31.glGetUniformBlockIndex(program.handle(), FOG_BLOCK);
		if (index != GL31.GL_INVALID_INDEX) {
			GL31.glUniformBlockBinding(program.handle(), index, FogUniforms.BUFFER.binding());
		}
	}
}
