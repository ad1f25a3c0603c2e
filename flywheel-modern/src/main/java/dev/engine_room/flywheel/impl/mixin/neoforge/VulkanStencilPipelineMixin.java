/*
 * Makes each Vulkan pipeline compile also build native variants for the D24_UNORM_S8_UINT and
 * D32_SFLOAT_S8_UINT stencil formats. The method wrapper opens a scope from
 * NeoForgeVulkanStencilPipelines around the original compile. Inside that call, the operation
 * wrapper fetches the same scope through compiling(). It either reports success from a reused
 * handle or creates the pipeline and then the extra variants. After compile returns, the scope's
 * retain receives the pipeline and NeoForge's stencil format converted to Vulkan.
 * flywheel$stencilPipelines stores the two handles and picks one for withDepthStencilPipeline.
 * destroy frees the variants before the original destroy runs.
 */
package dev.engine_room.flywheel.impl.mixin.neoforge;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;
import com.mojang.renderpearl.backend.vulkan.VulkanConst;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPipeline;

import dev.engine_room.flywheel.impl.compat.NeoForgeVulkanStencilPipelines;
import dev.engine_room.flywheel.impl.extension.VulkanStencilPipelineAccess;

import java.nio.LongBuffer;

import net.neoforged.neoforge.client.ClientHooks;

import org.jspecify.annotations.Nullable;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkAllocationCallbacks;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkGraphicsPipelineCreateInfo;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanRenderPipeline.class)
abstract class VulkanStencilPipelineMixin implements VulkanStencilPipelineAccess {
    /**
     * Read only in destroy, to get the VkDevice for freeing the variant handles.
     */
    @Shadow @Final private VulkanDevice device;
    @Shadow @Final @Mutable private long withDepthStencilPipeline;

    /**
     * Zero means no D24 variant exists; any nonzero handle is owned and destroyed by this mixin.
     */
    @Unique
    private long flywheel$d24Stencil;

    @Unique
    private long flywheel$d32Stencil;

    /**
     * Wraps compilation so the native stencil variants are retained on the resulting pipeline.
     */
    @WrapMethod(method = "compile")
    private static VulkanRenderPipeline flywheel$compileStencilFormats(VulkanDevice device,
                                                                 BackendRenderPipeline.CreateInfo info,
                                                                 Operation<VulkanRenderPipeline> original) {
        // The scope must be open before original.call, because the operation wrapper fetches it
        // during that call. try-with-resources closes it even if compile throws.
        try (var compilation = NeoForgeVulkanStencilPipelines.begin(device)) {
            var pipeline = original.call(device, info);
            // retain runs only after the original compile has fully returned, and before the scope
            // closes.
            compilation.retain((VulkanStencilPipelineAccess) pipeline,
                    VulkanConst.toVk(ClientHooks.getStencilFormat()));
            return pipeline;
        }
    }

    /**
     * Reuses an already created pipeline when possible; otherwise creates it and the additional stencil variants.
     */
    @WrapOperation(method = "compile",
            at = @At(value = "INVOKE",
                    target = "Lorg/lwjgl/vulkan/VK12;vkCreateGraphicsPipelines(Lorg/lwjgl/vulkan/VkDevice;JLorg/lwjgl/vulkan/VkGraphicsPipelineCreateInfo$Buffer;Lorg/lwjgl/vulkan/VkAllocationCallbacks;Ljava/nio/LongBuffer;)I"),
            require = 3)
    private static int flywheel$createStencilFormats(VkDevice device, long cache,
                                               VkGraphicsPipelineCreateInfo.Buffer info,
                                               @Nullable VkAllocationCallbacks allocator,
                                               LongBuffer output,
                                               Operation<Integer> original) {
        // require = 3 makes mixin application fail unless at least three vkCreateGraphicsPipelines
        // calls in compile are wrapped.
        var compilation = NeoForgeVulkanStencilPipelines.compiling();
        // On a reuse hit, Vulkan is not called and VK_SUCCESS is reported to compile.
        if (compilation.reuse(info, output)) {
            return VK12.VK_SUCCESS;
        }
        int result = original.call(device, cache, info, allocator, output);
        // Variants are created only after the original call succeeds. A failing result goes back
        // unchanged, so compile sees the real Vulkan error.
        if (result == VK12.VK_SUCCESS) {
            compilation.create(cache, info, allocator);
        }
        return result;
    }

    /**
     * Example: with preferredFormat D24_UNORM_S8_UINT the field takes d24; with
     * D32_SFLOAT_S8_UINT, or any other format, it takes d32.
     */
    @Override
    public void flywheel$stencilPipelines(long d24, long d32, int preferredFormat) {
        flywheel$d24Stencil = d24;
        flywheel$d32Stencil = d32;
        // Any preferred format other than D24_UNORM_S8_UINT falls back to the d32 handle, which may
        // itself be zero on some devices.
        withDepthStencilPipeline = preferredFormat == VK12.VK_FORMAT_D24_UNORM_S8_UINT ? d24 : d32;
    }

    @Override
    public boolean flywheel$hasStencilPipelines() {
        // Returns false only when neither variant was created. The render pass then keeps binding
        // the original handle.
        return flywheel$d24Stencil != 0 || flywheel$d32Stencil != 0;
    }

    @Override
    public long flywheel$stencilPipeline(int format) {
        // Example: asking for D32_SFLOAT_S8_UINT when d32 is 0 passes the switch but throws at the
        // zero check below.
        long handle = switch (format) {
            case VK12.VK_FORMAT_D24_UNORM_S8_UINT -> flywheel$d24Stencil;
            case VK12.VK_FORMAT_D32_SFLOAT_S8_UINT -> flywheel$d32Stencil;
            // Only these two formats have variants; any other depth format fails here rather
            // than binding a mismatched pipeline.
            default -> throw new UnsupportedOperationException("Unsupported native stencil attachment format " + format);
        };
        if (handle == 0) {
            throw new UnsupportedOperationException("Native stencil attachment format is unsupported by this device: " + format);
        }
        return handle;
    }

    @Inject(method = "destroy", at = @At("HEAD"))
    private void flywheel$destroyStencilFormats(CallbackInfo ci) {
        // Zero checks skip variants that were never created, so no call frees a null pipeline.
        if (flywheel$d24Stencil != 0) {
            VK12.vkDestroyPipeline(device.vkDevice(), flywheel$d24Stencil, null);
        }
        if (flywheel$d32Stencil != 0) {
            VK12.vkDestroyPipeline(device.vkDevice(), flywheel$d32Stencil, null);
        }
        // The depth-stencil field may hold one of them; cleared, the original destroy does not free it again.
        if (withDepthStencilPipeline == flywheel$d24Stencil || withDepthStencilPipeline == flywheel$d32Stencil) {
            withDepthStencilPipeline = 0;
        }
        // Zeroing both makes a repeated destroy free nothing twice, and hasStencilPipelines
        // returns false afterwards.
        flywheel$d24Stencil = 0;
        flywheel$d32Stencil = 0;
    }
}
