package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.api.instance.InstancerProvider;

/**
 * Makes the visual of an object of one type, its instances from the engine's instancers.
 */
@FunctionalInterface
public interface Visualizer<T> {
	/**
	 * The visual's instances must come from the given instancers.
	 */
	Visual createVisual(InstancerProvider instancers, T object);
}
