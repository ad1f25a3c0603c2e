/*
 * When the graphics backend is Vulkan, each compute source that getSource returns is passed
 * through PhotonSharedMemory.patch. On any other backend the source is returned untouched.
 */
package dev.engine_room.flywheel.iris.experimental.mixin;

import dev.engine_room.flywheel.iris.compile.patches.PhotonSharedMemory;

import java.util.Optional;

import net.irisshaders.iris.pipeline.GraphicsBackend;
import net.irisshaders.iris.shaderpack.programs.ComputeSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Runs compute shader sources through {@link PhotonSharedMemory#patch} on the
 * Vulkan backend.
 */
@Mixin(ComputeSource.class)
abstract class ExperimentalPhotonComputeMixin {
	@Inject(method = "getSource", at = @At("RETURN"), cancellable = true)
	private void flywheel$packPhotonSharedMemory(CallbackInfoReturnable<Optional<String>> cir) {
		if (!GraphicsBackend.isVulkan()) {
			return;
		}

		// Mapping the Optional keeps an absent source absent, so patch only ever receives a
		// present string.
		cir.setReturnValue(cir.getReturnValue().map(PhotonSharedMemory::patch));
	}
}
