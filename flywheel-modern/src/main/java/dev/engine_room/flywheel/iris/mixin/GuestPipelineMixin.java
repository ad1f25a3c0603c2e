/*
 * Wraps RenderPipelineCompiler's static get so that GuestPipelines is asked first for a compiled
 * pipeline, and the normal compile path runs only when it has none for the given pipeline.
 */
package dev.engine_room.flywheel.iris.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.engine_room.flywheel.backend.compile.RenderPipelineCompiler;
import dev.engine_room.flywheel.iris.compile.GuestPipelines;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(RenderPipelineCompiler.class)
abstract class GuestPipelineMixin {
	// Prefer a guest-compiled pipeline when one exists, otherwise fall back to the regular compile.
	@WrapMethod(method = "get")
	private static CompiledRenderPipeline flywheel$guestPipeline(RenderPipeline pipeline, Operation<CompiledRenderPipeline> original) {
		var guest = GuestPipelines.compiled(pipeline);
		// A non-null guest result skips the original compile entirely; original.call passes the
		// same pipeline through to the wrapped method.
		return guest != null ? guest : original.call(pipeline);
	}
}
