package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.api.instance.Instance;

import java.util.List;

/**
 * The instances drawing one entity or block entity, kept while it is in the level.
 */
public interface Visual {
	/**
	 * Called each frame before the instances are drawn.
	 */
	void update();

	/**
	 * The instances the breaking overlay is drawn over while the block is being broken.
	 */
	default List<Instance> crumblingInstances() {
		// Empty by default, so no breaking overlay is drawn for a visual that does not override
		// this.
		return List.of();
	}

	/**
	 * Deletes the instances; called when the object leaves the level or the engine goes.
	 */
	void delete();
}
