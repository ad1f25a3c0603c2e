package dev.engine_room.flywheel.api.backend;

import net.minecraft.entity.Entity;

/**
 * What one level render hands to the engine: the camera entity and the partial tick of the frame.
 */
public interface RenderContext {
	/**
	 * The entity the frame is rendered from.
	 */
	Entity camera();

	/**
	 * Part of a tick elapsed, used to interpolate this frame.
	 */
	float partialTick();
}
