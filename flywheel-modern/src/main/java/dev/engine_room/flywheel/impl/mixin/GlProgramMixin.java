package dev.engine_room.flywheel.impl.mixin;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.backend.opengl.GlProgram;

import dev.engine_room.flywheel.backend.compile.NativeOitPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Wraps each newly linked GL program, so adapted Sodium pipelines read their push constants from a
 * uniform block.
 */
@Mixin(GlProgram.class)
abstract class GlProgramMixin {
	/**
	 * This cancels at HEAD, so vanilla create never runs for any pipeline.
	 * NativeOitPipelines.createProgram must therefore produce a program for every pipeline, not
	 * only the adapted ones.
	 */
	@Inject(method = "create", at = @At("HEAD"), cancellable = true)
	private static void flywheel$createProgram(RenderPipeline pipeline, int handle, CallbackInfoReturnable<GlProgram> cir) {
		cir.setReturnValue(NativeOitPipelines.createProgram(pipeline, handle));
	}
}
