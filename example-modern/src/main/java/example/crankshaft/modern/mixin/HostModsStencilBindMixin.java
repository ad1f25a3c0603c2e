/*
 * Reports the pipeline handle that a VulkanRenderPass hands to vkCmdBindPipeline in setPipeline,
 * together with the pass's label and its frontend pipeline, to HostModsReporter.bound. Priority
 * 1100 is above the default of 1000, so this mixin is applied after CrankShaft's NeoForge mixin
 * and sees the handle that mixin chose.
 */
package example.crankshaft.modern.mixin;

import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;
import com.mojang.renderpearl.frontend.FrontendRenderPipeline;

import example.crankshaft.modern.HostModsReporter;

import java.util.function.Supplier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** M11: the pipeline handle a Vulkan pass binds, after CrankShaft's NeoForge mixin chose it (applied later by priority). */
@Mixin(value = VulkanRenderPass.class, priority = 1100)
abstract class HostModsStencilBindMixin {
	/**
	 * Shadowed so that the report can name the pass; get() is called at each bind.
	 */
	@Shadow @Final private Supplier<String> label;
	/**
	 * Read at the moment of the bind, so the report pairs the handle with the pass's current
	 * frontend pipeline.
	 */
	@Shadow private FrontendRenderPipeline frontendPipeline;

	/**
	 * Index 2 is the third argument of vkCmdBindPipeline(VkCommandBuffer, int, long), which is the
	 * pipeline handle.
	 */
	@ModifyArg(method = "setPipeline", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCmdBindPipeline(Lorg/lwjgl/vulkan/VkCommandBuffer;IJ)V"), index = 2)
	private long example$bound(long handle) {
		HostModsReporter.bound(label.get(), frontendPipeline, handle);
		// The handle goes back unchanged, so the bind itself is not altered.
		return handle;
	}
}
