// Stand-in for renderpearl's VulkanCommandEncoder: records the device's render passes (dynamic rendering) and copies on one command buffer, submitted and waited on when a pass closes, at copies, maps and fences.
package com.mojang.renderpearl.backend.vulkan;

import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.vulkan.VK10.*;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.GpuFence;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;
import com.mojang.renderpearl.backend.api.RenderPassBackend;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK13;
import org.lwjgl.vulkan.VkBufferCopy;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkFenceCreateInfo;
import org.lwjgl.vulkan.VkImageCopy;
import org.lwjgl.vulkan.VkRect2D;
import org.lwjgl.vulkan.VkRenderingAttachmentInfo;
import org.lwjgl.vulkan.VkRenderingInfo;
import org.lwjgl.vulkan.VkViewport;

public class VulkanCommandEncoder implements CommandEncoderBackend {
	/** The labels of the passes recorded since the last submission, named when a submission fails. */
	public final List<String> checkpointStorage = new ArrayList<>();
	/** The open pass: one this encoder began, or one installed from outside (a subpass someone else began), which new passes then record into. */
	public VulkanRenderPass currentRenderPass;

	private final VulkanDevice device;
	private final List<Runnable> afterSubmit = new ArrayList<>();
	private VkCommandBuffer commandBuffer;

	VulkanCommandEncoder(VulkanDevice device) {
		this.device = device;
	}

	/** The command buffer being recorded, begun if none is. */
	private VkCommandBuffer commands() {
		if (commandBuffer == null) {
			commandBuffer = device.beginCommands();
		}
		return commandBuffer;
	}

	/** Submits what was recorded and waits for it, then frees what was released meanwhile. */
	public void flush() {
		if (commandBuffer != null) {
			var commands = commandBuffer;
			commandBuffer = null;
			try {
				device.submitCommands(commands);
			} catch (RuntimeException e) {
				throw new IllegalStateException("Submitting passes " + checkpointStorage + " failed", e);
			} finally {
				checkpointStorage.clear();
			}
		}
		afterSubmit.forEach(Runnable::run);
		afterSubmit.clear();
	}

	/** Runs the destruction once no recorded command can use the object any more. */
	void release(Runnable destroy) {
		if (commandBuffer == null && currentRenderPass == null) {
			destroy.run();
		} else {
			afterSubmit.add(destroy);
		}
	}

	/** Makes the device's earlier writes visible to the host, unless a pass is open (its commands then run later). */
	void syncForHost() {
		if (currentRenderPass == null) {
			flush();
		}
	}

	/**
	 * Begins dynamic rendering into the descriptor's attachments (kept in the GENERAL layout),
	 * cleared first where their clear values say so. While an outside pass is current the new pass
	 * records into that pass's command buffer instead.
	 */
	@Override
	public RenderPassBackend createRenderPass(RenderPassDescriptor descriptor) {
		var colors = descriptor.colorAttachments();
		var depth = descriptor.depthAttachment();
		var area = descriptor.renderArea();
		boolean stencil = depth != null && VulkanConst.hasStencil(depth.textureView().texture().getFormat());
		int depthCount = depth == null ? 0 : 1;
		if (currentRenderPass != null) {
			if (currentRenderPass.ownsRendering) {
				throw new IllegalStateException("Render pass " + currentRenderPass.label() + " is still open");
			}
			return new VulkanRenderPass(device, this, currentRenderPass.commandBuffer, checkpointStorage, area, colors.size(), depthCount,
					stencil, descriptor.label());
		}
		var commands = commands();
		try (var stack = stackPush()) {
			var attachments = VkRenderingAttachmentInfo.calloc(colors.size(), stack);
			for (int i = 0; i < colors.size(); i++) {
				var attachment = colors.get(i);
				var info = attachments.get(i).sType$Default();
				if (attachment == null) {
					continue;
				}
				info.imageView(((VulkanGpuTextureView) attachment.textureView()).vkImageView())
						.imageLayout(VK_IMAGE_LAYOUT_GENERAL)
						.loadOp(attachment.clear().isPresent() ? VK_ATTACHMENT_LOAD_OP_CLEAR : VK_ATTACHMENT_LOAD_OP_LOAD)
						.storeOp(VK_ATTACHMENT_STORE_OP_STORE);
				attachment.clear().ifPresent(color -> info.clearValue().color()
						.float32(0, color.x()).float32(1, color.y()).float32(2, color.z()).float32(3, color.w()));
			}
			var rendering = VkRenderingInfo.calloc(stack).sType$Default()
					.renderArea(rect(VkRect2D.calloc(stack), area))
					.layerCount(1)
					.pColorAttachments(attachments);
			if (depth != null) {
				var info = VkRenderingAttachmentInfo.calloc(stack).sType$Default()
						.imageView(((VulkanGpuTextureView) depth.textureView()).attachmentView())
						.imageLayout(VK_IMAGE_LAYOUT_GENERAL)
						.loadOp(depth.clear().isPresent() ? VK_ATTACHMENT_LOAD_OP_CLEAR : VK_ATTACHMENT_LOAD_OP_LOAD)
						.storeOp(VK_ATTACHMENT_STORE_OP_STORE);
				depth.clear().ifPresent(value -> info.clearValue().depthStencil().depth((float) value).stencil(0));
				rendering.pDepthAttachment(info);
				if (stencil) {
					rendering.pStencilAttachment(info);
				}
			}
			VK13.vkCmdBeginRendering(commands, rendering);
			vkCmdSetViewport(commands, 0, VkViewport.calloc(1, stack)
					.x(area.x()).y(area.y()).width(area.width()).height(area.height()).minDepth(0.0F).maxDepth(1.0F));
			var scissor = VkRect2D.calloc(1, stack);
			rect(scissor.get(0), area);
			vkCmdSetScissor(commands, 0, scissor);
		}
		var pass = new VulkanRenderPass(device, this, commands, checkpointStorage, area, colors.size(), depthCount, stencil, descriptor.label());
		pass.ownsRendering = true;
		currentRenderPass = pass;
		return pass;
	}

	private static VkRect2D rect(VkRect2D rect, RenderPass.RenderArea area) {
		rect.offset().set(area.x(), area.y());
		rect.extent().set(area.width(), area.height());
		return rect;
	}

	/** Ends the encoder's own pass and runs it. */
	void endPass(VulkanRenderPass pass) {
		VK13.vkCmdEndRendering(pass.commandBuffer);
		if (currentRenderPass == pass) {
			currentRenderPass = null;
		}
		flush();
	}

	private void requireNoPass(String operation) {
		if (currentRenderPass != null) {
			throw new IllegalStateException("Cannot " + operation + " while render pass " + currentRenderPass.label() + " is open");
		}
	}

	/**
	 * Copies the data into the buffer's host-visible memory: at once while a pass is open (its
	 * draws run after), else once the commands recorded before have run.
	 */
	@Override
	public void writeToBuffer(GpuBufferSlice destination, ByteBuffer data) {
		int length = data.remaining();
		if (length > destination.length()) {
			throw new IllegalArgumentException(length + " bytes do not fit a slice of " + destination.length());
		}
		syncForHost();
		var buffer = (VulkanGpuBuffer) destination.buffer();
		MemoryUtil.memByteBuffer(buffer.address() + destination.offset(), length).put(0, data, data.position(), length);
	}

	@Override
	public void copyToBuffer(GpuBufferSlice source, GpuBufferSlice destination) {
		requireNoPass("copy buffers");
		if (source.length() > destination.length()) {
			throw new IllegalArgumentException(source.length() + " bytes do not fit a slice of " + destination.length());
		}
		try (var stack = stackPush()) {
			vkCmdCopyBuffer(commands(), ((VulkanGpuBuffer) source.buffer()).vkBuffer(), ((VulkanGpuBuffer) destination.buffer()).vkBuffer(),
					VkBufferCopy.calloc(1, stack).srcOffset(source.offset()).dstOffset(destination.offset()).size(source.length()));
		}
		flush();
	}

	@Override
	public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mip, int destX, int destY, int sourceX, int sourceY,
			int width, int height) {
		requireNoPass("copy textures");
		var from = (VulkanGpuTexture) source;
		var to = (VulkanGpuTexture) destination;
		try (var stack = stackPush()) {
			var region = VkImageCopy.calloc(1, stack);
			region.srcSubresource().set(VulkanConst.aspect(from.getFormat(), true), mip, 0, Math.min(from.layers(), to.layers()));
			region.dstSubresource().set(VulkanConst.aspect(to.getFormat(), true), mip, 0, Math.min(from.layers(), to.layers()));
			region.srcOffset().set(sourceX, sourceY, 0);
			region.dstOffset().set(destX, destY, 0);
			region.extent().set(width, height, 1);
			vkCmdCopyImage(commands(), from.vkImage(), VK_IMAGE_LAYOUT_GENERAL, to.vkImage(), VK_IMAGE_LAYOUT_GENERAL, region);
		}
		flush();
	}

	/** Runs what was recorded, then submits a fence signalled once the queue has finished all work before it. */
	@Override
	public GpuFence createFence() {
		requireNoPass("create a fence");
		flush();
		long fence;
		try (var stack = stackPush()) {
			var handle = stack.mallocLong(1);
			VulkanDevice.check(vkCreateFence(device.vkDevice(), VkFenceCreateInfo.calloc(stack).sType$Default(), null, handle), "vkCreateFence");
			fence = handle.get(0);
		}
		device.signal(fence);
		return new GpuFence() {
			private boolean closed;

			@Override
			public boolean awaitCompletion(long timeoutNanos) {
				return vkWaitForFences(device.vkDevice(), fence, true, timeoutNanos) == VK_SUCCESS;
			}

			@Override
			public void close() {
				if (!closed) {
					closed = true;
					vkDestroyFence(device.vkDevice(), fence, null);
				}
			}
		};
	}
}
