/*
 * Runs after each setPipeline on a Vulkan render pass and passes the pass's command buffer and the
 * compiled pipeline's backend object to VkNativeOitPipelines.pushDescriptors, at RETURN so they
 * come after the pipeline is set.
 */
package dev.engine_room.flywheel.impl.mixin;

import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;
import com.mojang.renderpearl.frontend.FrontendRenderPipeline;

import dev.engine_room.flywheel.backend.compile.VkNativeOitPipelines;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pushes the native OIT engine's descriptors once a native producer pipeline is bound.
 */
@Mixin(VulkanRenderPass.class)
abstract class VulkanRenderPassDescriptorsMixin {
	@Shadow
	@Final
	public VkCommandBuffer commandBuffer;

	@Inject(method = "setPipeline", at = @At("RETURN"))
	private void flywheel$pushDescriptors(CompiledRenderPipeline compiled, CallbackInfo ci) {
		// The cast requires each compiled pipeline reaching this pass to be a
		// FrontendRenderPipeline.
		VkNativeOitPipelines.pushDescriptors(commandBuffer, ((FrontendRenderPipeline) compiled).backend());
	}
}
