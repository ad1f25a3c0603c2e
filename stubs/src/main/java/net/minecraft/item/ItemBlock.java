// Stand-in for Minecraft 1.12.2's ItemBlock: the item form of a block.
package net.minecraft.item;

import net.minecraft.block.Block;

public class ItemBlock extends Item {
	/** block */
	public final Block field_150939_a;

	public ItemBlock(Block block) {
		field_150939_a = block;
	}

	/** getBlock */
	public Block func_179223_d() {
		return field_150939_a;
	}
}
