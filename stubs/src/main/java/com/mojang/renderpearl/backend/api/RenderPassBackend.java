// Stand-in for renderpearl's RenderPassBackend: a render pass as a backend (OpenGL or Vulkan) records it; the frontend's RenderPass hands its calls on.
package com.mojang.renderpearl.backend.api;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public interface RenderPassBackend {
	void setPipeline(CompiledRenderPipeline pipeline);

	void setUniform(String name, GpuTextureView texture, GpuSampler sampler);

	void setUniform(String name, GpuBufferSlice buffer);

	void setVertexBuffer(int slot, GpuBuffer buffer);

	void setIndexBuffer(GpuBuffer buffer, IndexType type);

	void draw(int vertexCount, int instanceCount, int firstVertex, int baseInstance);

	void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int baseInstance);

	void close();
}
