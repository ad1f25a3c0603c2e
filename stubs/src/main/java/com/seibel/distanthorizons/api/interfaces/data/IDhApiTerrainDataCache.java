// Stand-in for Distant Horizons' IDhApiTerrainDataCache: keeps columns read through a terrain repo (softly: the GC may drop them) until closed.
package com.seibel.distanthorizons.api.interfaces.data;

public interface IDhApiTerrainDataCache extends AutoCloseable {
	@Override
	void close();
}
