/*
 * Sets the blend equations of each Iris OpenGL graphics pipeline from the vanilla pipeline in its
 * state. At construction it reads the blend function of color target 0 and converts its color and
 * alpha operations to GL enums. When applyState calls _blendEquationSeparate, its two arguments
 * are replaced with these values. If no blend function is found, both stay GL_FUNC_ADD.
 */
package dev.engine_room.flywheel.iris.experimental.mixin;

import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.backend.opengl.GlConst;

import dev.engine_room.flywheel.iris.experimental.ExperimentalBlendEquations;

import net.irisshaders.iris.backend.PipelineState;

import org.lwjgl.opengl.GL14;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the blend equations stored in the pipeline's vanilla pipeline to
 * {@code _blendEquationSeparate} when the pipeline state is applied.
 */
@Mixin(targets = "net.irisshaders.iris.opengl.GlGraphicsShader$Pipeline")
abstract class ExperimentalGlBlendEquationMixin {
	@Shadow
	@Final
	private PipelineState state;

	/** Used when the pipeline stores no blend function. */
	@Unique
	private int flywheel$colorEquation = GL14.GL_FUNC_ADD;

	/**
	 * This is the alpha fallback, matching the color fallback.
	 */
	@Unique
	private int flywheel$alphaEquation = GL14.GL_FUNC_ADD;

	@Inject(method = "<init>", at = @At("RETURN"))
	private void flywheel$carrierEquations(CallbackInfo ci) {
		// Only attachment 0 is used. A missing pipeline, a pipeline with no color targets, or
		// disabled blending returns null and leaves both defaults in place.
		BlendFunction blend = ExperimentalBlendEquations.function(state.vanillaPipeline(), 0);
		if (blend != null) {
			flywheel$colorEquation = GlConst.toGl(blend.color().op());
			flywheel$alphaEquation = GlConst.toGl(blend.alpha().op());
		}
	}

	/**
	 * Argument index 0 is the color equation; Iris's own value is discarded.
	 */
	@ModifyArg(method = "applyState", index = 0, at = @At(
			value = "INVOKE",
			target = "Lcom/mojang/renderpearl/backend/opengl/GlStateManager;_blendEquationSeparate(II)V"
	))
	private int flywheel$colorEquation(int original) {
		return flywheel$colorEquation;
	}

	/**
	 * Argument index 1 is the alpha equation; it is replaced in the same way.
	 */
	@ModifyArg(method = "applyState", index = 1, at = @At(
			value = "INVOKE",
			target = "Lcom/mojang/renderpearl/backend/opengl/GlStateManager;_blendEquationSeparate(II)V"
	))
	private int flywheel$alphaEquation(int original) {
		return flywheel$alphaEquation;
	}
}
