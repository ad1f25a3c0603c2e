package dev.engine_room.flywheel.api.instance;

/**
 * One drawn copy of a model; its data layout and shader are given by its {@link InstanceType}.
 */
public interface Instance {
	/**
	 * The type whose layout and shaders govern this instance's data.
	 */
	InstanceType<?> type();

	/**
	 * The handle through which the owning instancer tracks this instance.
	 */
	InstanceHandle handle();
}
