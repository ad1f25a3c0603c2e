// Stand-in for Fabric API's SimpleSynchronousResourceReloadListener: a reload listener known by an id.
package net.fabricmc.fabric.api.resource;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public interface SimpleSynchronousResourceReloadListener extends ResourceManagerReloadListener {
	Identifier getFabricId();
}
