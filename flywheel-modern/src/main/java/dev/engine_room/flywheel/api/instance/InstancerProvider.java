package dev.engine_room.flywheel.api.instance;

import dev.engine_room.flywheel.api.model.Model;

/**
 * Hands out the engine's instancers, one per instance type and model.
 */
public interface InstancerProvider {
	<I extends Instance> Instancer<I> instancer(InstanceType<I> type, Model model);
}
