package dev.engine_room.flywheel.impl.extension;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * Per-tile-entity hooks, the counterpart of {@link EntityExtension}; the tile-entity storage and the
 * shadow culling mixin cast every tile entity to this type, so the cast fails for tile entities
 * lacking it.
 */
public interface TileEntityExtension {
	boolean flw$canVisualize();

	boolean flw$skipVanillaRender();

	/**
	 * May return null, in which case no visual is created.
	 */
	@Nullable Visual flw$createVisual(VisualizationContext ctx, float partialTick);

	/**
	 * The instances drawing one tile entity.
	 */
	interface Visual {
		/**
		 * Brings the instances up to date with the tile entity for the given frame.
		 */
		void update(float partialTick);

		/**
		 * Deletes every instance this visual created.
		 */
		void delete();

		/**
		 * Hands over the instances the breaking overlay of the tile entity's block is drawn over.
		 */
		default void collectCrumblingInstances(Consumer<Instance> consumer) {
		}
	}
}
