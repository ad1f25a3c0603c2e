/*
 * Clears NativeChunkOit when the targeted GlProgram class starts tearing down a program. @Pseudo
 * lets the mixin apply even though the target is not on the compile classpath, and require = 1
 * makes a missing destroyInternal method a hard failure.
 */
package dev.engine_room.flywheel.backend.mixin.mod.celeritas;

import dev.engine_room.flywheel.backend.engine.NativeChunkOit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "org.embeddedt.embeddium.impl.gl.shader.GlProgram", remap = false)
public abstract class NativeProgramCleanupMixin {
    @Inject(method = "destroyInternal", at = @At("HEAD"), require = 1)
    private void flw$retire(CallbackInfo ci) {
        // Runs at HEAD, so the clear happens while the program is still alive, before any of
        // destroyInternal's own work.
        NativeChunkOit.clear();
    }
}
