package dev.engine_room.flywheel.backend.engine.embed;

import dev.engine_room.flywheel.backend.compile.ContextShader;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

import org.jspecify.annotations.Nullable;

/**
 * Where instances live: the context their programs are compiled for, the per-draw state that
 * context needs, and the render identity (block entity, entity, ...) shader packs tag draws with.
 */
public interface Environment {
	/**
	 * The context that the programs drawing these instances are compiled for.
	 */
	ContextShader contextShader();

	/**
	 * Uploads the environment's per-draw uniforms to the bound program.
	 */
	void setupDraw(GlProgram program);

	/**
	 * What the instances draw, or null when unknown.
	 */
	@Nullable RenderIdentity identity();
}
