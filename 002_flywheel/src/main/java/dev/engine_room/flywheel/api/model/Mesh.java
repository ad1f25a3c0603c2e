package dev.engine_room.flywheel.api.model;

/**
 * The vertices of a model part, with the indices that connect them into triangles.
 */
public interface Mesh {
	int vertexCount();

	/**
	 * The number of indices this mesh is drawn with.
	 */
	int indexCount();
}
