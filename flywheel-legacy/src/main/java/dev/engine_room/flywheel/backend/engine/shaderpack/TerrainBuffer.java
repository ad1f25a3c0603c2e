package dev.engine_room.flywheel.backend.engine.shaderpack;

import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.util.math.BlockPos;

/**
 * The buffer slice currently mapped to an uploaded terrain VertexBuffer.
 */
public interface TerrainBuffer {
	/**
	 * Resolves the slice of the given buffer; the buffer must implement this interface.
	 */
	static Slice source(VertexBuffer buffer) {
		// An OptifineTerrainBuffer resolves its own slice; any other buffer is read from its own
		// field_177365_a at offset 0, non-indexed. A buffer that implements neither fails the cast
		// with ClassCastException.
		return buffer instanceof OptifineTerrainBuffer optifine
				? optifine.flywheel$sourceSlice()
				: ((TerrainBuffer) buffer).flywheel$sourceSlice(buffer.field_177365_a, 0L, false);
	}

	/**
	 * Region slices are relative to their 256-block region, so the origin is floored to that region.
	 */
	static BlockPos origin(RenderChunk chunk, Slice slice) {
		BlockPos origin = chunk.func_178568_j();

		if (slice.region()) {
			// Shifting right then left by 8 clears the low 8 bits, flooring toward negative
			// infinity: 300 becomes 256 and -1 becomes -256.
			origin = new BlockPos((origin.func_177958_n() >> 8) << 8, (origin.func_177956_o() >> 8) << 8, (origin.func_177952_p() >> 8) << 8);
		}

		return origin;
	}

	/**
	 * Scalar form of {@link #origin(RenderChunk, Slice)}.
	 */
	static int originCoordinate(int chunkOriginCoordinate, boolean region) {
		// Same flooring as origin, so x = 513 gives 512 for a region slice and stays 513
		// otherwise.
		return region ? (chunkOriginCoordinate >> 8) << 8 : chunkOriginCoordinate;
	}

	/**
	 * Identifies a source buffer, an offset into it, and whether positions are region-relative.
	 */
	record Slice(int buffer, long offset, boolean region) {
		/**
		 * Two-argument form for slices whose positions are not region-relative.
		 */
		public Slice(int buffer, long offset) {
			this(buffer, offset, false);
		}
	}

	Slice flywheel$sourceSlice(int buffer, long offset, boolean region);

	long flywheel$uploadVersion();
}
