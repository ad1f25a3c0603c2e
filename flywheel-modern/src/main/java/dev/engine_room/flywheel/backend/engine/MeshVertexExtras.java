/*
 * Pairs a vertex format with a routine that writes a mesh's vertices.
 */
package dev.engine_room.flywheel.backend.engine;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import dev.engine_room.flywheel.api.model.Mesh;
import dev.engine_room.flywheel.api.vertex.VertexList;

public interface MeshVertexExtras {
	VertexFormat format();

	/**
	 * Implementations write vertexList's data for mesh at ptr.
	 */
	void write(Mesh mesh, VertexList vertexList, long ptr);
}
