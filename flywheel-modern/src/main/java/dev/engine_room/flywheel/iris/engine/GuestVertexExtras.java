/*
 * Writes Iris's per-vertex extras for a mesh into native memory the caller provides, at least
 * vertexCount × 24 bytes. Each triangle's face normal, tangent and mid texture coordinate come
 * from its positions and texture coordinates. blockIdsChanged() separately tracks the active Iris
 * pipeline by identity.
 */
package dev.engine_room.flywheel.iris.engine;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import dev.engine_room.flywheel.api.model.Mesh;
import dev.engine_room.flywheel.api.vertex.VertexList;
import dev.engine_room.flywheel.backend.engine.MeshVertexExtras;

import net.irisshaders.iris.Iris;

import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;

/**
 * The extra attributes Iris packs read, 24 bytes per vertex: entity id and render type (shorts,
 * -1 for none: meshes carry no block), mid texture coordinate, tangent, offset to the block centre
 * in 1/64 blocks (zero) and face normal. Per triangle; a vertex shared by triangles keeps the last.
 */
final class GuestVertexExtras implements MeshVertexExtras {
	private static final VertexFormat FORMAT = VertexFormat.builder(0)
			.addAttribute("_flw_aIrisEntity", GpuFormat.RG16_SINT).addAttribute("_flw_aMidTexCoord", GpuFormat.RG32_FLOAT)
			.addAttribute("_flw_aTangent", GpuFormat.RGBA8_SNORM).addAttribute("_flw_aMidBlock", GpuFormat.RGBA8_SNORM)
			.addAttribute("_flw_aFaceNormal", GpuFormat.RGBA8_SNORM).build();
	private static final int STRIDE = 24;
	/**
	 * The pipeline seen by the last blockIdsChanged call. It starts null, so the first call
	 * reports a change only when a pack pipeline exists.
	 */
	private Object pipeline;

	@Override
	public VertexFormat format() {
		return FORMAT;
	}

	/**
	 * Whether the pack (whose block ids the extras hold) changed since the last call.
	 */
	boolean blockIdsChanged() {
		var current = Iris.getPipelineManager().getPipelineNullable();
		var changed = current != pipeline;
		pipeline = current;
		return changed;
	}

	@Override
	public void write(Mesh mesh, VertexList vertices, long ptr) {
		// Zeroing first keeps the mid-block offset at zero, and leaves any vertex that no triangle
		// references with a zero mid coordinate, tangent and normal.
		MemoryUtil.memSet(ptr, 0, (long) mesh.vertexCount() * STRIDE);
		for (int vertex = 0; vertex < mesh.vertexCount(); vertex++) {
			// The entity id at offset 0 and the render type at offset 2 both become -1.
			MemoryUtil.memPutShort(ptr + (long) vertex * STRIDE, (short) -1);
			MemoryUtil.memPutShort(ptr + (long) vertex * STRIDE + 2, (short) -1);
		}
		var indices = mesh.indices();
		var e1 = new Vector3f();
		var e2 = new Vector3f();
		var normal = new Vector3f();
		var tangent = new Vector3f();
		// Steps over whole triangles only, so one or two trailing indices are ignored.
		for (int i = 0; i + 2 < indices.length; i += 3) {
			int a = indices[i], b = indices[i + 1], c = indices[i + 2];
			e1.set(vertices.x(b) - vertices.x(a), vertices.y(b) - vertices.y(a), vertices.z(b) - vertices.z(a));
			e2.set(vertices.x(c) - vertices.x(a), vertices.y(c) - vertices.y(a), vertices.z(c) - vertices.z(a));
			e1.cross(e2, normal);
			// A degenerate triangle keeps the zero normal rather than producing NaN.
			if (normal.lengthSquared() > 0) normal.normalize();
			float du1 = vertices.u(b) - vertices.u(a), dv1 = vertices.v(b) - vertices.v(a);
			float du2 = vertices.u(c) - vertices.u(a), dv2 = vertices.v(c) - vertices.v(a);
			float det = du1 * dv2 - du2 * dv1;
			// This is the tangent before division by det. Normalizing removes det's size, and its
			// sign goes into w instead. For example, UVs a(0,0), b(1,0), c(0,1) give det 1 and a
			// tangent along b − a.
			tangent.set(e1).mul(dv2).sub(e2.x * dv1, e2.y * dv1, e2.z * dv1);
			if (det != 0 && tangent.lengthSquared() > 0) tangent.normalize(); else tangent.set(1, 0, 0);
			float w = det < 0 ? -1 : 1;
			// For example, u values of 0, 1 and 0 give midU 1/3.
			float midU = (vertices.u(a) + vertices.u(b) + vertices.u(c)) / 3, midV = (vertices.v(a) + vertices.v(b) + vertices.v(c)) / 3;
			for (int vertex : new int[]{a, b, c}) {
				long at = ptr + (long) vertex * STRIDE;
				MemoryUtil.memPutFloat(at + 4, midU);
				MemoryUtil.memPutFloat(at + 8, midV);
				MemoryUtil.memPutInt(at + 12, snorm(tangent.x, tangent.y, tangent.z, w));
				MemoryUtil.memPutInt(at + 20, snorm(normal.x, normal.y, normal.z, 0));
			}
		}
	}

	/**
	 * Packs four values in [-1,1] into signed bytes, with x in the lowest byte: 1 becomes 0x7F and
	 * -1 becomes 0x81.
	 */
	private static int snorm(float x, float y, float z, float w) {
		return (Math.round(x * 127) & 0xFF) | (Math.round(y * 127) & 0xFF) << 8 | (Math.round(z * 127) & 0xFF) << 16 | (Math.round(w * 127) & 0xFF) << 24;
	}
}
