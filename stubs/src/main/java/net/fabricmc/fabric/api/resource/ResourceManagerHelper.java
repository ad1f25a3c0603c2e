// Stand-in for Fabric API's ResourceManagerHelper: hands a mod's reload listener to the game's client resources.
package net.fabricmc.fabric.api.resource;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.PackType;

public final class ResourceManagerHelper {
	private static final ResourceManagerHelper CLIENT = new ResourceManagerHelper();

	private ResourceManagerHelper() {
	}

	/**
	 * The type is ignored, so every pack type gets the client helper, unlike Fabric API, which
	 * keeps one helper per pack type.
	 */
	public static ResourceManagerHelper get(PackType type) {
		return CLIENT;
	}

	/** The game calls the listener at its first resource load and at each reload after it. */
	public void registerReloadListener(SimpleSynchronousResourceReloadListener listener) {
		Minecraft.getInstance().reloadListeners.add(listener);
	}
}
