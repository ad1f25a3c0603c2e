/*
 * Allocates the four buffers the Vulkan insert modes store fragments in, each bound to a
 * device-local allocation of its own, and drives them through a frame. reset records fills and a
 * uniform update between two barriers and submits them; the producers then write fragments;
 * resolve submits a barrier and draws the main image with the fragments over it, reaching the
 * buffers through push descriptors. The sizes are fixed by the width and height given at
 * construction, so another size takes another instance. delete hands the buffers and memory to
 * VkContext.deferDestroy instead of destroying them at once.
 */
package dev.engine_room.flywheel.backend.engine.indirect;

import static org.lwjgl.vulkan.VK10.*;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.engine_room.flywheel.backend.BackendUnavailableException;
import dev.engine_room.flywheel.backend.compile.OitInsertMode;
import dev.engine_room.flywheel.backend.vk.VkCmd;
import dev.engine_room.flywheel.backend.vk.VkContext;
import dev.engine_room.flywheel.backend.vk.buffer.VkBuffer;
import dev.engine_room.flywheel.backend.vk.shader.VkGraphicsPipeline;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRPushDescriptor;
import org.lwjgl.vulkan.VkBufferCreateInfo;
import org.lwjgl.vulkan.VkDescriptorBufferInfo;
import org.lwjgl.vulkan.VkDescriptorImageInfo;
import org.lwjgl.vulkan.VkMemoryAllocateInfo;
import org.lwjgl.vulkan.VkMemoryRequirements;
import org.lwjgl.vulkan.VkPhysicalDeviceMemoryProperties;
import org.lwjgl.vulkan.VkWriteDescriptorSet;

/**
 * The storage of the Vulkan insert modes, laid out as {@code flywheel:internal/mlab.glsl} reads it,
 * {@link GlMlabBuffers#LAYERS} fragment slots per pixel, in device memory of its own; the
 * producers find it at the MLAB bindings, and the resolve reads it there.
 */
public final class VkMlabStorage {
	/**
	 * Covers storage reads, storage writes and uniform reads, so the barriers in reset order the
	 * transfers against every way the shaders touch these buffers, the uniform buffer included.
	 */
	private static final int SHADER_ACCESS = VK_ACCESS_SHADER_READ_BIT | VK_ACCESS_SHADER_WRITE_BIT | VK_ACCESS_UNIFORM_READ_BIT;
	public final int width;
	public final int height;
	public final VkMlabBuffers buffers;
	/**
	 * memory[i] belongs to the buffer created with index i: 0 heads, 1 fragments, 2 uniforms, 3
	 * counter; delete frees the pairs in that order.
	 */
	private final long[] memory = new long[4];

	public VkMlabStorage(int width, int height) {
		this.width = width;
		this.height = height;
		// Kept as a long so the byte sizes are multiplied in 64 bits; at 1920 by 1080 this is
		// 2,073,600 pixels, giving 8,294,400 bytes of heads and 265,420,800 bytes of fragment
		// slots (8 layers of 16 bytes).
		long pixels = (long) width * height;
		// The creation order matches both the record's components and the indices into memory.
		buffers = new VkMlabBuffers(create(0, pixels * 4, VK_BUFFER_USAGE_STORAGE_BUFFER_BIT),
				create(1, pixels * GlMlabBuffers.LAYERS * 16, VK_BUFFER_USAGE_STORAGE_BUFFER_BIT),
				create(2, 16, VK_BUFFER_USAGE_UNIFORM_BUFFER_BIT), create(3, 4, VK_BUFFER_USAGE_STORAGE_BUFFER_BIT));
	}

	private VkBuffer create(int index, long size, int usage) {
		var device = VkContext.vkDevice();
		try (var stack = MemoryStack.stackPush()) {
			var out = stack.mallocLong(1);
			// Transfer usage is added to every buffer on top of the given one, because reset
			// writes them with vkCmdFillBuffer and vkCmdUpdateBuffer.
			check(vkCreateBuffer(device, VkBufferCreateInfo.calloc(stack).sType$Default().size(size)
					.usage(usage | VK_BUFFER_USAGE_TRANSFER_SRC_BIT | VK_BUFFER_USAGE_TRANSFER_DST_BIT).sharingMode(VK_SHARING_MODE_EXCLUSIVE), null, out));
			long buffer = out.get(0);
			var requirements = VkMemoryRequirements.malloc(stack);
			vkGetBufferMemoryRequirements(device, buffer, requirements);
			var properties = VkPhysicalDeviceMemoryProperties.malloc(stack);
			vkGetPhysicalDeviceMemoryProperties(device.getPhysicalDevice(), properties);
			// Takes the lowest memory type that the buffer's requirement mask allows and that is
			// device-local; with mask 0b0110 and only type 2 device-local, types 0 and 1 are
			// skipped and type 2 is used.
			int type = 0;
			while ((requirements.memoryTypeBits() & 1 << type) == 0
					|| (properties.memoryTypes(type).propertyFlags() & VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT) == 0) {
				// Reaching the type count without a match throws, so a device with no suitable
				// type never yields a storage.
				if (++type == properties.memoryTypeCount()) {
					throw new BackendUnavailableException("No device-local memory for the insert storage");
				}
			}
			// The allocation uses the size from the requirements, which may exceed the requested
			// size, and the buffer is bound at offset 0.
			check(vkAllocateMemory(device, VkMemoryAllocateInfo.calloc(stack).sType$Default()
					.allocationSize(requirements.size()).memoryTypeIndex(type), null, out));
			memory[index] = out.get(0);
			check(vkBindBufferMemory(device, buffer, memory[index], 0));
			// The VkBuffer keeps the requested size, and resolve uses that as each descriptor's
			// range.
			return new VkBuffer(buffer, size);
		}
	}

	/**
	 * Any result other than VK_SUCCESS from buffer creation, allocation or binding becomes a
	 * BackendUnavailableException.
	 */
	private static void check(int result) {
		if (result != VK_SUCCESS) {
			throw new BackendUnavailableException("Vulkan insert storage failed: " + result);
		}
	}

	/**
	 * Empties the lists (heads to -1 for the A-buffer, counts to 0) and writes the uniforms
	 * {@code uvec4(width, layers, node capacity, 0)}, after the last frame's resolve.
	 */
	public void reset(OitInsertMode mode) {
		// The clears go into a command buffer of their own, which is submitted once the second
		// barrier is recorded.
		var commands = VkContext.beginCommands();
		try (var stack = MemoryStack.stackPush()) {
			// Orders the fills after earlier fragment-shader access to these buffers, such as the
			// last frame's producers and resolve.
			VkCmd.memoryBarrier(commands, VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT, VK_PIPELINE_STAGE_TRANSFER_BIT, SHADER_ACCESS, VK_ACCESS_TRANSFER_WRITE_BIT);
			// The fill value is written into every 32-bit word, so -1 sets each A-buffer head to
			// all ones, while the other insert modes start every pixel at a count of 0.
			vkCmdFillBuffer(commands, buffers.heads().vkBuffer(), 0, VK_WHOLE_SIZE, mode == OitInsertMode.ABUFFER ? -1 : 0);
			vkCmdFillBuffer(commands, buffers.counter().vkBuffer(), 0, VK_WHOLE_SIZE, 0);
			// For a 1920 by 1080 target the uniforms are (1920, 8, 16588800, 0): the node capacity
			// is the total number of fragment slots.
			vkCmdUpdateBuffer(commands, buffers.ubo().vkBuffer(), 0, stack.ints(width, GlMlabBuffers.LAYERS, width * height * GlMlabBuffers.LAYERS, 0));
			// Makes the cleared and updated contents visible to fragment-shader access before any
			// producer runs.
			VkCmd.memoryBarrier(commands, VK_PIPELINE_STAGE_TRANSFER_BIT, VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT, VK_ACCESS_TRANSFER_WRITE_BIT, SHADER_ACCESS);
		}
		VkContext.submitCommands(commands);
	}

	/**
	 * Once the producers' stores are visible, draws the main image with the stored fragments
	 * sorted over it into the target, the resolve reading them at the bindings it was compiled for.
	 */
	public void resolve(VkGraphicsPipeline resolve, GpuTextureView main, GpuTextureView target) {
		// Submitted on its own, before the pass opens, so that every shader write of the producers
		// is visible to the resolve's reads.
		var barrier = VkContext.beginCommands();
		VkCmd.memoryBarrier(barrier, VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT, VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT, VK_ACCESS_SHADER_WRITE_BIT, VK_ACCESS_SHADER_READ_BIT);
		VkContext.submitCommands(barrier);
		try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(RenderPassDescriptor.builder(() -> "flywheel:oit/resolve")
				.withColorAttachment(target).build()); var stack = MemoryStack.stackPush()) {
			// Records directly into the native command buffer of the pass that was just opened.
			var commands = VkContext.renderPass(pass).commandBuffer;
			vkCmdBindPipeline(commands, VK_PIPELINE_BIND_POINT_GRAPHICS, resolve.handle());
			VkCmd.setViewportScissor(commands, width, height);
			// Four writes: binding 0 samples the main image, and bindings 88 to 90 carry the
			// heads, the fragments and the uniforms; the counter is not bound for the resolve.
			var writes = VkWriteDescriptorSet.calloc(4, stack);
			writes.get(0).sType$Default().dstBinding(0).descriptorCount(1).descriptorType(VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER)
					.pImageInfo(VkDescriptorImageInfo.calloc(1, stack).imageView(VkContext.imageView(main))
							.sampler(VkContext.sampler(RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST))).imageLayout(VK_IMAGE_LAYOUT_GENERAL));
			VkBuffer[] slots = {buffers.heads(), buffers.fragments(), buffers.ubo()};
			for (int i = 0; i < slots.length; i++) {
				// For i = 0, 1 and 2 the bindings are 88 (heads, storage), 89 (fragments, storage)
				// and 90 (uniforms, the only uniform buffer).
				writes.get(i + 1).sType$Default().dstBinding(88 + i).descriptorCount(1)
						.descriptorType(i == 2 ? VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER : VK_DESCRIPTOR_TYPE_STORAGE_BUFFER)
						.pBufferInfo(VkDescriptorBufferInfo.calloc(1, stack).buffer(slots[i].vkBuffer()).range(slots[i].sizeBytes()));
			}
			// Pushed into set 0 of the resolve's layout, so no descriptor set is allocated.
			KHRPushDescriptor.vkCmdPushDescriptorSetKHR(commands, VK_PIPELINE_BIND_POINT_GRAPHICS, resolve.pipelineLayout(), 0, writes);
			// Three vertices and one instance, with no vertex buffer bound.
			vkCmdDraw(commands, 3, 1, 0, 0);
		}
	}

	public void delete() {
		// The handles and a copy of the memory array are taken now, so the deferred task works on
		// these values alone.
		var handles = new long[] {buffers.heads().vkBuffer(), buffers.fragments().vkBuffer(), buffers.ubo().vkBuffer(), buffers.counter().vkBuffer()};
		var memories = memory.clone();
		VkContext.deferDestroy(() -> {
			var device = VkContext.vkDevice();
			for (int i = 0; i < handles.length; i++) {
				vkDestroyBuffer(device, handles[i], null);
				vkFreeMemory(device, memories[i], null);
			}
		});
	}
}
