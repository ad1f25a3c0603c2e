/*
 * Entity storage that filters entities through willAccept and builds their visuals through the
 * EntityExtension hooks.
 */
package dev.engine_room.flywheel.impl.visualization.storage;

import dev.engine_room.flywheel.api.visual.EntityVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.backend.engine.TaggedVisualizationContexts;
import dev.engine_room.flywheel.impl.extension.EntityExtension;

import net.minecraft.entity.Entity;
import net.minecraft.world.World;

public class EntityStorage extends Storage<Entity> {
	@Override
	protected EntityVisual<?> createRaw(VisualizationContext ctx, Entity entity, float partialTick) {
		// The context is tagged with this entity before the visual is built, and a null result
		// from flw$createVisual is returned as is.
		return ((EntityExtension) entity).flw$createVisual(TaggedVisualizationContexts.forEntity(ctx, entity), partialTick);
	}

	@Override
	public boolean willAccept(Entity entity) {
		// An entity with field_70128_L set is rejected before the extension is asked anything.
		if (entity.field_70128_L) {
			return false;
		}
		if (!((EntityExtension) entity).flw$canVisualize()) {
			return false;
		}
		World level = entity.field_70170_p;
		return level != null;
	}
}
