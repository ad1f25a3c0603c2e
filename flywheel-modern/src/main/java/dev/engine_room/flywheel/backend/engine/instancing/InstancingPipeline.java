package dev.engine_room.flywheel.backend.engine.instancing;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.engine_room.flywheel.api.material.DepthTest;
import dev.engine_room.flywheel.api.material.Transparency;

import java.util.Optional;

/**
 * The fixed-function state of instance draws: depth test and write, colour write and blend,
 * culling and depth offset. Blends the device lacks (alpha over) draw unblended.
 */
public final class InstancingPipeline {
	private InstancingPipeline() {
	}

	public static RenderPipeline.Builder stateBuilder(Transparency transparency, DepthTest depthTest, boolean depthWrite, boolean colorWrite, boolean cull, boolean offset, boolean embedded) {
		var blend = switch (transparency) {
			// Only the additive kinds blend. Every other transparency, translucent included, draws
			// unblended.
			case ADDITIVE, LIGHTNING, GLINT, ORDER_INDEPENDENT_ADDITIVE -> Optional.of(BlendFunction.ADDITIVE);
			default -> Optional.<BlendFunction>empty();
		};
		// A colour write mask of 0xF writes all four channels; 0 writes none, drawing depth only.
		return RenderPipeline.builder()
				.withDepthStencilState(depth(depthTest, depthWrite, offset))
				.withColorTargetState(new ColorTargetState(blend, GpuFormat.RGBA8_UNORM, colorWrite ? 0xF : 0))
				.withCull(cull);
	}

	/** The game's depth is reversed (larger is nearer): LEQUAL tests pass nearer or equal depth, the offset pulls nearer. */
	public static DepthStencilState depth(DepthTest test, boolean write, boolean offset) {
		// Only DepthTest.OFF always passes; every other test value maps to greater-or-equal.
		var compare = test == DepthTest.OFF ? CompareOp.ALWAYS_PASS : CompareOp.GREATER_THAN_OR_EQUAL;
		// Without offset the state carries no depth bias.
		return offset ? new DepthStencilState(compare, write, 1F, 10F) : new DepthStencilState(compare, write);
	}
}
