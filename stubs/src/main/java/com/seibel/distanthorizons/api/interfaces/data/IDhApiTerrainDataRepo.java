// Stand-in for Distant Horizons' IDhApiTerrainDataRepo: reads DH's terrain data one block column at a time (call it off the render thread).
package com.seibel.distanthorizons.api.interfaces.data;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;

import java.util.List;

public interface IDhApiTerrainDataRepo {
	/** A cache for a run of column reads; the caller closes it. */
	IDhApiTerrainDataCache createSoftCache();

	/** The column's blocks as runs, highest first (air left out); fails where DH holds no data. */
	DhApiResult<List<DhApiTerrainDataPoint>> getColumnDataAtBlockPos(IDhApiLevelWrapper level, int blockX, int blockZ, IDhApiTerrainDataCache cache);
}
