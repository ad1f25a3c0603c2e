/*
 * Counts in NativeOitReporter.count[7] each pipeline that VkNativeFrontendCompiler.compile returns
 * normally. A compile that throws never reaches the RETURN hook and is not counted.
 */
package example.crankshaft.modern.mixin;

import dev.engine_room.flywheel.backend.compile.VkNativeFrontendCompiler;

import example.crankshaft.modern.NativeOitReporter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Each Vulkan producer pipeline the own compiler creates. */
@Mixin(VkNativeFrontendCompiler.class)
abstract class OitVkCompileMixin {
	/**
	 * An instance handler, as compile is an instance method; the returned pipeline is not read.
	 */
	@Inject(method = "compile", at = @At("RETURN"))
	private void example$compiled(CallbackInfoReturnable<?> cir) {
		NativeOitReporter.count[7]++;
	}
}
