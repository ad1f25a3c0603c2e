// Stand-in for Minecraft 1.12.2's IBlockState: a block state, its block, render type and light value.
package net.minecraft.block.state;

import net.minecraft.block.Block;
import net.minecraft.util.EnumBlockRenderType;

public interface IBlockState {
	/** getBlock */
	Block func_177230_c();

	/** getRenderType */
	EnumBlockRenderType func_185901_i();

	/** getLightValue */
	int func_185906_d();
}
