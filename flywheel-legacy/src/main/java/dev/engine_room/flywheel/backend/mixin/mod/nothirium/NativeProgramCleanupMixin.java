/*
 * Clears NativeChunkOit at the start of GLShader.dispose. This matches the Celeritas cleanup hook,
 * so both renderer paths drop NativeChunkOit's state when a shader object is disposed.
 */
package dev.engine_room.flywheel.backend.mixin.mod.nothirium;

import dev.engine_room.flywheel.backend.engine.NativeChunkOit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "meldexun.renderlib.util.GLShader", remap = false)
public abstract class NativeProgramCleanupMixin {
    @Inject(method = "dispose", at = @At("HEAD"), require = 1)
    private void flw$retire(CallbackInfo ci) {
        // Runs at HEAD, before dispose does any of its own work.
        NativeChunkOit.clear();
    }
}
