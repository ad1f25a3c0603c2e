package dev.engine_room.flywheel.backend.engine;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.engine_room.flywheel.api.material.DepthTest;
import dev.engine_room.flywheel.backend.engine.instancing.InstancingPipeline;

import java.util.Optional;

/**
 * The state of breaking-overlay draws: colour only, no depth write; the crack texture's cutout
 * leaves the rest of the surface alone.
 */
public final class CrumblingPipelines {
	private CrumblingPipelines() {
	}

	public static RenderPipeline.Builder stateBuilder(DepthTest depthTest, boolean cull, boolean offset) {
		// Depth writes are off, so the overlay leaves the level's depth as it is; mask 0xF writes
		// all four colour channels.
		return RenderPipeline.builder()
				.withDepthStencilState(InstancingPipeline.depth(depthTest, false, offset))
				.withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0xF))
				.withCull(cull);
	}
}
