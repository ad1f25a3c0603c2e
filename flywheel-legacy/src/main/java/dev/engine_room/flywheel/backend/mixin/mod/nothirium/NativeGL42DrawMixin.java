/*
 * Applies the same bind-and-restore wrapping as the GL20 renderer to the instanced base-instance
 * draw issued from ChunkRendererGL42.renderChunks. The value bindDraw returns is carried across
 * the draw and passed to restoreDraw.
 */
package dev.engine_room.flywheel.backend.mixin.mod.nothirium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.engine_room.flywheel.backend.engine.NativeChunkOit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "meldexun.nothirium.mc.renderer.chunk.ChunkRendererGL42", remap = false)
public abstract class NativeGL42DrawMixin {
    @WrapOperation(
            method = "renderChunks",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL42;glDrawArraysInstancedBaseInstance(IIIII)V"),
            require = 1
    )
    private void flw$draw(int mode, int first, int count, int instances, int baseInstance, Operation<Void> op) {
        var program = NativeChunkOit.bindDraw();
        try {
            // All five draw arguments are forwarded unchanged: mode, first vertex, vertex count,
            // instance count and base instance.
            op.call(mode, first, count, instances, baseInstance);
        } finally {
            // The restore sits in finally, so it runs whether the original draw returns or throws.
            NativeChunkOit.restoreDraw(program);
        }
    }
}
