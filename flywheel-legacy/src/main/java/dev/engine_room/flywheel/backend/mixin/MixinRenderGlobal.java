package dev.engine_room.flywheel.backend.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.engine_room.flywheel.backend.engine.NativeChunkOit;
import dev.engine_room.flywheel.backend.engine.TextureBinder;
import dev.engine_room.flywheel.backend.engine.shaderpack.NothiriumTerrain;
import dev.engine_room.flywheel.impl.BackendManagerImpl;
import dev.engine_room.flywheel.impl.RenderContextImpl;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.DestroyBlockProgress;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.entity.Entity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraftforge.client.MinecraftForgeClient;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The level render stages of the engine, and the backend choice on each renderer reload. Applied
 * after other mods' RenderGlobal mixins (priority), so that MixinCompatibilityPlugin sees the code
 * they merged.
 */
@Mixin(value = RenderGlobal.class, priority = 2000)
public abstract class MixinRenderGlobal {
	@Shadow
	@Final
	public Minecraft field_72777_q;

	@Shadow
	@Final
	public Map<Integer, DestroyBlockProgress> field_72738_E;

	/**
	 * loadRenderers: the backend is chosen again and the level's visualization rebuilt.
	 */
	@Inject(method = "func_72712_a", at = @At("RETURN"), require = 1)
	private void flw$reload(CallbackInfo ci) {
		// The level may be null when none is loaded; onReloadLevelRenderer accepts that.
		BackendManagerImpl.onReloadLevelRenderer(field_72777_q.field_71441_e);
	}

	/**
	 * renderEntities, pass 0: the frame starts before the entities and the opaque instances are
	 * drawn after them.
	 */
	@Inject(method = "func_180446_a", at = @At("HEAD"), require = 1)
	private void flw$beginFrame(Entity view, ICamera camera, float partialTicks, CallbackInfo ci) {
		// This method runs once per Forge render pass. Only pass 0 starts the frame, so a later
		// pass neither replaces the context nor syncs the visuals again.
		var manager = MinecraftForgeClient.getRenderPass() == 0 ? VisualizationManagerImpl.get(field_72777_q.field_71441_e) : null;
		if (manager != null) {
			manager.renderDispatcher().onStartLevelRender(RenderContextImpl.create((RenderGlobal) (Object) this,
					field_72777_q.field_71441_e, view, partialTicks));
		}
	}

	@Inject(method = "func_180446_a", at = @At("RETURN"), require = 1)
	private void flw$afterEntities(Entity view, ICamera camera, float partialTicks, CallbackInfo ci) {
		var manager = MinecraftForgeClient.getRenderPass() == 0 ? VisualizationManagerImpl.get(field_72777_q.field_71441_e) : null;
		// A null context means no frame was started or it has already ended, so nothing is drawn.
		if (manager != null && manager.currentFrameContext() != null) {
			manager.renderDispatcher().afterEntities(manager.currentFrameContext());
		}
	}

	/**
	 * drawBlockDamageTexture: the breaking stages of damaged blocks are drawn over the instances
	 * of the tile entities there too.
	 */
	@Inject(method = "func_174981_a", at = @At("HEAD"), require = 1)
	private void flw$crumbling(Tessellator tessellator, BufferBuilder buffer, Entity entity, float partialTicks, CallbackInfo ci) {
		var manager = VisualizationManagerImpl.get(field_72777_q.field_71441_e);
		// Unlike the entity hooks, this is not limited to pass 0; it is skipped when no block is
		// being broken.
		if (manager != null && manager.currentFrameContext() != null && !field_72738_E.isEmpty()) {
			manager.renderDispatcher().renderCrumbling(manager.currentFrameContext(), field_72738_E.values());
		}
	}

	/**
	 * renderBlockLayer, translucent layer: the translucent instances are drawn after the terrain,
	 * which ends the frame. While the guest replays Nothirium's terrain, the terrain's draws are
	 * captured in a scope that stays open for the instances. When native chunk OIT is needed, the
	 * terrain draw becomes a plan that the engine's OIT pass replays once per OIT phase; the count
	 * it returns is then that of the replays.
	 */
	@WrapMethod(method = "func_174977_a")
	private int flw$translucent(BlockRenderLayer layer, double partialTicks, int pass, Entity entity, Operation<Integer> original) {
		// A replay of a plan that reaches this method again draws the terrain only.
		if (layer != BlockRenderLayer.TRANSLUCENT || NativeChunkOit.active()) {
			return original.call(layer, partialTicks, pass, entity);
		}
		var manager = VisualizationManagerImpl.get(field_72777_q.field_71441_e);
		// Without a started frame, the terrain draws as usual and no instances are drawn.
		if (manager == null || manager.currentFrameContext() == null) {
			return original.call(layer, partialTicks, pass, entity);
		}
		if (NothiriumTerrain.hostActive()) {
			// The scope closes only after afterTranslucent, so the instances are drawn while the
			// terrain capture is still open. try-with-resources closes it even if a draw throws.
			try (var scope = NothiriumTerrain.begin()) {
				int count = original.call(layer, partialTicks, pass, entity);
				manager.renderDispatcher().afterTranslucent(manager.currentFrameContext());
				return count;
			}
		}
		// Checked after the Nothirium case, so while Nothirium hosts the terrain, native chunk OIT
		// is not used.
		if (NativeChunkOit.needed()) {
			// The terrain draw is handed over as a callback instead of being called, so the OIT
			// pass inside afterTranslucent can replay it.
			try (var plan = NativeChunkOit.begin(() -> original.call(layer, partialTicks, pass, entity))) {
				manager.renderDispatcher().afterTranslucent(manager.currentFrameContext());
				return plan.count();
			} finally {
				// Each replay bound the engine's light and overlay textures.
				TextureBinder.resetLightAndOverlay();
			}
		}
		// Plain path: terrain first, then the translucent instances, which also ends the frame.
		int count = original.call(layer, partialTicks, pass, entity);
		manager.renderDispatcher().afterTranslucent(manager.currentFrameContext());
		return count;
	}
}
