/*
 * Swaps the color and alpha blend operations that Iris writes into each attachment's state while a
 * Vulkan graphics pipeline is built. Both hooks look up the same BlendFunction for the pipeline
 * and attachment index. When a function is found, the two hooks take its color op and alpha op
 * separately. When the lookup gives null, Iris's value is kept.
 */
package dev.engine_room.flywheel.iris.experimental.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.backend.vulkan.VulkanConst;

import dev.engine_room.flywheel.iris.experimental.ExperimentalBlendEquations;

import net.irisshaders.iris.vulkan.VulkanGraphicsPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Repoints the color and alpha blend operations baked into each attachment's state to the
 * equation declared for that attachment, if there is one.
 */
@Mixin(VulkanGraphicsPipeline.class)
abstract class ExperimentalVkBlendEquationMixin {
    /**
     * The pipeline and the attachment index are taken by name from the constructor's locals
     * `state` and `i`. If those locals are renamed, the capture no longer matches.
     */
    @ModifyArg(method = "<init>(Lorg/lwjgl/vulkan/VkDevice;Lnet/irisshaders/iris/vulkan/VulkanSamplerHeap;Lnet/irisshaders/iris/vulkan/VulkanResourceSets;Ljava/util/Map;[IILjava/util/List;Ljava/util/List;Ljava/util/BitSet;Lnet/irisshaders/iris/vulkan/VulkanGraphicsPipeline$WorldState;ILnet/irisshaders/iris/vulkan/VulkanResourceSets;Lnet/irisshaders/iris/vulkan/VulkanGraphicsPipeline$ShaderLibrary;Z)V", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VkPipelineColorBlendAttachmentState;colorBlendOp(I)Lorg/lwjgl/vulkan/VkPipelineColorBlendAttachmentState;"), index = 0)
    private int flywheel$colorEquation(int original, @Local(name = "state") RenderPipeline carrier, @Local(name = "i") int attachment) {
        // A null result means no equation is declared for this attachment of this pipeline.
        BlendFunction blend = ExperimentalBlendEquations.function(carrier, attachment);
        // Converts the color half's op to its Vulkan enum.
        return blend == null ? original : VulkanConst.toVk(blend.color().op());
    }

    /**
     * Uses the same local capture as the color hook, so both ops are resolved for the same
     * attachment.
     */
    @ModifyArg(method = "<init>(Lorg/lwjgl/vulkan/VkDevice;Lnet/irisshaders/iris/vulkan/VulkanSamplerHeap;Lnet/irisshaders/iris/vulkan/VulkanResourceSets;Ljava/util/Map;[IILjava/util/List;Ljava/util/List;Ljava/util/BitSet;Lnet/irisshaders/iris/vulkan/VulkanGraphicsPipeline$WorldState;ILnet/irisshaders/iris/vulkan/VulkanResourceSets;Lnet/irisshaders/iris/vulkan/VulkanGraphicsPipeline$ShaderLibrary;Z)V", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VkPipelineColorBlendAttachmentState;alphaBlendOp(I)Lorg/lwjgl/vulkan/VkPipelineColorBlendAttachmentState;"), index = 0)
    private int flywheel$alphaEquation(int original, @Local(name = "state") RenderPipeline carrier, @Local(name = "i") int attachment) {
        BlendFunction blend = ExperimentalBlendEquations.function(carrier, attachment);
        // Uses the alpha half of the same BlendFunction, which can differ from the color op.
        return blend == null ? original : VulkanConst.toVk(blend.alpha().op());
    }
}
