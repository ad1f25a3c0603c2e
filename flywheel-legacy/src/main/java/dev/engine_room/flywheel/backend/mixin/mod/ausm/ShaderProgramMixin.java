package dev.engine_room.flywheel.backend.mixin.mod.ausm;

import com.luna.ausm.impl.pipeline.shader.ShaderProgram;

import dev.engine_room.flywheel.backend.engine.shaderpack.AusmReplayBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Every ausm program bind clears the deferred capture once per frame and tells the program whether
 * capture is active.
 */
@Pseudo
@Mixin(targets = "com.luna.ausm.impl.pipeline.shader.ShaderProgram", remap = false)
public abstract class ShaderProgramMixin {
    @Inject(method = "bind", at = @At("TAIL"), require = 1)
    private void flw$bindReplay(CallbackInfo ci) {
        // At TAIL, so the program is already bound when the bridge sees it. The cast holds because
        // this mixin targets ShaderProgram.
        AusmReplayBridge.bindAusmProgram((ShaderProgram) (Object) this);
    }
}
