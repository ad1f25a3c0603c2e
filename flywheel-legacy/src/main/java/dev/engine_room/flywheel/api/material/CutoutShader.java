package dev.engine_room.flywheel.api.material;

import net.minecraft.util.ResourceLocation;

/**
 * The shader part a material uses to decide which fragments are discarded.
 */
public interface CutoutShader {
	/**
	 * Location of the GLSL cutout part.
	 */
	ResourceLocation source();
}
