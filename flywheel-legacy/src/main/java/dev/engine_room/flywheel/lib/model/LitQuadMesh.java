/*
 * Quad mesh that writes its vertices from a VertexList, bulk-copies mid-UV bytes from a
 * MemoryBlock, and answers per-vertex block-state and block-centre queries. Those answers come
 * either from one state and centre shared by the whole mesh or from per-quad arrays, where
 * vertices 4q to 4q+3 belong to quad q. The bounding sphere is computed once, at construction.
 */
package dev.engine_room.flywheel.lib.model;

import dev.engine_room.flywheel.api.vertex.MutableVertexList;
import dev.engine_room.flywheel.api.vertex.VertexList;
import dev.engine_room.flywheel.lib.memory.MemoryBlock;

import net.minecraft.block.state.IBlockState;

import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

public final class LitQuadMesh implements QuadMesh, MidUvMesh, BlockStateMesh {
	private final VertexList vertexList;
	private final Vector4f boundingSphere;
	@Nullable
	private final String descriptor;
	private final MemoryBlock midUv;
	@Nullable
	private final IBlockState blockState;
	private final float blockCenterX;
	private final float blockCenterY;
	private final float blockCenterZ;
	/**
	 * When set, quadStates and quadCentres replace the shared blockState and centre fields; only
	 * the per-quad constructor sets them, and always together.
	 */
	@Nullable
	private final IBlockState[] quadStates;
	@Nullable
	private final float[] quadCentres;

	public LitQuadMesh(VertexList vertexList, @Nullable String descriptor, MemoryBlock midUv) {
		// With no block state, the shared centre defaults to (0.5, 0.5, 0.5).
		this(vertexList, descriptor, midUv, null, .5f, .5f, .5f);
	}

	public LitQuadMesh(VertexList vertexList, @Nullable String descriptor, MemoryBlock midUv, @Nullable IBlockState blockState, float blockCenterX, float blockCenterY, float blockCenterZ) {
		this(vertexList, descriptor, midUv, blockState, blockCenterX, blockCenterY, blockCenterZ, null, null);
	}

	private LitQuadMesh(VertexList vertexList, @Nullable String descriptor, MemoryBlock midUv, @Nullable IBlockState blockState, float blockCenterX, float blockCenterY, float blockCenterZ, @Nullable IBlockState[] quadStates, @Nullable float[] quadCentres) {
		this.vertexList = vertexList;
		this.boundingSphere = ModelUtil.computeBoundingSphere(vertexList);
		this.descriptor = descriptor;
		this.midUv = midUv;
		this.blockState = blockState;
		this.blockCenterX = blockCenterX;
		this.blockCenterY = blockCenterY;
		this.blockCenterZ = blockCenterZ;
		this.quadStates = quadStates;
		this.quadCentres = quadCentres;
	}

	/**
	 * Stores one block state per quad plus a flat per-quad block-centre triplet (x, y, z).
	 */
	public LitQuadMesh(VertexList vertexList, @Nullable String descriptor, MemoryBlock midUv, IBlockState[] quadStates, float[] quadCentres) {
		this(vertexList, descriptor, midUv, null, .5f, .5f, .5f, quadStates, quadCentres);
		// The lengths are checked after the delegating constructor runs, because Java requires
		// this(...) to come first; for 2 quads the list must hold 8 vertices and quadCentres must
		// hold 6 floats.
		if (quadStates.length * 4 != vertexList.vertexCount() || quadCentres.length != quadStates.length * 3) {
			throw new IllegalArgumentException("Baked quad metadata length mismatch");
		}
	}

	@Override
	@Nullable
	public IBlockState blockState(int vertexIdx) {
		// Integer division maps a vertex to its quad: vertex 5 falls in quad 1, so its state is
		// quadStates[1] and its centre is read from quadCentres[3], [4] and [5].
		return quadStates == null ? blockState : quadStates[vertexIdx / 4];
	}

	@Override
	public float blockCenterX(int vertexIdx) {
		return quadCentres == null ? blockCenterX : quadCentres[(vertexIdx / 4) * 3];
	}

	@Override
	public float blockCenterY(int vertexIdx) {
		return quadCentres == null ? blockCenterY : quadCentres[(vertexIdx / 4) * 3 + 1];
	}

	@Override
	public float blockCenterZ(int vertexIdx) {
		return quadCentres == null ? blockCenterZ : quadCentres[(vertexIdx / 4) * 3 + 2];
	}

	@Override
	public int vertexCount() {
		return vertexList.vertexCount();
	}

	@Override
	public void write(MutableVertexList dst) {
		vertexList.writeAll(dst);
	}

	@Override
	public Vector4fc boundingSphere() {
		return boundingSphere;
	}

	@Override
	public void writeMidUv(long destPtr) {
		// 8 bytes/vertex, contiguous - bulk copy
		MemoryUtil.memCopy(midUv.ptr(), destPtr, (long) vertexCount() * MID_UV_BYTES_PER_VERTEX);
	}

	@Override
	public String toString() {
		return "LitQuadMesh{vertexCount=" + vertexCount() + ",descriptor={" + descriptor + "}}";
	}
}
