package dev.engine_room.flywheel.api.instance;

/**
 * One drawn copy of a model; its data layout and shaders are given by its {@link InstanceType}.
 */
public interface Instance {
	/**
	 * The type whose data layout and shaders this instance follows.
	 */
	InstanceType<?> type();

	/**
	 * The instancer's handle of this instance, through which changes and deletion are reported.
	 */
	InstanceHandle handle();

	/**
	 * Marks the instance's data for upload before the next draw.
	 */
	default void setChanged() {
		handle().setChanged();
	}

	/**
	 * Deletion is only reported to the handle; the instancer acts on it.
	 */
	default void delete() {
		handle().setDeleted();
	}
}
