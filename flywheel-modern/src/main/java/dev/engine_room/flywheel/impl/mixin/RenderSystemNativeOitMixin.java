/*
 * Gives NativeOitScope first say over which compiled pipeline RenderSystem returns for a given
 * pipeline. This happens before the normal lookup runs.
 */
package dev.engine_room.flywheel.impl.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.engine_room.flywheel.backend.compile.NativeOitScope;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderSystem.class)
abstract class RenderSystemNativeOitMixin {
	@Inject(method = "getCompiledPipelineNullable", at = @At("HEAD"), cancellable = true)
	private static void flywheel$adaptNativeOit(RenderPipeline pipeline, CallbackInfoReturnable<CompiledRenderPipeline> cir) {
		var compiled = NativeOitScope.select(pipeline);
		// A null from select means no override, so the original getCompiledPipelineNullable
		// continues. A non-null result cancels it and is returned in its place.
		if (compiled != null) {
			cir.setReturnValue(compiled);
		}
	}
}
