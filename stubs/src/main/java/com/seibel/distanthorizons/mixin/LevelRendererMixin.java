// Stand-in for Distant Horizons' hooks in the game's LevelRenderer: DH starts with it, draws its LoDs after the opaque stage, and frees its GPU resources when it closes.
package com.seibel.distanthorizons.mixin;

import com.seibel.distanthorizons.core.DhClient;
import com.seibel.distanthorizons.core.render.LodRenderer;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
abstract class LevelRendererMixin {
	@Inject(method = "<init>", at = @At("RETURN"))
	private void distanthorizons$start(CallbackInfo ci) {
		DhClient.start();
	}

	@Inject(method = "renderOpaque", at = @At("RETURN"))
	private void distanthorizons$renderLods(CallbackInfo ci) {
		LodRenderer.INSTANCE.render();
	}

	@Inject(method = "close", at = @At("HEAD"))
	private void distanthorizons$close(CallbackInfo ci) {
		LodRenderer.INSTANCE.close();
	}
}
