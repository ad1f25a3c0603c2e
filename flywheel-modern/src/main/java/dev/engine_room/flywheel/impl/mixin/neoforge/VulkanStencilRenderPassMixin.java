/*
 * Replaces the handle that setPipeline passes to vkCmdBindPipeline with the stencil variant
 * matching the depth format recorded by VulkanStencilCommandEncoderMixin. Passes without stencil,
 * and pipelines without variants, bind the original handle.
 */
package dev.engine_room.flywheel.impl.mixin.neoforge;

import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPipeline;

import dev.engine_room.flywheel.impl.extension.VulkanStencilPassAccess;
import dev.engine_room.flywheel.impl.extension.VulkanStencilPipelineAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(VulkanRenderPass.class)
abstract class VulkanStencilRenderPassMixin implements VulkanStencilPassAccess {
    @Shadow @Final private boolean hasStencil;
    @Shadow protected VulkanRenderPipeline pipeline;

    /**
     * Defaults to 0 when no depth attachment was recorded. 0 matches neither stencil format, so
     * looking up a variant with it throws.
     */
    @Unique
    private int flywheel$depthFormat;

    /**
     * Called by the command encoder mixin right after the pass is created.
     */
    @Override
    public void flywheel$depthFormat(int format) {
        flywheel$depthFormat = format;
    }

    /**
     * Binds the stencil pipeline variant matching this pass's depth attachment format.
     */
    @ModifyArg(method = "setPipeline",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCmdBindPipeline(Lorg/lwjgl/vulkan/VkCommandBuffer;IJ)V"),
            index = 2, require = 2)
    private long flywheel$bindActualStencilFormat(long handle) {
        // require = 2 demands that at least two vkCmdBindPipeline calls in setPipeline be
        // rewritten, and each goes through this check.
        if (!hasStencil) {
            return handle;
        }
        var variants = (VulkanStencilPipelineAccess) pipeline;
        // stencilPipeline throws if the recorded format is unsupported or its variant handle is
        // zero; it never falls back to the original handle.
        return variants.flywheel$hasStencilPipelines() ? variants.flywheel$stencilPipeline(flywheel$depthFormat) : handle;
    }
}
