/*
 * Gathers meshes by identity, counts their references, and packs them into shared GPU buffers.
 * alloc adds a reference and release removes one, but nothing is uploaded until flush. flush drops
 * meshes left with no references and marks them invalid. Then, if anything changed, it lays out
 * every remaining mesh in insertion order and uploads new buffers. Callers read each mesh's
 * baseVertex and firstIndex from its PooledMesh, and must check isInvalid after flushes.
 */
package dev.engine_room.flywheel.backend.engine;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import dev.engine_room.flywheel.api.model.Mesh;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderPipelines;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * The meshes of an engine in one vertex buffer (the game's block vertex format), one index buffer
 * (32-bit) and, when extras are set, one buffer of extra vertex attributes. Buffers are rebuilt on
 * the flush after meshes come or go.
 */
public final class MeshPool {
	public static final VertexFormat FORMAT = RenderPipelines.BLOCK;
	private final Map<Mesh, PooledMesh> meshes = new IdentityHashMap<>();
	/**
	 * Insertion order decides each mesh's place in the buffers; the map finds existing entries by
	 * identity, not equals.
	 */
	private final List<PooledMesh> order = new ArrayList<>();
	private @Nullable MeshVertexExtras extras;
	private @Nullable GpuBuffer vertices;
	private @Nullable GpuBuffer extrasBuffer;
	private @Nullable GpuBuffer indices;
	private boolean dirty;

	public void extras(MeshVertexExtras extras) {
		this.extras = extras;
		dirty = true;
	}

	public PooledMesh alloc(Mesh mesh) {
		// Only the first alloc of a mesh marks the pool dirty; later allocs only add references.
		var pooled = meshes.computeIfAbsent(mesh, m -> {
			var created = new PooledMesh(m);
			order.add(created);
			dirty = true;
			return created;
		});
		pooled.references++;
		return pooled;
	}

	/**
	 * Forces a full rebuild so the extras writer runs again for every mesh.
	 */
	public void invalidateExtras() {
		dirty = true;
	}

	/**
	 * Drops unreferenced meshes and uploads the buffers again if anything changed.
	 */
	public void flush() {
		// removeIf returns true when it dropped anything, which also forces a rebuild. A dropped
		// mesh leaves the map, so a later alloc of it makes a fresh PooledMesh.
		dirty |= order.removeIf(mesh -> {
			if (mesh.references > 0) {
				return false;
			}
			meshes.remove(mesh.mesh);
			mesh.invalid = true;
			return true;
		});
		if (!dirty) {
			return;
		}
		dirty = false;
		close();
		if (order.isEmpty()) {
			return;
		}
		int vertexCount = 0;
		int indexCount = 0;
		// Offsets run through all meshes in order. For example, meshes of 4 and 6 vertices with 6
		// and 12 indices get baseVertex 0 and 4, and firstIndex 0 and 6.
		for (var mesh : order) {
			mesh.baseVertex = vertexCount;
			mesh.firstIndex = indexCount;
			vertexCount += mesh.mesh.vertexCount();
			indexCount += mesh.indexCount;
		}
		// Pools with extras feed the guest pipelines: overlay, light (RG16) and normal (RGB8 + pad) follow UV0.
		int stride = extras == null ? FORMAT.getVertexSize() : 36;
		// Allocations are at least 4 bytes, so buffers are still created when every mesh has zero
		// vertices or indices.
		var vertexData = MemoryUtil.memAlloc(Math.max(4, vertexCount * stride));
		var indexData = MemoryUtil.memAlloc(Math.max(4, indexCount * 4));
		var extraData = extras == null ? null : MemoryUtil.memAlloc(Math.max(4, vertexCount * extras.format().getVertexSize()));
		try {
			for (var mesh : order) {
				var list = mesh.mesh.vertices();
				long ptr = MemoryUtil.memAddress(vertexData) + (long) mesh.baseVertex * stride;
				for (int i = 0; i < mesh.mesh.vertexCount(); i++, ptr += stride) {
					MemoryUtil.memPutFloat(ptr, list.x(i));
					MemoryUtil.memPutFloat(ptr + 4, list.y(i));
					MemoryUtil.memPutFloat(ptr + 8, list.z(i));
					// Color is packed as four bytes, red lowest. Each channel is clamped and
					// rounded, so 0.5 becomes 128.
					MemoryUtil.memPutInt(ptr + 12, channel(list.r(i)) | channel(list.g(i)) << 8 | channel(list.b(i)) << 16 | channel(list.a(i)) << 24);
					MemoryUtil.memPutFloat(ptr + 16, list.u(i));
					MemoryUtil.memPutFloat(ptr + 20, list.v(i));
					if (extras != null) {
						MemoryUtil.memPutInt(ptr + 24, list.overlay(i));
						MemoryUtil.memPutInt(ptr + 28, list.light(i));
						// Normals are signed bytes, clamped and rounded, with the fourth byte left
						// 0. For example, -1 gives 0x81 and 0.5 gives 64.
						MemoryUtil.memPutInt(ptr + 32, snorm(list.normalX(i)) | snorm(list.normalY(i)) << 8 | snorm(list.normalZ(i)) << 16);
					} else {
						// Without extras, light is written as two floats of each 16-bit half over
						// 256. For example, light 0x00F000F0 gives 0.9375 in both.
						MemoryUtil.memPutFloat(ptr + 24, (list.light(i) & 0xFFFF) / 256F);
						MemoryUtil.memPutFloat(ptr + 28, (list.light(i) >>> 16) / 256F);
					}
				}
				var meshIndices = mesh.mesh.indices();
				for (int i = 0; i < mesh.indexCount; i++) {
					// Indices are copied unchanged, relative to their own mesh; the mesh's
					// baseVertex places them in the shared vertex buffer.
					indexData.putInt((mesh.firstIndex + i) * 4, meshIndices[i]);
				}
				if (extras != null) {
					extras.write(mesh.mesh, list, MemoryUtil.memAddress(extraData) + (long) mesh.baseVertex * extras.format().getVertexSize());
				}
			}
			vertices = buffer("flywheel mesh vertices", GpuDevice.BUFFER_VERTEX, vertexData);
			indices = buffer("flywheel mesh indices", GpuDevice.BUFFER_INDEX, indexData);
			if (extraData != null) {
				extrasBuffer = buffer("flywheel mesh extras", GpuDevice.BUFFER_VERTEX, extraData);
			}
		} finally {
			// The staging memory is freed even if an upload throws; memFree accepts the null
			// extras buffer.
			MemoryUtil.memFree(vertexData);
			MemoryUtil.memFree(indexData);
			MemoryUtil.memFree(extraData);
		}
	}

	private static int snorm(float value) {
		return Math.round(Math.clamp(value, -1F, 1F) * 127F) & 0xFF;
	}

	private static int channel(float value) {
		return (int) (Math.clamp(value, 0F, 1F) * 255F + 0.5F);
	}

	private static GpuBuffer buffer(String label, int usage, ByteBuffer data) {
		return RenderSystem.getDevice().createBuffer(() -> label, usage | GpuDevice.BUFFER_COPY_DST, data);
	}

	public @Nullable GpuBuffer vertexBuffer() {
		return vertices;
	}

	public @Nullable GpuBuffer extrasBuffer() {
		return extrasBuffer;
	}

	public @Nullable GpuBuffer indexBuffer() {
		return indices;
	}

	private void close() {
		for (var buffer : new GpuBuffer[]{vertices, extrasBuffer, indices}) {
			if (buffer != null) {
				buffer.close();
			}
		}
		// Nulling the buffers after closing them keeps a later close or delete from closing them
		// twice.
		vertices = extrasBuffer = indices = null;
	}

	public void delete() {
		close();
		// Every mesh is marked invalid on delete, so holders can see their entries no longer point
		// into any buffer.
		for (var mesh : order) {
			mesh.invalid = true;
		}
		order.clear();
		meshes.clear();
	}

	/**
	 * A mesh's place in the pool; invalid once dropped.
	 */
	public static final class PooledMesh {
		private final Mesh mesh;
		private final int indexCount;
		/**
		 * Counts allocs minus releases; the mesh is dropped on the first flush after this reaches
		 * zero.
		 */
		private int references;
		private int baseVertex;
		private int firstIndex;
		private boolean invalid;

		private PooledMesh(Mesh mesh) {
			this.mesh = mesh;
			this.indexCount = mesh.indexCount();
		}

		public int indexCount() {
			return indexCount;
		}

		public int firstIndex() {
			return firstIndex;
		}

		public int baseVertex() {
			return baseVertex;
		}

		public boolean isInvalid() {
			return invalid;
		}

		public void release() {
			references--;
		}
	}
}
