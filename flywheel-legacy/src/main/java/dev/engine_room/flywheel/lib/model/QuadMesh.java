package dev.engine_room.flywheel.lib.model;

import dev.engine_room.flywheel.api.model.IndexSequence;
import dev.engine_room.flywheel.api.model.Mesh;

/**
 * A mesh of four-vertex quads, each drawn as two triangles with {@link QuadIndexSequence}.
 */
public interface QuadMesh extends Mesh {
	@Override
	default IndexSequence indexSequence() {
		return QuadIndexSequence.INSTANCE;
	}

	/**
	 * Six indices per four vertices.
	 */
	@Override
	default int indexCount() {
		// Dividing first drops leftover vertices: 10 vertices give 2 quads, so 12 indices.
		return vertexCount() / 4 * 6;
	}
}
