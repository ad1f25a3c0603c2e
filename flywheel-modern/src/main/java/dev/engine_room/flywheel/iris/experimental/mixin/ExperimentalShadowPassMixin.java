/*
 * Replaces the draw callback that renderTerrain hands to Iris's ShadowRenderer. The wrapped
 * callback first draws Flywheel's shadow terrain for the same chunk sections, then runs the
 * original callback.
 */
package dev.engine_room.flywheel.iris.experimental.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.engine_room.flywheel.impl.compat.SodiumCompat;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The engine draws into the pack's shadow map inside Iris's shadow pass, with the shadow state
 * on, before the pass's own terrain draws.
 */
@Mixin(IrisRenderingPipeline.class)
abstract class ExperimentalShadowPassMixin {
	/**
	 * require = 1 makes mixin application fail when the target call is missing, instead of
	 * skipping it silently.
	 */
	@WrapOperation(method = "renderTerrain", at = @At(value = "INVOKE", target = "Lnet/irisshaders/iris/shadows/ShadowRenderer;render(Ljava/lang/Runnable;)V"), require = 1)
	private void flywheel$renderShadow(Runnable draw, Operation<Void> original, @Local(argsOnly = true) ChunkSectionsToRender sections) {
		original.call((Runnable) () -> {
			// The manager is looked up when the shadow renderer runs the callback. A null manager
			// skips only Flywheel's draw.
			var manager = VisualizationManagerImpl.get(Minecraft.getInstance().level);
			if (manager != null) {
				SodiumCompat.renderShadowTerrain(manager, sections);
			}
			// Runs after Flywheel's draw, and runs every time, so the pass's own terrain is always
			// drawn.
			draw.run();
		});
	}
}
