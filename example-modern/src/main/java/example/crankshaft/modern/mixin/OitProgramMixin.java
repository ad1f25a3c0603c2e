/*
 * Reports each GlProgram that NativeOitPipelines.createProgram returns to
 * NativeOitReporter.program, together with the pipeline and handle it was built from. The hook
 * runs at RETURN so that the created program can be read from the callback.
 */
package example.crankshaft.modern.mixin;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.backend.opengl.GlProgram;

import dev.engine_room.flywheel.backend.compile.NativeOitPipelines;

import example.crankshaft.modern.NativeOitReporter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Each GL program the wrap hook hands to NativeOitPipelines.createProgram. */
@Mixin(NativeOitPipelines.class)
abstract class OitProgramMixin {
	/**
	 * Static, like createProgram; the handle is the int that was passed in, and a throwing call
	 * never reaches this point.
	 */
	@Inject(method = "createProgram", at = @At("RETURN"))
	private static void example$program(RenderPipeline pipeline, int handle, CallbackInfoReturnable<GlProgram> cir) {
		NativeOitReporter.program(pipeline, handle, cir.getReturnValue());
	}
}
