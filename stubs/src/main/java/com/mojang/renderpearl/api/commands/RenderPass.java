// Stand-in for renderpearl's RenderPass: draws recorded into a descriptor's attachments with a pipeline, its uniforms and samplers.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.function.BiConsumer;

public interface RenderPass extends AutoCloseable {
	void setPipeline(CompiledRenderPipeline pipeline);

	void setUniform(String name, GpuTextureView texture, GpuSampler sampler);

	void setUniform(String name, GpuBufferSlice buffer);

	void setVertexBuffer(int slot, GpuBuffer buffer);

	void setIndexBuffer(GpuBuffer buffer, IndexType type);

	void draw(int vertexCount, int instanceCount, int firstVertex, int baseInstance);

	void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int baseInstance);

	@Override
	void close();

	/**
	 * One indexed draw of a batch: its vertex buffer in slot {@code slot}, its index count, and what
	 * sets its uniforms from the batch's shared data.
	 */
	record Draw<T>(int slot, GpuBuffer vertexBuffer, int indexCount, BiConsumer<T, RenderPass> uniformUploader) {
	}

	/** The pixels a pass draws to. */
	record RenderArea(int x, int y, int width, int height) {
	}
}
