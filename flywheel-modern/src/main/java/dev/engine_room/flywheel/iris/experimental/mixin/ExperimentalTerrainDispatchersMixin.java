package dev.engine_room.flywheel.iris.experimental.mixin;

import dev.engine_room.flywheel.backend.engine.terrain.TerrainDispatcher;
import dev.engine_room.flywheel.backend.engine.terrain.TerrainDispatchers;
import dev.engine_room.flywheel.backend.gl.GlCompat;
import dev.engine_room.flywheel.backend.vk.VkCaps;
import dev.engine_room.flywheel.backend.vk.VkContext;
import dev.engine_room.flywheel.iris.engine.ExperimentalTerrainDispatcher;

import net.irisshaders.iris.Iris;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While an Iris pack is in use, terrain is supported only with negotiated indirect-count and
 * first-instance draws on Vulkan, or with GL terrain support otherwise, and is dispatched through
 * the Iris-specific dispatcher.
 */
@Mixin(TerrainDispatchers.class)
abstract class ExperimentalTerrainDispatchersMixin {
    /**
     * The override applies only while a pack is in use; otherwise the stock support check runs.
     */
    @Inject(method = "isSupported", at = @At(value = "HEAD"), cancellable = true)
    private static void flywheel$guestSupported(CallbackInfoReturnable<Boolean> cir) {
        // Uses the same pack check as the dispatcher creation below so both gates agree.
        if (Iris.isPackInUseQuick()) {
            // Replaces the stock answer completely, so a backend that the stock check accepts can
            // still be rejected here.
            cir.setReturnValue(flywheel$supported());
        }
    }

    @Inject(method = "create", at = @At(value = "HEAD"), cancellable = true)
    private static void flywheel$createGuest(CallbackInfoReturnable<TerrainDispatcher> cir) {
        if (Iris.isPackInUseQuick()) {
            // The support check normally keeps this branch unreachable on an unsupported backend;
            // keep a typed failure in case it is reached anyway.
            if (!flywheel$supported()) {
                // Fails loudly instead of falling through to the stock dispatcher, which would
                // ignore the pack.
                throw new UnsupportedOperationException("Iris terrain requires indirect-count submission");
            }
            cir.setReturnValue(new ExperimentalTerrainDispatcher());
        }
    }

    /**
     * Vulkan needs both negotiated features, because the dispatcher relies on both count-driven
     * draws and a non-zero first instance.
     */
    private static boolean flywheel$supported() {
        return VkContext.isVulkanHost()
                ? VkCaps.DRAW_INDIRECT_COUNT_NEGOTIATED && VkCaps.DRAW_INDIRECT_FIRST_INSTANCE_NEGOTIATED
                : GlCompat.SUPPORTS_TERRAIN;
    }
}
