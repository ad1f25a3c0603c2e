package dev.engine_room.flywheel.iris.compile;

import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import org.jspecify.annotations.Nullable;

/**
 * Guest-compiled replacements for Flywheel's own pipelines while a pack is active. Flywheel's
 * pipelines (LoD depth, native OIT producers) draw into the game's targets, which Iris leaves to
 * Flywheel's own compiler, so none is replaced and the regular compile runs.
 */
public final class GuestPipelines {
	private GuestPipelines() {
	}

	public static @Nullable CompiledRenderPipeline compiled(RenderPipeline pipeline) {
		return null;
	}
}
