package dev.engine_room.flywheel.backend.engine.terrain;

/**
 * Makes the resident buffers of a {@link TerrainSectionRegistry} and uploads their writes.
 */
public interface TerrainResidentBuffers {
	/**
	 * A buffer of fixed-size records, stride bytes each, first sized for one.
	 */
	TerrainResidentBuffer createMirror(long stride);

	/**
	 * A buffer that starts empty and grows as it is written.
	 */
	TerrainResidentBuffer createDynamic();

	/**
	 * Uploads every write made since the last flush.
	 */
	void flushPendingWrites();

	/**
	 * Called before a buffer grows, so no write is lost to the reallocation.
	 */
	void flushBeforeGrow();
}
