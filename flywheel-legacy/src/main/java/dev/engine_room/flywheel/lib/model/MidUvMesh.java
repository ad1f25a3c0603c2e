package dev.engine_room.flywheel.lib.model;

/**
 * A mesh that can supply per-vertex mid-UV data.
 */
public interface MidUvMesh {
	/** Bytes per vertex of mid-UV data. */
	int MID_UV_BYTES_PER_VERTEX = 8;

	/**
	 * Writes the mesh's mid-UV data (8 bytes/vertex, mesh-vertex order) to {@code destPtr}.
	 */
	void writeMidUv(long destPtr);
}
