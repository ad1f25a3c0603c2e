package dev.engine_room.flywheel.api.model;

import dev.engine_room.flywheel.api.vertex.VertexList;

/**
 * The vertices of a model part, with the indices that connect them into triangles.
 */
public interface Mesh {
	/**
	 * The number of vertices in vertices(). Every index must be below it.
	 */
	int vertexCount();

	/**
	 * The number of indices this mesh is drawn with.
	 */
	int indexCount();

	VertexList vertices();

	/**
	 * The triangle list's vertex indices, {@link #indexCount()} of them.
	 */
	int[] indices();
}
