// Stand-in for Distant Horizons' DhApiTerrainDataPoint: one run of equal blocks in a terrain column.
package com.seibel.distanthorizons.api.objects.data;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;

public final class DhApiTerrainDataPoint {
	public final IDhApiBlockStateWrapper blockStateWrapper;
	/** The y of the run's highest block. */
	public final int topYBlockPos;

	public DhApiTerrainDataPoint(IDhApiBlockStateWrapper blockStateWrapper, int topYBlockPos) {
		this.blockStateWrapper = blockStateWrapper;
		this.topYBlockPos = topYBlockPos;
	}
}
