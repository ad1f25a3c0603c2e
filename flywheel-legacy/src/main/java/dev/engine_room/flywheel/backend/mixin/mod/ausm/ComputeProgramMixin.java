/*
 * Routes the two compute dispatches inside ausm's program dispatch through AusmReplayBridge, which
 * is asked first; the native GL call runs only when the bridge reports it did not handle the
 * dispatch.
 */
package dev.engine_room.flywheel.backend.mixin.mod.ausm;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.engine_room.flywheel.backend.engine.shaderpack.AusmReplayBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Native composite computes dispatch through the deferred replay, which binds the layer's
 * resources and, for far layers, issues the gated dispatch itself.
 */
@Pseudo
@Mixin(targets = "com.luna.ausm.impl.pipeline.shader.ComputeProgram", remap = false)
public abstract class ComputeProgramMixin {
    @WrapOperation(
            method = "dispatch",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL43;glDispatchCompute(III)V"),
            require = 1
    )
    private void flw$replayDispatch(int x, int y, int z, Operation<Void> original) {
        // A true result skips the native call; on false the group counts x, y and z pass through
        // unchanged.
        if (!AusmReplayBridge.compute(x, y, z)) {
            original.call(x, y, z);
        }
    }

    @WrapOperation(
            method = "dispatch",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL43;glDispatchComputeIndirect(J)V"),
            require = 1
    )
    private void flw$replayDispatchIndirect(long offset, Operation<Void> original) {
        // The same rule holds for the indirect form, whose offset into the bound indirect buffer
        // is passed through untouched.
        if (!AusmReplayBridge.computeIndirect(offset)) {
            original.call(offset);
        }
    }
}
