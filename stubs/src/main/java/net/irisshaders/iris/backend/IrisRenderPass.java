// Stand-in for Iris's IrisRenderPass: a pass drawing into a set of colour targets and a depth target with Iris pipelines (GlWorldCommands on OpenGL, VulkanWorldCommands on Vulkan).
package net.irisshaders.iris.backend;

import com.mojang.renderpearl.api.buffers.*;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;

public interface IrisRenderPass extends UncheckedAutoCloseable {
	void bindPipeline(GraphicsPipeline pipeline);

	/** The vertex buffer read by the pipeline's vertex binding slot. */
	void setVertexBuffer(int slot, GpuBufferSlice buffer);

	void setIndexBuffer(GpuBuffer buffer, IndexType type);

	/** Draws with the bound pipeline and the current state of its resources. */
	void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int baseInstance);

	/** Draws count 20-byte indexed commands read from the slice. */
	void drawIndexedIndirect(GpuBufferSlice commands, int count);

	void setViewport(int x, int y, int width, int height);

	/** Ends the pass. */
	@Override
	void close();
}
