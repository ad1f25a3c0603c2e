/*
 * Wraps the composite renderer's renderAll. On the first call it checks whether the pack's
 * programs carry a deferred OIT profile. If they do, it builds a replay once and renders through
 * that replay on that call and every later one. Otherwise the original renderAll runs. Any replay
 * that was built is closed when the renderer is destroyed.
 */
package dev.engine_room.flywheel.iris.experimental.mixin;

import com.google.common.collect.ImmutableList;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.engine_room.flywheel.iris.compile.patches.DeferredOitProfile;
import dev.engine_room.flywheel.iris.engine.ExperimentalDeferredReplay;

import net.irisshaders.iris.pipeline.CompositeRenderer;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.targets.RenderTargets;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces {@code renderAll} with a replay of material-identified deferred
 * fragments when the pack's program set has a deferred OIT profile.
 */
@Mixin(CompositeRenderer.class)
abstract class ExperimentalCompositeRendererMixin {
	@Shadow
	@Final
	private ImmutableList<?> passes;

	@Shadow
	@Final
	private RenderTargets renderTargets;

	@Shadow
	@Final
	private IrisRenderingPipeline pipeline;

	@Unique
	private ExperimentalDeferredReplay flywheel$replay;

	/**
	 * This flag is kept apart from the replay field because a null replay is a valid result, and
	 * the check must not run again.
	 */
	@Unique
	private boolean flywheel$checked;

	@WrapMethod(method = "renderAll")
	private void flywheel$replayMaterials(Operation<Void> original) {
		// The decision is made once per renderer, so a profile that is null on the first call
		// sends every later call to the original.
		if (!flywheel$checked) {
			flywheel$checked = true;
			var programs = ((IrisRenderingPipeline) pipeline).resolver.programs;
			// The cast goes through Object because the programs type is not statically
			// PackPrograms.
			DeferredOitProfile profile = ((dev.engine_room.flywheel.iris.experimental.PackPrograms) (Object) programs).flywheel$deferredOit();
			if (profile != null) {
				flywheel$replay = ExperimentalDeferredReplay
						.create(pipeline, renderTargets, passes, profile);
			}
		}
		if (flywheel$replay == null) {
			original.call();
		} else {
			// When a replay exists, the original renderAll is not called at all.
			flywheel$replay.render();
		}
	}

	@Inject(method = "destroy", at = @At("HEAD"))
	private void flywheel$destroyReplay(CallbackInfo ci) {
		// Only a replay that was actually created is closed.
		if (flywheel$replay != null) {
			flywheel$replay.close();
		}
	}
}
