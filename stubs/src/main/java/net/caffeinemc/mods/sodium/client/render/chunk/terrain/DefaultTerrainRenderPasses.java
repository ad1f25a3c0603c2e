// Stand-in for Sodium's DefaultTerrainRenderPasses: the terrain passes, one per game chunk layer.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;

public final class DefaultTerrainRenderPasses {
	public static final TerrainRenderPass SOLID = new TerrainRenderPass(0, "solid", false, 0.0F);
	/** Drawn through Improved Transparency, coloured by the game's producer shader. */
	public static final TerrainRenderPass TRANSLUCENT = new TerrainRenderPass(1, "translucent", true, 0.0F);
	public static final TerrainRenderPass[] ALL = {SOLID, TRANSLUCENT};

	private DefaultTerrainRenderPasses() {
	}

	public static TerrainRenderPass of(ChunkSectionLayer layer) {
		return layer == ChunkSectionLayer.SOLID ? SOLID : TRANSLUCENT;
	}
}
