/*
 * Counts GlTextureView.bind calls in NativeOitReporter.count[5], and each glTextureParameteri call
 * made inside them in count[3]. At priority 900 this mixin is applied before CrankShaft's wrap of
 * the same call. Its wrapper therefore sits innermost and counts only the calls that reach GL.
 */
package example.crankshaft.modern.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.backend.opengl.GlTextureView;

import example.crankshaft.modern.NativeOitReporter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applied before CrankShaft's wrap (lower priority), so it sees only the level calls that reach GL. */
@Mixin(value = GlTextureView.class, priority = 900)
abstract class OitTextureViewMixin {
	/**
	 * Counts every bind at entry, including binds that make no parameter call.
	 */
	@Inject(method = "bind", at = @At("HEAD"))
	private void example$bind(int unit, CallbackInfo ci) {
		NativeOitReporter.count[5]++;
	}

	/**
	 * WrapOperation replaces each matching glTextureParameteri call in bind with this handler.
	 */
	@WrapOperation(method = "bind", at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL45C;glTextureParameteri(III)V"))
	private void example$level(int texture, int name, int value, Operation<Void> original) {
		// Forwarding the same three arguments leaves GL's behaviour unchanged; without
		// original.call the parameter would never be set.
		NativeOitReporter.count[3]++;
		original.call(texture, name, value);
	}
}
