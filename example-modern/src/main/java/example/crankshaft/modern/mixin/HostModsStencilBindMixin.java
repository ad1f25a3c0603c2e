package example.crankshaft.modern.mixin;

import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;

import example.crankshaft.modern.HostModsReporter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** M11: the pipeline handle a Vulkan pass binds, after CrankShaft's NeoForge mixin chose it (applied later by priority). */
@Mixin(value = VulkanRenderPass.class, priority = 1100)
abstract class HostModsStencilBindMixin {
	@ModifyArg(method = "setPipeline", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCmdBindPipeline(Lorg/lwjgl/vulkan/VkCommandBuffer;IJ)V"), index = 2)
	private long example$bound(long handle) {
		HostModsReporter.bound = handle;
		return handle;
	}
}
