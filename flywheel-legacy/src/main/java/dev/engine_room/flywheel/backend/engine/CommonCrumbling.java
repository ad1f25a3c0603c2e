package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.api.material.CardinalLightingMode;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.material.WriteMask;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;

/**
 * The material of a breaking overlay drawn over a model: the model's shaders, blended
 * multiplicatively over what is drawn, unlit, without overlay and without depth writes. The
 * breaking stage texture is bound by the caller.
 */
public final class CommonCrumbling {
	private CommonCrumbling() {
	}

	public static void applyCrumblingProperties(SimpleMaterial.Builder builder, Material material) {
		// copyFrom comes first so the calls after it override the model's values. What is not
		// overridden, such as the shaders, stays the model's.
		builder.copyFrom(material)
				.transparency(Transparency.CRUMBLING)
				.writeMask(WriteMask.COLOR)
				.useOverlay(false)
				.useLight(false)
				.cardinalLightingMode(CardinalLightingMode.OFF)
				.ambientOcclusion(false);
	}
}
