// Stand-in for renderpearl's FrontendRenderPass: the RenderPass every caller gets; hands its calls on to the backend's pass and runs onClose once it closes.
package com.mojang.renderpearl.frontend;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.RenderPassBackend;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;

import java.util.List;
import java.util.Optional;

import org.joml.Vector4fc;

public class FrontendRenderPass implements RenderPass {
	private final RenderPassBackend backend;
	private final Runnable onClose;
	private boolean closed;

	/**
	 * The backend's pass; the Vulkan device (null on OpenGL); the pass's colour attachments; whether
	 * it has a depth attachment; what runs when it closes; the area it draws to.
	 */
	public FrontendRenderPass(RenderPassBackend backend, VulkanDevice device, List<RenderPassDescriptor.Attachment<Optional<Vector4fc>>> colorAttachments,
			boolean hasDepth, Runnable onClose, RenderArea renderArea) {
		this.backend = backend;
		this.onClose = onClose;
	}

	/** The backend's pass this one hands its calls on to. */
	public RenderPassBackend backend() {
		return backend;
	}

	@Override
	public void setPipeline(CompiledRenderPipeline pipeline) {
		backend.setPipeline(pipeline);
	}

	@Override
	public void setUniform(String name, GpuTextureView texture, GpuSampler sampler) {
		backend.setUniform(name, texture, sampler);
	}

	@Override
	public void setUniform(String name, GpuBufferSlice buffer) {
		backend.setUniform(name, buffer);
	}

	@Override
	public void setVertexBuffer(int slot, GpuBuffer buffer) {
		backend.setVertexBuffer(slot, buffer);
	}

	@Override
	public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
		backend.setIndexBuffer(buffer, type);
	}

	@Override
	public void draw(int vertexCount, int instanceCount, int firstVertex, int baseInstance) {
		backend.draw(vertexCount, instanceCount, firstVertex, baseInstance);
	}

	@Override
	public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int baseInstance) {
		backend.drawIndexed(indexCount, instanceCount, firstIndex, baseVertex, baseInstance);
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		backend.close();
		onClose.run();
	}
}
