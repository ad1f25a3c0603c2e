package dev.engine_room.flywheel.iris.engine;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.backend.engine.OitTransparency;
import dev.engine_room.flywheel.backend.engine.embed.TaggedEnvironment;

/**
 * Routing of guest draws into the pack's forward OIT.
 */
final class GuestDrawManager {
	private GuestDrawManager() {
	}

	/**
	 * Order-independent materials, and draws the pack renders as translucent entities (kind 7).
	 */
	static boolean orderIndependent(Material material, int drawTag) {
		// Either test alone routes the draw into OIT; kind 7 is read from the draw tag, whatever
		// the material says.
		return OitTransparency.orderIndependent(material) || TaggedEnvironment.kind(drawTag) == 7;
	}
}
