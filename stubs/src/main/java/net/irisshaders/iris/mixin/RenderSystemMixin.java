// Stand-in for Iris's projection capture: the game's projection matrix is kept as gbufferProjection when it is set.
package net.irisshaders.iris.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import net.irisshaders.iris.uniforms.CapturedRenderingState;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.*;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderSystem.class)
abstract class RenderSystemMixin {
	@Inject(method = "setProjectionMatrix", at = @At("HEAD"))
	private static void iris$captureProjection(Matrix4fc matrix, CallbackInfo ci) {
		CapturedRenderingState.INSTANCE.setGbufferProjection(matrix);
	}
}
