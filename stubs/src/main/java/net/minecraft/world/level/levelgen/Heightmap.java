// Stand-in for modern Minecraft's Heightmap: the kinds of column height the game tracks, each by the blocks it counts.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
	private Heightmap() {
	}

	/**
	 * Here MOTION_BLOCKING skips water; the game's counts fluids.
	 */
	public enum Types {
		/** The highest block that is not air. */
		WORLD_SURFACE(state -> !state.isAir()),
		/** The highest block that blocks motion (here: any block but air and water). */
		MOTION_BLOCKING(state -> !state.isAir() && !state.name().equals("water")),
		/** The highest solid block. */
		OCEAN_FLOOR(BlockState::canOcclude);

		private final Predicate<BlockState> isOpaque;

		Types(Predicate<BlockState> isOpaque) {
			this.isOpaque = isOpaque;
		}

		public Predicate<BlockState> isOpaque() {
			return isOpaque;
		}
	}
}
