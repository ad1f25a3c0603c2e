// Stand-in for Iris's VulkanSamplerHeap: the VkSamplers of Iris's sampler kinds (nearest and linear, clamped to the edge), made once per device.
package net.irisshaders.iris.vulkan;

import static org.lwjgl.vulkan.VK10.*;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.*;

public final class VulkanSamplerHeap implements AutoCloseable {
	private static VulkanSamplerHeap instance;

	private final VkDevice device;
	private final long nearest;
	private final long linear;

	public VulkanSamplerHeap(VkDevice device) {
		this.device = device;
		nearest = create(VK_FILTER_NEAREST);
		linear = create(VK_FILTER_LINEAR);
	}

	/** The game device's heap. */
	public static VulkanSamplerHeap get() {
		if (instance == null) {
			instance = new VulkanSamplerHeap(VulkanWorldCommands.device().vkDevice());
		}
		return instance;
	}

	private long create(int filter) {
		try (var stack = MemoryStack.stackPush()) {
			var handle = stack.mallocLong(1);
			VulkanWorldCommands.check(vkCreateSampler(device, VkSamplerCreateInfo.calloc(stack).sType$Default().magFilter(filter).minFilter(filter)
					.mipmapMode(VK_SAMPLER_MIPMAP_MODE_NEAREST).addressModeU(VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE)
					.addressModeV(VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE).addressModeW(VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE).maxLod(VK_LOD_CLAMP_NONE), null, handle),
					"vkCreateSampler");
			return handle.get(0);
		}
	}

	public long sampler(boolean linear) {
		return linear ? this.linear : nearest;
	}

	@Override
	public void close() {
		vkDestroySampler(device, nearest, null);
		vkDestroySampler(device, linear, null);
		if (instance == this) {
			instance = null;
		}
	}
}
