package example.crankshaft.modern.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import example.crankshaft.modern.IrisReporter;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** M18-M20: the level's translucent stage, after the opaque stage (and the pack's terrain), as Sodium's translucent hook would. */
@Mixin(LevelRenderer.class)
abstract class IrisJobsMixin {
	@Inject(method = "renderLevel", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;executeOit(Lnet/minecraft/client/renderer/chunk/ChunkSectionsToRender;Lnet/minecraft/client/renderer/feature/FeatureRenderDispatcher$PreparedFrame;)V"))
	private void example$translucent(CallbackInfo ci, @Local ChunkSectionsToRender chunks) {
		IrisReporter.translucent(chunks);
	}
}
