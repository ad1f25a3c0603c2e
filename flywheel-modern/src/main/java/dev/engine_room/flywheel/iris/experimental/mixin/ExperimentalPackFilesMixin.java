/*
 * Adds a flag to Iris's pack object. The flag is computed once, when the constructor returns, from
 * the text of the pack's shaders/shaders.properties, and flywheel$deferredEmissive() reads it
 * back.
 */
package dev.engine_room.flywheel.iris.experimental.mixin;

import dev.engine_room.flywheel.iris.experimental.PackFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.irisshaders.iris.pipeline.IrisRenderingPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reads the pack's shaders.properties when the pack is loaded: Sundial's deferred replay captures
 * emissive light, so its emissive draws are deferred.
 */
@Mixin(IrisRenderingPipeline.Pack.class)
abstract class ExperimentalPackFilesMixin implements PackFiles {
	@Unique
	private boolean flywheel$emissive;

	@Inject(method = "<init>", at = @At("RETURN"))
	private void flywheel$readPack(String name, Path root, Properties properties, CallbackInfo ci) {
		try {
			var file = root.resolve("shaders/shaders.properties");
			// This is a plain substring test on the whole file, so the marker counts anywhere in
			// it. A missing or non-regular file gives false without being read.
			flywheel$emissive = Files.isRegularFile(file) && Files.readString(file).contains("Sundial");
		} catch (IOException e) {
			// A read failure leaves the flag false instead of failing the pack's construction.
			flywheel$emissive = false;
		}
	}

	@Override
	public boolean flywheel$deferredEmissive() {
		return flywheel$emissive;
	}
}
