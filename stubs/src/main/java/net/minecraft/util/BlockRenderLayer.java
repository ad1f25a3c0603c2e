// Stand-in for Minecraft 1.12.2's BlockRenderLayer: the terrain layers, in the game's order (ordinal = vertex buffer index of a RenderChunk).
package net.minecraft.util;

public enum BlockRenderLayer {
	SOLID,
	CUTOUT_MIPPED,
	CUTOUT,
	TRANSLUCENT
}
