package dev.engine_room.flywheel.impl.visualization;

import com.mojang.renderpearl.api.textures.GpuSampler;

import dev.engine_room.flywheel.api.backend.Backend;
import dev.engine_room.flywheel.api.backend.Engine;
import dev.engine_room.flywheel.api.visualization.Visual;
import dev.engine_room.flywheel.api.visualization.Visualizer;
import dev.engine_room.flywheel.api.visualization.VisualizerRegistry;
import dev.engine_room.flywheel.backend.engine.NativeOitReplay;
import dev.engine_room.flywheel.impl.BackendManagerImpl;
import dev.engine_room.flywheel.impl.event.RenderContextImpl;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Vec3i;

import org.jspecify.annotations.Nullable;

/**
 * The visualization of the client's level: the engine the backend in use made for it, driven
 * through the stages of the level render. One level is visualized at a time; its manager is made
 * on first use and dropped when the level renderer reloads, another level is asked for, or another
 * backend was chosen. Without a backend there is no manager, and the render hooks leave the game
 * alone. Used on the render thread only.
 *
 * <p>Entities and block entities whose type has a visualizer get a visual, made with the
 * engine's instancers, updated each frame and deleted when they leave the level.
 */
public final class VisualizationManagerImpl {
	/**
	 * The one live manager. get replaces it when the level or backend changes, and reset drops it.
	 */
	private static @Nullable VisualizationManagerImpl current;

	private final ClientLevel level;
	private final Backend backend;
	private final Engine engine;
	private final RenderDispatcher renderDispatcher = new RenderDispatcher();
	private final Map<ClientLevel.Entity, Visual> entityVisuals = new IdentityHashMap<>();
	private final Map<ClientLevel.BlockEntity, Visual> blockEntityVisuals = new IdentityHashMap<>();

	private VisualizationManagerImpl(ClientLevel level, Backend backend) {
		this.level = level;
		this.backend = backend;
		// A backend that returns no engine fails here, with a message naming the backend, instead
		// of later during rendering.
		this.engine = Objects.requireNonNull(backend.createEngine(level), () -> backend + " made no engine");
	}

	/**
	 * The manager of the level, made with the current backend's engine on first use; null when
	 * there is no level or no backend is on.
	 */
	public static @Nullable VisualizationManagerImpl get(@Nullable ClientLevel level) {
		var backend = BackendManagerImpl.currentBackend();
		// Compared by identity. A null level or a switch to no backend deletes the old manager,
		// and the check below then leaves none.
		if (current != null && (current.level != level || current.backend != backend)) {
			current.delete();
			current = null;
		}
		if (current == null && level != null && backend != null) {
			current = new VisualizationManagerImpl(level, backend);
		}
		return current;
	}

	/**
	 * Deletes the visualization and its engine; the next {@link #get} makes it again with the
	 * backend chosen by then. Called when the level renderer reloads, with its new level (unused:
	 * the manager is made lazily for whatever level is asked for).
	 */
	public static void reset(@Nullable ClientLevel level) {
		if (current != null) {
			current.delete();
			current = null;
		}
	}

	public RenderDispatcher renderDispatcher() {
		return renderDispatcher;
	}

	/**
	 * Whether the engine draws through a shader pack's programs; such an engine refuses native
	 * Improved Transparency.
	 */
	public boolean isShaderPackGuest() {
		return engine.isShaderPackGuest();
	}

	/**
	 * Sodium's opaque terrain, drawn by the engine; true when it drew, so Sodium skips it.
	 */
	public boolean renderOpaqueSolidTerrain(ChunkRenderMatrices matrices, RenderSectionManager sections) {
		return engine.renderOpaqueSolidTerrain(matrices, sections);
	}

	/**
	 * Sodium's terrain in the shadow pass, drawn by the engine; true when it drew.
	 */
	public boolean renderShadowTerrain(ChunkRenderMatrices matrices, RenderSectionManager sections) {
		return engine.renderShadowTerrain(matrices, sections);
	}

	/**
	 * Sodium's translucent terrain, drawn order-independently by the engine; true when it drew.
	 */
	public boolean renderTranslucentOitSodium(SodiumWorldRenderer renderer, ChunkRenderMatrices matrices, double x, double y, double z, GpuSampler lightmapSampler) {
		return engine.renderTranslucentOitSodium(renderer, matrices, x, y, z, lightmapSampler);
	}

	/**
	 * The game's Improved Transparency, taken over by the engine; false when it cannot.
	 */
	public boolean renderNativeTranslucentOit(NativeOitReplay replay) {
		return engine.renderNativeTranslucentOit(replay);
	}

	/**
	 * Makes the visuals of new objects, deletes those of objects gone, and updates the rest.
	 */
	private <T> void updateVisuals(List<T> objects, Map<T, Visual> visuals, Function<T, @Nullable Visualizer<T>> visualizers) {
		// Without an instancer provider nothing changes this frame: no visual is made, deleted or
		// updated.
		var instancers = engine.instancerProvider();
		if (instancers == null) {
			return;
		}
		// An identity map, like the visual maps, so distinct but equal objects keep separate
		// visuals.
		var present = new IdentityHashMap<T, Boolean>();
		for (var object : objects) {
			present.put(object, Boolean.TRUE);
			if (!visuals.containsKey(object)) {
				// Nothing is recorded for an object without a visualizer, so it is asked again
				// every frame.
				var visualizer = visualizers.apply(object);
				if (visualizer != null) {
					visuals.put(object, visualizer.createVisual(instancers, object));
				}
			}
		}
		// Visuals of objects no longer listed are deleted before the update pass. Update therefore
		// only reaches present objects, including ones made this frame.
		visuals.entrySet().removeIf(entry -> {
			if (present.containsKey(entry.getKey())) {
				return false;
			}
			entry.getValue().delete();
			return true;
		});
		visuals.values().forEach(Visual::update);
	}

	/**
	 * Visuals are deleted before the engine whose instancers made them.
	 */
	private void delete() {
		entityVisuals.values().forEach(Visual::delete);
		blockEntityVisuals.values().forEach(Visual::delete);
		engine.delete();
	}

	/**
	 * The stages of the level render the engine takes part in, called with no render pass open.
	 */
	public final class RenderDispatcher {
		private RenderDispatcher() {
		}

		/**
		 * Draws the opaque instances, after the solid terrain and the level's entities.
		 */
		public void afterEntities(RenderContextImpl context) {
			// Visuals are synced before engine.render, so each frame draws the current set of
			// entities and block entities.
			updateVisuals(level.entities(), entityVisuals, entity -> VisualizerRegistry.entityVisualizer(entity.type()));
			updateVisuals(level.blockEntities(), blockEntityVisuals, blockEntity -> VisualizerRegistry.blockEntityVisualizer(blockEntity.type()));
			engine.render(context);
		}

		/**
		 * Draws the breaking overlay of the blocks being broken (packed position to stage 0-9) over
		 * the instances of their block entities' visuals.
		 */
		public void beforeCrumbling(RenderContextImpl context, Long2ObjectOpenHashMap<Integer> destructionProgress) {
			List<Engine.CrumblingBlock> blocks = new ArrayList<>();
			for (var entry : blockEntityVisuals.entrySet()) {
				var blockEntity = entry.getKey();
				// Looked up by packed block position. Blocks with no progress, or whose visual has
				// no crumbling instances, are skipped.
				var progress = destructionProgress.get(ClientLevel.pack(blockEntity.x(), blockEntity.y(), blockEntity.z()));
				var instances = entry.getValue().crumblingInstances();
				if (progress != null && !instances.isEmpty()) {
					blocks.add(new Engine.CrumblingBlock(new Vec3i(blockEntity.x(), blockEntity.y(), blockEntity.z()), progress, instances));
				}
			}
			// The engine is not called at all when nothing is breaking.
			if (!blocks.isEmpty()) {
				engine.renderCrumbling(context, blocks);
			}
		}
	}
}
