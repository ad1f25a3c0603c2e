package dev.engine_room.flywheel.api.visual;

import net.minecraft.entity.Entity;

/**
 * The instances drawing one entity, created by its
 * {@link dev.engine_room.flywheel.api.visualization.EntityVisualizer}.
 */
public interface EntityVisual<T extends Entity> {
	/**
	 * Brings the instances up to date with the entity for the given frame.
	 */
	void update(float partialTick);

	/**
	 * Deletes every instance this visual created.
	 */
	void delete();
}
