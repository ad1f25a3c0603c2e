package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.api.visual.EntityVisual;

import net.minecraft.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Creates the visuals of one entity type and says whether vanilla rendering is skipped for them.
 */
public interface EntityVisualizer<T extends Entity> {
	/**
	 * May return null, in which case no visual is created.
	 */
	@Nullable EntityVisual<? super T> createVisual(VisualizationContext ctx, T entity, float partialTick);

	/**
	 * Whether the vanilla renderer is skipped for this entity.
	 */
	boolean skipVanillaRender(T entity);
}
