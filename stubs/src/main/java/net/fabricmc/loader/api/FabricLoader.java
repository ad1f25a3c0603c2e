// Stand-in for Fabric Loader's FabricLoader: the loader's public view of the run (which mods are present).
package net.fabricmc.loader.api;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
	/** The running loader. */
	static FabricLoader getInstance() {
		return FabricLoaderImpl.INSTANCE;
	}

	/** Whether a mod with this id is present: one found on the class path or named by the run's {@code --mods}. */
	boolean isModLoaded(String id);
}
