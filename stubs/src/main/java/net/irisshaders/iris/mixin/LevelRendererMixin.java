// Stand-in for Iris's level renderer hooks: the pack is loaded once the level renderer exists, and each level frame begins, draws the terrain after the opaque stage and ends with the pack's composites and final (with a pack, the game's Improved Transparency stage is skipped); closing the renderer unloads it.
package net.irisshaders.iris.mixin;

import net.irisshaders.iris.Iris;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.*;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.spongepowered.asm.mixin.*;
import org.spongepowered.asm.mixin.injection.*;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
abstract class LevelRendererMixin {
	@Shadow
	private ClientLevel level;

	@Inject(method = "<init>", at = @At("RETURN"))
	private void iris$loadPack(Minecraft minecraft, GameRenderer gameRenderer, CallbackInfo ci) {
		Iris.loadPack(gameRenderer.mainRenderTarget().width, gameRenderer.mainRenderTarget().height);
	}

	@Inject(method = "renderLevel", at = @At("HEAD"))
	private void iris$beginLevelRendering(CallbackInfo ci) {
		var pipeline = Iris.getPipelineManager().getPipelineNullable();
		if (pipeline != null && level != null) {
			pipeline.beginLevelRendering();
		}
	}

	@Inject(method = "renderOpaque", at = @At("RETURN"))
	private void iris$renderTerrain(ChunkSectionsToRender sections, FeatureRenderDispatcher.PreparedFrame frame, CallbackInfo ci) {
		var pipeline = Iris.getPipelineManager().getPipelineNullable();
		if (pipeline != null) {
			pipeline.renderTerrain(sections);
		}
	}

	/** With a pack in use the pack owns translucency (its gbuffers_water drew the translucent terrain): the game's Improved Transparency stage is skipped. */
	@Inject(method = "executeOit", at = @At("HEAD"), cancellable = true)
	private void iris$ownTranslucency(CallbackInfo ci) {
		if (Iris.getPipelineManager().getPipelineNullable() != null) {
			ci.cancel();
		}
	}

	@Inject(method = "renderLevel", at = @At("RETURN"))
	private void iris$finishLevelRendering(CallbackInfo ci) {
		var pipeline = Iris.getPipelineManager().getPipelineNullable();
		if (pipeline != null && level != null) {
			pipeline.finishLevelRendering();
		}
	}

	@Inject(method = "close", at = @At("HEAD"))
	private void iris$unload(CallbackInfo ci) {
		Iris.shutdown();
	}
}
