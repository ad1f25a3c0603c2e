/*
 * Builds visuals for tile entities that report they can be visualized and have a non-null
 * field_145850_b, handing each one's extension a context tagged with that tile entity.
 */
package dev.engine_room.flywheel.impl.visualization.storage;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.backend.engine.TaggedVisualizationContexts;
import dev.engine_room.flywheel.impl.extension.TileEntityExtension;

import net.minecraft.tileentity.TileEntity;

public class TileEntityStorage extends Storage<TileEntity> {
	@Override
	protected TileEntityExtension.Visual createRaw(VisualizationContext ctx, TileEntity tileEntity, float partialTick) {
		// The context is tagged with the tile entity before the visual is built.
		return ((TileEntityExtension) tileEntity).flw$createVisual(TaggedVisualizationContexts.forBlockEntity(ctx, tileEntity), partialTick);
	}

	@Override
	public boolean willAccept(TileEntity tileEntity) {
		if (!((TileEntityExtension) tileEntity).flw$canVisualize()) {
			return false;
		}
		// A tile entity that can visualize is still refused when field_145850_b is null.
		return tileEntity.field_145850_b != null;
	}
}
