// Stand-in for renderpearl's VulkanRenderPass: records a pass's pipeline binds, vertex and index buffers and draws into a command buffer, pushing its named uniforms as push descriptors before each draw.
package com.mojang.renderpearl.backend.vulkan;

import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.vulkan.VK10.*;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.RenderPassBackend;
import com.mojang.renderpearl.frontend.FrontendRenderPipeline;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.lwjgl.vulkan.KHRPushDescriptor;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkBufferViewCreateInfo;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDescriptorBufferInfo;
import org.lwjgl.vulkan.VkDescriptorImageInfo;
import org.lwjgl.vulkan.VkWriteDescriptorSet;

public class VulkanRenderPass implements RenderPassBackend {
	/** The command buffer the pass records into. */
	public final VkCommandBuffer commandBuffer;
	protected VulkanRenderPipeline pipeline;
	/** Whether the encoder began rendering for this pass (and ends it on close), rather than the pass recording into someone else's. */
	boolean ownsRendering;

	private final VulkanDevice device;
	private final VulkanCommandEncoder encoder;
	private final boolean hasDepth;
	private final boolean hasStencil;
	private final Supplier<String> label;
	private final Map<String, Object> uniforms = new HashMap<>();
	private FrontendRenderPipeline frontendPipeline;
	private boolean closed;

	/**
	 * A pass recording into the command buffer, inside rendering begun by its maker; it names
	 * itself in the checkpoints. The pass has a depth attachment when depthAttachments is above 0,
	 * and a stencil aspect in it when hasStencil is set.
	 */
	public VulkanRenderPass(VulkanDevice device, VulkanCommandEncoder encoder, VkCommandBuffer commandBuffer, List<String> checkpoints,
			RenderPass.RenderArea renderArea, int colorAttachments, int depthAttachments, boolean hasStencil, Supplier<String> label) {
		this.device = device;
		this.encoder = encoder;
		this.commandBuffer = commandBuffer;
		this.hasDepth = depthAttachments > 0;
		this.hasStencil = hasStencil;
		this.label = label;
		checkpoints.add(label.get());
	}

	String label() {
		return label.get();
	}

	/** Binds the pipeline's variant for this pass's depth (and stencil) attachment. */
	@Override
	public void setPipeline(CompiledRenderPipeline compiled) {
		frontendPipeline = (FrontendRenderPipeline) compiled;
		pipeline = frontendPipeline.backend();
		if (hasDepth) {
			VK12.vkCmdBindPipeline(commandBuffer, VK_PIPELINE_BIND_POINT_GRAPHICS, hasStencil && pipeline.stencilPipeline() != 0
					? pipeline.stencilPipeline() : pipeline.depthPipeline());
		} else {
			VK12.vkCmdBindPipeline(commandBuffer, VK_PIPELINE_BIND_POINT_GRAPHICS, pipeline.depthlessPipeline());
		}
	}

	@Override
	public void setUniform(String name, GpuTextureView texture, GpuSampler sampler) {
		uniforms.put(name, new Sampled((VulkanGpuTextureView) texture, (VulkanGpuSampler) sampler));
	}

	@Override
	public void setUniform(String name, GpuBufferSlice buffer) {
		uniforms.put(name, buffer);
	}

	@Override
	public void setVertexBuffer(int slot, GpuBuffer buffer) {
		vkCmdBindVertexBuffers(commandBuffer, slot, new long[] {((VulkanGpuBuffer) buffer).vkBuffer()}, new long[] {0});
	}

	@Override
	public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
		vkCmdBindIndexBuffer(commandBuffer, ((VulkanGpuBuffer) buffer).vkBuffer(), 0, type == IndexType.INT ? VK_INDEX_TYPE_UINT32 : VK_INDEX_TYPE_UINT16);
	}

	@Override
	public void draw(int vertexCount, int instanceCount, int firstVertex, int baseInstance) {
		pushUniforms();
		vkCmdDraw(commandBuffer, vertexCount, instanceCount, firstVertex, baseInstance);
	}

	@Override
	public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int baseInstance) {
		pushUniforms();
		vkCmdDrawIndexed(commandBuffer, indexCount, instanceCount, firstIndex, baseVertex, baseInstance);
	}

	/** Pushes every uniform of the pipeline that was set by name, at its binding; names the pipeline does not use are skipped. */
	private void pushUniforms() {
		if (frontendPipeline == null) {
			throw new IllegalStateException("Draw without a pipeline in pass " + label());
		}
		var declared = frontendPipeline.uniforms();
		try (var stack = stackPush()) {
			var writes = VkWriteDescriptorSet.calloc(declared.size(), stack);
			int count = 0;
			for (var uniform : declared) {
				Object value = uniforms.get(uniform.name());
				if (value == null) {
					continue;
				}
				var write = writes.get(count++).sType$Default()
						.dstBinding(frontendPipeline.uniformIndex(uniform.name()))
						.descriptorCount(1);
				switch (uniform.type()) {
					case UNIFORM_BUFFER -> {
						var slice = (GpuBufferSlice) value;
						write.descriptorType(VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER).pBufferInfo(VkDescriptorBufferInfo.calloc(1, stack)
								.buffer(((VulkanGpuBuffer) slice.buffer()).vkBuffer()).offset(slice.offset()).range(slice.length()));
					}
					case COMBINED_IMAGE_SAMPLER -> {
						var sampled = (Sampled) value;
						write.descriptorType(VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER).pImageInfo(VkDescriptorImageInfo.calloc(1, stack)
								.sampler(sampled.sampler().vkSampler()).imageView(sampled.view().vkImageView()).imageLayout(VK_IMAGE_LAYOUT_GENERAL));
					}
					case TEXEL_BUFFER -> write.descriptorType(VK_DESCRIPTOR_TYPE_UNIFORM_TEXEL_BUFFER)
							.pTexelBufferView(stack.longs(texelView((GpuBufferSlice) value, pipeline.texelBufferFormat(uniform.name()))));
				}
			}
			if (count > 0) {
				writes.limit(count);
				KHRPushDescriptor.vkCmdPushDescriptorSetKHR(commandBuffer, VK_PIPELINE_BIND_POINT_GRAPHICS, pipeline.pipelineLayout(), 0, writes);
			}
		}
	}

	/** A buffer view of the slice in the format, destroyed once the commands using it have run. */
	private long texelView(GpuBufferSlice slice, int format) {
		try (var stack = stackPush()) {
			var handle = stack.mallocLong(1);
			VulkanDevice.check(vkCreateBufferView(device.vkDevice(), VkBufferViewCreateInfo.calloc(stack).sType$Default()
					.buffer(((VulkanGpuBuffer) slice.buffer()).vkBuffer())
					.format(format)
					.offset(slice.offset())
					.range(slice.length()), null, handle), "vkCreateBufferView");
			long view = handle.get(0);
			encoder.release(() -> vkDestroyBufferView(device.vkDevice(), view, null));
			return view;
		}
	}

	/** Ends the rendering the encoder began for this pass and runs it; a pass recording into someone else's rendering just stops. */
	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		if (ownsRendering) {
			encoder.endPass(this);
		}
	}

	private record Sampled(VulkanGpuTextureView view, VulkanGpuSampler sampler) {
	}
}
