package dev.engine_room.flywheel.api.instance;

/**
 * An instance's link to the instancer that owns it.
 */
public interface InstanceHandle {
	/**
	 * Marks the instance's data as changed so it is uploaded again.
	 */
	void setChanged();

	/**
	 * Removes the instance from its instancer.
	 */
	void setDeleted();
}
