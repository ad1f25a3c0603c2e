// Stand-in for Minecraft 1.12.2's BlockStateContainer: the states of a block; here a block without properties has one state.
package net.minecraft.block.state;

import net.minecraft.block.Block;
import net.minecraft.util.EnumBlockRenderType;

public class BlockStateContainer {
	private final IBlockState baseState;

	/**
	 * Takes only the block, unlike the game's, which also takes properties.
	 */
	public BlockStateContainer(Block block) {
		baseState = new StateImplementation(block);
	}

	/** getBaseState */
	public IBlockState func_177621_b() {
		return baseState;
	}

	/** A state that asks its block for render type and light value. */
	public static class StateImplementation implements IBlockState {
		private final Block block;

		protected StateImplementation(Block block) {
			this.block = block;
		}

		@Override
		public Block func_177230_c() {
			return block;
		}

		@Override
		public EnumBlockRenderType func_185901_i() {
			return block.func_149645_b(this);
		}

		@Override
		public int func_185906_d() {
			return block.func_149750_m(this);
		}
	}
}
