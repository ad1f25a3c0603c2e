// Stand-in for renderpearl's Vulkan sampler: a VkSampler repeating or clamping to the edge, filtered as asked, across mip levels or only the first.
package com.mojang.renderpearl.backend.vulkan;

import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.vulkan.VK10.*;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import org.lwjgl.vulkan.VkSamplerCreateInfo;

public class VulkanGpuSampler extends GpuSampler {
	private final VulkanDevice device;
	private final long sampler;
	private boolean closed;

	VulkanGpuSampler(VulkanDevice device, boolean repeat, FilterMode filterMode, boolean mipmaps) {
		this.device = device;
		int filter = switch (filterMode) {
			case NEAREST -> VK_FILTER_NEAREST;
		};
		int address = repeat ? VK_SAMPLER_ADDRESS_MODE_REPEAT : VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE;
		try (var stack = stackPush()) {
			var handle = stack.mallocLong(1);
			VulkanDevice.check(vkCreateSampler(device.vkDevice(), VkSamplerCreateInfo.calloc(stack).sType$Default()
					.magFilter(filter)
					.minFilter(filter)
					.mipmapMode(VK_SAMPLER_MIPMAP_MODE_NEAREST)
					.addressModeU(address)
					.addressModeV(address)
					.addressModeW(address)
					.maxLod(mipmaps ? VK_LOD_CLAMP_NONE : 0.0F), null, handle), "vkCreateSampler");
			sampler = handle.get(0);
		}
	}

	/** The VkSampler handle. */
	public long vkSampler() {
		return sampler;
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			var vk = device.vkDevice();
			device.createCommandEncoder().release(() -> vkDestroySampler(vk, sampler, null));
		}
	}
}
