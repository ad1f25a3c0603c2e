/*
 * Hands an Iris GL pipeline's PipelineState to IrisReporter.applied each time applyState returns,
 * so the reporter can read the blend state after the pipeline has set it. The target is a nested
 * class, named by its binary name.
 */
package example.crankshaft.modern.mixin;

import example.crankshaft.modern.IrisReporter;

import net.irisshaders.iris.backend.PipelineState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** M16, M21: the blend equation in effect once an Iris pipeline's state is applied. */
@Mixin(targets = "net.irisshaders.iris.opengl.GlGraphicsShader$Pipeline")
abstract class IrisBlendMixin {
	/**
	 * The target's own final state field, the state that applyState has just applied.
	 */
	@Shadow
	@Final
	private PipelineState state;

	/**
	 * At RETURN, the report follows all of applyState's work; an exception thrown out of the
	 * method skips it.
	 */
	@Inject(method = "applyState", at = @At("RETURN"))
	private void example$applied(CallbackInfo ci) {
		IrisReporter.applied(state);
	}
}
