package dev.engine_room.flywheel.impl.mixin.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuSampler;

import dev.engine_room.flywheel.backend.engine.terrain.GuestTerrainGate;
import dev.engine_room.flywheel.impl.extension.SodiumChunkSectionExtension;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.UniformBufferManager;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;
import net.caffeinemc.mods.sodium.client.util.SodiumChunkSection;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.oit.OitStage;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(SodiumChunkSection.class)
abstract class SodiumChunkSectionMixin implements SodiumChunkSectionExtension {
	@Shadow
	@Final
	private SodiumWorldRenderer renderer;

	@Shadow
	@Final
	private ChunkRenderMatrices matrices;

	@Shadow
	@Final
	private double x;

	@Shadow
	@Final
	private double y;

	@Shadow
	@Final
	private double z;

	@Unique
	private boolean flywheel$opaqueDrawn;

	@Unique
	private boolean flywheel$translucentDrawn;

	@Override
	public void flywheel$prepareOpaque(VisualizationManagerImpl manager) {
		// Reset first, so an early return with no section manager leaves Sodium drawing the opaque
		// layer.
		flywheel$opaqueDrawn = false;
		RenderSectionManager sections = renderer.renderSectionManager;
		if (sections == null) {
			return;
		}
		// Camera and uniforms are pushed only when the guest gate is on; the shadow path below
		// pushes them unconditionally.
		if (GuestTerrainGate.enabled()) {
			var camera = new CameraTransform(x, y, z);
			GuestTerrainGate.setSodiumCamera(camera.intX, camera.intY, camera.intZ, camera.fracX, camera.fracY,
					camera.fracZ);
			UniformBufferManager uniforms = renderer.uniformBufferManager;
			// Uniforms are updated before their buffer is handed over, so the gate sees this
			// section's matrices and fog.
			uniforms.update(matrices, renderer.lastFogParameters);
			GuestTerrainGate.setSodiumUniforms(uniforms.getUniformBuffer(), uniforms.getSectionTimeInfo());
		}
		// The flag comes from whether Flywheel drew, and renderGroup uses it to skip Sodium's
		// opaque draw.
		flywheel$opaqueDrawn = manager.renderOpaqueSolidTerrain(matrices, sections);
	}

	@Override
	public void flywheel$prepareShadow(VisualizationManagerImpl manager) {
		// Shares the opaque flag, so a shadow pass that drew terrain also suppresses Sodium's
		// opaque layer.
		flywheel$opaqueDrawn = false;
		RenderSectionManager sections = renderer.renderSectionManager;
		if (sections == null) {
			return;
		}
		var camera = new CameraTransform(x, y, z);
		GuestTerrainGate.setSodiumCamera(camera.intX, camera.intY, camera.intZ, camera.fracX, camera.fracY,
				camera.fracZ);
		UniformBufferManager uniforms = renderer.uniformBufferManager;
		uniforms.update(matrices, renderer.lastFogParameters);
		GuestTerrainGate.setSodiumUniforms(uniforms.getUniformBuffer(), uniforms.getSectionTimeInfo());
		flywheel$opaqueDrawn = manager.renderShadowTerrain(matrices, sections);
	}

	@Override
	public void flywheel$renderTranslucent(VisualizationManagerImpl manager, GpuSampler sampler) {
		// The translucent flag is not reset on any early path; it keeps the last result until this
		// method runs again.
		flywheel$translucentDrawn = manager.renderTranslucentOitSodium(renderer, matrices, x, y, z, sampler);
	}

	@WrapOperation(
			method = "renderGroup",
			at = @At(
					value = "INVOKE",
					target = "Lnet/caffeinemc/mods/sodium/client/render/SodiumWorldRenderer;drawChunkLayer(Lcom/mojang/renderpearl/api/commands/RenderPass;Lnet/minecraft/client/renderer/chunk/ChunkSectionLayerGroup;Lnet/caffeinemc/mods/sodium/client/render/chunk/ChunkRenderMatrices;DDDLcom/mojang/renderpearl/api/textures/GpuSampler;Lnet/minecraft/client/renderer/oit/OitStage;)V"
			),
			require = 1
	)
	private void flywheel$skipOwnedTerrain(
			SodiumWorldRenderer renderer,
			RenderPass renderPass,
			ChunkSectionLayerGroup group,
			ChunkRenderMatrices matrices,
			double cameraX,
			double cameraY,
			double cameraZ,
			GpuSampler sampler,
			@Nullable OitStage oitStage,
			Operation<Void> operation
	) {
		// Layers already drawn by Flywheel are not drawn again
		if ((group == ChunkSectionLayerGroup.OPAQUE && flywheel$opaqueDrawn)
				|| (group == ChunkSectionLayerGroup.TRANSLUCENT && flywheel$translucentDrawn)) {
			// Skipping the wrapped call means Sodium draws nothing for that group in this section;
			// other groups still go through.
			return;
		}
		operation.call(renderer, renderPass, group, matrices, cameraX, cameraY, cameraZ, sampler, oitStage);
	}
}
