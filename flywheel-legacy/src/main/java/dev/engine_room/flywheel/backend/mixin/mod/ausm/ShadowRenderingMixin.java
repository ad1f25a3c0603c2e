/*
 * Hooks AUSM's shadow map render in three places. The wrapper decides whether the whole render,
 * including both injections, runs inside a NothiriumTerrain scope. The opaque hook draws guest
 * geometry just before each depth snapshot copy. The translucent hook draws guest translucent
 * geometry just before each shadow color mipmap generation.
 */
package dev.engine_room.flywheel.backend.mixin.mod.ausm;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.engine_room.flywheel.backend.engine.shaderpack.GuestRendering;
import dev.engine_room.flywheel.backend.engine.shaderpack.NothiriumTerrain;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wraps the shadow map render in a Nothirium terrain scope when that host is active, and
 * renders the guest's opaque and translucent shadow geometry at their points in the pass.
 */
@Pseudo
@Mixin(targets = "com.luna.ausm.impl.pipeline.PipelineShadowRendering", remap = false)
public abstract class ShadowRenderingMixin {
    @WrapMethod(method = "renderShadowMap")
    private void flw$nativeTerrain(float partialTicks, Operation<Void> original) {
        // Without an active host, the render runs exactly as AUSM wrote it.
        if (!NothiriumTerrain.hostActive()) {
            original.call(partialTicks);
            return;
        }

        // The scope is closed after the render, even when the render throws; the variable exists
        // only for that close.
        try (var scope = NothiriumTerrain.begin()) {
            original.call(partialTicks);
        }
    }

    /**
     * Without an ordinal, this fires before every copyDepthToSnapshot call in the method, passing
     * along the partial ticks.
     */
    @Inject(
            method = "renderShadowMap",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/luna/ausm/impl/pipeline/fbo/ShadowFramebuffer;copyDepthToSnapshot()V"
            ),
            require = 1
    )
    private void flw$opaque(float partialTicks, CallbackInfo ci) {
        GuestRendering.renderShadowOpaque(partialTicks);
    }

    /**
     * Unlike the opaque call, this one takes no partial ticks.
     */
    @Inject(
            method = "renderShadowMap",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/luna/ausm/impl/pipeline/fbo/ShadowFramebuffer;generateShadowColorMipmaps()V"
            ),
            require = 1
    )
    private void flw$translucent(float partialTicks, CallbackInfo ci) {
        GuestRendering.renderShadowTranslucent();
    }
}
