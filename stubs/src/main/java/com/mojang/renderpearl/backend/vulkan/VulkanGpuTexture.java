// Stand-in for renderpearl's VulkanGpuTexture: a GpuTexture in a 2D (array) VkImage of optimal tiling, kept in the GENERAL layout for attachments, sampling and copies alike.
package com.mojang.renderpearl.backend.vulkan;

import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.vulkan.VK10.*;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

import org.lwjgl.vulkan.VkClearColorValue;
import org.lwjgl.vulkan.VkClearDepthStencilValue;
import org.lwjgl.vulkan.VkImageCreateInfo;
import org.lwjgl.vulkan.VkImageMemoryBarrier;
import org.lwjgl.vulkan.VkMemoryRequirements;

public class VulkanGpuTexture extends GpuTexture {
	private final VulkanDevice device;
	private final String label;
	private final int layers;
	private final int mips;
	private final long image;
	private final long memory;
	private boolean closed;

	/** Makes the image, with the Vulkan usage of the texture usage bits (and copy-destination for its first clear), and moves it to the GENERAL layout. */
	public VulkanGpuTexture(VulkanDevice device, int usage, String label, GpuFormat format, int width, int height, int layers, int mips) {
		super(format, width, height);
		this.device = device;
		this.label = label;
		this.layers = layers;
		this.mips = mips;
		int vkUsage = VulkanConst.textureUsageToVk(usage, format);
		var vk = device.vkDevice();
		try (var stack = stackPush()) {
			var handle = stack.mallocLong(1);
			var info = VkImageCreateInfo.calloc(stack).sType$Default()
					.imageType(VK_IMAGE_TYPE_2D)
					.format(VulkanConst.toVk(format))
					.mipLevels(mips)
					.arrayLayers(layers)
					.samples(VK_SAMPLE_COUNT_1_BIT)
					.tiling(VK_IMAGE_TILING_OPTIMAL)
					.usage(vkUsage | VK_IMAGE_USAGE_TRANSFER_DST_BIT)
					.sharingMode(VK_SHARING_MODE_EXCLUSIVE)
					.initialLayout(VK_IMAGE_LAYOUT_UNDEFINED);
			info.extent().set(width, height, 1);
			VulkanDevice.check(vkCreateImage(vk, info, null, handle), "vkCreateImage " + label);
			image = handle.get(0);
			var requirements = VkMemoryRequirements.malloc(stack);
			vkGetImageMemoryRequirements(vk, image, requirements);
			memory = device.allocate(requirements, VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT);
			VulkanDevice.check(vkBindImageMemory(vk, image, memory, 0), "vkBindImageMemory " + label);

			var commands = device.beginCommands();
			var barrier = VkImageMemoryBarrier.calloc(1, stack).sType$Default()
					.dstAccessMask(VK_ACCESS_MEMORY_READ_BIT | VK_ACCESS_MEMORY_WRITE_BIT)
					.oldLayout(VK_IMAGE_LAYOUT_UNDEFINED)
					.newLayout(VK_IMAGE_LAYOUT_GENERAL)
					.srcQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
					.dstQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
					.image(image);
			var range = barrier.subresourceRange().set(VulkanConst.aspect(format, true), 0, mips, 0, layers);
			vkCmdPipelineBarrier(commands, VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT, VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, 0, null, null, barrier);
			// Starts out zero, or at depth 1.0, rather than undefined.
			if (format.hasDepthAspect()) {
				vkCmdClearDepthStencilImage(commands, image, VK_IMAGE_LAYOUT_GENERAL, VkClearDepthStencilValue.calloc(stack).depth(1.0F), range);
			} else {
				vkCmdClearColorImage(commands, image, VK_IMAGE_LAYOUT_GENERAL, VkClearColorValue.calloc(stack), range);
			}
			device.submitCommands(commands);
		}
	}

	/** The VkImage handle. */
	public long vkImage() {
		return image;
	}

	VulkanDevice device() {
		return device;
	}

	String label() {
		return label;
	}

	int layers() {
		return layers;
	}

	int mips() {
		return mips;
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			var vk = device.vkDevice();
			device.createCommandEncoder().release(() -> {
				vkDestroyImage(vk, image, null);
				vkFreeMemory(vk, memory, null);
			});
		}
	}
}
