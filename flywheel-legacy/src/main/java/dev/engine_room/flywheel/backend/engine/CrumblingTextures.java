/*
 * Builds the breaking-stage texture locations once at class load, indexed by stage; the array
 * length sets how many stages exist.
 */
package dev.engine_room.flywheel.backend.engine;

import net.minecraft.util.ResourceLocation;

/**
 * The block breaking textures, one per breaking stage.
 */
public final class CrumblingTextures {
	public static final ResourceLocation[] BREAKING_LOCATIONS = new ResourceLocation[10];

	static {
		for (int stage = 0; stage < BREAKING_LOCATIONS.length; stage++) {
			// Index equals stage number, so stage 3 maps to
			// minecraft:textures/blocks/destroy_stage_3.png.
			BREAKING_LOCATIONS[stage] = new ResourceLocation("minecraft", "textures/blocks/destroy_stage_" + stage + ".png");
		}
	}

	private CrumblingTextures() {
	}
}
