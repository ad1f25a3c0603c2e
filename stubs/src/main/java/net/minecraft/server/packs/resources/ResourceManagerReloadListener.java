// Stand-in for modern Minecraft's ResourceManagerReloadListener: told on the render thread each time the resources (re)load.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener {
	void onResourceManagerReload(ResourceManager manager);
}
