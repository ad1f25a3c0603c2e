/*
 * Builds a descriptor set layout for set 0 from the given bindings, then a pipeline layout over
 * it, optionally with one push-constant range at offset 0. The constructor creates both handles,
 * and delete hands both to VkContext.deferDestroy so that they outlive any submitted commands that
 * still use them.
 */
package dev.engine_room.flywheel.backend.vk.descriptor;

import static org.lwjgl.vulkan.VK10.*;

import dev.engine_room.flywheel.backend.vk.VkCaps;
import dev.engine_room.flywheel.backend.vk.VkContext;

import java.util.List;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRPushDescriptor;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding;
import org.lwjgl.vulkan.VkDescriptorSetLayoutBindingFlagsCreateInfo;
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo;
import org.lwjgl.vulkan.VkPipelineLayoutCreateInfo;
import org.lwjgl.vulkan.VkPushConstantRange;

/**
 * A pipeline layout over one descriptor set (set 0) and an optional push-constant range.
 *
 * @param heap           the set is allocated from {@link VkDescriptorHeap}; otherwise its descriptors are pushed
 * @param partiallyBound bindings may be left unwritten when the pipeline does not reach them
 */
public final class VkDescriptorLayout {
	private final long setLayout;
	private final long pipelineLayout;

	public VkDescriptorLayout(List<Binding> bindings, int pushConstantSize, int pushStageFlags, boolean heap, boolean partiallyBound) {
		var device = VkContext.vkDevice();
		try (var stack = MemoryStack.stackPush()) {
			// Each binding gets a descriptor count of 1. flags holds one PARTIALLY_BOUND entry per
			// binding, in the same order, and is read only when partiallyBound chains it in below.
			var layoutBindings = VkDescriptorSetLayoutBinding.calloc(bindings.size(), stack);
			var flags = stack.mallocInt(bindings.size());
			for (int i = 0; i < bindings.size(); i++) {
				var binding = bindings.get(i);
				layoutBindings.get(i).binding(binding.binding()).descriptorType(binding.type()).descriptorCount(1).stageFlags(binding.stageFlags());
				flags.put(i, VK12.VK_DESCRIPTOR_BINDING_PARTIALLY_BOUND_BIT);
			}
			// A layout not backed by the heap is flagged for push descriptors, so its set is
			// written by push commands instead of being allocated.
			var info = VkDescriptorSetLayoutCreateInfo.calloc(stack).sType$Default()
					.flags(heap ? 0 : KHRPushDescriptor.VK_DESCRIPTOR_SET_LAYOUT_CREATE_PUSH_DESCRIPTOR_BIT_KHR)
					.pBindings(layoutBindings);
			if (partiallyBound) {
				info.pNext(VkDescriptorSetLayoutBindingFlagsCreateInfo.calloc(stack).sType$Default().pBindingFlags(flags).address());
			}
			var out = stack.mallocLong(1);
			VkCaps.checkPipelineResult(vkCreateDescriptorSetLayout(device, info, null, out), "descriptor set layout");
			setLayout = out.get(0);
			// out is reused for the pipeline layout, which is why setLayout is read from it first.
			var layoutInfo = VkPipelineLayoutCreateInfo.calloc(stack).sType$Default().pSetLayouts(stack.longs(setLayout));
			// A size of 0 attaches no push-constant range at all.
			if (pushConstantSize > 0) {
				layoutInfo.pPushConstantRanges(VkPushConstantRange.calloc(1, stack).stageFlags(pushStageFlags).offset(0).size(pushConstantSize));
			}
			int result = vkCreatePipelineLayout(device, layoutInfo, null, out);
			// The set layout already created is destroyed here, before the result is checked, so a
			// failed pipeline layout does not leave it behind with no owner.
			if (result != VK_SUCCESS) {
				vkDestroyDescriptorSetLayout(device, setLayout, null);
			}
			VkCaps.checkPipelineResult(result, "pipeline layout");
			pipelineLayout = out.get(0);
		}
	}

	public long setLayout() {
		return setLayout;
	}

	public long pipelineLayout() {
		return pipelineLayout;
	}

	/** Destroys both layouts once no submitted commands use them. */
	public void delete() {
		// The handles are copied into locals so that the deferred destroy captures their values
		// rather than this object.
		long set = setLayout, pipeline = pipelineLayout;
		VkContext.deferDestroy(() -> {
			vkDestroyPipelineLayout(VkContext.vkDevice(), pipeline, null);
			vkDestroyDescriptorSetLayout(VkContext.vkDevice(), set, null);
		});
	}

	/** @param type VkDescriptorType, @param stageFlags VkShaderStageFlags */
	public record Binding(int binding, int type, int stageFlags) {
	}
}
