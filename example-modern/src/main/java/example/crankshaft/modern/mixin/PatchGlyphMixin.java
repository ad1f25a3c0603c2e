package example.crankshaft.modern.mixin;

import example.crankshaft.modern.PatchReporter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** M23: the lines naming the glyph helper in each source the glyph albedo patch returns (the frame's programs for single-channel textures). */
@Mixin(targets = "dev.engine_room.flywheel.iris.compile.ExperimentalGlyphAlbedo")
abstract class PatchGlyphMixin {
	/**
	 * The returned source passes through unchanged; this hook only reads it.
	 */
	@Inject(method = "patch", at = @At("RETURN"))
	private static void example$patched(String source, CallbackInfoReturnable<String> cir) {
		// Lines are trimmed before matching. Matches accumulate over every patch call in the run
		// and are never cleared here.
		cir.getReturnValue().lines().map(String::trim).filter(line -> line.contains("_flw_glyphAlbedo")).forEach(PatchReporter.GLYPH_PATCHED::add);
	}
}
