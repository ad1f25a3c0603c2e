package dev.engine_room.flywheel.api.backend;

import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.entity.Entity;
import net.minecraft.world.World;

/**
 * What one level render hands to the engine: the level renderer, the level, the camera entity and
 * the partial tick of the frame.
 */
public interface RenderContext {
	RenderGlobal renderer();

	World level();

	Entity camera();

	float partialTick();
}
