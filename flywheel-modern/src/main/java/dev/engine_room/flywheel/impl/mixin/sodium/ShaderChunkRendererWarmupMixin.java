/*
 * Hooks Sodium's chunk shader renderer into native OIT warmup. Class initialization registers a
 * declaration callback. When that callback runs, it passes each OitPipelineSet in the static
 * oitPrograms map to NativeOitPipelines.register. Each new renderer compiles the translucent
 * pass's DEPTH_BOUNDS stage and then tells NativeOitWarmup that the configuration changed.
 */
package dev.engine_room.flywheel.impl.mixin.sodium;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.engine_room.flywheel.backend.compile.NativeOitPipelines;
import dev.engine_room.flywheel.backend.compile.NativeOitWarmup;

import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.ShaderChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.client.renderer.oit.OitStage;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShaderChunkRenderer.class)
abstract class ShaderChunkRendererWarmupMixin {
	@Shadow
	@Final
	private static Map<TerrainRenderPass, OitPipelineSet> oitPrograms;

	@Shadow
	protected abstract RenderPipeline compileProgram(TerrainRenderPass renderPass, @Nullable OitStage oitStage);

	/**
	 * TAIL of the static initializer guarantees oitPrograms exists before the callback can read
	 * it. The lambda reads the map when it runs, so sets added after registration are included.
	 */
	@Inject(method = "<clinit>", at = @At("TAIL"))
	private static void flywheel$registerNativeDeclarations(CallbackInfo ci) {
		NativeOitWarmup.registerDeclarations(() -> oitPrograms.values().forEach(NativeOitPipelines::register));
	}

	/**
	 * Runs after the constructor body, so compileProgram is called on a fully constructed
	 * renderer.
	 */
	@Inject(method = "<init>", at = @At("RETURN"))
	private void flywheel$warmNativeTerrain(ChunkVertexType vertexType, CallbackInfo ci) {
		compileProgram(DefaultTerrainRenderPasses.TRANSLUCENT, OitStage.DEPTH_BOUNDS);
		// Called only after the compile above, so warmup is notified once the depth-bounds program
		// has been built.
		NativeOitWarmup.configurationChanged();
	}
}
