/*
 * Feeds NativeOitReporter from VkNativeOitPass: fused receives the pass's Spec at the start of
 * each record call, and subpass receives the phase of each pass whose installMarker runs. The
 * reporter can therefore tie the subpasses to the fused recording that precedes them.
 */
package example.crankshaft.modern.mixin;

import dev.engine_room.flywheel.backend.engine.indirect.VkNativeOitPass;

import example.crankshaft.modern.NativeOitReporter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Each recording of a fused native OIT pass, with its Spec, and each subpass it records. */
@Mixin(VkNativeOitPass.class)
abstract class OitFusedPassMixin {
	/**
	 * The handler repeats record's full parameter list, ending with CallbackInfo, so that Mixin
	 * can match the signature; only targets and insert are used.
	 */
	@Inject(method = "record", at = @At("HEAD"))
	private void example$record(VkNativeOitPass.Targets targets, VkNativeOitPass.BackendFactory factory, boolean insert, int width, int height, float far,
			java.util.function.Consumer<VkNativeOitPass> subpass, CallbackInfo ci) {
		// The Spec is computed from the same targets and insert that record received, before
		// record's body runs.
		NativeOitReporter.fused(VkNativeOitPass.spec(targets, insert));
	}

	/**
	 * Each subpass is seen once, as installMarker is entered.
	 */
	@Inject(method = "installMarker", at = @At("HEAD"))
	private void example$subpass(CallbackInfo ci) {
		// The cast through Object is how a mixin reaches its target instance; phase() tells the
		// reporter which subpass this is.
		NativeOitReporter.subpass(((VkNativeOitPass) (Object) this).phase());
	}
}
