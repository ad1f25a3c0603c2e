package dev.engine_room.flywheel.impl.visualization;

import dev.engine_room.flywheel.api.backend.Engine;
import dev.engine_room.flywheel.api.backend.RenderContext;
import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.backend.engine.EngineImpl;
import dev.engine_room.flywheel.impl.BackendManagerImpl;
import dev.engine_room.flywheel.impl.extension.TileEntityExtension;
import dev.engine_room.flywheel.impl.visualization.storage.EntityStorage;
import dev.engine_room.flywheel.impl.visualization.storage.TileEntityStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.renderer.DestroyBlockProgress;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.jspecify.annotations.Nullable;

/**
 * The visualization of the client's level: the engine the chosen backend made for it, the visuals
 * of its loaded entities and tile entities, and the context of the level render in progress.
 * Only one level is visualized at a time; its manager is made on first use and dropped when the
 * level renderer reloads or another level is asked for.
 */
public final class VisualizationManagerImpl implements VisualizationManager {
	/**
	 * Reported as the render origin when there is no EngineImpl.
	 */
	private static final BlockPos ORIGIN = new BlockPos(0, 0, 0);

	/**
	 * At most one manager exists; get replaces it when asked for a different level.
	 */
	private static @Nullable VisualizationManagerImpl current;

	private final World level;
	private final @Nullable EngineImpl engine;
	private final EntityStorage entities = new EntityStorage();
	private final TileEntityStorage tileEntities = new TileEntityStorage();
	private final RenderDispatcher renderDispatcher = new RenderDispatcher();
	/**
	 * Set when a frame starts and cleared when its translucent stage ends or the manager is
	 * deleted. The render hooks read null as "no frame open".
	 */
	private @Nullable RenderContext frameContext;

	private VisualizationManagerImpl(World level, Engine engine) {
		this.level = level;
		// Every backend of this program makes an EngineImpl; any other engine draws nothing here.
		this.engine = engine instanceof EngineImpl impl ? impl : null;
	}

	public static boolean supportsVisualization(@Nullable World level) {
		return VisualizationManager.supportsVisualization(level);
	}

	/**
	 * The manager of the level, made with the current backend's engine on first use; null when
	 * the level does not support visualization.
	 */
	public static @Nullable VisualizationManagerImpl get(@Nullable World level) {
		if (!supportsVisualization(level)) {
			return null;
		}
		// Compared by identity, so a new World object always gets a new manager, and the old
		// engine is deleted first.
		if (current != null && current.level != level) {
			current.delete();
			current = null;
		}
		if (current == null) {
			var backend = BackendManagerImpl.currentBackend();
			// With no backend, nothing is made or cached, and each get returns null until a reload
			// chooses one.
			if (backend == null) {
				return null;
			}
			// The engine is made once per manager; a later backend change takes effect only
			// through reset.
			current = new VisualizationManagerImpl(level, backend.createEngine(level));
		}
		return current;
	}

	/**
	 * Deletes the visualization (its visuals and its engine); the next {@link #get} makes it again
	 * with the backend chosen by then.
	 */
	public static void reset(@Nullable World level) {
		// Does nothing when no manager exists.
		if (current != null) {
			current.delete();
			current = null;
		}
	}

	/**
	 * The engine drawing this level's visuals, or null when the backend made no {@link EngineImpl}.
	 */
	public @Nullable EngineImpl getEngineImpl() {
		return engine;
	}

	/**
	 * The context of the level render in progress, from its start until its translucent stage has
	 * run; null between frames.
	 */
	public @Nullable RenderContext currentFrameContext() {
		return frameContext;
	}

	public RenderDispatcher renderDispatcher() {
		return renderDispatcher;
	}

	@Override
	public BlockPos renderOrigin() {
		return engine != null ? engine.renderOrigin() : ORIGIN;
	}

	/**
	 * Visuals go first, so their instances are deleted while the engine that holds them still
	 * exists.
	 */
	private void delete() {
		entities.delete();
		tileEntities.delete();
		if (engine != null) {
			engine.delete();
		}
		frameContext = null;
	}

	/**
	 * The stages of a level render the engine takes part in.
	 */
	public final class RenderDispatcher {
		private RenderDispatcher() {
		}

		/**
		 * Starts a frame: moves the render origin when the camera got too far from it (visuals are
		 * then made again, positioned against the new origin), creates and deletes visuals to
		 * follow the level's loaded entities and tile entities, and updates them all.
		 */
		public void onStartLevelRender(RenderContext context) {
			// Stored even without an engine, so the later stages still see an open frame and
			// afterTranslucent can close it.
			frameContext = context;
			if (engine == null) {
				return;
			}
			// A null camera leaves the origin where it is. When the origin moves, every visual is
			// deleted and the syncs below make them again against the new origin.
			if (context.camera() != null && engine.updateRenderOrigin(context.camera())) {
				entities.delete();
				tileEntities.delete();
			}
			VisualizationContext visualizationContext = engine.createVisualizationContext();
			float partialTick = context.partialTick();
			// Both syncs run every frame over the level's full entity and tile-entity lists.
			entities.sync(visualizationContext, level.field_72996_f, partialTick);
			tileEntities.sync(visualizationContext, level.field_147482_g, partialTick);
		}

		/**
		 * Draws the opaque instances, after the level's entities.
		 */
		public void afterEntities(RenderContext context) {
			if (engine != null) {
				engine.render(context);
			}
		}

		/**
		 * Draws the breaking stage of each damaged block that holds a visualized tile entity over
		 * that visual's instances.
		 */
		public void renderCrumbling(RenderContext context, Collection<DestroyBlockProgress> damagedBlocks) {
			if (engine == null) {
				return;
			}
			List<Engine.CrumblingBlock> blocks = new ArrayList<>();
			for (DestroyBlockProgress progress : damagedBlocks) {
				BlockPos pos = progress.func_180246_b();
				// Every loaded tile entity is scanned for each damaged block, so the cost is
				// damaged blocks times tile entities.
				for (TileEntity tileEntity : level.field_147482_g) {
					if (pos.equals(tileEntity.field_174879_c) && tileEntities.visual(tileEntity) instanceof TileEntityExtension.Visual visual) {
						List<Instance> instances = new ArrayList<>();
						visual.collectCrumblingInstances(instances::add);
						// Visuals that offer no instances are left out, so every entry the engine
						// gets has something to draw over.
						if (!instances.isEmpty()) {
							blocks.add(new Engine.CrumblingBlock(pos, progress.func_73106_e(), instances));
						}
					}
				}
			}
			// Called even when the list is empty.
			engine.renderCrumbling(context, blocks);
		}

		/**
		 * Draws the translucent instances after the level's translucent terrain, and ends the frame.
		 */
		public void afterTranslucent(@Nullable RenderContext context) {
			// A null context means no frame was started, so frameContext is left as it is.
			if (context == null) {
				return;
			}
			if (engine != null) {
				engine.renderOit(context);
			}
			// Cleared even without an engine; hooks later in this frame then find no context and
			// do nothing.
			frameContext = null;
		}
	}
}
