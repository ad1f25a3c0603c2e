package dev.engine_room.flywheel.backend.vk.buffer;

import static org.lwjgl.vulkan.VK10.*;

import dev.engine_room.flywheel.backend.vk.VkContext;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkBufferCreateInfo;
import org.lwjgl.vulkan.VkMemoryAllocateInfo;
import org.lwjgl.vulkan.VkMemoryRequirements;
import org.lwjgl.vulkan.VkPhysicalDeviceMemoryProperties;

/** A device-local Vulkan buffer with its own memory. */
public final class VkBuffer {
	private final long buffer;
	private final long memory;
	private final long sizeBytes;

	/** @param usage VkBufferUsageFlags */
	public VkBuffer(long sizeBytes, int usage) {
		this.sizeBytes = sizeBytes;
		var device = VkContext.vkDevice();
		try (var stack = MemoryStack.stackPush()) {
			var out = stack.mallocLong(1);
			check(vkCreateBuffer(device, VkBufferCreateInfo.calloc(stack).sType$Default().size(sizeBytes).usage(usage)
					.sharingMode(VK_SHARING_MODE_EXCLUSIVE), null, out));
			buffer = out.get(0);
			var requirements = VkMemoryRequirements.malloc(stack);
			vkGetBufferMemoryRequirements(device, buffer, requirements);
			var properties = VkPhysicalDeviceMemoryProperties.malloc(stack);
			vkGetPhysicalDeviceMemoryProperties(device.getPhysicalDevice(), properties);
			int type = -1;
			for (int i = 0; i < properties.memoryTypeCount(); i++) {
				if ((requirements.memoryTypeBits() & 1 << i) != 0
						&& (type < 0 || (properties.memoryTypes(i).propertyFlags() & VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT) != 0
						&& (properties.memoryTypes(type).propertyFlags() & VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT) == 0)) {
					type = i;
				}
			}
			int result = vkAllocateMemory(device, VkMemoryAllocateInfo.calloc(stack).sType$Default()
					.allocationSize(requirements.size()).memoryTypeIndex(type), null, out);
			if (result != VK_SUCCESS) {
				vkDestroyBuffer(device, buffer, null);
				check(result);
			}
			memory = out.get(0);
			vkBindBufferMemory(device, buffer, memory, 0);
		}
	}

	private static void check(int result) {
		if (result != VK_SUCCESS) {
			throw new IllegalStateException("Vulkan error " + result + " creating a buffer");
		}
	}

	public long vkBuffer() {
		return buffer;
	}

	public long sizeBytes() {
		return sizeBytes;
	}

	/** Frees the buffer once no submitted commands use it. */
	public void delete() {
		VkContext.deferDestroy(() -> {
			vkDestroyBuffer(VkContext.vkDevice(), buffer, null);
			vkFreeMemory(VkContext.vkDevice(), memory, null);
		});
	}
}
