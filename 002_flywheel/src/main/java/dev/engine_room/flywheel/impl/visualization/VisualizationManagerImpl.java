package dev.engine_room.flywheel.impl.visualization;

import com.mojang.renderpearl.api.textures.GpuSampler;

import dev.engine_room.flywheel.api.backend.Backend;
import dev.engine_room.flywheel.api.backend.Engine;
import dev.engine_room.flywheel.impl.BackendManagerImpl;
import dev.engine_room.flywheel.impl.event.RenderContextImpl;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Objects;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.minecraft.client.multiplayer.ClientLevel;

import org.jspecify.annotations.Nullable;

/**
 * The visualization of the client's level: the engine the backend in use made for it, driven
 * through the stages of the level render. One level is visualized at a time; its manager is made
 * on first use and dropped when the level renderer reloads, another level is asked for, or another
 * backend was chosen. Without a backend there is no manager, and the render hooks leave the game
 * alone. Used on the render thread only.
 *
 * <p>Visuals (the instances of the level's entities and block entities) are not kept here yet:
 * nothing in the program calls the visual API, and the engine that makes instances comes with the
 * backend. So the engine draws only what it holds itself, and no block being broken has instances
 * to crumble.
 */
public final class VisualizationManagerImpl {
	private static @Nullable VisualizationManagerImpl current;

	private final ClientLevel level;
	private final Backend backend;
	private final Engine engine;
	private final RenderDispatcher renderDispatcher = new RenderDispatcher();

	private VisualizationManagerImpl(ClientLevel level, Backend backend) {
		this.level = level;
		this.backend = backend;
		this.engine = Objects.requireNonNull(backend.createEngine(level), () -> backend + " made no engine");
	}

	/**
	 * The manager of the level, made with the current backend's engine on first use; null when
	 * there is no level or no backend is on.
	 */
	public static @Nullable VisualizationManagerImpl get(@Nullable ClientLevel level) {
		var backend = BackendManagerImpl.currentBackend();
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

	private void delete() {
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
			engine.render(context);
		}

		/**
		 * Would draw the breaking overlay of the blocks being broken (position to stage 0-9) over
		 * the instances of their block entities' visuals. There are no visuals yet (see the class
		 * note), so no block has instances to crumble and the engine is not called.
		 */
		public void beforeCrumbling(RenderContextImpl context, Long2ObjectOpenHashMap<Integer> destructionProgress) {
		}
	}
}
