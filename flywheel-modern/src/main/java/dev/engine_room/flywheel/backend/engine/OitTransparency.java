package dev.engine_room.flywheel.backend.engine;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;

/**
 * Which materials are resolved by order-independent transparency, and which of those add light.
 */
public final class OitTransparency {
	private OitTransparency() {
	}

	public static boolean orderIndependent(Material material) {
		// Additive counts as order-independent, so every additive material also takes the OIT
		// path.
		return material.transparency() == Transparency.ORDER_INDEPENDENT || additive(material);
	}

	public static boolean additive(Material material) {
		return material.transparency() == Transparency.ORDER_INDEPENDENT_ADDITIVE;
	}
}
