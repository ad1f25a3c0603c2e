// Stand-in for modern Minecraft's ResourceManager: finds resources by identifier; the game's reads the class path's assets/<namespace>/<path>.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.Identifier;

@FunctionalInterface
public interface ResourceManager {
	Optional<Resource> getResource(Identifier id);

	/** The resources the class loader holds under assets/ (the game's and every mod's). */
	static ResourceManager classPath(ClassLoader loader) {
		return id -> Optional.ofNullable(loader.getResource("assets/" + id.getNamespace() + "/" + id.getPath())).map(Resource::new);
	}
}
