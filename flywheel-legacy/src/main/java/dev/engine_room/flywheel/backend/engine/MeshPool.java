package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.api.model.IndexSequence;
import dev.engine_room.flywheel.api.model.Mesh;
import dev.engine_room.flywheel.api.vertex.MutableVertexList;
import dev.engine_room.flywheel.backend.gl.GlNumericType;
import dev.engine_room.flywheel.backend.gl.array.GlVertexArray;
import dev.engine_room.flywheel.backend.gl.array.VertexAttribute;
import dev.engine_room.flywheel.backend.gl.buffer.GlBuffer;
import dev.engine_room.flywheel.backend.gl.buffer.GlBufferUsage;
import dev.engine_room.flywheel.lib.memory.MemoryBlock;
import dev.engine_room.flywheel.lib.model.MidUvMesh;
import dev.engine_room.flywheel.lib.model.QuadIndexSequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.system.MemoryUtil;

/**
 * Keeps the meshes of many draws in shared GL buffers: the vertices in one buffer (binding 0,
 * attributes 0 to 5: position, color, texture coordinate, overlay, light, normal), the extra
 * per-vertex data of the {@link MeshVertexExtras} in a second buffer (binding 1, attributes 6
 * onwards) at the same vertex indices, and the indices in an {@link IndexPool}, one run per index
 * sequence shared by all meshes using it. A mesh is drawn with its {@link PooledMesh#baseVertex()}.
 */
public class MeshPool {
	private static final List<VertexAttribute> ATTRIBUTES = List.of(
			new VertexAttribute.Float(GlNumericType.FLOAT, 3, false),
			new VertexAttribute.Float(GlNumericType.FLOAT, 4, false),
			new VertexAttribute.Float(GlNumericType.FLOAT, 2, false),
			new VertexAttribute.Float(GlNumericType.SHORT, 2, false),
			new VertexAttribute.Float(GlNumericType.SHORT, 2, false),
			new VertexAttribute.Float(GlNumericType.BYTE, 3, true)
	);
	/**
	 * Byte offsets follow the attribute sizes: position is 3 floats (0 to 12), colour 4 floats (12
	 * to 28), texture coordinate 2 floats (28 to 36), then overlay and light at 4 bytes each (36
	 * and 40), and the normal's 3 bytes start at 44.
	 */
	private static final long POSITION = 0;
	private static final long COLOR = 12;
	private static final long TEX_COORD = 28;
	private static final long OVERLAY = 36;
	private static final long LIGHT = 40;
	private static final long NORMAL = 44;
	/** Bytes per vertex in the vertex buffer; the normal's three bytes are padded to a word. */
	public static final int STRIDE = 48;

	private final MeshVertexExtras extras;
	private final GlBuffer vertices = new GlBuffer(GlBufferUsage.STATIC_DRAW);
	private final GlBuffer extraVertices = new GlBuffer(GlBufferUsage.STATIC_DRAW);
	private final IndexPool indices = new IndexPool();
	/**
	 * Keyed by identity, so two equal but distinct mesh objects get separate pooled copies.
	 */
	private final Map<Mesh, PooledMesh> byMesh = new IdentityHashMap<>();
	private final List<PooledMesh> meshes = new ArrayList<>();
	private final List<PooledMesh> meshesView = Collections.unmodifiableList(meshes);
	private boolean dirty;

	public MeshPool(MeshVertexExtras extras) {
		this.extras = extras;
	}

	/**
	 * The pooled copy of {@code mesh}, shared by every draw of the same mesh object. Each call
	 * acquires it once; draws release it when deleted. It becomes drawable after {@link #flush()}.
	 */
	public PooledMesh alloc(Mesh mesh) {
		var pooled = byMesh.get(mesh);
		if (pooled == null) {
			pooled = new PooledMesh(mesh);
			byMesh.put(mesh, pooled);
			meshes.add(pooled);
			dirty = true;
		}
		pooled.acquire();
		return pooled;
	}

	/**
	 * Drops released meshes and uploads the vertices and indices when meshes came or went, or when
	 * the extra vertex data went stale.
	 */
	public void flush() {
		// Called before the dirty check on every flush, so stale extra data forces a re-upload
		// even when no mesh came or went.
		boolean staleExtras = extras.prepare();
		if (!dirty && !staleExtras) {
			return;
		}
		dirty = false;
		// Unreferenced meshes are removed before offsets are assigned, so the buffers are rebuilt
		// without gaps. Marking them deleted makes any handle still held report isInvalid.
		meshes.removeIf(mesh -> {
			if (mesh.references > 0) {
				return false;
			}
			mesh.deleted = true;
			byMesh.remove(mesh.mesh);
			return true;
		});

		long vertexCount = 0;
		for (var mesh : meshes) {
			vertexCount += mesh.vertexCount();
		}
		int extraStride = extras.stride();
		// At least one vertex is allocated so an empty pool never asks for a zero-sized block; the
		// upload below still uses the real size, 0.
		var vertexData = MemoryBlock.calloc(Math.max(1, vertexCount), STRIDE);
		// A zero extra stride still allocates one byte per vertex, but nothing is written and the
		// upload size is 0.
		var extraData = MemoryBlock.calloc(Math.max(1, vertexCount), Math.max(1, extraStride));
		try {
			int baseVertex = 0;
			for (var mesh : meshes) {
				mesh.baseVertex = baseVertex;
				// The long cast keeps the byte offset from overflowing int. For example,
				// 50,000,000 vertices times 48 bytes is 2.4 billion.
				var list = new PooledVertexList(vertexData.ptr() + (long) baseVertex * STRIDE, mesh.vertexCount());
				mesh.mesh.write(list);
				if (extraStride > 0) {
					extras.write(mesh.mesh, list, extraData.ptr() + (long) baseVertex * extraStride);
				}
				// Index counts are registered for every mesh before indices.flush, because
				// firstIndex is only valid after that flush.
				indices.updateCount(mesh.indexSequence(), mesh.indexCount());
				baseVertex += mesh.vertexCount();
			}
			vertices.upload(vertexData.ptr(), vertexCount * STRIDE);
			extraVertices.upload(extraData.ptr(), vertexCount * extraStride);
		} finally {
			vertexData.free();
			extraData.free();
		}
		indices.flush();
		for (var mesh : meshes) {
			// A mesh with no indices gets 0 and never looks up its sequence.
			mesh.firstIndex = mesh.indexCount() == 0 ? 0 : indices.firstIndex(mesh.indexSequence());
		}
	}

	/**
	 * Sets up {@code vao} to read this pool's vertices, extra vertex data and indices.
	 */
	public void bind(GlVertexArray vao) {
		vao.bindVertexBuffer(0, vertices.handle(), 0, STRIDE);
		vao.bindAttributes(0, 0, ATTRIBUTES);
		if (extras.stride() > 0) {
			vao.bindVertexBuffer(1, extraVertices.handle(), 0, extras.stride());
			vao.bindAttributes(1, ATTRIBUTES.size(), extras.attributes());
		}
		indices.bind(vao);
	}

	/** The element buffer the pooled meshes' {@link PooledMesh#firstIndex()} refer to. */
	public int indexBuffer() {
		return indices.bufferHandle();
	}

	/** The meshes currently in the pool, in buffer order. */
	public List<PooledMesh> pooledMeshes() {
		return meshesView;
	}

	public void delete() {
		vertices.delete();
		extraVertices.delete();
		indices.delete();
		for (var mesh : meshes) {
			mesh.deleted = true;
		}
		meshes.clear();
		byMesh.clear();
	}

	/**
	 * A mesh's place in the pool.
	 */
	public final class PooledMesh {
		private final Mesh mesh;
		private int references;
		/**
		 * Stays -1 until the first flush places the mesh, which isInvalid reads as not yet
		 * uploaded.
		 */
		private int baseVertex = -1;
		private int firstIndex;
		private boolean deleted;

		private PooledMesh(Mesh mesh) {
			this.mesh = mesh;
		}

		public Mesh mesh() {
			return mesh;
		}

		public int vertexCount() {
			return mesh.vertexCount();
		}

		public int indexCount() {
			return mesh.indexCount();
		}

		public IndexSequence indexSequence() {
			return mesh.indexSequence();
		}

		/** The mesh's first vertex in the pool's vertex buffers. */
		public int baseVertex() {
			return baseVertex;
		}

		/** The mesh's first index (not byte) in {@link #indexBuffer()}. */
		public int firstIndex() {
			return firstIndex;
		}

		/**
		 * Whether the pool can provide sprite centers for the mesh: it supplies them itself or is
		 * made of quads, whose centers are averaged.
		 */
		public boolean hasMidUv() {
			// Identity comparison: only the shared quad sequence instance counts.
			return mesh instanceof MidUvMesh || mesh.indexSequence() == QuadIndexSequence.INSTANCE;
		}

		/** Deleted, not yet uploaded, or empty: nothing to draw. */
		public boolean isInvalid() {
			return deleted || baseVertex < 0 || mesh.vertexCount() == 0 || mesh.indexCount() == 0;
		}

		public void acquire() {
			references++;
		}

		/** Gives up one reference; the mesh leaves the pool on the flush after the last. */
		public void release() {
			// A mesh released to zero stays in byMesh until the next flush, so allocating it again
			// before then reuses the same entry and data.
			if (--references <= 0) {
				dirty = true;
			}
		}
	}

	/**
	 * The pool's vertex layout over memory, {@code count} vertices from {@code ptr}.
	 */
	private record PooledVertexList(long ptr, int count) implements MutableVertexList {
		private long at(int index, long offset) {
			return ptr + (long) index * STRIDE + offset;
		}

		@Override
		public void x(int index, float x) {
			MemoryUtil.memPutFloat(at(index, POSITION), x);
		}

		@Override
		public void y(int index, float y) {
			MemoryUtil.memPutFloat(at(index, POSITION + 4), y);
		}

		@Override
		public void z(int index, float z) {
			MemoryUtil.memPutFloat(at(index, POSITION + 8), z);
		}

		@Override
		public void r(int index, float r) {
			MemoryUtil.memPutFloat(at(index, COLOR), r);
		}

		@Override
		public void g(int index, float g) {
			MemoryUtil.memPutFloat(at(index, COLOR + 4), g);
		}

		@Override
		public void b(int index, float b) {
			MemoryUtil.memPutFloat(at(index, COLOR + 8), b);
		}

		@Override
		public void a(int index, float a) {
			MemoryUtil.memPutFloat(at(index, COLOR + 12), a);
		}

		@Override
		public void u(int index, float u) {
			MemoryUtil.memPutFloat(at(index, TEX_COORD), u);
		}

		@Override
		public void v(int index, float v) {
			MemoryUtil.memPutFloat(at(index, TEX_COORD + 4), v);
		}

		@Override
		public void overlay(int index, int overlay) {
			MemoryUtil.memPutInt(at(index, OVERLAY), overlay);
		}

		@Override
		public void light(int index, int light) {
			MemoryUtil.memPutInt(at(index, LIGHT), light);
		}

		@Override
		public void normalX(int index, float normalX) {
			MemoryUtil.memPutByte(at(index, NORMAL), normalByte(normalX));
		}

		@Override
		public void normalY(int index, float normalY) {
			MemoryUtil.memPutByte(at(index, NORMAL + 1), normalByte(normalY));
		}

		@Override
		public void normalZ(int index, float normalZ) {
			MemoryUtil.memPutByte(at(index, NORMAL + 2), normalByte(normalZ));
		}

		private static byte normalByte(float value) {
			// Clamped to -1..1, then scaled to a signed byte. For example, 0.5 becomes round(63.5)
			// = 64, and -1 becomes -127.
			return (byte) Math.round(Math.max(-1.F, Math.min(1.F, value)) * 127.F);
		}

		@Override
		public float x(int index) {
			return MemoryUtil.memGetFloat(at(index, POSITION));
		}

		@Override
		public float y(int index) {
			return MemoryUtil.memGetFloat(at(index, POSITION + 4));
		}

		@Override
		public float z(int index) {
			return MemoryUtil.memGetFloat(at(index, POSITION + 8));
		}

		@Override
		public float r(int index) {
			return MemoryUtil.memGetFloat(at(index, COLOR));
		}

		@Override
		public float g(int index) {
			return MemoryUtil.memGetFloat(at(index, COLOR + 4));
		}

		@Override
		public float b(int index) {
			return MemoryUtil.memGetFloat(at(index, COLOR + 8));
		}

		@Override
		public float a(int index) {
			return MemoryUtil.memGetFloat(at(index, COLOR + 12));
		}

		@Override
		public float u(int index) {
			return MemoryUtil.memGetFloat(at(index, TEX_COORD));
		}

		@Override
		public float v(int index) {
			return MemoryUtil.memGetFloat(at(index, TEX_COORD + 4));
		}

		@Override
		public int overlay(int index) {
			return MemoryUtil.memGetInt(at(index, OVERLAY));
		}

		@Override
		public int light(int index) {
			return MemoryUtil.memGetInt(at(index, LIGHT));
		}

		@Override
		public float normalX(int index) {
			// Reverses normalByte only approximately: 64 reads back as 64 / 127, about 0.504.
			return MemoryUtil.memGetByte(at(index, NORMAL)) / 127.F;
		}

		@Override
		public float normalY(int index) {
			return MemoryUtil.memGetByte(at(index, NORMAL + 1)) / 127.F;
		}

		@Override
		public float normalZ(int index) {
			return MemoryUtil.memGetByte(at(index, NORMAL + 2)) / 127.F;
		}

		@Override
		public int vertexCount() {
			return count;
		}
	}
}
