package dev.engine_room.flywheel.api.model;

/**
 * Generates the indices of a mesh.
 */
@FunctionalInterface
public interface IndexSequence {
	/**
	 * Writes {@code count} 32-bit indices starting at address {@code ptr}.
	 */
	void fill(long ptr, int count);
}
