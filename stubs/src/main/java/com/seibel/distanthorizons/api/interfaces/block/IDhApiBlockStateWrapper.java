// Stand-in for Distant Horizons' IDhApiBlockStateWrapper: DH's handle on a block state.
package com.seibel.distanthorizons.api.interfaces.block;

public interface IDhApiBlockStateWrapper {
	/** The game's BlockState. */
	Object getWrappedMcObject();
}
