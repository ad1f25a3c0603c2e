// Stand-in for renderpearl's Vulkan texture view: VkImageViews of a range of a texture's mip levels, one for sampling (depth aspect only) and one for use as an attachment (with stencil too).
package com.mojang.renderpearl.backend.vulkan;

import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.vulkan.VK10.*;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.lwjgl.vulkan.VkImageViewCreateInfo;

public class VulkanGpuTextureView extends GpuTextureView {
	private final long view;
	private final long attachmentView;
	private boolean closed;

	VulkanGpuTextureView(VulkanGpuTexture texture, int baseMip, int mips) {
		super(texture, baseMip);
		view = create(texture, baseMip, mips, VulkanConst.aspect(texture.getFormat(), false));
		attachmentView = VulkanConst.hasStencil(texture.getFormat()) ? create(texture, baseMip, mips, VulkanConst.aspect(texture.getFormat(), true)) : view;
	}

	private static long create(VulkanGpuTexture texture, int baseMip, int mips, int aspect) {
		try (var stack = stackPush()) {
			var handle = stack.mallocLong(1);
			var info = VkImageViewCreateInfo.calloc(stack).sType$Default()
					.image(texture.vkImage())
					.viewType(texture.layers() > 1 ? VK_IMAGE_VIEW_TYPE_2D_ARRAY : VK_IMAGE_VIEW_TYPE_2D)
					.format(VulkanConst.toVk(texture.getFormat()));
			info.subresourceRange().set(aspect, baseMip, mips, 0, texture.layers());
			VulkanDevice.check(vkCreateImageView(texture.device().vkDevice(), info, null, handle), "vkCreateImageView " + texture.label());
			return handle.get(0);
		}
	}

	/** The VkImageView for sampling. */
	public long vkImageView() {
		return view;
	}

	/** The VkImageView for rendering into (with the stencil aspect of a depth-stencil format). */
	public long attachmentView() {
		return attachmentView;
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			var device = ((VulkanGpuTexture) texture()).device();
			device.createCommandEncoder().release(() -> {
				vkDestroyImageView(device.vkDevice(), view, null);
				if (attachmentView != view) {
					vkDestroyImageView(device.vkDevice(), attachmentView, null);
				}
			});
		}
	}
}
