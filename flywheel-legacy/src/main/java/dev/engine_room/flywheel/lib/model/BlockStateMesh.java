/*
 * Mesh that reports a block state and block centre for each vertex, plus a lookup that finds such
 * a mesh under retexturing wrappers.
 */
package dev.engine_room.flywheel.lib.model;

import dev.engine_room.flywheel.api.model.Mesh;

import net.minecraft.block.state.IBlockState;

import org.jspecify.annotations.Nullable;

public interface BlockStateMesh extends Mesh {
	@Nullable
	static BlockStateMesh find(Mesh mesh) {
		// RetexturedMesh layers are peeled one at a time, giving null when the innermost mesh is
		// not a BlockStateMesh.
		while (mesh instanceof RetexturedMesh retextured) {
			mesh = retextured.mesh();
		}
		return mesh instanceof BlockStateMesh blockStateMesh ? blockStateMesh : null;
	}

	@Nullable
	IBlockState blockState(int vertexIdx);

	float blockCenterX(int vertexIdx);

	float blockCenterY(int vertexIdx);

	float blockCenterZ(int vertexIdx);
}
