package dev.engine_room.flywheel.lib.visualization;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.impl.extension.EntityExtension;
import dev.engine_room.flywheel.impl.extension.TileEntityExtension;

import meldexun.renderlib.api.IBoundingBoxCache;
import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;

/**
 * Render gates that other mods' mixins merge into the level renderer, redirected here by
 * {@code MixinCompatibilityPlugin}: each closes the gate for an object drawn by its visual and
 * otherwise asks the original. The first parameter is the receiver of the original call.
 */
public final class VisualizationHelper {
	private VisualizationHelper() {
	}

	/**
	 * Whether the entity is drawn by a visual in place of its vanilla renderer.
	 */
	private static boolean skipVanillaRender(Entity entity) {
		// Objects without the extension always fall through to vanilla. The level check runs
		// before the per-object check.
		return entity instanceof EntityExtension extension
				&& VisualizationManager.supportsVisualization(entity.field_70170_p)
				&& extension.flw$skipVanillaRender();
	}

	/**
	 * Whether the tile entity is drawn by a visual in place of its vanilla renderer.
	 */
	private static boolean skipVanillaRender(TileEntity tileEntity) {
		return tileEntity instanceof TileEntityExtension extension
				&& VisualizationManager.supportsVisualization(tileEntity.field_145850_b)
				&& extension.flw$skipVanillaRender();
	}

	/** Forge's {@code Entity.shouldRenderInPass(int)}, false for visualized entities. */
	public static boolean shouldRenderInPass(Entity entity, int pass) {
		// Short-circuits, so for a visualized entity the original is not called at all.
		return !skipVanillaRender(entity) && entity.shouldRenderInPass(pass);
	}

	/** {@code RenderManager.shouldRender}, false for visualized entities. */
	public static boolean shouldRender(RenderManager manager, Entity entity, ICamera camera, double cameraX,
			double cameraY, double cameraZ) {
		// The original check runs only for entities that vanilla still draws.
		return !skipVanillaRender(entity) && manager.func_178635_a(entity, camera, cameraX, cameraY, cameraZ);
	}

	/**
	 * renderlib's bounding box update before a tile entity's render test: skipped for visualized
	 * tile entities, which the vanilla pass does not draw.
	 */
	public static void updateCachedBoundingBoxTile(IBoundingBoxCache cache, double partialTicks) {
		// Any cache that is not a tile entity always updates.
		if (cache instanceof TileEntity tileEntity && skipVanillaRender(tileEntity)) {
			return;
		}
		cache.updateCachedBoundingBox(partialTicks);
	}

	/**
	 * renderlib's bounding box update before an entity's render test: skipped for visualized
	 * entities, which the vanilla pass does not draw.
	 */
	public static void updateCachedBoundingBoxEntity(IBoundingBoxCache cache, double partialTicks) {
		// Any cache that is not an entity always updates.
		if (cache instanceof Entity entity && skipVanillaRender(entity)) {
			return;
		}
		cache.updateCachedBoundingBox(partialTicks);
	}
}
