/*
 * Builds pooled index data that turns triangle and quad meshes into four-index patches. prepare
 * grows one allocation per distinct source sequence in a shared IndexPool, increments version
 * whenever any allocation grows, then flushes once. After that, first and buffer give the offset
 * and GL buffer to draw from. Each Sequence wraps one source sequence and fills its allocation on
 * demand.
 */
package dev.engine_room.flywheel.backend.engine.shaderpack;

import dev.engine_room.flywheel.api.model.IndexSequence;
import dev.engine_room.flywheel.backend.engine.IndexPool;
import dev.engine_room.flywheel.backend.engine.MeshPool;
import dev.engine_room.flywheel.lib.memory.MemoryBlock;
import dev.engine_room.flywheel.lib.model.QuadIndexSequence;

import java.util.IdentityHashMap;
import java.util.List;

import org.lwjgl.system.MemoryUtil;

final class GuestPatchIndices {
	/**
	 * Writes the indices 0 through count-1 in order, four bytes each, so quad vertices pass
	 * straight through as patches.
	 */
	static final IndexSequence QUADS = (ptr, count) -> {
		for (int index = 0; index < count; index++)
			MemoryUtil.memPutInt(ptr + index * 4L, index);
	};

	private final IndexPool indices = new IndexPool();
	private final IdentityHashMap<IndexSequence, Sequence> sequences = new IdentityHashMap<>();
	private long version;

	/**
	 * A quad sequence spends 6 indices per quad and any other sequence 3 per triangle, and each
	 * becomes 4 patch indices. So 12 quad indices give 8, and 9 triangle indices give 12.
	 * multiplyExact throws on int overflow.
	 */
	static int count(MeshPool.PooledMesh mesh) {
		return Math.multiplyExact(mesh.indexCount() / (mesh.indexSequence() == QuadIndexSequence.INSTANCE ? 6 : 3), 4);
	}

	void prepare(List<MeshPool.PooledMesh> meshes) {
		for (var mesh : meshes) {
			var sequence = sequences.computeIfAbsent(mesh.indexSequence(), Sequence::new);
			int count = count(mesh);
			// Allocations only grow: a smaller mesh reuses the larger allocation already made, and
			// version changes only when something was resized.
			if (count <= sequence.count)
				continue;
			sequence.count = count;
			indices.updateCount(sequence, count);
			version++;
		}
		indices.flush();
	}

	int first(MeshPool.PooledMesh mesh) {
		// Only valid after prepare has seen a mesh with the same sequence; otherwise the map
		// lookup yields null.
		return indices.firstIndex(sequences.get(mesh.indexSequence()));
	}

	int buffer() {
		return indices.bufferHandle();
	}

	long version() {
		return version;
	}

	void delete() {
		indices.delete();
		// Clearing the map makes the next prepare create fresh Sequence entries with zero counts.
		sequences.clear();
	}

	private static final class Sequence implements IndexSequence {
		private final IndexSequence source;
		private int count;

		Sequence(IndexSequence source) {
			this.source = source;
		}

		@Override
		public void fill(long ptr, int count) {
			if (source == QuadIndexSequence.INSTANCE) {
				QUADS.fill(ptr, count);
				return;
			}
			// Expand each triangle into a four-vertex patch by repeating its last index.
			var triangles = MemoryBlock.malloc(count / 4L * 3L * 4L);
			try {
				// count is in patch indices, so count/4 triangles need count/4*3 source indices.
				// For count 12 that is 9 indices in a 36-byte scratch block, which the finally
				// block frees even if the source throws.
				source.fill(triangles.ptr(), count / 4 * 3);
				for (int index = 0; index < count / 4; index++) {
					long from = triangles.ptr() + index * 12L;
					long to = ptr + index * 16L;
					MemoryUtil.memPutInt(to, MemoryUtil.memGetInt(from));
					MemoryUtil.memPutInt(to + 4, MemoryUtil.memGetInt(from + 4));
					int last = MemoryUtil.memGetInt(from + 8);
					MemoryUtil.memPutInt(to + 8, last);
					MemoryUtil.memPutInt(to + 12, last);
				}
			} finally {
				triangles.free();
			}
		}
	}
}
