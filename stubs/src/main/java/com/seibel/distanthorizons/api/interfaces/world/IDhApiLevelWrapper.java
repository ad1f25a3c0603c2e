// Stand-in for Distant Horizons' IDhApiLevelWrapper: DH's handle on one level of the game.
package com.seibel.distanthorizons.api.interfaces.world;

public interface IDhApiLevelWrapper {
	/** The game's ClientLevel. */
	Object getWrappedMcObject();

	/** The dimension's id, e.g. {@code minecraft:overworld}. */
	String getDimensionName();
}
