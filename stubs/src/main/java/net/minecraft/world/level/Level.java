// Stand-in for modern Minecraft's Level: a box of blocks (16 high per section) from minY up, minX/minZ 0, air outside.
package net.minecraft.world.level;

import java.util.Arrays;

import net.minecraft.world.level.block.state.BlockState;

public class Level {
	private final int sizeX;
	private final int minY;
	private final int height;
	private final int sizeZ;
	private final BlockState[] blocks;

	public Level(int sizeX, int minY, int height, int sizeZ) {
		this.sizeX = sizeX;
		this.minY = minY;
		this.height = height;
		this.sizeZ = sizeZ;
		blocks = new BlockState[sizeX * height * sizeZ];
		Arrays.fill(blocks, BlockState.AIR);
	}

	public int getMinY() {
		return minY;
	}

	/** The highest block y. */
	public int getMaxY() {
		return minY + height - 1;
	}

	public int sizeX() {
		return sizeX;
	}

	public int sizeZ() {
		return sizeZ;
	}

	public BlockState getBlockState(int x, int y, int z) {
		// Outside the box this gives plain air, while the game's Level gives void air beyond its
		// build height and has no horizontal bound.
		return inside(x, y, z) ? blocks[index(x, y, z)] : BlockState.AIR;
	}

	public void setBlock(int x, int y, int z, BlockState state) {
		if (inside(x, y, z)) {
			blocks[index(x, y, z)] = state;
		}
	}

	/** Fills the box between both corners, inclusive. */
	public void fill(int x0, int y0, int z0, int x1, int y1, int z1, BlockState state) {
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				for (int z = z0; z <= z1; z++) {
					setBlock(x, y, z, state);
				}
			}
		}
	}

	private boolean inside(int x, int y, int z) {
		return x >= 0 && x < sizeX && y >= minY && y < minY + height && z >= 0 && z < sizeZ;
	}

	private int index(int x, int y, int z) {
		return ((y - minY) * sizeZ + z) * sizeX + x;
	}
}
