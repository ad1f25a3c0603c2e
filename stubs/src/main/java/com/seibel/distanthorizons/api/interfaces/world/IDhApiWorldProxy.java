// Stand-in for Distant Horizons' IDhApiWorldProxy: the world DH has loaded and its levels.
package com.seibel.distanthorizons.api.interfaces.world;

public interface IDhApiWorldProxy {
	/** Whether a world (the client's level) is loaded. */
	boolean worldLoaded();

	Iterable<IDhApiLevelWrapper> getAllLoadedLevelWrappers();
}
