package example.crankshaft.modern.mixin;

import example.crankshaft.modern.NativeOitReporter;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The start of the level frame, the opaque scene just before Improved Transparency, and how often the game's own executeOit ran to its end. */
@Mixin(LevelRenderer.class)
abstract class OitLevelRendererMixin {
	/**
	 * Marks the start of each level frame so the reporter can reset or record per-frame state.
	 */
	@Inject(method = "renderLevel", at = @At("HEAD"))
	private void example$frameStart(CallbackInfo ci) {
		NativeOitReporter.frameStart();
	}

	/**
	 * At HEAD the opaque scene is complete but Improved Transparency has not yet drawn.
	 */
	@Inject(method = "executeOit", at = @At("HEAD"))
	private void example$beforeOit(CallbackInfo ci) {
		NativeOitReporter.beforeOit();
	}

	/**
	 * RETURN fires only on a normal return, so a run that throws is not counted in slot 0.
	 */
	@Inject(method = "executeOit", at = @At("RETURN"))
	private void example$vanillaOit(CallbackInfo ci) {
		NativeOitReporter.count[0]++;
	}
}
