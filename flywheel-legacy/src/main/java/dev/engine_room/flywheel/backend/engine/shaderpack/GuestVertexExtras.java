/*
 * Writes a 28-byte extra record for each mesh vertex, laid out in the order of ATTRIBUTES: mid UV,
 * block id, render type and metadata, tangent, offset to the block centre with emission, and a
 * packed normal. Block data comes from the mesh's BlockStateMesh, and ids are looked up through
 * the GuestHost recorded by prepare. A backwards pass fills each record from its own vertex, then
 * a pass over quads adds averaged mid UVs, tangents and face normals.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.api.model.Mesh;
import dev.engine_room.flywheel.api.vertex.VertexList;
import dev.engine_room.flywheel.backend.engine.MeshVertexExtras;
import dev.engine_room.flywheel.backend.gl.GlNumericType;
import dev.engine_room.flywheel.backend.gl.array.VertexAttribute;
import dev.engine_room.flywheel.lib.model.BlockStateMesh;
import dev.engine_room.flywheel.lib.model.MidUvMesh;
import dev.engine_room.flywheel.lib.model.QuadIndexSequence;

import java.util.List;

import net.minecraft.block.state.IBlockState;

import org.lwjgl.system.MemoryUtil;

final class GuestVertexExtras implements MeshVertexExtras {
	/**
	 * Bytes 0–7 hold two floats and bytes 8–15 hold four shorts, while bytes 16–19, 20–23 and
	 * 24–27 hold four bytes each.
	 */
	private static final int STRIDE = 28;
	private static final List<VertexAttribute> ATTRIBUTES = List.of(
			new VertexAttribute.Float(GlNumericType.FLOAT, 2, false),
			new VertexAttribute.Int(GlNumericType.SHORT, 4),
			new VertexAttribute.Float(GlNumericType.BYTE, 4, true),
			new VertexAttribute.Float(GlNumericType.BYTE, 4, false),
			new VertexAttribute.Float(GlNumericType.BYTE, 4, true)
	);

	private final float[] faceNormal = new float[3];
	private GuestHost host;

	@Override
	public int stride() {
		return STRIDE;
	}

	@Override
	public List<VertexAttribute> attributes() {
		return ATTRIBUTES;
	}

	/**
	 * This returns true only when the current host differs from the one seen last, and it stores
	 * the new host, which write needs for meshes with block states.
	 */
	@Override
	public boolean prepare() {
		var current = GuestHost.current();
		if (current == host) {
			return false;
		}
		host = current;
		return true;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void write(Mesh mesh, VertexList vertices, long destination) {
		var block = BlockStateMesh.find(mesh);
		boolean providedUv = mesh instanceof MidUvMesh;
		if (providedUv) {
			((MidUvMesh) mesh).writeMidUv(destination);
		}

		// Walk backwards so the packed mid UVs are read before the wider records overwrite them.
		for (int vertex = mesh.vertexCount() - 1; vertex >= 0; vertex--) {
			IBlockState state = block == null ? null : block.blockState(vertex);
			// A vertex without a block state gets -1 for its id and render type and zero for its
			// metadata and emission.
			int id = state == null ? -1 : host.blockId(state);
			int renderType = state == null ? -1 : state.func_185901_i().ordinal();
			int metadata = state == null ? 0 : state.func_177230_c().func_176201_c(state);
			int emission = state == null ? 0 : state.func_185906_d();
			float u = providedUv ? MemoryUtil.memGetFloat(destination + vertex * 8L) : 0.F;
			float v = providedUv ? MemoryUtil.memGetFloat(destination + vertex * 8L + Float.BYTES) : 0.F;
			// Record 1 spans bytes 28 to 55 and so overlaps the mid UVs of vertices 3 to 6, which
			// the descending loop has already read.
			long pointer = destination + vertex * (long) STRIDE;

			MemoryUtil.memPutFloat(pointer, u);
			MemoryUtil.memPutFloat(pointer + Float.BYTES, v);
			MemoryUtil.memPutShort(pointer + 8, (short) id);
			MemoryUtil.memPutShort(pointer + 10, (short) renderType);
			MemoryUtil.memPutShort(pointer + 12, (short) metadata);
			MemoryUtil.memPutShort(pointer + 14, (short) 0);
			MemoryUtil.memPutInt(pointer + 16, 0);
			MemoryUtil.memPutInt(pointer + 20, 0);
			// The high byte 0x7F reads as 1.0 through a normalized signed byte, and the quad pass
			// later ORs the packed normal in below it.
			MemoryUtil.memPutInt(pointer + 24, state == null ? 0 : 0x7F00_0000);
			if (state != null) {
				// The offset is stored in 1/64 block units, so an offset of 0.5 stores 32.
				MemoryUtil.memPutByte(pointer + 20, (byte) Math.round((block.blockCenterX(vertex) - vertices.x(vertex)) * 64.F));
				MemoryUtil.memPutByte(pointer + 21, (byte) Math.round((block.blockCenterY(vertex) - vertices.y(vertex)) * 64.F));
				MemoryUtil.memPutByte(pointer + 22, (byte) Math.round((block.blockCenterZ(vertex) - vertices.z(vertex)) * 64.F));
				MemoryUtil.memPutByte(pointer + 23, (byte) emission);
			}
		}
		// Only quad meshes get a tangent and a normal here, so other meshes keep a zero tangent.
		if (mesh.indexSequence() != QuadIndexSequence.INSTANCE) {
			return;
		}
		if (mesh.vertexCount() % 4 != 0) {
			throw new IllegalArgumentException("Quad mesh has an incomplete quad: " + mesh);
		}
		for (int quad = 0; quad < mesh.vertexCount(); quad += 4) {
			IBlockState state = block == null ? null : block.blockState(quad);
			float midU = 0.F;
			float midV = 0.F;
			for (int vertex = quad; vertex < quad + 4; vertex++) {
				midU += vertices.u(vertex);
				midV += vertices.v(vertex);
			}
			// A block quad uses one face normal computed from its four corners, while other meshes
			// keep their per-vertex normals.
			GuestVertexMath.computeFaceNormal(faceNormal, vertices.x(quad), vertices.y(quad), vertices.z(quad), vertices.x(quad + 1), vertices.y(quad + 1), vertices.z(quad + 1), vertices.x(quad + 2), vertices.y(quad + 2), vertices.z(quad + 2), vertices.x(quad + 3), vertices.y(quad + 3), vertices.z(quad + 3));
			for (int vertex = quad; vertex < quad + 4; vertex++) {
				long pointer = destination + vertex * (long) STRIDE;
				// Without provided mid UVs, each vertex gets the quad's average UV, which is a
				// quarter of the summed corners.
				if (!providedUv) {
					MemoryUtil.memPutFloat(pointer, midU * .25F);
					MemoryUtil.memPutFloat(pointer + Float.BYTES, midV * .25F);
				}
				float nx = state == null ? vertices.normalX(vertex) : faceNormal[0];
				float ny = state == null ? vertices.normalY(vertex) : faceNormal[1];
				float nz = state == null ? vertices.normalZ(vertex) : faceNormal[2];
				int tangent = GuestVertexMath.computeSmoothTangent(nx, ny, nz, vertices.x(quad), vertices.y(quad), vertices.z(quad), vertices.u(quad), vertices.v(quad), vertices.x(quad + 1), vertices.y(quad + 1), vertices.z(quad + 1), vertices.u(quad + 1), vertices.v(quad + 1), vertices.x(quad + 2), vertices.y(quad + 2), vertices.z(quad + 2), vertices.u(quad + 2), vertices.v(quad + 2));
				MemoryUtil.memPutInt(pointer + 16, tangent);
				if (state != null) {
					MemoryUtil.memPutInt(pointer + 24, GuestVertexMath.packNormal(nx, ny, nz) | 0x7F00_0000);
				}
			}
		}
	}
}
