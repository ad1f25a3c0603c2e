package dev.engine_room.flywheel.iris.experimental;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

/**
 * Indirect draw paths Iris's own command interface lacks, implemented on Iris's
 * world commands.
 */
public interface IndirectCommands {
	/**
	 * {@code multi_draw_indirect} over packed indexed draw commands.
	 */
	void flywheel$drawIndexedIndirect(GpuBufferSlice commands, int maxDrawCount, int stride);

	/**
	 * {@code multi_draw_indirect_count} over packed indexed draw commands, with
	 * the draw count read on the GPU from {@code countBuffer}.
	 */
	void flywheel$drawIndexedIndirectCount(GpuBufferSlice commands, GpuBufferSlice countBuffer, int maxDrawCount);
}
