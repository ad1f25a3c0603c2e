package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.instance.Instancer;
import dev.engine_room.flywheel.api.model.Model;

/**
 * What a visual is created with: the engine-side context that its instances belong to.
 */
public interface VisualizationContext {
	/**
	 * The instancer of the instance type and model in this context.
	 */
	<I extends Instance> Instancer<I> instancer(InstanceType<I> type, Model model);
}
