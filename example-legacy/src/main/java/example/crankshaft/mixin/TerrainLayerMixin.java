package example.crankshaft.mixin;

import dev.engine_room.flywheel.backend.engine.NativeChunkOit;
import dev.engine_room.flywheel.backend.engine.shaderpack.NothiriumTerrain;

import example.crankshaft.TerrainJobsReporter;

import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.entity.Entity;
import net.minecraft.util.BlockRenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Looks at the translucent terrain layer from inside the world renderer's layer draw (which
 * CrankShaft's MixinRenderGlobal wraps): whether native chunk OIT was asked for and a plan was
 * open when the terrain mod drew, and whether Nothirium's draws were captured for the shader pack.
 */
@Mixin(RenderGlobal.class)
public abstract class TerrainLayerMixin {
	/**
	 * Read at HEAD, needed() and active() show the OIT state the terrain mod draws under. The L18
	 * test expects both counts to equal translucentDraws.
	 */
	@Inject(method = "func_174977_a", at = @At("HEAD"))
	private void example$beforeTerrain(BlockRenderLayer layer, double partialTicks, int pass, Entity entity, CallbackInfoReturnable<Integer> cir) {
		if (layer == BlockRenderLayer.TRANSLUCENT) {
			TerrainJobsReporter.translucentDraws++;
			if (NativeChunkOit.needed()) {
				TerrainJobsReporter.oitNeeded++;
			}
			if (NativeChunkOit.active()) {
				TerrainJobsReporter.oitPlanOpen++;
			}
		}
	}

	/**
	 * Read at RETURN, because the capture happens during the layer draw itself.
	 */
	@Inject(method = "func_174977_a", at = @At("RETURN"))
	private void example$afterTerrain(BlockRenderLayer layer, double partialTicks, int pass, Entity entity, CallbackInfoReturnable<Integer> cir) {
		if (layer == BlockRenderLayer.TRANSLUCENT && NothiriumTerrain.captured()) {
			TerrainJobsReporter.captured++;
		}
	}
}
