package dev.engine_room.flywheel.api.material;

import net.minecraft.resources.Identifier;

/**
 * The shader part a material uses to decide which fragments are discarded.
 */
public interface CutoutShader {
	/**
	 * The source of the shader part that discards this cutout's fragments.
	 */
	Identifier source();
}
