/*
 * Calls NothiriumTerrain.retireBuffers at the start of DynamicVBO.dispose, so NothiriumTerrain can
 * act while the pool's buffers still exist.
 */
package dev.engine_room.flywheel.backend.mixin.mod.nothirium;

import dev.engine_room.flywheel.backend.engine.shaderpack.NothiriumTerrain;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "meldexun.nothirium.opengl.DynamicVBO", remap = false)
public abstract class NativeTerrainPoolMixin {
    @Inject(method = "dispose", at = @At("HEAD"), require = 1)
    private void flw$retire(CallbackInfo ci) {
        NothiriumTerrain.retireBuffers();
    }
}
