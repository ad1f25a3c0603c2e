package dev.engine_room.flywheel.iris.experimental;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;

import net.irisshaders.iris.gl.framebuffer.ViewportData;

/**
 * Indirect render to guest targets: the {@code CompositeProgram} render half.
 * Draws its fullscreen quad with an indirect command buffer, mirroring the
 * compute-{@code program} side {@link ComputeIndirectDispatch}.
 */
public interface CompositeIndirectDraw {
	/**
	 * Draws into every view in targets, which must not be empty; command holds one indexed draw
	 * command.
	 */
	void flywheel$drawIndirect(List<GpuTextureView> targets, ViewportData viewport, GpuBufferSlice command, long tick, long frame);
}
