/*
 * Hooks the construction and destruction of an Iris rendering pipeline. Right after the
 * constructor assigns packSamplers, the replay and OIT samplers are registered against that
 * pipeline. At the start of destroy, the guest pipelines and OIT resources for it are released,
 * and the PhotonSharedMemory and replay state are reset.
 */
package dev.engine_room.flywheel.iris.experimental.mixin;

import dev.engine_room.flywheel.iris.compile.ExperimentalOit;
import dev.engine_room.flywheel.iris.compile.ExperimentalPipelines;
import dev.engine_room.flywheel.iris.compile.patches.PhotonSharedMemory;
import dev.engine_room.flywheel.iris.engine.ExperimentalReplayProgram;
import dev.engine_room.flywheel.iris.engine.ExperimentalReplayState;

import net.irisshaders.iris.pipeline.IrisRenderingPipeline;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ties guest-side GPU program lifetime to the Iris pipeline, and registers the
 * samplers those programs bind once the pipeline's pack samplers are set.
 */
@Mixin(IrisRenderingPipeline.class)
abstract class ExperimentalPipelineLifecycleMixin {
	/**
	 * The hook runs right after the packSamplers field is stored, so registration can reach the
	 * assigned samplers while the rest of the constructor still follows.
	 */
	@Inject(
			method = "<init>",
			at = @At(
					value = "FIELD",
					target = "Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;packSamplers:Lnet/irisshaders/iris/samplers/PackSamplers;",
					opcode = Opcodes.PUTFIELD,
					shift = At.Shift.AFTER
			)
	)
	private void flywheel$registerOitSamplers(CallbackInfo ci) {
		ExperimentalReplayProgram.registerSamplers((IrisRenderingPipeline) (Object) this);
		ExperimentalOit.registerSamplers((IrisRenderingPipeline) (Object) this);
	}

	/**
	 * Running at HEAD releases the guest resources before Iris's own destroy code runs.
	 */
	@Inject(method = "destroy", at = @At("HEAD"))
	private void flywheel$releaseGuestPrograms(CallbackInfo ci) {
		ExperimentalPipelines.release((IrisRenderingPipeline) (Object) this);
		ExperimentalOit.release((IrisRenderingPipeline) (Object) this);
		// These two calls take no pipeline, so their reset is not tied to the pipeline being
		// destroyed.
		PhotonSharedMemory.clear();
		ExperimentalReplayState.release();
	}
}
