/*
 * Cancels a chunk layer draw at its head in two cases, and otherwise lets the vanilla list draw
 * it.
 */
package dev.engine_room.flywheel.backend.mixin.mod.ausm;

import dev.engine_room.flywheel.backend.engine.shaderpack.GuestRenderPass;
import dev.engine_room.flywheel.backend.engine.shaderpack.GuestRendering;

import net.minecraft.client.renderer.VboRenderList;
import net.minecraft.util.BlockRenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the translucent layer during a guest shadow pass that replays terrain, and skips other
 * layers that the guest renders as native terrain.
 */
@Mixin(VboRenderList.class)
public abstract class VboRenderListMixin {
    @Inject(
            method = "renderChunkLayer",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private void flw$deferTranslucent(BlockRenderLayer layer, CallbackInfo ci) {
        // The translucent layer is dropped only while a guest shadow pass is active and the guest
        // replays shadow terrain; outside that case it draws normally.
        if (layer == BlockRenderLayer.TRANSLUCENT && GuestRenderPass.shadowActive()
                && GuestRendering.replaysShadowTerrain()) {
            ci.cancel();
        } else if (layer != BlockRenderLayer.TRANSLUCENT && GuestRendering.renderNativeTerrain(layer)) {
            ci.cancel();
        }
    }
}
