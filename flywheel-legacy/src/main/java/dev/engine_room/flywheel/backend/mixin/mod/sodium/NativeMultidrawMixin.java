/*
 * Wraps both indirect multi-draw calls in the render method of Sodium's multidraw chunk backend,
 * one taking a buffer offset and one taking a client ByteBuffer. Each draw runs between
 * NativeChunkOit.bindDraw() and NativeChunkOit.restoreDraw(), and the int returned by the first is
 * handed to the second. @Pseudo lets the mixin load without the target class, and require = 1
 * makes a missing call site an error.
 */
package dev.engine_room.flywheel.backend.mixin.mod.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.engine_room.flywheel.backend.engine.NativeChunkOit;

import java.nio.ByteBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.render.chunk.backends.multidraw.MultidrawChunkRenderBackend", remap = false)
public abstract class NativeMultidrawMixin {
	@WrapOperation(method = "render", at = @At(value = "INVOKE", target = "Lme/jellysquid/mods/sodium/client/gl/device/DrawCommandList;multiDrawArraysIndirect(JII)V"), require = 1)
	private void flw$gpu(@Coerce Object commands, long offset, int count, int stride, Operation<Void> original) {
		int program = NativeChunkOit.bindDraw();
		try {
			original.call(commands, offset, count, stride);
		} finally {
			// Restoring in finally keeps the state set by bindDraw from outliving the draw when
			// the draw throws.
			NativeChunkOit.restoreDraw(program);
		}
	}

	@WrapOperation(method = "render", at = @At(value = "INVOKE", target = "Lme/jellysquid/mods/sodium/client/gl/device/DrawCommandList;multiDrawArraysIndirect(Ljava/nio/ByteBuffer;II)V"), require = 1)
	private void flw$client(@Coerce Object commands, ByteBuffer data, int count, int stride, Operation<Void> original) {
		int program = NativeChunkOit.bindDraw();
		try {
			original.call(commands, data, count, stride);
		} finally {
			NativeChunkOit.restoreDraw(program);
		}
	}
}
