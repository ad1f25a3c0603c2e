package dev.engine_room.flywheel.api.instance;

/**
 * One drawn copy of a model; its data layout and shaders are given by its {@link InstanceType}.
 */
public interface Instance {
	InstanceType<?> type();
}
