// Stand-in for Minecraft 1.12.2's World: a dimension provider, the loaded entities and tile entities, and the block states set in it (air elsewhere).
package net.minecraft.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

public class World {
	private static final IBlockState AIR = new Block().func_176223_P();

	/** provider */
	public final WorldProvider field_73011_w;
	/** loadedEntityList */
	public final List<Entity> field_72996_f = new ArrayList<>();
	/** loadedTileEntityList */
	public final List<TileEntity> field_147482_g = new ArrayList<>();
	private final Map<BlockPos, IBlockState> blocks = new HashMap<>();

	public World(WorldProvider provider) {
		field_73011_w = provider;
	}

	/** getBlockState: the state set at the position, air where none is. */
	public IBlockState func_180495_p(BlockPos pos) {
		return blocks.getOrDefault(pos, AIR);
	}

	/** setBlockState */
	public boolean func_175656_a(BlockPos pos, IBlockState state) {
		blocks.put(pos, state);
		// Always true here; the game's is false for unchanged states or out-of-height positions.
		return true;
	}
}
