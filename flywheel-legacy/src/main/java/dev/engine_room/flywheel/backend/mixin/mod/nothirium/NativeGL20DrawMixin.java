/*
 * Wraps every glDrawArrays call inside the chunk renderer's renderChunks. Each draw runs between
 * NativeChunkOit.bindDraw and NativeChunkOit.restoreDraw, so the driver sees NativeChunkOit's
 * binding for the draw itself and the renderer's state afterwards.
 */
package dev.engine_room.flywheel.backend.mixin.mod.nothirium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.engine_room.flywheel.backend.engine.NativeChunkOit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "meldexun.nothirium.mc.renderer.chunk.ChunkRendererGL20", remap = false)
public abstract class NativeGL20DrawMixin {
    @WrapOperation(
            method = "renderChunks",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glDrawArrays(III)V"),
            require = 1
    )
    private void flw$draw(int mode, int first, int count, Operation<Void> op) {
        // Whatever bindDraw returns is kept and handed back unchanged to restoreDraw, so the two
        // calls always come as a pair.
        var program = NativeChunkOit.bindDraw();
        try {
            op.call(mode, first, count);
        } finally {
            // The finally block runs restoreDraw even if the wrapped draw throws, so a failed draw
            // does not leave NativeChunkOit's binding in place for later GL work.
            NativeChunkOit.restoreDraw(program);
        }
    }
}
