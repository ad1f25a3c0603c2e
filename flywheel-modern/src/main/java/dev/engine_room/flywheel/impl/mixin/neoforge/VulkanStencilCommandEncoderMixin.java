/*
 * After the Vulkan command encoder builds a render pass, this converts the depth attachment's
 * texture format to its Vulkan enum and stores it on the returned pass.
 * VulkanStencilRenderPassMixin later reads that format to choose which stencil pipeline variant to
 * bind.
 */
package dev.engine_room.flywheel.impl.mixin.neoforge;

import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.backend.api.RenderPassBackend;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanConst;

import dev.engine_room.flywheel.impl.extension.VulkanStencilPassAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Records the depth attachment format on the created render pass.
 */
@Mixin(VulkanCommandEncoder.class)
abstract class VulkanStencilCommandEncoderMixin {
    /**
     * Injecting at RETURN gives access to the finished pass, which is cast to
     * VulkanStencilPassAccess; VulkanStencilRenderPassMixin adds that interface.
     */
    @Inject(method = "createRenderPass", at = @At("RETURN"))
    private void flywheel$recordDepthFormat(RenderPassDescriptor descriptor,
                                            CallbackInfoReturnable<RenderPassBackend> cir) {
        // A pass without a depth attachment records nothing, so its stored format keeps the int
        // default of 0.
        if (descriptor.depthAttachment() != null) {
            ((VulkanStencilPassAccess) cir.getReturnValue())
                    .flywheel$depthFormat(VulkanConst.toVk(descriptor.depthAttachment().textureView().texture().getFormat()));
        }
    }
}
