/*
 * Extends VulkanRenderPipeline destruction to cover pipelines that hold only a depthless variant.
 * The shadowed fields are the pipeline's Vulkan handles. The layouts, the depthless handle and the
 * module list are made mutable so they can be zeroed or cleared once released. The original
 * destroy body runs only after this hook.
 */
package dev.engine_room.flywheel.impl.mixin;

import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPipeline;

import it.unimi.dsi.fastutil.longs.LongList;

import org.lwjgl.vulkan.VK12;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanRenderPipeline.class)
abstract class VulkanDepthlessPipelineMixin {
	@Shadow
	@Final
	private VulkanDevice device;

	@Shadow
	@Final
	private long withDepthPipeline;

	@Shadow
	@Final
	@Mutable
	private long withoutDepthPipeline;

	@Shadow
	@Final
	@Mutable
	private long pipelineLayout;

	@Shadow
	@Final
	@Mutable
	private long descriptorSetLayout;

	@Shadow
	@Final
	private LongList shaderModules;

	/** When only a depthless pipeline exists, release it together with its layouts and shader modules. */
	@Inject(method = "destroy", at = @At("HEAD"))
	private void flywheel$destroyDepthlessOwner(CallbackInfo callback) {
		// Acts only when withDepthPipeline is 0 and withoutDepthPipeline is nonzero. For example,
		// a pipeline that has both handles returns here and is left entirely to the original
		// destroy.
		if (withDepthPipeline != 0 || withoutDepthPipeline == 0) {
			return;
		}

		VK12.vkDestroyPipeline(device.vkDevice(), withoutDepthPipeline, null);
		VK12.vkDestroyPipelineLayout(device.vkDevice(), pipelineLayout, null);
		VK12.vkDestroyDescriptorSetLayout(device.vkDevice(), descriptorSetLayout, null);
		// Every shader module in the list is destroyed, one index at a time.
		for (int i = 0; i < shaderModules.size(); ++i) {
			VK12.vkDestroyShaderModule(device.vkDevice(), shaderModules.getLong(i), null);
		}
		// Zeroing the released handles and emptying the module list means that when the original
		// destroy body runs next, it sees 0 and an empty list rather than handles to objects
		// already released.
		descriptorSetLayout = 0;
		pipelineLayout = 0;
		withoutDepthPipeline = 0;
		shaderModules.clear();
	}
}
