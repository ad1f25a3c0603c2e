package dev.engine_room.flywheel.lib.model;

import dev.engine_room.flywheel.api.model.IndexSequence;
import dev.engine_room.flywheel.api.model.Mesh;
import dev.engine_room.flywheel.api.vertex.MutableVertexList;

import org.joml.Vector4fc;

/**
 * Draws {@code mesh} with its texture coordinates moved into a sprite: the mesh's UVs, in 0 to 1
 * over the whole texture, are mapped linearly onto the sprite's atlas rectangle
 * ({@code minU}..{@code maxU}, {@code minV}..{@code maxV}). Everything else is the wrapped mesh's.
 */
public record RetexturedMesh(Mesh mesh, float minU, float minV, float maxU, float maxV) implements Mesh {
	@Override
	public int vertexCount() {
		return mesh.vertexCount();
	}

	@Override
	public void write(MutableVertexList vertexList) {
		// The wrapped mesh writes first; its UVs are then rewritten in place.
		mesh.write(vertexList);
		for (int i = 0; i < mesh.vertexCount(); i++) {
			// Linear map onto the sprite: u = 0 gives minU, u = 1 gives maxU. With minU 0.25 and
			// maxU 0.75, u = 0.5 gives 0.5.
			vertexList.u(i, minU + vertexList.u(i) * (maxU - minU));
			vertexList.v(i, minV + vertexList.v(i) * (maxV - minV));
		}
	}

	@Override
	public IndexSequence indexSequence() {
		return mesh.indexSequence();
	}

	@Override
	public int indexCount() {
		return mesh.indexCount();
	}

	@Override
	public Vector4fc boundingSphere() {
		return mesh.boundingSphere();
	}
}
