// Stand-in for Iris's VulkanResourceSets: a program's descriptors as one push-descriptor set layout (binding by binding) and its pipeline layout, and the pushing of what they are bound to.
package net.irisshaders.iris.vulkan;

import static org.lwjgl.vulkan.VK10.*;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.backend.vulkan.*;

import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;
import net.irisshaders.iris.samplers.ProgramResources;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.*;

public final class VulkanResourceSets implements AutoCloseable {
	private final VkDevice device;
	private final ShaderResourceLayout layout;
	private final long setLayout;
	private final long pipelineLayout;

	/** The set layout of the layout's descriptors, seen by the shader stages given (bits). */
	public VulkanResourceSets(VkDevice device, ShaderResourceLayout layout, int stages) {
		this.device = device;
		this.layout = layout;
		try (var stack = MemoryStack.stackPush()) {
			var descriptors = layout.descriptors();
			var bindings = VkDescriptorSetLayoutBinding.calloc(descriptors.size(), stack);
			for (var descriptor : descriptors) {
				bindings.get().binding(descriptor.binding()).descriptorCount(1).stageFlags(stages).descriptorType(type(descriptor));
			}
			var handle = stack.mallocLong(1);
			VulkanWorldCommands.check(vkCreateDescriptorSetLayout(device, VkDescriptorSetLayoutCreateInfo.calloc(stack).sType$Default()
					.flags(KHRPushDescriptor.VK_DESCRIPTOR_SET_LAYOUT_CREATE_PUSH_DESCRIPTOR_BIT_KHR).pBindings(bindings.flip()), null, handle), "vkCreateDescriptorSetLayout");
			setLayout = handle.get(0);
			VulkanWorldCommands.check(vkCreatePipelineLayout(device, VkPipelineLayoutCreateInfo.calloc(stack).sType$Default().pSetLayouts(stack.longs(setLayout)),
					null, handle), "vkCreatePipelineLayout");
			pipelineLayout = handle.get(0);
		}
	}

	private static int type(ShaderResourceLayout.Descriptor descriptor) {
		return switch (descriptor.kind()) {
			case SAMPLER -> descriptor.type().endsWith("BUFFER") ? VK_DESCRIPTOR_TYPE_UNIFORM_TEXEL_BUFFER : VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER;
			case IMAGE -> VK_DESCRIPTOR_TYPE_STORAGE_IMAGE;
			case UNIFORM -> VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER;
			case STORAGE -> VK_DESCRIPTOR_TYPE_STORAGE_BUFFER;
		};
	}

	public long setLayout() {
		return setLayout;
	}

	/** The layout of a pipeline binding only this set. */
	public long pipelineLayout() {
		return pipelineLayout;
	}

	/** Pushes the values (ProgramResources.resolve order) as set 0 of the pipeline layout. */
	public void push(VkCommandBuffer commands, int bindPoint, long pipelineLayout, Object[] values) {
		try (var stack = MemoryStack.stackPush()) {
			var writes = VkWriteDescriptorSet.calloc(values.length, stack);
			for (int i = 0; i < values.length; i++) {
				var descriptor = layout.descriptors().get(i);
				if (values[i] == null || values[i] instanceof Long texel && texel == 0L) {
					continue;
				}
				var write = writes.get().sType$Default().dstBinding(descriptor.binding()).descriptorCount(1).descriptorType(type(descriptor));
				switch (values[i]) {
					case ProgramResources.Texture texture -> write.pImageInfo(VkDescriptorImageInfo.calloc(1, stack)
							.sampler(texture.nativeSampler() instanceof VulkanGpuSampler sampler ? sampler.vkSampler() : texture.sampler().vkSampler())
							.imageView(((VulkanGpuTextureView) texture.view()).vkImageView()).imageLayout(VK_IMAGE_LAYOUT_GENERAL));
					case ProgramResources.Image image -> write.pImageInfo(VkDescriptorImageInfo.calloc(1, stack)
							.imageView(((VulkanGpuTextureView) image.view().get()).vkImageView()).imageLayout(VK_IMAGE_LAYOUT_GENERAL));
					case Long texel -> write.pTexelBufferView(stack.longs(texel));
					case GpuBufferSlice slice -> write.pBufferInfo(VkDescriptorBufferInfo.calloc(1, stack)
							.buffer(((VulkanGpuBuffer) slice.buffer()).vkBuffer()).offset(slice.offset()).range(slice.length()));
					default -> throw new IllegalStateException("Cannot bind " + values[i] + " to " + descriptor.name());
				}
			}
			if (writes.flip().remaining() > 0) {
				KHRPushDescriptor.vkCmdPushDescriptorSetKHR(commands, bindPoint, pipelineLayout, 0, writes);
			}
		}
	}

	@Override
	public void close() {
		vkDestroyPipelineLayout(device, pipelineLayout, null);
		vkDestroyDescriptorSetLayout(device, setLayout, null);
	}
}
