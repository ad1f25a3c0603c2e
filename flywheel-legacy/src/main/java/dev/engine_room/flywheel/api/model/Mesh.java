package dev.engine_room.flywheel.api.model;

import dev.engine_room.flywheel.api.vertex.MutableVertexList;

import org.joml.Vector4fc;

/**
 * Vertex geometry with the index sequence that connects its vertices into primitives.
 */
public interface Mesh {
	/**
	 * The vertex list handed to write must hold at least this many vertices, since they are all
	 * written from index 0.
	 */
	int vertexCount();

	/**
	 * Writes all {@link #vertexCount()} vertices into {@code vertexList}, starting at vertex 0.
	 */
	void write(MutableVertexList vertexList);

	/**
	 * The sequence filling this mesh's indices.
	 */
	IndexSequence indexSequence();

	/**
	 * The number of indices this mesh is drawn with.
	 */
	int indexCount();

	/**
	 * The sphere enclosing every vertex: center in xyz, radius in w.
	 */
	Vector4fc boundingSphere();
}
