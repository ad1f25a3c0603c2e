/*
 * Wraps the multi-draw indirect call in ChunkRendererGL43.renderChunks with
 * NativeChunkOit.bindDraw and restoreDraw. One bind and one restore therefore cover every sub-draw
 * that the single indirect call issues.
 */
package dev.engine_room.flywheel.backend.mixin.mod.nothirium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.engine_room.flywheel.backend.engine.NativeChunkOit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "meldexun.nothirium.mc.renderer.chunk.ChunkRendererGL43", remap = false)
public abstract class NativeGL43DrawMixin {
    @WrapOperation(
            method = "renderChunks",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL43;glMultiDrawArraysIndirect(IJII)V"),
            require = 1
    )
    private void flw$draw(int mode, long offset, int count, int stride, Operation<Void> op) {
        var program = NativeChunkOit.bindDraw();
        try {
            // The offset into the bound indirect buffer, the draw count and the stride pass
            // through untouched.
            op.call(mode, offset, count, stride);
        } finally {
            // The restore is guaranteed by finally even if the indirect draw fails.
            NativeChunkOit.restoreDraw(program);
        }
    }
}
