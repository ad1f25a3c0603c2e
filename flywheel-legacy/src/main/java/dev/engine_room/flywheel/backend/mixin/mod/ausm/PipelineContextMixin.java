package dev.engine_room.flywheel.backend.mixin.mod.ausm;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.luna.ausm.api.pipeline.shader.ProgramArrayId;

import dev.engine_room.flywheel.backend.engine.shaderpack.AusmReplayBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the composite array to the deferred replay, lets replayed layers draw the fullscreen quad
 * through the replay commands, and drops the replay state when the pack unloads.
 */
@Pseudo
@Mixin(targets = "com.luna.ausm.impl.pipeline.PipelineContext", remap = false)
public abstract class PipelineContextMixin {
    /**
     * The native array run is skipped only when the replay ran it.
     */
    @Inject(method = "runProgramArray", at = @At("HEAD"), cancellable = true, require = 1)
    private void flw$replayArray(ProgramArrayId array, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole native run; on false the array runs natively as
        // before.
        if (AusmReplayBridge.runAusmArray(this, array)) {
            ci.cancel();
        }
    }

    /**
     * A far replay layer draws with its own indirect command; otherwise the native quad is drawn.
     */
    @WrapOperation(
            method = "drawFullscreenQuad",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glDrawArrays(III)V"),
            require = 1
    )
    private void flw$replayDraw(int mode, int first, int count, Operation<Void> original) {
        // True means the bridge drew, so the native glDrawArrays is skipped to avoid drawing the
        // quad twice.
        if (!AusmReplayBridge.graphics()) {
            original.call(mode, first, count);
        }
    }

    @Inject(method = "unload", at = @At("HEAD"), require = 1)
    private void flw$closeReplay(CallbackInfo ci) {
        // At HEAD, so the replay state is dropped before the pack's own unload code runs.
        AusmReplayBridge.closeAusm();
    }
}
