/*
 * Hooks that entities expose through a cast, as EntityStorage does, to tell whether and how an
 * entity is visualized.
 */
package dev.engine_room.flywheel.impl.extension;

import dev.engine_room.flywheel.api.visual.EntityVisual;
import dev.engine_room.flywheel.api.visualization.EntityVisualizer;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import org.jspecify.annotations.Nullable;

public interface EntityExtension {
	@Nullable EntityVisualizer<?> flw$visualizer();

	boolean flw$canVisualize();

	boolean flw$skipVanillaRender();

	@Nullable EntityVisual<?> flw$createVisual(VisualizationContext ctx, float partialTick);
}
