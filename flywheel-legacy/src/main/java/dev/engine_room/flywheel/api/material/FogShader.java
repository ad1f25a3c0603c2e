package dev.engine_room.flywheel.api.material;

import net.minecraft.util.ResourceLocation;

/**
 * The shader part a material uses to apply fog.
 */
public interface FogShader {
	/**
	 * Location of the GLSL fog part.
	 */
	ResourceLocation source();
}
