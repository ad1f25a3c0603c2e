package dev.engine_room.flywheel.api.layout;

/**
 * The memory layout of one instance's data.
 */
public interface Layout {
	/**
	 * The size of one instance in bytes.
	 */
	int byteSize();
}
