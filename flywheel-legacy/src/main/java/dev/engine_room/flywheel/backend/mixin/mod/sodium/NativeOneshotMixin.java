/*
 * Applies the same bind-and-restore wrapping as the multidraw backend to the non-indirect
 * multiDrawArrays call in drawBatch of Sodium's oneshot chunk backend, which takes separate first
 * and count IntBuffers.
 */
package dev.engine_room.flywheel.backend.mixin.mod.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.engine_room.flywheel.backend.engine.NativeChunkOit;

import java.nio.IntBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.render.chunk.backends.oneshot.ChunkRenderBackendOneshot", remap = false)
public abstract class NativeOneshotMixin {
	@WrapOperation(method = "drawBatch", at = @At(value = "INVOKE", target = "Lme/jellysquid/mods/sodium/client/gl/device/DrawCommandList;multiDrawArrays(Ljava/nio/IntBuffer;Ljava/nio/IntBuffer;)V"), require = 1)
	private void flw$draw(@Coerce Object commands, IntBuffer first, IntBuffer count, Operation<Void> original) {
		int program = NativeChunkOit.bindDraw();
		try {
			// The original call gets its arguments unchanged; only the state around it differs,
			// and the finally block restores that state even when the draw throws.
			original.call(commands, first, count);
		} finally {
			NativeChunkOit.restoreDraw(program);
		}
	}
}
