/*
 * Mixin into the Distant Horizons fade renderer's render method. At its start it passes the render
 * parameters to DistantHorizonsFade.prepare. It then swaps the render target's depth texture for
 * DistantHorizonsFade.mask(). Because the HEAD injection runs first, prepare has already run
 * before mask is requested in the same call.
 */
package dev.engine_room.flywheel.impl.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.common.render.blaze.postProcessing.BlazeVanillaFadeRenderer;
import com.seibel.distanthorizons.core.render.RenderParams;

import dev.engine_room.flywheel.impl.compat.DistantHorizonsFade;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlazeVanillaFadeRenderer.class)
abstract class DhBlazeVanillaFadeRendererMixin {
	@Inject(method = "render", at = @At("HEAD"))
	private void flywheel$prepareFadeMask(RenderParams params, CallbackInfo ci) {
		// The double cast through Object lets RenderParams compile as DhApiRenderParam; at runtime
		// it succeeds only if the object implements that interface.
		DistantHorizonsFade.prepare((DhApiRenderParam) (Object) params);
	}

	@ModifyExpressionValue(method = "render", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/pipeline/RenderTarget;getDepthTexture()Lcom/mojang/renderpearl/api/textures/GpuTexture;"))
	private GpuTexture flywheel$fadeMask(GpuTexture original) {
		// The original depth texture is discarded for each matching getDepthTexture call inside
		// render.
		return DistantHorizonsFade.mask();
	}

}
