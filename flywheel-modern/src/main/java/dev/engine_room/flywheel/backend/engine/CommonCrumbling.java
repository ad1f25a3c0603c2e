package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.api.material.DepthTest;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.material.WriteMask;
import dev.engine_room.flywheel.lib.material.CutoutShaders;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;

/**
 * The breaking overlay drawn over a material: its culling, blended as crumbling, depth-equal,
 * colour only, offset towards the camera; the texture is set per breaking stage.
 */
public final class CommonCrumbling {
	private CommonCrumbling() {
	}

	public static void applyCrumblingProperties(SimpleMaterial.Builder builder, Material material) {
		// Copying first lets the settings below override the material's own; culling and the rest
		// come from the material.
		builder.copyFrom(material)
				.cutout(CutoutShaders.ONE_TENTH)
				.transparency(Transparency.CRUMBLING)
				.depthTest(DepthTest.EQUAL)
				.writeMask(WriteMask.COLOR)
				.polygonOffset(true)
				.useOverlay(false)
				.mipmap(false);
	}
}
