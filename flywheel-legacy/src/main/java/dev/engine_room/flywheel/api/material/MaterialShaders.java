package dev.engine_room.flywheel.api.material;

import net.minecraft.util.ResourceLocation;

/**
 * A material's own vertex and fragment shader sources.
 */
public interface MaterialShaders {
	/**
	 * Location of the vertex stage source.
	 */
	ResourceLocation vertexSource();

	/**
	 * Location of the fragment stage source.
	 */
	ResourceLocation fragmentSource();
}
