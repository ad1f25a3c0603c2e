package dev.engine_room.flywheel.impl.mixin.sodium;

import com.llamalad7.mixinextras.sugar.Local;

import dev.engine_room.flywheel.impl.compat.SodiumCompat;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands Sodium's translucent terrain to the engine as the level reaches its translucent stage,
 * before the stage (or a shader pack that takes it over) draws the translucent group.
 */
@Mixin(LevelRenderer.class)
abstract class LevelRendererSodiumTranslucentMixin {
	/**
	 * Injecting before executeOit puts the engine's translucent terrain ahead of the stage's own
	 * translucent work. require = 1 fails mixin application if that call is absent.
	 */
	@Inject(method = "renderLevel", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;executeOit(Lnet/minecraft/client/renderer/chunk/ChunkSectionsToRender;Lnet/minecraft/client/renderer/feature/FeatureRenderDispatcher$PreparedFrame;)V"), require = 1)
	private void flywheel$renderSodiumTranslucent(CallbackInfo ci, @Local ChunkSectionsToRender chunks) {
		// get may build or drop the manager here. Null means no level or no backend, so nothing is
		// handed over.
		var manager = VisualizationManagerImpl.get(Minecraft.getInstance().level);
		if (manager != null) {
			SodiumCompat.renderTranslucentTerrain(manager, chunks, ((LevelRenderer) (Object) this).chunkLayerSampler);
		}
	}
}
