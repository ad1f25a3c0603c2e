package dev.engine_room.flywheel.backend.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dev.engine_room.flywheel.api.visual.EntityVisual;
import dev.engine_room.flywheel.api.visualization.EntityVisualizer;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.impl.extension.TileEntityExtension;

import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;

import org.jspecify.annotations.Nullable;

/**
 * The visualizers dependent mods register, by the class of the entity or tile entity they draw,
 * and the bodies of the extension methods {@link VisualizerTransformer} adds to {@code Entity} and
 * {@code TileEntity}. An object whose exact class has no visualizer is drawn by vanilla only.
 */
public final class Visualizers {
	/**
	 * Keyed by exact runtime class. Concurrent maps let one thread look up while another
	 * registers.
	 */
	private static final Map<Class<?>, EntityVisualizer<?>> ENTITIES = new ConcurrentHashMap<>();
	private static final Map<Class<?>, TileEntityVisualizer<?>> TILE_ENTITIES = new ConcurrentHashMap<>();

	private Visualizers() {
	}

	/** Registers the visualizer of one entity class (not of its subclasses); null removes it. */
	public static <T extends Entity> void setVisualizer(Class<T> type, @Nullable EntityVisualizer<? super T> visualizer) {
		if (visualizer == null) {
			ENTITIES.remove(type);
		} else {
			// Replaces any visualizer already registered for the class.
			ENTITIES.put(type, visualizer);
		}
	}

	/** Registers the visualizer of one tile entity class (not of its subclasses); null removes it. */
	public static <T extends TileEntity> void setVisualizer(Class<T> type, @Nullable TileEntityVisualizer<? super T> visualizer) {
		if (visualizer == null) {
			TILE_ENTITIES.remove(type);
		} else {
			TILE_ENTITIES.put(type, visualizer);
		}
	}

	public static @Nullable EntityVisualizer<?> visualizer(Entity entity) {
		// Exact class lookup: a subclass of a registered entity class finds nothing.
		return ENTITIES.get(entity.getClass());
	}

	public static boolean canVisualize(Entity entity) {
		return visualizer(entity) != null;
	}

	public static boolean skipVanillaRender(Entity entity) {
		var visualizer = entityVisualizer(entity);
		// False when the class has no visualizer, so vanilla then draws the entity.
		return visualizer != null && visualizer.skipVanillaRender(entity);
	}

	public static @Nullable EntityVisual<?> createVisual(Entity entity, VisualizationContext ctx, float partialTick) {
		var visualizer = entityVisualizer(entity);
		// Null when the class has no visualizer.
		return visualizer == null ? null : visualizer.createVisual(ctx, entity, partialTick);
	}

	public static boolean canVisualize(TileEntity tileEntity) {
		return TILE_ENTITIES.get(tileEntity.getClass()) != null;
	}

	public static boolean skipVanillaRender(TileEntity tileEntity) {
		var visualizer = tileEntityVisualizer(tileEntity);
		return visualizer != null && visualizer.skipVanillaRender(tileEntity);
	}

	public static TileEntityExtension.@Nullable Visual createVisual(TileEntity tileEntity, VisualizationContext ctx, float partialTick) {
		var visualizer = tileEntityVisualizer(tileEntity);
		return visualizer == null ? null : visualizer.createVisual(ctx, tileEntity, partialTick);
	}

	/** Registered for the object's own class, so it accepts the object. */
	@SuppressWarnings("unchecked")
	private static @Nullable EntityVisualizer<Entity> entityVisualizer(Entity entity) {
		return (EntityVisualizer<Entity>) ENTITIES.get(entity.getClass());
	}

	@SuppressWarnings("unchecked")
	private static @Nullable TileEntityVisualizer<TileEntity> tileEntityVisualizer(TileEntity tileEntity) {
		// The cast holds because setVisualizer stores a visualizer of T or a supertype under class
		// T, and the lookup uses the object's exact class.
		return (TileEntityVisualizer<TileEntity>) TILE_ENTITIES.get(tileEntity.getClass());
	}

	/**
	 * Creates the visuals of one tile entity class and says whether vanilla rendering is skipped
	 * for them.
	 */
	public interface TileEntityVisualizer<T extends TileEntity> {
		/** May return null, in which case no visual is created. */
		TileEntityExtension.@Nullable Visual createVisual(VisualizationContext ctx, T tileEntity, float partialTick);

		/**
		 * Asked only when a visualizer is registered for the tile entity's exact class.
		 */
		boolean skipVanillaRender(T tileEntity);
	}
}
