// Stand-in for renderpearl's VulkanGpuBuffer: a GpuBuffer in host-visible, coherent Vulkan memory, mapped for its whole life and usable for every buffer purpose.
package com.mojang.renderpearl.backend.vulkan;

import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.vulkan.VK10.*;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VkBufferCreateInfo;
import org.lwjgl.vulkan.VkMemoryRequirements;

public class VulkanGpuBuffer extends GpuBuffer {
	private static final int USAGE = VK_BUFFER_USAGE_TRANSFER_SRC_BIT | VK_BUFFER_USAGE_TRANSFER_DST_BIT | VK_BUFFER_USAGE_UNIFORM_TEXEL_BUFFER_BIT
			| VK_BUFFER_USAGE_STORAGE_TEXEL_BUFFER_BIT | VK_BUFFER_USAGE_UNIFORM_BUFFER_BIT | VK_BUFFER_USAGE_STORAGE_BUFFER_BIT
			| VK_BUFFER_USAGE_INDEX_BUFFER_BIT | VK_BUFFER_USAGE_VERTEX_BUFFER_BIT | VK_BUFFER_USAGE_INDIRECT_BUFFER_BIT;

	private final VulkanDevice device;
	private final String label;
	private final long buffer;
	private final long memory;
	private final long address;

	VulkanGpuBuffer(VulkanDevice device, String label, long size) {
		super(size);
		this.device = device;
		this.label = label;
		var vk = device.vkDevice();
		try (var stack = stackPush()) {
			var handle = stack.mallocLong(1);
			VulkanDevice.check(vkCreateBuffer(vk, VkBufferCreateInfo.calloc(stack).sType$Default()
					.size(Math.max(size, 4))
					.usage(USAGE)
					.sharingMode(VK_SHARING_MODE_EXCLUSIVE), null, handle), "vkCreateBuffer " + label);
			buffer = handle.get(0);
			var requirements = VkMemoryRequirements.malloc(stack);
			vkGetBufferMemoryRequirements(vk, buffer, requirements);
			memory = device.allocate(requirements, VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT | VK_MEMORY_PROPERTY_HOST_COHERENT_BIT);
			VulkanDevice.check(vkBindBufferMemory(vk, buffer, memory, 0), "vkBindBufferMemory " + label);
			var pointer = stack.mallocPointer(1);
			VulkanDevice.check(vkMapMemory(vk, memory, 0, VK_WHOLE_SIZE, 0, pointer), "vkMapMemory " + label);
			address = pointer.get(0);
		}
	}

	/** The VkBuffer handle. */
	public long vkBuffer() {
		return buffer;
	}

	/** Where the buffer's memory is mapped. */
	long address() {
		return address;
	}

	/** The buffer's memory, once the device's earlier commands have run (a pass still open runs later). */
	@Override
	public MappedView map(boolean read, boolean write) {
		if (isClosed()) {
			throw new IllegalStateException("Buffer " + label + " is closed");
		}
		device.createCommandEncoder().syncForHost();
		ByteBuffer data = MemoryUtil.memByteBuffer(address, (int) size());
		return new MappedView() {
			@Override
			public ByteBuffer data() {
				return data;
			}

			@Override
			public void close() {
			}
		};
	}

	@Override
	public void close() {
		if (!isClosed()) {
			var vk = device.vkDevice();
			device.createCommandEncoder().release(() -> {
				vkDestroyBuffer(vk, buffer, null);
				vkFreeMemory(vk, memory, null);
			});
		}
		super.close();
	}
}
