// Stand-in for Sodium's accessor of the pipeline a Vulkan pass has bound (its layout takes the push constants).
package net.caffeinemc.mods.sodium.mixin;

import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(VulkanRenderPass.class)
public interface VulkanRenderPassAccessor {
	@Accessor("pipeline")
	VulkanRenderPipeline sodium$pipeline();
}
