/*
 * Wraps every call from the level renderer to its solid pass so Flywheel work can run inside that
 * pass and swap the pass object partway through. The outer wrapper records the pass in a field.
 * Inner hooks inside executeSolid may suspend and resume the pass, and they store the resumed pass
 * back into that field. After the solid work, LevelRenderPassScope.afterSolid may return yet
 * another pass. The outer wrapper then rebinds its caller's local to whatever pass is current, so
 * the caller keeps drawing with the live pass.
 */
package dev.engine_room.flywheel.impl.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.engine_room.flywheel.backend.engine.terrain.GuestTerrainGate;
import dev.engine_room.flywheel.impl.compat.DistantHorizonsCompat;
import dev.engine_room.flywheel.impl.compat.LodCompat;
import dev.engine_room.flywheel.impl.compat.SodiumCompat;
import dev.engine_room.flywheel.impl.event.LevelRenderPassScope;
import dev.engine_room.flywheel.impl.event.RenderContextImpl;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = LevelRenderer.class, priority = 1001)
abstract class LevelRendererSolidPassMixin {
	/**
	 * The pass currently in use for the solid stage. It is set only while the outer wrapper runs
	 * and is overwritten by the inner hooks whenever they resume a new pass. It is null at all
	 * other times.
	 */
	@Unique private RenderPass flywheel$solidPass;

	@WrapOperation(
			method = "*",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/client/renderer/LevelRenderer;executeSolid(Lnet/minecraft/client/renderer/chunk/ChunkSectionsToRender;Lnet/minecraft/client/renderer/feature/FeatureRenderDispatcher$PreparedFrame;Lcom/mojang/renderpearl/api/commands/RenderPass;)V"
			),
			require = 1
	)
	private void flywheel$scopeSolidPass(LevelRenderer renderer, ChunkSectionsToRender chunks, FeatureRenderDispatcher.PreparedFrame preparedFrame, RenderPass renderPass, Operation<Void> original, @Local LocalRef<RenderPass> activeRenderPass) {
		var minecraft = Minecraft.getInstance();
		var manager = VisualizationManagerImpl.get(minecraft.level);
		// With no visualization manager and Distant Horizons inactive, neither inner hook replaces
		// the pass: the depth hook needs Distant Horizons and the Sodium hook needs a manager. A
		// plain pass-through with no tracking is therefore enough.
		if (manager == null && !DistantHorizonsCompat.ACTIVE) {
			original.call(renderer, chunks, preparedFrame, renderPass);
			return;
		}

		flywheel$solidPass = renderPass;
		try {
			original.call(renderer, chunks, preparedFrame, renderPass);
			if (manager != null) {
				// afterSolid runs only once the vanilla solid work has finished, using a context
				// captured from the current model-view stack. The pass it returns becomes the
				// tracked pass.
				flywheel$solidPass = LevelRenderPassScope.afterSolid(flywheel$solidPass, manager, RenderContextImpl.captureCurrent(renderer, minecraft.level, RenderSystem.getModelViewStack()));
			}
		} finally {
			// This runs in finally so that the caller's local is rebound to the last installed
			// pass even if the solid work throws. Clearing the field afterwards stops a finished
			// frame's pass from lingering.
			activeRenderPass.set(flywheel$solidPass);
			flywheel$solidPass = null;
		}
	}

	@WrapOperation(method = "executeSolid", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/feature/FeatureRenderDispatcher$PreparedFrame;executeSolid(Lcom/mojang/renderpearl/api/commands/RenderPass;)V"), require = 1)
	private void flywheel$captureOpaqueDepth(FeatureRenderDispatcher.PreparedFrame preparedFrame, RenderPass pass, Operation<Void> original, @Local(argsOnly = true) LocalRef<RenderPass> passRef) {
		// The pass is suspended around the depth capture. The resumed pass is written both to
		// executeSolid's own parameter and to the tracked field, so the rest of executeSolid and
		// the outer wrapper use it rather than the suspended one.
		if (DistantHorizonsCompat.ACTIVE) {
			var descriptor = LevelRenderPassScope.suspend(pass);
			LodCompat.captureTerrainDepth(0);
			pass = LevelRenderPassScope.resume(descriptor);
			passRef.set(pass);
			flywheel$solidPass = pass;
		}
		original.call(preparedFrame, pass);
	}

	@WrapOperation(
			method = "executeSolid",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/client/renderer/chunk/ChunkSectionsToRender;renderGroup(Lnet/minecraft/client/renderer/chunk/ChunkSectionLayerGroup;Lcom/mojang/renderpearl/api/commands/RenderPass;Lcom/mojang/renderpearl/api/textures/GpuSampler;Lcom/mojang/renderpearl/api/textures/GpuTextureView;Z)V"
			),
			require = 1
	)
	private void flywheel$prepareSodiumTerrain(ChunkSectionsToRender chunks, ChunkSectionLayerGroup group, RenderPass renderPass, GpuSampler sampler, GpuTextureView depthTexture, boolean transparent, Operation<Void> original, @Local(argsOnly = true) LocalRef<RenderPass> renderPassRef) {
		var manager = VisualizationManagerImpl.get(Minecraft.getInstance().level);
		if (SodiumCompat.ACTIVE && manager != null) {
			// requireSupported is checked before either branch, so an unsupported manager is
			// caught whether or not the guest terrain gate is open.
			LevelRenderPassScope.requireSupported(manager);
			// With the gate closed, Sodium's opaque terrain is drawn while the current pass stays
			// open, and vanilla gets the unchanged pass.
			if (!GuestTerrainGate.enabled()) {
				SodiumCompat.renderOpaqueTerrain(manager, chunks);
				original.call(chunks, group, renderPass, sampler, depthTexture, transparent);
				return;
			}
			// With the gate open, the terrain is drawn between suspend and resume. The resumed
			// pass then replaces the old one in executeSolid's parameter, in the tracked field and
			// in the call to vanilla.
			var descriptor = LevelRenderPassScope.suspend(renderPass);
			SodiumCompat.renderOpaqueTerrain(manager, chunks);
			renderPass = LevelRenderPassScope.resume(descriptor);
			renderPassRef.set(renderPass);
			flywheel$solidPass = renderPass;
			original.call(chunks, group, renderPass, sampler, depthTexture, transparent);
			return;
		}
		// Without Sodium, or without a manager for the level, vanilla terrain renders untouched.
		original.call(chunks, group, renderPass, sampler, depthTexture, transparent);
	}
}
