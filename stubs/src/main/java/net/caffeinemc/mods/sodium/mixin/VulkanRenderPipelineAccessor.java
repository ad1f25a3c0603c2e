// Stand-in for Sodium's accessor of a Vulkan pipeline's layout.
package net.caffeinemc.mods.sodium.mixin;

import com.mojang.renderpearl.backend.vulkan.VulkanRenderPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(VulkanRenderPipeline.class)
public interface VulkanRenderPipelineAccessor {
	@Accessor("pipelineLayout")
	long sodium$pipelineLayout();
}
