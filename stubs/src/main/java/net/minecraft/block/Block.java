// Stand-in for Minecraft 1.12.2's Block: registry id, default state, meta <-> state, render type and light value.
package net.minecraft.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumBlockRenderType;

public class Block {
	/** The block registry: a block's numeric id is its index. */
	public static final List<Block> field_149771_c = new ArrayList<>();

	/** blockState */
	public final BlockStateContainer field_176227_L;
	/** lightValue */
	public int field_149784_t;
	private IBlockState defaultBlockState;

	public Block() {
		field_176227_L = new BlockStateContainer(this);
		defaultBlockState = field_176227_L.func_177621_b();
	}

	/** getIdFromBlock: the registry id, or -1 when not registered. */
	public static int func_149682_b(Block block) {
		return field_149771_c.indexOf(block);
	}

	/** getDefaultState */
	public final IBlockState func_176223_P() {
		return defaultBlockState;
	}

	/** getMetaFromState: a block without properties has only meta 0. */
	public int func_176201_c(IBlockState state) {
		// Always 0 in this stub; Minecraft's Block throws IllegalArgumentException for a state
		// with properties.
		return 0;
	}

	/** getStateFromMeta */
	public IBlockState func_176203_a(int meta) {
		return func_176223_P();
	}

	/** getRenderType */
	public EnumBlockRenderType func_149645_b(IBlockState state) {
		return EnumBlockRenderType.MODEL;
	}

	/** getLightValue */
	public int func_149750_m(IBlockState state) {
		return field_149784_t;
	}
}
