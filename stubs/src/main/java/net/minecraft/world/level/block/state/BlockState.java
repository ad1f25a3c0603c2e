// Stand-in for modern Minecraft's BlockState: a block as placed in the level: its name, the chunk layer it is drawn in (none for air) and its tint.
package net.minecraft.world.level.block.state;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;

public final class BlockState {
	public static final BlockState AIR = new BlockState("air", null, 0);

	private final String name;
	private final ChunkSectionLayer layer;
	private final int color;

	/** The block's atlas sprite is its name; color is 0xAARRGGBB, its alpha the block's opacity. */
	public BlockState(String name, ChunkSectionLayer layer, int color) {
		this.name = name;
		this.layer = layer;
		this.color = color;
	}

	public String name() {
		return name;
	}

	public ChunkSectionLayer layer() {
		return layer;
	}

	public int color() {
		return color;
	}

	public boolean isAir() {
		return layer == null;
	}

	/** Whether the block hides the faces of its neighbours (solid blocks). */
	public boolean canOcclude() {
		return layer == ChunkSectionLayer.SOLID;
	}

	@Override
	public String toString() {
		return "Block{" + name + "}";
	}
}
