// Stand-in for Minecraft 1.12.2's TileEntity: a block entity in a world at a position.
package net.minecraft.tileentity;

import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class TileEntity {
	/** world */
	public World field_145850_b;
	/** pos */
	public BlockPos field_174879_c;

	public TileEntity(World world, BlockPos pos) {
		field_145850_b = world;
		field_174879_c = pos;
	}
}
