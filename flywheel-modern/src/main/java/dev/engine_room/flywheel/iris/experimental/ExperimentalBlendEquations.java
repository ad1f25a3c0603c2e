package dev.engine_room.flywheel.iris.experimental;

import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.List;

/**
 * The blend function a guest pipeline was configured with. Carried from Iris's
 * pipeline to a program's state by {@code ExperimentalGlBlendEquationMixin}.
 */
public final class ExperimentalBlendEquations {
	private ExperimentalBlendEquations() {
	}

	/**
	 * The blend stored for one color target, or {@code null} for disabled blending,
	 * a missing pipeline or a pipeline without color targets.
	 *
	 * <p>A target past the last stored entry takes that last entry.
	 */
	public static BlendFunction function(RenderPipeline pipeline, int attachment) {
		// Null or empty is checked first, so the index clamp below never reaches minus one.
		if (pipeline == null || pipeline.getColorTargetStates().isEmpty()) {
			return null;
		}
		List<ColorTargetState> states = pipeline.getColorTargetStates();

		// Clamping lets a pipeline with one stored state serve every attachment; for example,
		// attachment 3 with 2 states reads index 1.
		return states.get(Math.min(attachment, states.size() - 1))
				.blendFunction()
				.orElse(null);
	}
}
