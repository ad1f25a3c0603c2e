// Stand-in for Minecraft 1.12.2's WorldProvider: tells which dimension a world is.
package net.minecraft.world;

public class WorldProvider {
	private final DimensionType dimensionType;

	public WorldProvider(DimensionType dimensionType) {
		this.dimensionType = dimensionType;
	}

	/** getDimensionType */
	public DimensionType func_186058_p() {
		return dimensionType;
	}
}
