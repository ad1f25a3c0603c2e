// Stand-in for Minecraft 1.12.2's RenderManager: decides whether an entity is drawn from the camera position.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.entity.Entity;

public class RenderManager {
	/**
	 * shouldRender: a live entity within 64 times its height of the camera (the game's distance
	 * rule, without a frustum test).
	 */
	public boolean func_178635_a(Entity entity, ICamera camera, double cameraX, double cameraY, double cameraZ) {
		if (entity.field_70128_L) {
			return false;
		}
		double dx = entity.field_70165_t - cameraX;
		double dy = entity.field_70163_u - cameraY;
		double dz = entity.field_70161_v - cameraZ;
		// The game scales this range by the bounding box's average edge length and a per-entity
		// weight, not by the height.
		double range = Math.max(1.0, entity.field_70131_O) * 64.0;
		return dx * dx + dy * dy + dz * dz < range * range;
	}
}
