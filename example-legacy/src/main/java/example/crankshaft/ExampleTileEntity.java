package example.crankshaft;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** A tile entity of the example mod, drawn by {@link CubeVisual} as one cube instance. */
public class ExampleTileEntity extends TileEntity {
	/**
	 * The reporter draws this entity's cube at the centre of its block, so its position decides
	 * where the cube is checked for.
	 */
	public ExampleTileEntity(World world, BlockPos pos) {
		super(world, pos);
	}
}
