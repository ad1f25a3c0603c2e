package dev.engine_room.flywheel.api.instance;

/**
 * An instance's place in its instancer.
 */
public interface InstanceHandle {
	/**
	 * Reports that the instance's data must be written again before the next draw.
	 */
	void setChanged();

	/**
	 * Reports that the instance is removed from its instancer.
	 */
	void setDeleted();
}
